/*
 * Robolectric tests of adding, editing and locating vehicles, the colour picker and the video
 * screen, checked against PlatformServer's data. Each test starts from reset data, logs in, drives
 * the screens by text and clicks, and then checks both the views and the records that
 * PlatformServer holds. Robolectric never starts a screen by itself: every started Intent is taken
 * from the shadow and passed to start, and each picker's result reaches its caller only through
 * back. Waits go through TestSupport.waitFor, because the app's requests finish on other threads.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import cn.lantaria.business.vhc.Video3GActivity;
import cn.lantaria.business.vhc.VhcAddActivity;
import cn.lantaria.business.vhc.VhcColorActivity;
import cn.lantaria.business.vhc.VhcLocationActivity;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.ImageUtil;
import cn.lantaria.util.UtilData;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import standin.PlatformServer;

/** Add and edit a vehicle through its pickers, locate it, the colour picker, the 3G video. */
@RunWith(RobolectricTestRunner.class)
public class VehicleManageTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
		// groupList is static, so it is cleared to keep a list loaded by an earlier test in the
		// JVM from carrying over.
		UtilData.groupList = null;
	}

	@Test
	public void addVehicleThroughEveryPickerIsStoredAndListed() throws Exception {
		final Activity hub = hub();
		// click returns the hub, so nextStarted reads the Intent that the add button started.
		Intent addIntent = TestSupport.nextStarted(click(hub, R.id.btnVhcAdd));
		final Activity add = Robolectric.buildActivity(VhcAddActivity.class, addIntent).setup().get();
		text(add, R.id.etVhcNumber, "苏E99999");
		text(add, R.id.etSIMNumber, "13900000099");
		text(add, R.id.etFacilityID, "860000000000099");
		text(add, R.id.etDriverName, "赵六");

		Activity type = pick(add, R.id.btnVhcType);
		// Row 1 of the type list is 重型货车, which the saved record stores as vhctypeId 2.
		tapRow(type, R.id.listView, 1);
		back(add, type);
		assertEquals("重型货车", ((Button) add.findViewById(R.id.btnVhcType)).getText().toString());
		Activity use = pick(add, R.id.btnVhcUse);
		tapRow(use, R.id.listView, 1);
		back(add, use);
		assertEquals("GT06", ((Button) add.findViewById(R.id.btnVhcUse)).getText().toString());
		Activity groups = pick(add, R.id.btnVhcGroup);
		// Group rows are checkboxes, so rows 0 and 2 toggle and the picker stays open until
		// btnFinish returns the ticked set, which is stored as groups [1,3].
		tapRow(groups, R.id.listView, 0);
		tapRow(groups, R.id.listView, 2);
		click(groups, R.id.btnFinish);
		back(add, groups);
		Activity devices = pick(add, R.id.btnVhcColor);
		tapRow(devices, R.id.listView, 3); // 外设, 油量传感器, 温度传感器, 摄像头
		tapRow(devices, R.id.listView, 6); // 报警, 超速报警, 紧急报警
		// The two ticked rows come back as the acc and acc2 values checked below, 13 and 22.
		click(devices, R.id.btnfinish);
		back(add, devices);
		Activity expiry = pick(add, R.id.btnOverTime);
		click(expiry, R.id.tvSixMonth);
		back(add, expiry);
		// The expiry date depends on the day the test runs, so it is read from the picker's result
		// and not written into the test.
		String overTime = shadowOf(expiry).getResultIntent().getStringExtra("overTime");
		assertEquals(overTime + "将过期", ((Button) add.findViewById(R.id.btnOverTime)).getText().toString());
		Bitmap car = photo(add, R.id.btnVhcImage, 12, 9, Color.RED);
		Bitmap driver = photo(add, R.id.btnDriverImage, 5, 7, Color.BLUE);
		// The 12-pixel width shows that the camera thumbnail reached the form's ImageView before
		// saving.
		assertEquals(12, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.btnVhcImage)).getDrawable()).getBitmap().getWidth());

		click(add, R.id.btnVhcAdd_finish);
		// The wait is needed because click returns before the save has finished.
		TestSupport.waitFor("the add to finish", new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		toast("添加车辆成功");
		JSONObject v = vehicle("name", "苏E99999");
		assertEquals("13900000099", v.getString("sim"));
		assertEquals("860000000000099", v.getString("gprs"));
		assertEquals("赵六", v.getString("driverName"));
		assertEquals("2", v.getString("vhctypeId"));
		assertEquals("5", v.getString("mobileId"));
		assertEquals("[1,3]", v.getJSONArray("groups").toString());
		assertEquals("13", v.getString("acc"));
		assertEquals("22", v.getString("acc2"));
		assertEquals(overTime, v.getString("overduetime"));
		// assertPng compares the stored bytes with the app's own encoding of the same bitmap.
		assertPng(car, v.getString("vhcImg"));
		assertPng(driver, v.getString("driverImg"));

		// The add screen's result is handed to the hub by hand, as back does for pickers; the new
		// row then appears in the hub's list.
		shadowOf(hub).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		TestSupport.waitFor("the new vehicle in the hub", new Callable<Boolean>() {
			public Boolean call() {
				return rowText(hub, "苏E99999(货车队)") >= 0; // one row, named by its first group
			}
		});
		// The row is looked up again because its position in the reloaded list is not fixed.
		tapRow(hub, R.id.lvVhc, rowText(hub, "苏E99999(货车队)"));
		Intent e = TestSupport.nextStarted(click(hub, R.id.btnVhcUpdate));
		assertEquals("13900000099", e.getStringExtra("sim"));
		assertEquals("赵六", e.getStringExtra("driverName"));
		assertEquals("重型货车", e.getStringExtra("vhctypeName"));
		assertEquals("GT06", e.getStringExtra("mobileName"));
		// Arrays.toString prints the int array with spaces, unlike the JSON form [1,3] above.
		assertEquals("[1, 3]", java.util.Arrays.toString(e.getIntArrayExtra("groupIds")));
		assertEquals(v.getString("vhcImg"), e.getStringExtra("vhcImg"));
	}

	@Test
	public void addRefusedOrUnansweredShowsWhyAndKeepsTheForm() throws Exception {
		TestSupport.businessLogin("admin", "admin123");
		Activity add = Robolectric.buildActivity(VhcAddActivity.class).setup().get();
		text(add, R.id.etVhcNumber, "京A12345"); // a plate the platform already holds
		text(add, R.id.etSIMNumber, "13900000099");
		text(add, R.id.etFacilityID, "860000000000099");
		text(add, R.id.etDriverName, "赵六");
		// what the pickers hand back (driven one by one in the test above)
		shadowOf(add).callOnActivityResult(0, 1, new Intent().putExtra("typeId", 2).putExtra("typeName", "重型货车"));
		// These results go straight into onActivityResult instead of running each picker.
		shadowOf(add).callOnActivityResult(0, 2, new Intent().putExtra("mobileId", 5).putExtra("mobileType", "GT06"));
		shadowOf(add).callOnActivityResult(0, 3, new Intent().putExtra("groupIds", new int[] { 1 }));
		shadowOf(add).callOnActivityResult(1, 4, new Intent().putExtra("overTime", "2013-06-01"));
		click(add, R.id.btnVhcAdd_finish);
		toast("车牌号码已存在");
		assertFalse(add.isFinishing());
		// The reset data holds 5 vehicles, so the refused add stored nothing.
		assertEquals(5, PlatformServer.data().getJSONArray("vehicles").length());

		// no reply: the platform is reached through a proxy that is not there
		System.setProperty("http.proxyHost", "127.0.0.1");
		// HttpURLConnection follows the http.proxyHost and http.proxyPort system properties, so
		// the app's requests go to loopback port 9, where no proxy answers, and the connection
		// fails.
		System.setProperty("http.proxyPort", "9");
		// Port 0 lets the system choose a free port, which is read back after start.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		try {
			text(add, R.id.etVhcNumber, "苏E99999");
			click(add, R.id.btnVhcAdd_finish);
			toast("添加失败,网络连接错误！");
			// a proxy that answers with a page of its own instead of the platform's reply
			proxy.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws java.io.IOException {
					// The proxy replies 200 with an HTML page instead of the platform's reply, so
					// the app reports 添加车辆失败 and not the network error.
					byte[] page = "<html><body>Access denied</body></html>".getBytes("UTF-8");
					ex.sendResponseHeaders(200, page.length);
					ex.getResponseBody().write(page);
					ex.close();
				}
			});
			proxy.start();
			System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
			click(add, R.id.btnVhcAdd_finish);
			toast("添加车辆失败");
		} finally {
			// The proxy properties apply to the whole JVM, so finally clears them even if an
			// assertion fails; otherwise later tests would go through the proxy too.
			proxy.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertFalse(add.isFinishing());
	}

	@Test
	public void editVehicleFromHubPrefillsAndStoresTheChange() throws Exception {
		Bitmap stored = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
		stored.eraseColor(Color.GREEN);
		// Seeds PNG bytes as Base64 under vhc20.png, the name the record below gives as vhcImg.
		PlatformServer.data().put("images", new JSONObject().put("vhc20.png", Base64.getEncoder().encodeToString(ImageUtil.Bitmap2Bytes(stored))));
		PlatformServer.data().getJSONArray("vehicles").put(new JSONObject("{\"id\":20,\"name\":\"沪F11111\",\"groups\":[1],\"sim\":\"139\","
				+ "\"gprs\":\"8600\",\"colorId\":1,\"colorName\":\"蓝色\",\"mobileId\":4,\"mobileName\":\"GT02\",\"vhctypeId\":1,"
				+ "\"vhctypeName\":\"轻型货车\",\"driverName\":\"王五\",\"vhcImg\":\"vhc20.png\",\"driverImg\":\"\",\"acc\":\"11\",\"acc2\":\"21\"}"));
		final Activity hub = hub();
		tapRow(hub, R.id.lvVhc, rowText(hub, "沪F11111(货车队)"));
		Intent editIntent = TestSupport.nextStarted(click(hub, R.id.btnVhcUpdate));
		assertEquals(20, editIntent.getIntExtra("vhcId", 0));
		final Activity edit = start(editIntent);
		// The picture loads in the background; the ImageView holds a BitmapDrawable only once it
		// has arrived.
		TestSupport.waitFor("the stored picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) edit.findViewById(R.id.btnVhcImage)).getDrawable() instanceof BitmapDrawable;
			}
		});
		Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.btnVhcImage)).getDrawable()).getBitmap();
		assertEquals(10, shown.getWidth());
		assertEquals(4, shown.getHeight());
		assertEquals("沪F11111", ((EditText) edit.findViewById(R.id.etVhcNumber)).getText().toString());
		assertEquals("王五", ((EditText) edit.findViewById(R.id.etDriverName)).getText().toString());
		assertEquals("轻型货车", ((Button) edit.findViewById(R.id.btnVhcType)).getText().toString());

		// The vehicle's peripherals and alarms come back ticked; untick 油量传感器, tick 疲劳驾驶报警.
		Activity devices = pick(edit, R.id.btnVhcColor);
		ListView lv = rows(devices, R.id.listView);
		// Rows 1 and 5 come back ticked from acc 11 and acc2 21. Unticking row 1 empties acc, and
		// ticking row 7 adds 23, which gives acc2 21,23.
		assertTrue(((android.widget.CheckBox) lv.getChildAt(1)).isChecked());
		assertTrue(((android.widget.CheckBox) lv.getChildAt(5)).isChecked());
		tapRow(devices, R.id.listView, 1);
		tapRow(devices, R.id.listView, 7);
		click(devices, R.id.btnfinish);
		back(edit, devices);
		Activity type = pick(edit, R.id.btnVhcType);
		// Row 3 of the type list is 冷藏车, stored as vhctypeId 4.
		tapRow(type, R.id.listView, 3);
		back(edit, type);
		text(edit, R.id.etVhcNumber, "沪F22222");
		Bitmap driver = photo(edit, R.id.btnDriverImage, 3, 3, Color.BLACK);

		click(edit, R.id.btnVhcAdd_finish);
		TestSupport.waitFor("the update to finish", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		toast("修改车辆成功");
		JSONObject v = vehicle("id", 20);
		assertEquals("沪F22222", v.getString("name"));
		assertEquals("4", v.getString("vhctypeId"));
		assertEquals("冷藏车", v.getString("vhctypeName"));
		assertEquals("", v.getString("acc"));
		assertEquals("21,23", v.getString("acc2"));
		// The car picture was not retaken, so the record keeps vhc20.png with its seeded bytes.
		assertEquals("vhc20.png", v.getString("vhcImg"));
		assertPng(stored, "vhc20.png");
		assertPng(driver, v.getString("driverImg"));
		shadowOf(hub).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestSupport.waitFor("the changed vehicle in the hub", new Callable<Boolean>() {
			public Boolean call() {
				// Both halves are checked, so the old plate's row must be gone and not merely
				// joined by a new one.
				return rowText(hub, "沪F22222(货车队)") >= 0 && rowText(hub, "沪F11111(货车队)") < 0;
			}
		});
	}

	@Test
	public void addRefusesMissingExpiryThenMissingPlate() throws Exception {
		TestSupport.businessLogin("admin", "admin123");
		final int before = PlatformServer.data().getJSONArray("vehicles").length();
		Activity add = Robolectric.buildActivity(VhcAddActivity.class).setup().get();
		text(add, R.id.etSIMNumber, "13900000099");
		// Only a SIM number is filled in, so the missing expiry is refused first; once an expiry
		// is set, the empty plate is refused next.
		click(add, R.id.btnVhcAdd_finish);
		toast("请选择过期时间！");
		Activity expiry = pick(add, R.id.btnOverTime);
		click(expiry, R.id.tvOneMonth);
		back(add, expiry);
		click(add, R.id.btnVhcAdd_finish);
		toast("车牌号码不能为空");
		assertFalse(add.isFinishing());
		assertNull(shadowOf(add).getNextStartedActivity());
		assertEquals(before, PlatformServer.data().getJSONArray("vehicles").length());
	}

	@Test
	public void locateShowsTheVehicleAtItsPositionAndItsPopupOnATap() throws Exception {
		Activity hub = hub();
		tapRow(hub, R.id.lvVhc, rowText(hub, "沪C34567(货车队)"));
		Intent intent = TestSupport.nextStarted(click(hub, R.id.btnlocation));
		// 沪C34567 is vehicle 12 in the reset data.
		assertEquals(12, intent.getIntExtra("vhcId", 0));
		final Activity locate = start(intent);
		TestSupport.waitFor("the position text", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) locate.findViewById(R.id.textView)).getText().toString().contains("陆家嘴环路");
			}
		});
		assertEquals("时间：2012-05-01 17:00:05\n状态：ACC开\n经纬度：121.4998,31.2397\n位置：上海市浦东新区陆家嘴环路",
				((TextView) locate.findViewById(R.id.textView)).getText().toString());
		MapView map = (MapView) locate.findViewById(R.id.mapView);
		// GeoPoint takes latitude first, in millionths of a degree as ints; the cast truncates, so
		// 31.2397 gives about 31239700.
		GeoPoint at = new GeoPoint((int) (31.2397f * 1E6), (int) (121.4998f * 1E6));
		Point p = map.getProjection().toPixels(at, null);
		assertTrue(map.getWidth() > 0);
		// The vehicle's projected point is the map's centre, so the map is centred on it.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), p); // centred on the vehicle
		// The tap lands 5 pixels above the vehicle's point, and the popup must still open with the
		// position text.
		tap(map, p.x, p.y - 5);
		TextView popup = (TextView) locate.findViewById(R.id.marker_message);
		assertTrue(popup.isShown());
		assertEquals("上海市浦东新区陆家嘴环路", popup.getText().toString());

		assertEquals(R.drawable.green_45, icon(locate));

		// The vehicle moves and goes offline; a refresh asks the stand-in again.
		vehicle("id", 12).put("posinfo", "上海市浦东新区世纪大道").put("recvtime", "2012-05-01 17:05:00").put("cstate", "不在线");
		// vehicle returns the live record in PlatformServer's data, so the changes made to it just
		// before this line are what the refresh receives.
		click(locate, R.id.btnrefresh);
		TestSupport.waitFor("the new position", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) locate.findViewById(R.id.textView)).getText().toString().contains("世纪大道");
			}
		});
		assertEquals(R.drawable.yellow_45, icon(locate)); // the state begins with its keyword
		// a terminal that has not given its coordinates
		vehicle("id", 12).put("posinfo", "上海市浦东新区张江路").remove("lat");
		vehicle("id", 12).remove("lng");
		click(locate, R.id.btnrefresh);
		TestSupport.waitFor("the position without coordinates", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) locate.findViewById(R.id.textView)).getText().toString().contains("张江路");
			}
		});
		click(locate, R.id.back);
		assertTrue(locate.isFinishing());
	}

	@Test
	public void locateClosedByAnotherKeyStopsItsRefresh() throws Exception {
		TestSupport.businessLogin("admin", "admin123");
		// With refresh_time set to 1, a refresh would fall within the 1500 ms slept below.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("refresh_time", "1").commit();
		ActivityController<VhcLocationActivity> locate = Robolectric.buildActivity(VhcLocationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VhcLocationActivity.class).putExtra("vhcId", 12)).setup();
		final TextView text = (TextView) locate.get().findViewById(R.id.textView);
		TestSupport.waitFor("the position text", new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().toString().contains("陆家嘴环路");
			}
		});
		// The menu key closes the screen; the rest of the test checks that its refresh has stopped
		// as well.
		locate.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(locate.get().isFinishing());
		// Under Robolectric, finish does not run the later lifecycle steps, so pause, stop and
		// destroy are driven by hand.
		locate.pause().stop().destroy();
		Thread.sleep(100);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The record changes only after destroy; if a refresh still ran, the kept TextView would
		// show 世纪大道 after the sleep.
		vehicle("id", 12).put("posinfo", "上海市浦东新区世纪大道");
		Thread.sleep(1500); // past the next refresh
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text.getText().toString().contains("陆家嘴环路"));
	}

	@Test
	public void colourPickerReturnsAColourOfTheList() throws Exception {
		TestSupport.businessLogin("admin", "admin123");
		Activity colours = Robolectric.buildActivity(VhcColorActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VhcColorActivity.class)).setup().get();
		// Row 1 is the second entry of PlatformServer's colors array. The tap finishes the picker
		// with RESULT_CANCELED, and the picker still sets the result Intent that the asserts read.
		tapRow(colours, R.id.listView, 1);
		assertTrue(colours.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(colours).getResultCode());
		JSONObject yellow = PlatformServer.data().getJSONArray("colors").getJSONObject(1);
		assertEquals(yellow.getInt("id"), shadowOf(colours).getResultIntent().getIntExtra("colorId", -1));
		assertEquals(yellow.getString("ecolor"), shadowOf(colours).getResultIntent().getStringExtra("colorName"));
	}

	@Test
	public void videoScreenPlaysItsAddressOnTheTryOutServer() throws Exception {
		Activity video = Robolectric.buildActivity(Video3GActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), Video3GActivity.class)).setup().get();
		ShadowVideoView shadow = shadowOf((VideoView) video.findViewById(R.id.videoView3g));
		// ShadowVideoView records the URI and the START state without playing anything; the
		// address is on loopback port 8504.
		assertEquals("rtsp://127.0.0.1:8504/LDEyNTQ1LDkzNzExLDAsMSwwLDA=", shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
	}

	// ------------------------------------------------------------ steps

	/** Logs in as admin and opens 车辆管理 from the menu; waits for its vehicle list. */
	private static Activity hub() throws Exception {
		Activity more = Robolectric.buildActivity(cn.lantaria.business.more.MoreActivity.class,
				TestSupport.businessLogin("admin", "admin123")).setup().get();
		GridView grid = (GridView) more.findViewById(R.id.gvmore);
		// Position 1 of the menu grid opens 车辆管理; the grid's listener is called with a null view.
		grid.performItemClick(null, 1, 1);
		Activity hub = start(TestSupport.nextStarted(more));
		// Waiting for rows here means the hub's vehicle list has loaded before it is returned.
		rows(hub, R.id.lvVhc);
		return hub;
	}

	/** The list once its adapter holds rows, laid out. */
	private static ListView rows(final Activity a, int id) throws Exception {
		final ListView lv = (ListView) a.findViewById(id);
		TestSupport.waitFor("rows of the list", new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null && lv.getAdapter().getCount() > 0;
			}
		});
		// populateItems makes the ListView create its child rows, so getChildAt works without a
		// real layout pass.
		shadowOf(lv).populateItems();
		return lv;
	}

	/** A tap on row i: a checkbox row toggles, any other row is an item click. */
	private static void tapRow(Activity a, int listId, int i) throws Exception {
		ListView lv = rows(a, listId);
		// Children are indexed from the first visible position, so the list position i is offset
		// by it.
		View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
		// A checkbox row is toggled by clicking it; any other row goes through the list's item
		// click with the adapter's id.
		if (row instanceof android.widget.CheckBox) {
			row.performClick();
		} else {
			lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Position of the hub's vehicle row with that text, or -1. */
	private static int rowText(Activity hub, String text) {
		ListView lv = (ListView) hub.findViewById(R.id.lvVhc);
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Adapter items are maps and the row text sits under tv_item; String.valueOf turns a
			// missing key into the text null rather than throwing.
			if (String.valueOf(((java.util.Map<?, ?>) lv.getAdapter().getItem(i)).get("tv_item")).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Clicks the picker button and starts the picker from the Intent the screen sent. */
	private static Activity pick(Activity caller, int button) throws Exception {
		return start(TestSupport.nextStarted(click(caller, button)));
	}

	/** Starts the activity an Intent names, as Android would. */
	private static Activity start(Intent i) throws Exception {
		// The Intent must name an explicit component, otherwise getComponent() is null.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup().get();
	}

	/** The finished picker's result, delivered to its caller as Android does. */
	private static void back(Activity caller, Activity picker) {
		assertTrue(picker.isFinishing());
		// The picker's own Intent tells the shadow which startActivityForResult call this answers,
		// so the caller receives its request code.
		shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Takes a picture with the camera screen: the camera app returns a w×h thumbnail as "data". */
	private static Bitmap photo(Activity form, int image, int w, int h, int colour) throws Exception {
		Activity camera = pick(form, image);
		click(camera, R.id.btnCamera);
		Intent capture = TestSupport.nextStarted(camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		// The capture Intent is answered directly with a w×h bitmap under data; closing the camera
		// screen then returns its result to the form through back.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", b));
		click(camera, R.id.back);
		back(form, camera);
		return b;
	}

	/** The picture the stand-in keeps under that name is the one the app took, as the app encodes it. */
	private static void assertPng(Bitmap expected, String name) throws Exception {
		// The MIME decoder accepts line breaks inside the stored Base64.
		byte[] kept = Base64.getMimeDecoder().decode(PlatformServer.data().getJSONObject("images").getString(name));
		// A PNG file begins with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 must
		// read PNG.
		assertEquals("PNG", new String(kept, 1, 3, "US-ASCII"));
		org.junit.Assert.assertArrayEquals(ImageUtil.Bitmap2Bytes(expected), kept);
	}

	/** The stand-in's vehicle record whose key has that value. */
	private static JSONObject vehicle(String key, Object value) throws Exception {
		org.json.JSONArray all = PlatformServer.data().getJSONArray("vehicles");
		for (int i = 0; i < all.length(); i++) {
			// Values are compared as strings, so the int 20 matches a stored 20 or "20"; opt gives
			// null for a missing key, which becomes the text null.
			if (String.valueOf(all.getJSONObject(i).opt(key)).equals(String.valueOf(value))) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no vehicle with " + key + " " + value);
	}

	/** The resource of the vehicle's icon on the location screen's map. */
	@SuppressWarnings("unchecked")
	private static int icon(Activity locate) throws Exception {
		// Both fields are private, hence reflection; item 0 of the overlay is the vehicle's
		// marker, and getCreatedFromResId gives its drawable's resource id.
		Field overlay = VhcLocationActivity.class.getDeclaredField("carOverlay");
		overlay.setAccessible(true);
		Field items = MarkerItemOverlay.class.getDeclaredField("allOverlays");
		items.setAccessible(true);
		List<OverlayItem> shown = (List<OverlayItem>) items.get(overlay.get(locate));
		return shadowOf(shown.get(0).getMarker()).getCreatedFromResId();
	}

	private static Activity click(Activity a, int id) {
		// The activity is returned so the call can feed nextStarted directly; idling runs the work
		// the click posted.
		a.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a;
	}

	private static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, make a tap rather than a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void toast(final String text) throws Exception {
		// Polls until the latest toast has exactly this text.
		TestSupport.waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
