/*
 * Robolectric tests of the vehicle monitor: the vehicle tree that chooses what is polled, the
 * selected-vehicle list, settings, the detail and OBD screens, and the web map. openMonitor logs
 * in and builds the monitor through a controller. open builds each child screen and moves the
 * monitor to the back, and backToMonitor hands the child's result back and brings the monitor
 * forward again. Results are read from several places: the map drawn into a recorded canvas
 * (mapIcons), taps on the map (popupAt), the "data" SharedPreferences, UtilData.selected_vehicles
 * and the live server records that vehicle() returns. The monitor keeps polling on a timer, so
 * closeMonitor stops it after each test.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import cn.lantaria.business.DetailedActivity;
import cn.lantaria.business.VhcAllActivity;
import cn.lantaria.business.VhcAlreadychooseActivity;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

import standin.PlatformServer;

/** The vehicle monitor, its tree, the selected list, the detail and OBD. */
@RunWith(RobolectricTestRunner.class)
public class VhcMonitorTest {

	/**
	 * Kept so tests can pause, restart or destroy the monitor as the system would when other
	 * screens cover it.
	 */
	private ActivityController<VhcMonitorActivity> monitorCtl;
	private VhcMonitorActivity monitor;
	/**
	 * The Intent the monitor sent last, set by open. backToMonitor and the settings test pass it
	 * to receiveResult so the result matches that request.
	 */
	private Intent opened;

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@After
	public void closeMonitor() {
		// the back key stops the monitor's timer, so no poll outlives the test
		if (monitor != null && !monitor.isFinishing()) {
			// A monitor already finishing, as after the back button test, is left alone.
			monitor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	@Test
	public void treeSelectionIsPolledAndShownOnTheMapAndFollowsTheNextPoll() throws Exception {
		openMonitor();
		VhcAllActivity tree = openTree();
		ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.expandableListView_group_vehicle);
		// The label shows the group name with two counts. The refresh test below shows the first
		// count rising when a vehicle comes online, and the second is the group's total.
		assertEquals("货车队   (3/3)", groupLabel(list, 0));
		list.expandGroup(0);
		idle();
		((CheckBox) list.findViewById(10)).performClick();
		idle();
		((CheckBox) list.findViewById(11)).performClick();
		idle();
		tree.findViewById(R.id.back).performClick();
		backToMonitor(tree);

		// both at the stand-in's positions; their reports are old, so both gray (GpsMobileService.getIconState)
		waitForIcons("[gray_90, gray_0]");
		// The first line of the popup for vehicle 10 is its report time.
		assertEquals("时间：2012-05-01 10:00:00", popupAt(39.9087, 116.3975).split("\n")[0]);
		assertTrue(popupAt(39.9151, 116.4619).contains("地址：北京市朝阳区建国路"));

		// the stand-in moves vehicle 10 with a fresh report (moving east); the user sets 10 s, which polls at once
		vehicle(10).put("lat", 39.9200).put("lng", 116.4100).put("recvtime", now());
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.btnTimeSpace).performClick();
		// Item 0 of the interval dialog is the 10 s choice. That value is saved in milliseconds,
		// as checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		backToMonitor(settings);

		waitForIcons("[green_90, gray_0]");
		// After the move, vehicle 10's old position opens no popup. The new position shows its
		// speed from the server data.
		assertNull(popupAt(39.9087, 116.3975));
		assertTrue(popupAt(39.9151, 116.4619).contains("地址：北京市朝阳区建国路"));
		assertTrue(popupAt(39.9200, 116.4100).contains("速度：35.5"));
		assertEquals(10000, prefs().getInt("1024businessRefreshTime", 0));

		// the popup (now on vehicle 10) opens its detail
		monitor.findViewById(R.id.markerMore).performClick();
		Intent detail = TestSupport.nextStarted(monitor);
		assertEquals(DetailedActivity.class.getName(), detail.getComponent().getClassName());
		// Type 0 and the vehicle's id are what the detail screen receives from the monitor's
		// popup.
		assertEquals(0, detail.getIntExtra("type", -1));
		assertEquals(10, detail.getIntExtra("id", -1));
	}

	@Test
	public void myLocationButtonCentresOnThePhone() throws Exception {
		openMonitor();
		monitor.findViewById(R.id.imgMyLocation).performClick();
		// Before any fix arrives the button only shows this waiting toast.
		assertEquals("请稍候,正在确定您的位置！", ShadowToast.getTextOfLatestToast());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) monitor.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		monitor.findViewById(R.id.imgMyLocation).performClick();
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		// The pixel at the centre of the map view converts back to the simulated fix, within 1e-4
		// degrees.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(31.2304, centre.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(121.4737, centre.getLongitudeE6() / 1e6, 1e-4);

		// a tap on the phone's dot opens its popup; a message set later shows
		popupAt(31.2304, 121.4737);
		View message = monitor.findViewById(R.id.mapPopMessage);
		assertTrue(((View) message.getParent()).isShown());
		for (Object o : map.getOverlays()) {
			if (o instanceof cn.lantaria.ui.MyLocationOverlay) {
				((cn.lantaria.ui.MyLocationOverlay) o).updatePop(centre, "25#GPS#人民广场");
			}
		}
		assertTrue(message.isShown());

		// a volume key leaves the monitor open; when it closes, the phone's location is no longer followed
		monitor.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(!monitor.isFinishing());
		assertTrue(!locations().getLocationUpdateListeners().isEmpty());
		monitor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		monitorCtl.pause().stop().destroy();
		// Destroying the monitor after the back key removes its location listeners.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void groupIconSelectsTheWholeGroupOnceAndSearchFiltersByName() throws Exception {
		openMonitor();
		VhcAllActivity tree = openTree();
		ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.expandableListView_group_vehicle);
		assertEquals("客车队   (1/2)", groupLabel(list, 1));
		// The group's icon ticks all of its vehicles (12 and 13) in one tap. The selection is also
		// saved as JSON under the selected_vhc key.
		groupRow(list, 1).findViewById(R.id.group_item_check_flag).performClick();
		idle();
		assertEquals("[12, 13]", selectedIds());
		assertEquals(2, new JSONObject(prefs().getString("1024_selected_vhc_json", null)).getJSONArray("selected_vhc").length());

		// A second tap on the same icon unticks the whole group.
		groupRow(list, 1).findViewById(R.id.group_item_check_flag).performClick();
		idle();
		assertEquals("[]", selectedIds());
		// saved so too: the monitor takes the saved selection when the tree closes
		assertEquals("{}", prefs().getString("1024_selected_vhc_json", null));

		// refresh fetches the counts again: vehicle 13 has come online
		vehicle(13).put("cstate", "ACC开");
		tree.findViewById(R.id.btnRefresh).performClick();
		final ExpandableListView shown = list;
		// Refresh builds new rows, so the label is read again through the list until the new count
		// appears.
		TestSupport.waitFor("the refreshed counts", new Callable<Boolean>() {
			public Boolean call() {
				return "客车队   (2/2)".equals(groupLabel(shown, 1));
			}
		});

		((EditText) tree.findViewById(R.id.editText_search)).setText("粤");
		idle();
		// Searching "粤" keeps only the group holding a matching vehicle. Its label then has no
		// counts.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		assertEquals("客车队", groupLabel(list, 0));
		list.expandGroup(0);
		idle();
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("粤D45678", ((CheckBox) list.findViewById(13)).getText().toString());
	}

	@Test
	public void tickAfterAPollStaysThroughSearchAndRefreshIsPolledAndBackStopsThePolls() throws Exception {
		// A 300 ms interval makes polls come fast enough for the waits below.
		prefs().edit().putInt("1024businessRefreshTime", 300).commit();
		openMonitor();
		VhcAllActivity tree = openTree();
		final ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.expandableListView_group_vehicle);
		list.expandGroup(0);
		idle();
		((CheckBox) list.findViewById(10)).performClick();
		TestSupport.waitFor("a poll of the first tick", new Callable<Boolean>() {
			public Boolean call() {
				// A non-null recvtime on the first selected vehicle shows a poll has already
				// filled it.
				return UtilData.selected_vehicles.get(0).getRecvtime() != null;
			}
		});
		((CheckBox) list.findViewById(11)).performClick();
		idle();
		((EditText) tree.findViewById(R.id.editText_search)).setText("京B");
		list.expandGroup(0);
		idle();
		// The tick made after that poll survives the search, and below it survives a refresh too.
		assertTrue(((CheckBox) list.findViewById(11)).isChecked());
		// Refresh installs a new adapter, so waiting for the identity to change shows the tree was
		// rebuilt.
		final Object searched = list.getExpandableListAdapter();
		tree.findViewById(R.id.btnRefresh).performClick();
		TestSupport.waitFor("the refreshed tree", new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter() != searched;
			}
		});
		list.expandGroup(0);
		idle();
		assertTrue(((CheckBox) list.findViewById(11)).isChecked());
		tree.findViewById(R.id.back).performClick();
		backToMonitor(tree);
		TestSupport.waitFor("a poll of both ticks", new Callable<Boolean>() {
			public Boolean call() {
				List<Vehicle> polled = UtilData.selected_vehicles;
				return polled.size() == 2 && polled.get(1).getRecvtime() != null;
			}
		});
		assertEquals("[10, 11]", selectedIds());

		// the back button closes the monitor and stops its polls
		monitor.findViewById(R.id.btnBack).performClick();
		assertTrue(monitor.isFinishing());
		Thread.sleep(500); // a poll under way ends
		vehicle(10).put("recvtime", now());
		Thread.sleep(1000);
		// The value is still the original report time rather than the fresh one just written, so
		// no poll ran after the monitor finished.
		assertEquals("2012-05-01 10:00:00", UtilData.selected_vehicles.get(0).getRecvtime());
	}

	@Test
	public void selectedListShowsBothAndLocateCentresTheMapOnOne() throws Exception {
		// The saved order is kept: vehicle 12 comes first in the selected list and on the map.
		chosenBefore(12, 10);
		openMonitor();
		waitForIcons("[gray_45, gray_90]"); // the first poll has run
		monitor.findViewById(R.id.btnChoose).performClick();
		VhcAlreadychooseActivity chosen = open(VhcAlreadychooseActivity.class);
		ListView rows = rows(chosen);
		assertEquals(2, rows.getCount());
		// The list row's icon is green_45 while the map draws gray_45 for the same vehicle. Each
		// row shows its time and state joined by a comma.
		assertRow(rows.getChildAt(0), "沪C34567", "2012-05-01 17:00:05,ACC开", R.drawable.green_45);
		assertRow(rows.getChildAt(1), "京A12345", "2012-05-01 10:00:00,ACC开", R.drawable.green_90);

		((EditText) chosen.findViewById(R.id.editText_search)).setText("京");
		// The search box filters the selected list at once. "京" keeps only 京A12345.
		assertEquals(1, rows(chosen).getCount());
		((EditText) chosen.findViewById(R.id.editText_search)).setText("");
		rows = rows(chosen);
		idle();

		// Tapping a row opens the operate panel for that vehicle.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		assertTrue(chosen.findViewById(R.id.operateMore).isShown());
		assertEquals("沪C34567", ((TextView) chosen.findViewById(R.id.tvName)).getText().toString());
		chosen.findViewById(R.id.btnCall).performClick();
		assertEquals(Intent.ACTION_CALL, TestSupport.nextStarted(chosen).getAction());
		chosen.findViewById(R.id.btnLocation).performClick();
		// Locate finishes the list with result code 99. The map then centres on the vehicle's
		// position, the same lat and lng the detail test reads.
		assertEquals(99, shadowOf(chosen).getResultCode());
		backToMonitor(chosen);

		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(31.2397, centre.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(121.4998, centre.getLongitudeE6() / 1e6, 1e-4);
	}

	@Test
	public void detailShowsTheStandInsValuesAndObdItsDataOrItsMessage() throws Exception {
		chosenBefore(12, 10);
		openMonitor();
		waitForIcons("[gray_45, gray_90]");

		// Row 0 is vehicle 12, so every field below comes from its server record.
		DetailedActivity detail = detailOfRow(0);
		assertEquals("沪C34567", text(detail, R.id.textView_vhc_name));
		assertEquals("上海市浦东新区陆家嘴环路", text(detail, R.id.textView_vhc_information));
		assertEquals("31.2397", text(detail, R.id.textView_vhc_lat));
		assertEquals("121.4998", text(detail, R.id.textView_vhc_lng));
		assertEquals("2012-05-01 17:00:05", text(detail, R.id.textView_vhc_time));
		assertEquals("42.0", text(detail, R.id.textView_vhc_veo));
		assertEquals("26.5", text(detail, R.id.textView_vhc_oil));
		assertEquals("36.8km", text(detail, R.id.textView_vhc_dis));
		assertEquals("东北", text(detail, R.id.textView_vhc_dt));

		final OBDActvoty obd = obdOf(detail);
		TestSupport.waitFor("the OBD values", new Callable<Boolean>() {
			public Boolean call() {
				// The OBD values arrive asynchronously; a non-empty VIN shows they have come.
				return text(obd, R.id.tvVhcvin).length() > 0;
			}
		});
		assertEquals("LFV2A21K8C3012345", text(obd, R.id.tvVhcvin));
		assertEquals("沪C34567", text(obd, R.id.tvVhcNum));
		assertEquals("轻型货车", text(obd, R.id.tvVhctype));
		assertEquals("12.6", text(obd, R.id.tvBatteryvoltage));
		assertEquals("1234.5", text(obd, R.id.tvDistanct));
		assertEquals("12", text(obd, R.id.tvEnginecount));

		// vehicle 10 has no OBD record
		final OBDActvoty none = obdOf(detailOfRow(1));
		TestSupport.waitFor("the no-OBD message", new Callable<Boolean>() {
			public Boolean call() {
				return "此车辆没有OBD数据".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// With no OBD record the fields stay empty, and only the toast reports it.
		assertEquals("", text(none, R.id.tvVhcvin));
	}

	@Test
	public void stateWordFirstAndMissingSpeedKeepTheirIconsPopupAndDetail() throws Exception {
		// 13 reports afresh that it is offline; 10 sends no speed
		String fresh = now();
		vehicle(13).put("recvtime", fresh);
		vehicle(10).remove("veo");
		chosenBefore(13, 10);
		openMonitor();
		// Vehicle 13 is drawn first, then 10, following the saved order.
		waitForIcons("[yellow_180, red_0]");
		String popup = popupAt(39.9087, 116.3975);
		// With no speed in the data, the popup shows these fallback texts for both speed and
		// direction.
		assertTrue(popup, popup.contains("速度：无速度信息\n方向：无方向信息"));

		monitor.findViewById(R.id.btnChoose).performClick();
		VhcAlreadychooseActivity chosen = open(VhcAlreadychooseActivity.class);
		ListView rows = rows(chosen);
		// A fresh report with the offline state shows its time and the offline word in the row.
		assertRow(rows.getChildAt(0), "粤D45678", fresh + ",不在线", R.drawable.yellow_180);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		chosen.findViewById(R.id.btnDetail).performClick();
		DetailedActivity detail = Robolectric.buildActivity(DetailedActivity.class, TestSupport.nextStarted(chosen)).setup().get();
		assertEquals("京A12345", text(detail, R.id.textView_vhc_name));
		assertEquals("", text(detail, R.id.textView_vhc_veo));
		// The detail screen leaves the speed and direction fields empty rather than using the
		// popup's fallback text.
		assertEquals("", text(detail, R.id.textView_vhc_dt));

		// the playback's detail of a vehicle that is not on the monitor opens its OBD
		Intent fromPlayback = new Intent(monitor, DetailedActivity.class).putExtra("type", 0).putExtra("id", 14).putExtra("whitch", 3);
		DetailedActivity other = Robolectric.buildActivity(DetailedActivity.class, fromPlayback).setup().get();
		other.findViewById(R.id.tvOBD).performClick();
		// The OBD screen gets the Intent's id even though vehicle 14 is not on the monitor.
		assertEquals(14, TestSupport.nextStarted(other).getIntExtra("vhcId", -1));
	}

	@Test
	public void settingsSwitchToTheWebMapWhichGetsThePollAsAddBeforeRemoveCalls() throws Exception {
		chosenBefore(10, 11);
		openMonitor();
		waitForIcons("[gray_90, gray_0]"); // the first poll has run on the AMap

		vehicle(11).put("lat", 39.9300).put("lng", 116.4700);
		SettingActivity settings = openSettings();
		((RadioButton) settings.findViewById(R.id.mapWeb)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.mapSatellite)).setChecked(true);
		settings.findViewById(R.id.btnTimeSpace).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The back key finishes the settings screen with its result, which is then handed to the
		// monitor.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(monitor).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		WebView web = (WebView) monitor.findViewById(R.id.webView);
		// The satellite choice reaches the page as a javascript: URL.
		assertEquals("javascript:setMapTypeAsSate(true)", shadowOf(web).getLastLoadedUrl());
		// the page's next calls, recorded before the main looper runs them
		final List<String> calls = new ArrayList<String>();
		// Page-load callbacks are run first. The client set after them records each URL started
		// from then on.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				calls.add(url);
			}
		});
		// Bringing the monitor forward applies the web map: the AMap view is gone and the choice
		// is saved.
		monitorCtl.restart().start().resume();
		assertEquals(null, monitor.findViewById(R.id.mapView));
		assertEquals(false, prefs().getBoolean("1024_isAmap", true));

		TestSupport.waitFor("the poll on the page", new Callable<Boolean>() {
			public Boolean call() {
				return jsCall(calls, 11) != null;
			}
		});
		String[] v10 = jsCall(calls, 10);
		String[] v11 = jsCall(calls, 11);
		assertEquals("\"file:///android_asset/pic/green_90.gif\"", v10[0]);
		// The page receives float values, so the comparison is exact against the float literal.
		assertEquals(39.9087f, Float.parseFloat(v10[1]), 0f);
		assertEquals(116.3975f, Float.parseFloat(v10[2]), 0f);
		assertEquals("\"file:///android_asset/pic/red_0.gif\"", v11[0]);
		assertEquals(39.9300f, Float.parseFloat(v11[1]), 0f);
		assertEquals(116.4700f, Float.parseFloat(v11[2]), 0f);
		// Argument 4 is the quoted plate. Arguments 0 to 3 are the quoted icon path, lat, lng and
		// id.
		assertEquals("\"京B23456\"", v11[4]);
		// The expected text widens the same float literals to double, so the digits match what the
		// page received.
		assertTrue(calls.contains("javascript:panToPoint(" + (double) 39.9300f + ", " + (double) 116.4700f + ");"));
		// the web map has no phone location
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
	}

	// ------------------------------------------------------------ steps

	private void openMonitor() throws Exception {
		Intent menu = TestSupport.businessLogin("admin", "admin123");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, menu).setup().get();
		GridView grid = (GridView) more.findViewById(R.id.gvmore);
		// Grid item 0 opens the monitor. The hub tests use item 1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = TestSupport.nextStarted(more);
		monitorCtl = Robolectric.buildActivity(VhcMonitorActivity.class, open).setup();
		monitor = monitorCtl.get();
	}

	private VhcAllActivity openTree() throws Exception {
		monitor.findViewById(R.id.btnAll).performClick();
		return open(VhcAllActivity.class);
	}

	/** The selection a user made in an earlier session, as the vehicle tree saves it. */
	private static void chosenBefore(int... ids) throws Exception {
		JSONArray list = new JSONArray();
		for (int id : ids) {
			// The ids are stored as text, the names come from the server, and the other fields are
			// blank so the first poll fills them.
			list.put(new JSONObject().put("id", id + "").put("name", vehicle(id).getString("name"))
					.put("recvtime", "").put("cstate", "").put("posinfo", ""));
		}
		prefs().edit().putString("1024_selected_vhc_json", new JSONObject().put("selected_vhc", list).toString()).commit();
	}

	private static ListView rows(Activity chosen) {
		// The list is the first child of this layout, not a view with its own id.
		return (ListView) ((ViewGroup) chosen.findViewById(R.id.linearLayout_listview)).getChildAt(0);
	}

	private static void assertRow(View row, String name, String timeAndState, int icon) {
		assertEquals(name, ((TextView) row.findViewById(R.id.tvVhcName)).getText().toString());
		assertEquals(timeAndState, ((TextView) row.findViewById(R.id.tvVhcTimeAndState)).getText().toString());
		// Compares the resource id the drawable was created from, which identifies the icon.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.imgVhc)).getDrawable()).getCreatedFromResId());
	}

	/** From the monitor: the selected list, a row, 'detail'. */
	private DetailedActivity detailOfRow(int row) throws Exception {
		monitor.findViewById(R.id.btnChoose).performClick();
		VhcAlreadychooseActivity chosen = open(VhcAlreadychooseActivity.class);
		ListView rows = rows(chosen);
		// Taps a laid-out row, so the selected list must already show it.
		rows.performItemClick(rows.getChildAt(row), row, row);
		chosen.findViewById(R.id.btnDetail).performClick();
		return Robolectric.buildActivity(DetailedActivity.class, TestSupport.nextStarted(chosen)).setup().get();
	}

	private static OBDActvoty obdOf(DetailedActivity detail) throws Exception {
		detail.findViewById(R.id.tvOBD).performClick();
		return Robolectric.buildActivity(OBDActvoty.class, TestSupport.nextStarted(detail)).setup().get();
	}

	/** The arguments of the page's last addBeforeRemove call for that vehicle, or null. */
	private static String[] jsCall(List<String> calls, int id) {
		String[] found = null;
		// Iterates a copy, so URLs appended to calls during the scan do not disturb the loop.
		for (String url : new ArrayList<String>(calls)) {
			if (url.startsWith("javascript:addBeforeRemove(")) {
				// Splitting on commas after the opening bracket gives the arguments as text. Index
				// 3 is the vehicle id, and later matches overwrite earlier ones so the last call
				// wins.
				String[] args = url.substring(url.indexOf('(') + 1).split(",");
				if (args[3].equals(id + "")) {
					found = args;
				}
			}
		}
		return found;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private SettingActivity openSettings() throws Exception {
		monitor.findViewById(R.id.btnSetting).performClick();
		return open(SettingActivity.class);
	}

	/** The screen the monitor started, in front of the monitor. */
	private <T extends Activity> T open(Class<T> type) throws Exception {
		opened = TestSupport.nextStarted(monitor);
		assertEquals(type.getName(), opened.getComponent().getClassName());
		// Pausing and stopping the monitor matches it going behind the new screen. backToMonitor
		// restarts it.
		monitorCtl.pause().stop();
		return Robolectric.buildActivity(type, opened).setup().get();
	}

	/** The screen closes (the back key unless it closed itself): its result reaches the monitor, which comes to the front again. */
	private void backToMonitor(Activity screen) {
		if (!screen.isFinishing()) {
			screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		assertTrue(screen.isFinishing());
		ShadowActivity s = shadowOf(screen);
		// Screens closed without setResult hand nothing back, and the monitor simply resumes.
		if (s.getResultIntent() != null) {
			shadowOf(monitor).receiveResult(opened, s.getResultCode(), s.getResultIntent());
		}
		// Restarting runs the monitor's onRestart, onStart and onResume, where results and saved
		// settings take effect.
		monitorCtl.restart().start().resume();
	}

	/** The app's icons the map draws, in drawing order (from Robolectric's record of the drawing). */
	private String mapIcons() {
		View map = monitor.findViewById(R.id.mapView);
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		List<String> icons = new ArrayList<String>();
		// Each drawn bitmap appears in the canvas record as its drawable resource name. The
		// pattern keeps names like gray_90 or green_45, and stopalarm.
		Matcher m = Pattern.compile("resource:cn\\.lantaria:drawable/([a-z]+_\\d+|stopalarm)").matcher(ShadowCanvas.visualize(canvas));
		while (m.find()) {
			icons.add(m.group(1));
		}
		return icons.toString();
	}

	private void waitForIcons(final String icons) throws Exception {
		final String[] seen = new String[1];
		try {
			TestSupport.waitFor("the map's icons " + icons, new Callable<Boolean>() {
				public Boolean call() {
					// The last drawing is kept so a timeout can report it.
					return icons.equals(seen[0] = mapIcons());
				}
			});
		} catch (AssertionError e) {
			// On timeout, this assertion reports the icons actually drawn next to the expected
			// ones.
			assertEquals(icons, seen[0]);
		}
	}

	private static JSONObject vehicle(int id) throws Exception {
		JSONArray all = PlatformServer.data().getJSONArray("vehicles");
		for (int i = 0; i < all.length(); i++) {
			// Returns the live record, so puts and removes on it change what the next poll gets. A
			// missing id fails the test.
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no vehicle " + id);
	}

	private static String now() {
		// Same format as the recvtime values in the data, so a report stamped now counts as fresh.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) monitor.getSystemService(Context.LOCATION_SERVICE));
	}

	private static SharedPreferences prefs() {
		// The app's "data" preferences hold the saved selection, the interval and the map choice.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private static View groupRow(ExpandableListView list, int group) {
		// Turns a group index into a flat position and uses it as a child index. That holds only
		// while the list's first visible row is row 0.
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
	}

	private static String groupLabel(ExpandableListView list, int group) {
		return ((TextView) groupRow(list, group).findViewById(R.id.textView_group_item)).getText().toString();
	}

	private static String selectedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (Vehicle v : UtilData.selected_vehicles) {
			ids.add(v.getId());
		}
		return ids.toString();
	}

	/** Taps the map on the point; the text of the popup that opens, or null. */
	private String popupAt(double lat, double lng) throws Exception {
		View popup = (View) monitor.findViewById(R.id.marker_message).getParent();
		// Closes any open popup first, so a shown popup afterwards belongs to this tap.
		popup.findViewById(R.id.markerClose).performClick();
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		// The map takes coordinates as integer millionths of a degree.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		// apart by more than the map's double-tap time (maps.Map), which would zoom instead
		Thread.sleep(300);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same time and spot make a single tap, a little above the point's
		// pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 16, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 16, 0));
		// null means the tap hit no marker, so no popup opened.
		return popup.isShown() ? ((TextView) popup.findViewById(R.id.marker_message)).getText().toString() : null;
	}

	private static void idle() {
		// Runs everything queued on the main looper, such as the row updates a click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
