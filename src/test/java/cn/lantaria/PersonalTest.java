/*
 * Tests the personal edition, where one user follows one vehicle. setUp logs in through the login
 * screen's personal option and keeps the intent it starts, and start() reuses that intent to open
 * PersonalActivity. PlaybackTest.RecordingWebView is installed as a shadow, so the JavaScript the
 * web map would run is captured as strings. Positions are checked in E6 units with a tolerance of
 * 200. The server records are changed in place to make the next poll report new data. start()
 * waits for the screen's Timer thread so that a poll started by the timer cannot overtake the
 * refresh a test then triggers.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import cn.lantaria.personal.PersonalActivity;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;

import standin.PlatformServer;

/** The personal edition follows the user's own vehicle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingWebView.class)
public class PersonalTest {

	private Intent personal;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshServer();
		// The recorded calls are static and outlive a test, so they are cleared before each one.
		PlaybackTest.RecordingWebView.calls.clear();
		login();
	}

	private void login() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		((RadioButton) login.findViewById(R.id.button_personal)).setChecked(true);
		((EditText) login.findViewById(R.id.editText_userName_personal)).setText("zhang");
		((EditText) login.findViewById(R.id.editText_passWord_personal)).setText("zhang123");
		login.findViewById(R.id.btnLogin).performClick();
		// This intent is stored in the field, and every start() builds the screen from it.
		personal = TestSupport.nextStarted(login);
	}

	@Test
	public void showsTheVehicleAndFollowsItOnRefresh() throws Exception {
		final PersonalActivity screen = start();
		final MapView map = (MapView) screen.findViewById(R.id.mapView);
		shadowOf(Looper.getMainLooper()).idle();
		List<OverlayItem> items = items(map);
		assertEquals(1, items.size());
		// Vehicle 12 is at 31.2397, 121.4998. The marker title begins with the plate, then &12&,
		// and the map opens centred on it.
		assertPoint(31.2397, 121.4998, items.get(0).getPoint());
		assertTrue(items.get(0).getTitle().startsWith("沪C34567&12&"));
		assertPoint(31.2397, 121.4998, centre(map));

		// the platform reports a new position, this time without a speed; refresh asks for it at once
		record("vehicles", "id", 12).put("lat", 31.2501).put("lng", 121.4402).remove("veo");
		screen.findViewById(R.id.btnRefresh).performClick();
		TestSupport.waitFor("the moved marker", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<OverlayItem> now = items(map);
				// 31.2501 degrees is 31250100 E6, and the test accepts an error of less than 5 E6
				// units.
				return now.size() == 1 && Math.abs(now.get(0).getPoint().getLatitudeE6() - 31250100) < 5;
			}
		});
		assertPoint(31.2501, 121.4402, items(map).get(0).getPoint());
		TestSupport.waitFor("the map centred on it", new Callable<Boolean>() {
			public Boolean call() {
				return Math.abs(centre(map).getLongitudeE6() - 121440200) < 200;
			}
		});
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void webMapChosenInSettingsIsKeptAndGetsThePosition() throws Exception {
		// a record without the corrected coordinates (lat_xz, lng_xz)
		record("vehicles", "id", 12).remove("lat_xz");
		record("vehicles", "id", 12).remove("lng_xz");
		PersonalActivity screen = start();
		screen.findViewById(R.id.btnSetting).performClick();
		Intent toSettings = TestSupport.nextStarted(screen);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
		((RadioButton) settings.findViewById(R.id.mapWeb)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.mapSatellite)).setChecked(true);
		settings.findViewById(R.id.btnTimeSpace).performClick();
		// Interval item 0 is saved as 10000 ms under the user's personalRefreshTime key.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settings.findViewById(R.id.btnBack).performClick();
		assertEquals(100, shadowOf(settings).getResultCode());
		shadowOf(screen).receiveResult(toSettings, 100, shadowOf(settings).getResultIntent());

		// Both settings are stored per user, with keys that begin with UtilData.id.
		assertFalse(prefs().getBoolean(UtilData.id + "_isAmap", true));
		assertEquals(10000, prefs().getInt(UtilData.id + "personalRefreshTime", 0));
		assertEquals("javascript:setMapTypeAsSate(true)", last("setMapTypeAsSate"));
		// With the web map chosen, the screen holds a WebView and no MapView.
		assertNull(screen.findViewById(R.id.mapView));
		assertNotNull(screen.findViewById(R.id.webView));
		screen.findViewById(R.id.btnRefresh).performClick();
		waitForPage("addBeforeRemove");
		assertTrue(last("addBeforeRemove").startsWith(
				"javascript:addBeforeRemove(\"file:///android_asset/pic/green_45.gif\",31.2397"));
		assertTrue(last("addBeforeRemove").contains(",12,\"沪C34567\",\"上海市浦东新区陆家嘴环路\",\"2012-05-01 17:00:05\",42.0,26.5,21.5,\"ACC开\",\"东北\");"));
		screen.findViewById(R.id.btnBack).performClick();

		// the next start opens on the web map and sends the position to the page
		PlaybackTest.RecordingWebView.calls.clear();
		PersonalActivity again = start();
		assertNull(again.findViewById(R.id.mapView));
		waitForPage("panToPoint");
		assertEquals("file:///android_asset/map.htm", PlaybackTest.RecordingWebView.calls.get(0));
		assertTrue(last("panToPoint").startsWith("javascript:panToPoint(31.2397"));
		again.findViewById(R.id.btnBack).performClick();
	}

	@Test
	public void playbackOpensForTheVehicle() throws Exception {
		PersonalActivity screen = start();
		screen.findViewById(R.id.btnPlayBack).performClick();
		Intent select = TestSupport.nextStarted(screen);
		assertEquals(SelectTimeActivity.class.getName(), select.getComponent().getClassName());
		// Playback selection receives the vehicle's id and name as extras.
		assertEquals(12, select.getIntExtra("vhcId", -1));
		assertEquals("沪C34567", select.getStringExtra("vhcName"));
		SelectTimeActivity time = Robolectric.buildActivity(SelectTimeActivity.class, select).setup().get();
		// The time screen opens with the mapAmap option ticked.
		assertTrue(((RadioButton) time.findViewById(R.id.mapAmap)).isChecked());
		time.findViewById(R.id.time).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based.
		day.updateDate(2012, 4, 1);
		day.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		time.findViewById(R.id.btnPlayBack).performClick();
		Intent play = TestSupport.nextStarted(time);
		assertEquals(PlayBackActivity.class.getName(), play.getComponent().getClassName());
		// the whole day of vehicle 12: its ten track points
		PlayBackActivity playing = Robolectric.buildActivity(PlayBackActivity.class, play).setup().get();
		final MapView map = (MapView) playing.findViewById(R.id.mapView);
		TestSupport.waitFor("the day's track", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The track is drawn on the first overlay of the playback map, and all ten points
				// of that day must appear.
				return overlayItems(map.getOverlays().get(0)).size() == 10;
			}
		});
		playing.findViewById(R.id.back).performClick();
		screen.findViewById(R.id.btnBack).performClick();
	}

	@Test
	public void myLocationCentresOnThePhone() throws Exception {
		PersonalActivity screen = start();
		final MapView map = (MapView) screen.findViewById(R.id.mapView);
		screen.findViewById(R.id.btnLocation).performClick();
		// The toast appears at once, before any fix arrives.
		assertEquals("正在获取您的位置,请稍候！", ShadowToast.getTextOfLatestToast());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.1001);
		here.setLongitude(121.3002);
		here.setTime(System.currentTimeMillis());
		// The fix is delivered through the shadow LocationManager, so the listener the screen
		// registered receives it.
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// the first fix centres the map on the phone; a refresh takes it back to the vehicle
		assertPoint(31.1001, 121.3002, centre(map));
		screen.findViewById(R.id.btnRefresh).performClick();
		TestSupport.waitFor("the map back on the vehicle", new Callable<Boolean>() {
			public Boolean call() {
				return Math.abs(centre(map).getLatitudeE6() - 31239700) < 200;
			}
		});
		// A second location press centres on the fix already received, without waiting for a new
		// one.
		screen.findViewById(R.id.btnLocation).performClick();
		assertPoint(31.1001, 121.3002, centre(map));
		screen.findViewById(R.id.btnBack).performClick();
	}

	@Test
	public void userWithoutVehicleGetsTheMap() throws Exception {
		record("users", "name", "zhang").put("vehicles", new JSONArray());
		// setUp logged in before the record changed, so the test logs in again to get an intent
		// for a user with an empty vehicle list.
		login();
		PersonalActivity screen = start();
		assertTrue(items((MapView) screen.findViewById(R.id.mapView)).isEmpty());
		screen.findViewById(R.id.btnBack).performClick();
	}

	@Test
	public void leavingTheScreenStopsLocationAndPolling() throws Exception {
		final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ActivityController<PersonalActivity> screen = Robolectric.buildActivity(PersonalActivity.class, personal).setup();
		LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
		// The location listener is registered while the screen is resumed, removed on pause and
		// registered again on resume.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		screen.pause();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		screen.resume();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// destroyed without the back button (a rotation): the poll timer ends too
		screen.pause().stop().destroy();
		// The thread snapshot taken before setup lets waitForTimersToEnd ignore timers from
		// earlier tests, so only the threads started here must end.
		TestSupport.waitForTimersToEnd(before);
	}

	/** The stand-in's record of that list whose key has that value. */
	private static JSONObject record(String list, String key, Object value) throws Exception {
		JSONArray all = PlatformServer.data().getJSONArray(list);
		for (int i = 0; i < all.length(); i++) {
			// Unlike MarkersTest.record, this uses get, so a record that lacks the key makes the
			// loop throw a JSONException instead of being skipped.
			if (String.valueOf(value).equals(String.valueOf(all.getJSONObject(i).get(key)))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** Opens the screen and waits for the poll its timer makes at once, which could overtake a refresh. */
	private PersonalActivity start() throws Exception {
		final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		PersonalActivity screen = Robolectric.buildActivity(PersonalActivity.class, personal).setup().get();
		TestSupport.waitFor("the timer's first poll", new Callable<Boolean>() {
			public Boolean call() {
				// A new thread named Timer-... in TIMED_WAITING is sleeping until its next period,
				// which means the screen's timer has started it. Threads from earlier tests are
				// excluded by the snapshot.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (!before.contains(t) && t.getName().startsWith("Timer-")
							&& t.getState() == Thread.State.TIMED_WAITING) {
						return true;
					}
				}
				return false;
			}
		});
		return screen;
	}

	private static void waitForPage(final String function) throws Exception {
		TestSupport.waitFor("a call of " + function, new Callable<Boolean>() {
			public Boolean call() {
				return last(function) != null;
			}
		});
	}

	private static String last(String function) {
		List<String> calls = PlaybackTest.RecordingWebView.named(function);
		// Returns the most recent recorded call of that function, or null if the page has had none
		// yet.
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** The items of the vehicle marker overlay (the one after the my-location overlay). */
	private static List<OverlayItem> items(MapView map) throws Exception {
		return overlayItems(map.getOverlays().get(map.getOverlays().size() - 1));
	}

	@SuppressWarnings("unchecked")
	private static List<OverlayItem> overlayItems(Object overlay) throws Exception {
		// The items are read from the overlay's private field allOverlays and copied, so later
		// changes do not alter the list that is returned.
		Field f = overlay.getClass().getDeclaredField("allOverlays");
		f.setAccessible(true);
		return new ArrayList<OverlayItem>((List<OverlayItem>) f.get(overlay));
	}

	private static GeoPoint centre(MapView map) {
		// The centre pixel is projected back to map coordinates.
		return map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
	}

	private static void assertPoint(double lat, double lng, GeoPoint p) {
		// Degrees are scaled to E6 with a tolerance of 200, so 31.2397 is accepted from 31239500
		// to 31239900.
		assertEquals(lat * 1e6, p.getLatitudeE6(), 200);
		assertEquals(lng * 1e6, p.getLongitudeE6(), 200);
	}

	private static android.content.SharedPreferences prefs() {
		// Reads the private preferences file named data, where the screen keeps its map and
		// interval choices.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}
}
