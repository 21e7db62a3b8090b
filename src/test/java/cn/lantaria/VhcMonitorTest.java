package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import cn.lantaria.business.VhcAllActivity;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

import standin.PlatformServer;

/** Issue 6: the vehicle monitor, its tree, the selected list, the detail and OBD. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VhcMonitorTest {

	private ActivityController<VhcMonitorActivity> monitorCtl;
	private VhcMonitorActivity monitor;
	private Intent opened;

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@After
	public void closeMonitor() {
		// the back key stops the monitor's timer, so no poll outlives the test
		if (monitor != null && !monitor.isFinishing()) {
			monitor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
	}

	@Test
	public void treeSelectionIsPolledAndShownOnTheMapAndFollowsTheNextPoll() throws Exception {
		openMonitor();
		VhcAllActivity tree = openTree();
		ExpandableListView list = (ExpandableListView) tree.findViewById(R.id.expandableListView_group_vehicle);
		assertEquals("货车队   (3/3)", groupLabel(list, 0));
		list.expandGroup(0);
		idle();
		((CheckBox) list.findViewById(10)).performClick();
		idle();
		((CheckBox) list.findViewById(11)).performClick();
		idle();
		backToMonitor(tree);

		// both at the stand-in's positions; their reports are old, so both gray (GpsMobileService.getIconState)
		assertEquals("时间：2012-05-01 10:00:00", popupAt(39.9087, 116.3975).split("\n")[0]);
		assertTrue(popupAt(39.9151, 116.4619).contains("地址：北京市朝阳区建国路"));
		assertEquals("gray", iconColourAt(39.9087, 116.3975));
		assertEquals("gray", iconColourAt(39.9151, 116.4619));

		// the stand-in moves vehicle 10 with a fresh report (moving east); the user sets 10 s, which polls at once
		vehicle(10).put("lat", 39.9200).put("lng", 116.4100).put("recvtime", now());
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.btnTimeSpace).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		finishWithResult(settings);

		assertTrue(popupAt(39.9200, 116.4100).contains("速度：35.5"));
		assertEquals("green", iconColourAt(39.9200, 116.4100));
		assertEquals("none", iconColourAt(39.9087, 116.3975));
		assertEquals("gray", iconColourAt(39.9151, 116.4619));
		assertEquals(10000, prefs().getInt("1024businessRefreshTime", 0));
	}

	// ------------------------------------------------------------ steps

	private void openMonitor() throws Exception {
		Intent menu = TestSupport.businessLogin("admin", "admin123");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, menu).setup().get();
		GridView grid = (GridView) more.findViewById(R.id.gvmore);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent open = TestSupport.nextStarted(more);
		monitorCtl = Robolectric.buildActivity(VhcMonitorActivity.class, open).setup();
		monitor = monitorCtl.get();
	}

	private VhcAllActivity openTree() throws Exception {
		monitor.findViewById(R.id.btnAll).performClick();
		return open(VhcAllActivity.class);
	}

	private SettingActivity openSettings() throws Exception {
		monitor.findViewById(R.id.btnSetting).performClick();
		return open(SettingActivity.class);
	}

	/** The screen the monitor started, in front of the monitor. */
	private <T extends Activity> T open(Class<T> type) throws Exception {
		opened = TestSupport.nextStarted(monitor);
		assertEquals(type.getName(), opened.getComponent().getClassName());
		monitorCtl.pause().stop();
		return Robolectric.buildActivity(type, opened).setup().get();
	}

	/** The screen goes back: its result reaches the monitor, which comes to the front again. */
	private void finishWithResult(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		ShadowActivity s = shadowOf(screen);
		shadowOf(monitor).receiveResult(opened, s.getResultCode(), s.getResultIntent());
		monitorCtl.restart().start().resume();
	}

	/** Colour of the map's drawing in the middle of an icon (32 px) standing on the point. */
	private String iconColourAt(double lat, double lng) {
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		// a 64 px window of the map's drawing around the point (the point may lie outside the view)
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(32 - p.x, 48 - p.y);
		map.draw(canvas);
		int c = bitmap.getPixel(32, 32);
		int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
		if (Color.alpha(c) == 0) {
			return "none";
		}
		return g > r + 40 && g > b + 40 ? "green" : r > g + 40 && r > b + 40 ? "red" : Math.abs(r - g) < 30 && Math.abs(g - b) < 30 ? "gray" : "other";
	}

	private static JSONObject vehicle(int id) throws Exception {
		JSONArray all = PlatformServer.data().getJSONArray("vehicles");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		throw new AssertionError("no vehicle " + id);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private void backToMonitor(VhcAllActivity tree) {
		tree.findViewById(R.id.back).performClick();
		assertTrue(tree.isFinishing());
		monitorCtl.restart().start().resume();
	}

	private static String groupLabel(ExpandableListView list, int group) {
		View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
		return ((TextView) row.findViewById(R.id.textView_group_item)).getText().toString();
	}

	/** Waits until an icon stands on the point, taps it and returns the popup's text. */
	private String popupAt(final double lat, final double lng) throws Exception {
		TestSupport.waitFor("a vehicle at " + lat + "," + lng, new Callable<Boolean>() {
			public Boolean call() {
				return !"none".equals(iconColourAt(lat, lng));
			}
		});
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		Point p = map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6)), null);
		// apart by more than the map's double-tap time (maps.Map), which would zoom instead
		Thread.sleep(300);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 16, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 16, 0));
		View popup = (View) monitor.findViewById(R.id.marker_message).getParent();
		assertTrue(popup.isShown());
		return ((TextView) popup.findViewById(R.id.marker_message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
