/*
 * Drives track playback from the vehicle list through the date and time pickers into
 * PlayBackActivity, then checks what reaches the AMap overlays, the seek bar, the point list and
 * detail screens, and the web map's JavaScript. playBack builds the whole chain and waits for
 * PointListActivity.allPonintResult to be filled, so setUp must reset that static first. The
 * playback runs on its own thread, which the tests reach by reflection and steer with start,
 * pause, seek-bar touches and interrupts, waiting on its thread state. RecordingWebView records
 * every URL loaded into a WebView so the web-map test can read the calls in order.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import cn.lantaria.business.VhcAlreadychooseActivity;
import cn.lantaria.overlay.PlayOverLay;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.thread.PlayBackTask;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;

/** Choose a window, play the track back on AMap or the web map, list and open its points. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.RecordingWebView.class)
public class PlaybackTest {

	/** Keeps every javascript: call the app makes on a WebView, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Written by the playback thread and read by the test thread, hence the synchronized list;
		 * setUp clears it before each test.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void loadUrl(String url) {
			// Records before delegating, so a call is kept even if the shadow's own loadUrl fails.
			calls.add(url);
			super.loadUrl(url);
		}

		/**
		 * Returns the recorded calls to one JavaScript function, in call order; the prefix ends
		 * with "(", so named("add") never matches addPath calls.
		 */
		static List<String> named(String function) {
			List<String> list = new ArrayList<String>();
			// A synchronized list still needs its own lock held while iterating, because the
			// playback thread may add calls during the loop.
			synchronized (calls) {
				for (String c : calls) {
					if (c.startsWith("javascript:" + function + "(")) {
						list.add(c);
					}
				}
			}
			return list;
		}
	}

	private PlayBackActivity play;

	@After
	public void stopPlayback() {
		// Tests that never open a playback screen leave this null.
		if (play != null) {
			play.findViewById(R.id.back).performClick();
		}
	}

	@Before
	public void setUp() throws Exception {
		// Clears statics shared across tests; the track wait in playBack only works if
		// allPonintResult starts as null.
		TestSupport.freshServer();
		RecordingWebView.calls.clear();
		PointListActivity.allPoint = null;
		PointListActivity.allPonintResult = null;
		TestSupport.businessLogin("admin", "admin123");
	}

	@Test
	public void playsTheWindowsPointsPausesAndGoesOn() throws Exception {
		// The 13:30 to 16:10 window holds the track's 14:00, 15:00 and 16:00 points.
		final PlayBackActivity play = playBack(true, 13, 30, 16, 10);
		MapView map = (MapView) play.findViewById(R.id.mapView);
		// Overlay 1 holds the moving marker and overlay 0 the track line, as the later assertions
		// on each show.
		Object marker = map.getOverlays().get(1);
		// playback starts by itself; paused, then dragged back to the start of the seek bar
		TestSupport.waitFor("the first step", new Callable<Boolean>() {
			public Boolean call() {
				// Progress 1 means the task has drawn its first point, so pausing now catches a
				// running playback.
				return seekBar(play).getProgress() >= 1;
			}
		});
		play.findViewById(R.id.btnPause).performClick();
		waitForPause(play, -1);
		assertTrue(play.findViewById(R.id.btnStart).isEnabled());
		// Touching at the left padding is the thumb's zero position.
		touch(seekBar(play), seekBar(play).getPaddingLeft(), seekBar(play).getHeight() / 2);
		assertEquals(0, seekBar(play).getProgress());

		// go on for one step: the marker is on 14:00
		step(play, 1);
		assertEquals(1, items(marker).size());
		// assertPoint compares in millionths of a degree with a tolerance of 5, so 31.2339 must
		// appear as 31233900 ± 5.
		assertPoint(31.2339, 121.5068, items(marker).get(0).getPoint());

		// exactly the three points of 14:00, 15:00 and 16:00, raw coordinates, start and end markers
		List<OverlayItem> line = items(map.getOverlays().get(0));
		assertEquals(3, line.size());
		assertPoint(31.2339, 121.5068, line.get(0).getPoint());
		assertPoint(31.2301, 121.5121, line.get(1).getPoint());
		assertPoint(31.235, 121.5055, line.get(2).getPoint());
		assertEquals(R.drawable.marker_start, shadowOf(line.get(0).getMarker()).getCreatedFromResId());
		assertEquals(R.drawable.marker_end, shadowOf(line.get(2).getMarker()).getCreatedFromResId());
		// Three points give a seek-bar maximum of 3; progress n shows point n-1, so progress 1 is
		// 14:00 and progress 2 is 15:00.
		assertEquals(3, seekBar(play).getMax());

		// the next step: the marker moves to 15:00, whose alarm shows in its icon and popup
		step(play, 2);
		OverlayItem now = items(marker).get(0);
		assertEquals(1, items(marker).size());
		assertPoint(31.2301, 121.5121, now.getPoint());
		assertEquals(R.drawable.pink_90, shadowOf(now.getMarker()).getCreatedFromResId());
		// The tap lands two pixels above the point, where the marker is drawn.
		tap(map, now.getPoint());
		TextView popup = (TextView) play.findViewById(R.id.marker_message);
		assertTrue(popup.isShown());
		assertTrue(popup.getText().toString().contains("状态：超速报警"));
		assertTrue(popup.getText().toString().contains("时间：2012-05-01 15:00:05"));
	}

	@Test
	public void pausedAndDraggedToTheEndPlaysTheLastPointAndEnds() throws Exception {
		final PlayBackActivity play = playBack(true, 13, 30, 16, 10);
		Object marker = ((MapView) play.findViewById(R.id.mapView)).getOverlays().get(1);
		play.findViewById(R.id.btnPause).performClick();
		waitForPause(play, -1);
		// The right edge inside the padding is the maximum, 3, i.e. the last point at 16:00.
		touch(seekBar(play), seekBar(play).getWidth() - seekBar(play).getPaddingRight(), seekBar(play).getHeight() / 2);
		assertEquals(3, seekBar(play).getProgress());
		play.findViewById(R.id.btnStart).performClick();
		// Read after the start click so the thread that continues from the end position is the one
		// watched.
		final Thread thread = playThread(play);
		TestSupport.waitFor("the end of the playback", new Callable<Boolean>() {
			public Boolean call() {
				// TERMINATED shows the playback ran out of points on its own, with no stop from
				// the test.
				return thread.getState() == Thread.State.TERMINATED;
			}
		});
		assertEquals(1, items(marker).size());
		assertPoint(31.235, 121.5055, items(marker).get(0).getPoint());
	}

	@Test
	public void windowWithoutPointsShowsItsMessage() throws Exception {
		// The 00:00 to 07:30 window holds none of the track's points.
		PlayBackActivity play = playBack(true, 0, 0, 7, 30);
		MapView map = (MapView) play.findViewById(R.id.mapView);
		assertEquals("此车辆在选择的时间段内没有轨迹！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(map.getOverlays().get(0)).size());
		// No playback thread is created when the track is empty.
		assertEquals(null, field(play, "playBackThread"));
		// an overlay whose only item is removed keeps no stale item to tap
		PlayOverLay over = new PlayOverLay(play.getResources().getDrawable(R.drawable.marker_end), play);
		map.getOverlays().add(over);
		OverlayItem only = new OverlayItem(map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2), "", "");
		over.addAllOverlay(Collections.singletonList(only));
		over.removeOverlay(only);
		tap(map, only.getPoint());
		// start has nothing to play and says so again
		ShadowToast.reset();
		play.findViewById(R.id.btnStart).performClick();
		assertEquals("此车辆在选择的时间段内没有轨迹！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listShowsThePointsAndOpensOne() throws Exception {
		PlayBackActivity play = playBack(true, 13, 30, 16, 10);
		play.findViewById(R.id.btnList).performClick();
		Intent listIntent = TestSupport.nextStarted(play);
		// The list activity is built from the very intent that the list button started.
		PointListActivity list = Robolectric.buildActivity(PointListActivity.class, listIntent).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvPoint);
		// Lets the list's posted work run before the adapter is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("2012-05-01 15:00:00,速度:88.0,油量:27.0,温度:23.0,Dir:100",
				((TextView) row.findViewById(R.id.tvTime)).getText().toString());
		assertEquals("位置:上海市浦东新区张杨路", ((TextView) row.findViewById(R.id.tvInfo)).getText().toString());

		// Position 1 is the 15:00 point.
		lv.performItemClick(row, 1, 1);
		Intent detailIntent = TestSupport.nextStarted(list);
		PointDetailActivity detail = Robolectric.buildActivity(PointDetailActivity.class, detailIntent).setup().get();
		assertEquals("沪C34567", text(detail, R.id.textView_vhc_name));
		assertEquals("上海市浦东新区张杨路", text(detail, R.id.textView_vhc_information));
		// the list and the detail show corrected coordinates
		assertEquals(String.valueOf((float) (31.2301 - 0.002)), text(detail, R.id.textView_vhc_lat));
		assertEquals(String.valueOf((float) (121.5121 + 0.0045)), text(detail, R.id.textView_vhc_lng));
		assertEquals("2012-05-01 15:00:05", text(detail, R.id.textView_vhc_time));
		assertEquals("88.0", text(detail, R.id.textView_vhc_veo));
		assertEquals(UtilData.getDiscriptionString(100, 88f), text(detail, R.id.textView_vhc_dt));

		// the detail recreated in a new process, without the point list, opens empty
		PointListActivity.allPoint = null;
		assertEquals("", text(Robolectric.buildActivity(PointDetailActivity.class, detailIntent).setup().get(),
				R.id.textView_vhc_name));
	}

	@Test
	public void taskSkipsANullRecordAndShowsOneWithoutAddress() throws Exception {
		// The record has no address, and the null after it must be skipped without killing the
		// thread.
		Vehicle v = new Vehicle();
		v.setId(12);
		v.setDirect(90);
		v.setVeo(40f);
		v.setOil(30.5);
		v.setTemperature(20f);
		final SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
		// Only the context, the record list and the seek bar are given; the last argument false
		// takes the path that writes to the WebView set below.
		PlayBackTask task = new PlayBackTask(RuntimeEnvironment.getApplication(), null, Arrays.asList(v, null),
				null, bar, false);
		task.setWebView(new WebView(RuntimeEnvironment.getApplication()));
		final Throwable[] failed = new Throwable[1];
		Thread thread = new Thread(task);
		// An exception on the task thread would otherwise be lost; it is stored here and asserted
		// below.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				failed[0] = e;
			}
		});
		// Daemon status stops a hung task from keeping the test JVM alive.
		thread.setDaemon(true);
		thread.start();
		// Waits at most five seconds; setDoStop then ends the task if it is still running.
		thread.join(5000);
		task.setDoStop(true);
		assertEquals(null, failed[0]);
		assertEquals(Thread.State.TERMINATED, thread.getState());
		// Progress 1 shows that the one real record was played.
		assertEquals(1, bar.getProgress());
	}

	@Test
	public void webMapReceivesTheSamePoints() throws Exception {
		PlayBackActivity play = playBack(false, 13, 30, 16, 10);
		// The first load is the bundled map page, before any JavaScript call.
		assertEquals("file:///android_asset/map.htm", RecordingWebView.calls.get(0));
		List<String> path = RecordingWebView.named("addPath");
		assertEquals(3, path.size());
		assertTrue(path.get(0), path.get(0).startsWith("javascript:addPath(null,31.2339,121.5068,\"上海市浦东新区世纪大道\",\"2012-05-01 14:00:05\",45.0,"));
		// The 15:00 point carries speed 88.0, the alarm text, temperature 23.0, oil 27.0 and
		// direction 100, at the end of its addPath call.
		assertTrue(path.get(1), path.get(1).contains(",88.0,\"超速报警\",23.0,27.0,100)"));
		assertTrue(path.get(2), path.get(2).startsWith("javascript:addPath(null,31.235,121.5055,"));
		assertEquals(1, RecordingWebView.named("showPath").size());
		// the path is shown once all of its points are on the page
		assertTrue(RecordingWebView.calls.indexOf(RecordingWebView.named("showPath").get(0))
				> RecordingWebView.calls.indexOf(path.get(2)));
		// The page pans to the 15:00 point.
		assertTrue(RecordingWebView.named("panToPoint").get(0).startsWith("javascript:panToPoint(31.2301,121.5121"));

		// point mode: the markers are added at the corrected position and stay as a trail
		playThread(play).interrupt();
		TestSupport.waitFor("two markers on the page", new Callable<Boolean>() {
			public Boolean call() {
				return RecordingWebView.named("add").size() >= 2;
			}
		});
		List<String> add = RecordingWebView.named("add");
		// No delAllMarkerPlay call means earlier markers are never cleared, leaving a trail.
		assertEquals(0, RecordingWebView.named("delAllMarkerPlay").size());
		// The first marker's latitude is the raw 31.2339 minus 0.002, i.e. 31.2319, the same
		// correction the detail screen shows.
		assertTrue(add.get(0), add.get(0).startsWith("javascript:add(\"file:///android_asset/pic/green_90.gif\",31.2319"));
		assertTrue(add.get(0), add.get(0).contains(",12,\"地址：上海市浦东新区世纪大道\",\"2012-05-01 14:00:05\",45.0,27.7,23.0,\"\",120)"));
		assertTrue(add.get(1), add.get(1).startsWith("javascript:add(\"file:///android_asset/pic/pink_90.gif\","));
		assertTrue(add.get(1), add.get(1).contains(",88.0,27.0,23.0,\"超速报警\",100)"));
	}

	/** Picks vehicle 12 in the selected list, chooses 2012-05-01 from..to and the map (the web one in point mode), and plays. */
	private PlayBackActivity playBack(boolean amap, int bh, int bm, int eh, int em) throws Exception {
		Vehicle v = new Vehicle();
		v.setId(12);
		v.setName("沪C34567");
		List<Vehicle> selected = new ArrayList<Vehicle>();
		selected.add(v);
		// The selected-vehicle list is a static that VhcAlreadychooseActivity reads when it is
		// built.
		UtilData.selected_vehicles = selected;
		VhcAlreadychooseActivity chosen = Robolectric.buildActivity(VhcAlreadychooseActivity.class).setup().get();
		ListView lv = (ListView) ((android.view.ViewGroup) chosen.findViewById(R.id.linearLayout_listview)).getChildAt(0);
		// Item 0 is vehicle 12, the only one selected.
		lv.performItemClick(null, 0, 0);
		chosen.findViewById(R.id.btnPlayBack).performClick();

		SelectTimeActivity select = Robolectric.buildActivity(SelectTimeActivity.class,
				TestSupport.nextStarted(chosen)).setup().get();
		select.findViewById(R.id.time).performClick();
		// The date picker dialog shows only after the main looper runs the click's work.
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 4 is May, matching the intent's date extra.
		date.updateDate(2012, 4, 1);
		positive(date);
		select.findViewById(R.id.beginTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog begin = (TimePickerDialog) ShadowDialog.getLatestDialog();
		begin.updateTime(bh, bm);
		positive(begin);
		select.findViewById(R.id.endTime).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
		end.updateTime(eh, em);
		positive(end);
		// Setting the web-map button checked is not enough; the point-mode button is clicked so
		// its listener runs too.
		if (!amap) { // the web map, in point mode
			((RadioButton) select.findViewById(R.id.mapWeb)).setChecked(true);
			select.findViewById(R.id.rbPoint).performClick();
		}
		select.findViewById(R.id.btnPlayBack).performClick();

		Intent intent = TestSupport.nextStarted(select);
		assertEquals(12, intent.getIntExtra("vhcId", -1));
		assertEquals("2012-05-01", intent.getStringExtra("date"));
		play = Robolectric.buildActivity(PlayBackActivity.class, intent).setup().get();
		// The track loads off the main thread; allPonintResult turning non-null shows it has
		// arrived.
		TestSupport.waitFor("the track", new Callable<Boolean>() {
			public Boolean call() {
				return PointListActivity.allPonintResult != null;
			}
		});
		// Runs the main-thread work the loaded track posted, such as drawing the overlays.
		shadowOf(Looper.getMainLooper()).idle();
		return play;
	}

	private static void positive(AlertDialog dialog) {
		// After the click, the looper runs what the dialog's listener posted.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Start, then pause at once: the task draws the next point, sleeps its second (the task's own
	 * Thread.sleep, which Robolectric's clock does not drive) and then waits.
	 */
	private static void step(PlayBackActivity play, int progress) throws Exception {
		// The pause follows at once, so the task draws only one point before it waits.
		play.findViewById(R.id.btnStart).performClick();
		play.findViewById(R.id.btnPause).performClick();
		waitForPause(play, progress);
	}

	/** Waits until the paused task waits, at the given progress (-1: any). */
	private static void waitForPause(final PlayBackActivity play, final int progress) throws Exception {
		TestSupport.waitFor("the paused playback", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// WAITING means the task is blocked in its pause; the progress check rules out
				// catching it before the step was drawn.
				return playThread(play).getState() == Thread.State.WAITING
						&& (progress < 0 || seekBar(play).getProgress() == progress);
			}
		});
	}

	/** The playback thread; an interrupt ends its one-second sleep early. */
	private static Thread playThread(PlayBackActivity play) throws Exception {
		// The field is private to PlayBackActivity and is null when no track was played.
		return (Thread) field(play, "playBackThread");
	}

	private static SeekBar seekBar(PlayBackActivity play) {
		return (SeekBar) play.findViewById(R.id.skBar);
	}

	@SuppressWarnings("unchecked")
	private static List<OverlayItem> items(Object overlay) throws Exception {
		// Copied so the list the test holds does not change while the playback thread moves the
		// marker.
		return new ArrayList<OverlayItem>((List<OverlayItem>) field(overlay, "allOverlays"));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's runtime class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void assertPoint(double lat, double lng, GeoPoint p) {
		// GeoPoint stores millionths of a degree; a delta of 5 allows for rounding, e.g. 121.5068
		// must read 121506800 ± 5.
		assertEquals(lat * 1e6, p.getLatitudeE6(), 5);
		assertEquals(lng * 1e6, p.getLongitudeE6(), 5);
	}

	/** A finger down and up just above the point, where its marker is drawn. */
	private static void tap(MapView map, GeoPoint point) {
		Point p = map.getProjection().toPixels(point, null);
		// Two pixels above the point is inside a marker drawn upward from its point.
		touch(map, p.x, p.y - 2);
	}

	private static void touch(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one spot 50 ms apart counts as a tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the touch handlers posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
