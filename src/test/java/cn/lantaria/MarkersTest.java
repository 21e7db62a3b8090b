/*
 * Drives the marker screens of the business edition through Robolectric against the PlatformServer
 * data that TestSupport.freshServer resets before each test. Every test enters through monitor(),
 * which sets a phone fix, logs in, opens the monitor from the menu and switches it to marker mode.
 * The other screens are then built from the intents the monitor or detail screen starts, and their
 * results are handed back by hand with receiveResult. Assertions read three sources: the map
 * overlays, the static lists in UtilData, and the JSON records on the server. Because the static
 * field opened holds the last monitor, closeMonitor can stop its timer after each test.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import cn.lantaria.business.DetailedActivity;
import cn.lantaria.business.MarkerAllActivity;
import cn.lantaria.business.MarkerChooseActivity;
import cn.lantaria.business.MarkerUpdateActivity;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.UtilData;
import standin.PlatformServer;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

/** Markers on the monitor, their groups, choosing, editing and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void monitorShowsTheUsersMarkers() throws Exception {
		VhcMonitorActivity monitor = monitor();
		// Each title has the form name&id&flag, which detail() relies on when it searches for
		// "&id&". Marker 44 is the only one whose title ends in 0, and it is the marker the
		// read-only test opens.
		assertEquals("[浦东仓库&42&1, 外高桥仓库&43&1, 陆家嘴客户&44&0]", shown().toString());
		assertEquals(3, overlay(monitor).size());
	}

	@Test
	public void longPressAddsMarkerFoundInGroups() throws Exception {
		final VhcMonitorActivity monitor = monitor();
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		// The touch goes down, the looper is idled for two seconds so the press counts as long,
		// and then a cancel rather than an up ends it, so no plain tap follows the long press.
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 120, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 100, 120, 0));
		// The same pixel (100, 120) is projected back to a GeoPoint, so the coordinates the form
		// shows can be checked against it.
		GeoPoint at = map.getProjection().fromPixels(100, 120);
		// The long press first opens one dialog that is confirmed with OK; the dialog that is
		// latest after that is the add form.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// The form shows latitude in degrees, for example 31232000 E6 / 1e6 gives "31.232".
		assertEquals(String.valueOf(at.getLatitudeE6() / 1e6), text(add, R.id.editText_lat));
		add.findViewById(R.id.button_marker_add_ok).performClick();
		waitToast("请填写标注名称");
		// With the name empty, the click produces only a toast and the server still holds its
		// three markers, so the check runs before anything is sent.
		assertEquals(3, PlatformServer.data().getJSONArray("markers").length());
		((EditText) add.findViewById(R.id.editText_marker_name)).setText("张江堆场");
		((EditText) add.findViewById(R.id.editText_marker_remark)).setText("北门");
		add.findViewById(R.id.button_marker_add_ok).performClick();
		waitToast(monitor.getString(R.string.add_success));
		JSONObject m = record("markers", "name", "张江堆场");
		assertEquals("北门", m.getString("remark"));
		assertEquals(1, m.getInt("groupId"));
		// The longitude is stored in degrees and compared to within 1e-6, which is one E6 unit.
		assertEquals(at.getLongitudeE6() / 1e6, m.getDouble("lng"), 1e-6);

		MarkerAllActivity all = groups(monitor);
		ExpandableListView tree = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
		tree.expandGroup(0);
		// The children of an expanded group exist as views only after the looper has run the
		// layout, so childBox would return null without this idle.
		idle();
		assertTrue(childBox(tree, "张江堆场") != null);
	}

	@Test
	public void groupsScreenSearchesAndTicksMarkersTheMapFollows() throws Exception {
		VhcMonitorActivity monitor = monitor();
		MarkerAllActivity all = groups(monitor);
		ExpandableListView tree = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
		assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
		((EditText) all.findViewById(R.id.editText_search)).setText("客户");
		// The tree is looked up again after the search text changes, so the assertions read
		// whatever view now carries that id.
		tree = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
		assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
		assertEquals("客户", tree.getExpandableListAdapter().getGroup(0));
		((EditText) all.findViewById(R.id.editText_search)).setText("");
		tree.expandGroup(0);
		idle();
		// The marker starts ticked because the monitor shows it. Unticking it and going back
		// should remove only that title from the map.
		CheckBox box = childBox(tree, "外高桥仓库");
		assertTrue(box.isChecked());
		box.performClick();
		back(monitor, all);
		waitShown("[浦东仓库&42&1, 陆家嘴客户&44&0]");

		// the group's icon ticks all of its markers again
		all = groups(monitor);
		tree = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
		tree.expandGroup(0);
		idle();
		groupRow(tree, "仓库").findViewById(R.id.group_item_check_flag).performClick();
		idle();
		// each marker is selected once, and the tree shows the group ticked
		assertEquals(3, UtilData.selected_marker.size());
		assertTrue(childBox(tree, "外高桥仓库").isChecked());
		back(monitor, all);
		waitShown("[浦东仓库&42&1, 外高桥仓库&43&1, 陆家嘴客户&44&0]");
	}

	@Test
	public void addsAGroupAndDeletesAnEmptyOne() throws Exception {
		VhcMonitorActivity monitor = monitor();
		final MarkerAllActivity all = groups(monitor);
		all.findViewById(R.id.addMarkerGroup).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("加油站");
		ok(dialog);
		// The new group reaches the tree only after the server replies, so the test polls until
		// the count goes from 3 to 4.
		TestSupport.waitFor("the new group", new Callable<Boolean>() {
			public Boolean call() {
				ExpandableListView t = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
				return t.getExpandableListAdapter().getGroupCount() == 4;
			}
		});
		assertEquals(1027, record("markerGroups", "name", "加油站").getInt("user"));

		ExpandableListView now = (ExpandableListView) all.findViewById(R.id.expandableListView_group_mark);
		idle();
		// On a group with no markers, the same icon that ticks markers in the test above leads to
		// a confirm dialog, and its OK deletes the group.
		groupRow(now, "加油站").findViewById(R.id.group_item_check_flag).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Both conditions must hold: the server record is gone and the tree has dropped back to
		// three groups.
		TestSupport.waitFor("the group gone", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return record("markerGroups", "name", "加油站") == null
						&& ((ExpandableListView) all.findViewById(R.id.expandableListView_group_mark))
								.getExpandableListAdapter().getGroupCount() == 3;
			}
		});
		// The shared group cache must also lose the name, not just the server and the tree.
		assertTrue(!UtilData.groups_marker_xml.contains("加油站"));
	}

	@Test
	public void chosenMarkerCentresTheMap() throws Exception {
		VhcMonitorActivity monitor = monitor();
		monitor.findViewById(R.id.btnChoose).performClick();
		Intent start = TestSupport.nextStarted(monitor);
		MarkerChooseActivity choose = Robolectric.buildActivity(MarkerChooseActivity.class, start).setup().get();
		((EditText) choose.findViewById(R.id.editText_search)).setText("陆家");
		// The result list is the first child of the layout container and not a view with its own
		// id.
		ListView list = (ListView) ((ViewGroup) choose.findViewById(R.id.linearLayout_listview_mark)).getChildAt(0);
		idle();
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The choose screen ends with result code 88 after a single item click. The test passes
		// that result to the monitor with the same request intent the monitor started.
		assertEquals(88, shadowOf(choose).getResultCode());
		shadowOf(monitor).receiveResult(start, 88, shadowOf(choose).getResultIntent());
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// The centre pixel is projected back to map coordinates; 31239700 E6 is 31.2397 degrees,
		// and the allowed error is one E6 unit.
		assertEquals(31239700, centre.getLatitudeE6(), 1);
		assertEquals(121499800, centre.getLongitudeE6(), 1);
	}

	@Test
	public void detailEditsAndDeletesAMarker() throws Exception {
		VhcMonitorActivity monitor = monitor();
		DetailedActivity detail = detail(monitor, 42);
		assertEquals("浦东仓库", text(detail, R.id.textView_marker_name));
		assertEquals("2号门", text(detail, R.id.textView_marker_information));
		// The distance is shown in metres with the suffix " 米". It is measured from the fix set in
		// monitor() to marker 42 and should be about 217 m, give or take 2.
		assertTrue(text(detail, R.id.textView_marker_mileage).endsWith(" 米"));
		double metres = Double.parseDouble(text(detail, R.id.textView_marker_mileage).replace(" 米", ""));
		assertEquals(217, metres, 2);

		detail.findViewById(R.id.update_marker).performClick();
		Intent start = TestSupport.nextStarted(detail);
		final MarkerUpdateActivity update = Robolectric.buildActivity(MarkerUpdateActivity.class, start).setup().get();
		// The edit form opens with the marker's stored latitude, written as shown.
		assertEquals("31.2304", text(update, R.id.update_marker_lat));
		((EditText) update.findViewById(R.id.update_marker_name)).setText("浦东一号仓");
		((EditText) update.findViewById(R.id.update_marker_info)).setText("3号门");
		update.findViewById(R.id.confirm).performClick();
		// The confirm click saves over the network, and the form finishes only after the reply, so
		// the test polls isFinishing.
		TestSupport.waitFor("the edit saved", new Callable<Boolean>() {
			public Boolean call() {
				return update.isFinishing();
			}
		});
		// The update screen ends with result code 11, and its result intent is what refreshes the
		// name and remark on the detail screen.
		assertEquals(11, shadowOf(update).getResultCode());
		shadowOf(detail).receiveResult(start, 11, shadowOf(update).getResultIntent());
		assertEquals("浦东一号仓", text(detail, R.id.textView_marker_name));
		assertEquals("3号门", text(detail, R.id.textView_marker_information));
		assertEquals("3号门", record("markers", "id", 42).getString("remark"));

		final DetailedActivity shown = detail;
		detail.findViewById(R.id.delete_marker).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		TestSupport.waitFor("the marker deleted", new Callable<Boolean>() {
			public Boolean call() {
				return shown.isFinishing();
			}
		});
		assertEquals(null, record("markers", "id", 42));
		// Deleting a marker also removes its photo records, so neither list has an entry for id 42
		// any more.
		assertEquals(null, record("markerPhotos", "markerId", 42));
	}

	@Test
	public void screensOpenedWithoutLoadedMarkersShowNothingAndSendNothing() throws Exception {
		// a new process: neither the marker groups nor the selected markers are loaded
		UtilData.groups_marker_xml = null;
		UtilData.selected_marker = null;
		// The update screen is opened straight from an intent with only a markerId, without going
		// through the monitor.
		MarkerUpdateActivity update = Robolectric.buildActivity(MarkerUpdateActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MarkerUpdateActivity.class).putExtra("markerId", 42))
				.setup().get();
		update.findViewById(R.id.confirm).performClick();
		idle();
		Dialog shown = ShadowDialog.getLatestDialog();
		// A confirm on this screen must neither show a dialog nor finish it; either would mean it
		// acted on data that was never loaded.
		assertTrue(shown == null || !shown.isShowing());
		assertTrue(!update.isFinishing());
		MarkerAllActivity all = Robolectric.buildActivity(MarkerAllActivity.class).setup().get();
		// The groups screen built with no intent must still inflate, and it shows zero groups.
		assertEquals(0, ((ExpandableListView) all.findViewById(R.id.expandableListView_group_mark))
				.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void readOnlyAndFarMarkersRefuseChanges() throws Exception {
		VhcMonitorActivity monitor = monitor();
		DetailedActivity readOnly = detail(monitor, 44);
		// The edit and photo buttons are hidden for the read-only marker, but the camera button
		// stays clickable and answers with a permission toast.
		assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.update_marker).getVisibility());
		assertEquals(View.INVISIBLE, readOnly.findViewById(R.id.read_photos).getVisibility());
		readOnly.findViewById(R.id.camera).performClick();
		waitToast("您没有权限操作");
		assertEquals(null, shadowOf(readOnly).getNextStartedActivity());

		DetailedActivity far = detail(monitor, 43);
		far.findViewById(R.id.camera).performClick();
		// Marker 43 lies outside the range given in the toast, 3000.0 metres from the fix set in
		// monitor(), so the camera refuses and starts no activity.
		waitToast("你所在位置距离标注超过3000.0米范围外");
		assertEquals(null, shadowOf(far).getNextStartedActivity());
	}

	/** The monitor the last test opened: its back key stops its timer, so no poll outlives the test. */
	static VhcMonitorActivity opened;

	/**
	 * This runs after every test, including failed ones, so a monitor left open cannot keep
	 * polling into the next test.
	 */
	@After
	public void closeMonitor() {
		close();
	}

	static void close() {
		// The isFinishing check stops a back key from being sent to a monitor that has already
		// finished.
		if (opened != null && !opened.isFinishing()) {
			opened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		opened = null;
	}

	// ------------------------------------------------------------ steps

	/** Logs in as clerk, whose groups hold markers, beside marker 42; opens the monitor in marker mode. */
	static VhcMonitorActivity monitor() throws Exception {
		// The last-known GPS fix is set before any screen opens, so distance checks on the detail
		// screen are measured from this point.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2320);
		here.setLongitude(121.4750);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Intent more = TestSupport.businessLogin("clerk", "clerk123");
		MoreActivity menu = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
		GridView grid = (GridView) menu.findViewById(R.id.gvmore);
		// Grid item 0 is the monitor entry, as MenuFeedbackTest also shows.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final VhcMonitorActivity monitor = Robolectric
				.buildActivity(VhcMonitorActivity.class, TestSupport.nextStarted(menu)).setup().get();
		// Markers load asynchronously. The test waits until both the group cache and the map
		// overlay hold data before it switches to marker mode.
		TestSupport.waitFor("the markers on the map", new Callable<Boolean>() {
			public Boolean call() {
				return UtilData.groups_marker_xml != null && overlay(monitor).size() > 0;
			}
		});
		monitor.findViewById(R.id.rbMarker).performClick();
		opened = monitor;
		return monitor;
	}

	/**
	 * Returns the first MarkerItemOverlay on the map, or null if the monitor has not added one
	 * yet.
	 */
	static MarkerItemOverlay overlay(VhcMonitorActivity monitor) {
		for (Overlay o : ((MapView) monitor.findViewById(R.id.mapView)).getOverlays()) {
			if (o instanceof MarkerItemOverlay) {
				return (MarkerItemOverlay) o;
			}
		}
		return null;
	}

	/** Titles of the marker items the monitor put on its map. */
	static List<String> shown() {
		List<String> titles = new ArrayList<String>();
		// It iterates a copy, so the loop reads a fixed list even while the app changes the shared
		// one during a waitFor poll.
		for (OverlayItem item : new ArrayList<OverlayItem>(UtilData.overlayItems_marker)) {
			titles.add(item.getTitle());
		}
		return titles;
	}
	/** Taps the marker on the map and its popup's 'more': the detail the popup opens. */
	static DetailedActivity detail(VhcMonitorActivity monitor, int id) throws Exception {
		MapView map = (MapView) monitor.findViewById(R.id.mapView);
		OverlayItem item = null;
		// The loop has no break, so if more than one title matches the last one wins. If none
		// matches, item stays null and setCenter fails.
		for (OverlayItem o : UtilData.overlayItems_marker) {
			if (o.getTitle().contains("&" + id + "&")) {
				item = o;
			}
		}
		// The map is centred on the marker first, so its projected pixel lies inside the view
		// where a touch can reach it.
		map.getController().setCenter(item.getPoint());
		idle();
		Point p = map.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// The down and up come 50 ms apart and form a short tap, unlike the long press that
		// longPressAddsMarkerFoundInGroups uses to add a marker.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 5, 0));
		idle();
		// The popup's more button is found under the MapView, so the tap must have added the popup
		// to the map.
		map.findViewById(R.id.markerMore).performClick();
		Intent start = TestSupport.nextStarted(monitor);
		// A type extra of 1 is what the detail screen receives when it is opened for a marker from
		// this popup.
		assertEquals(1, start.getIntExtra("type", -1));
		return Robolectric.buildActivity(DetailedActivity.class, start).setup().get();
	}

	/** The groups screen the monitor's 'all' opens in marker mode. */
	static MarkerAllActivity groups(VhcMonitorActivity monitor) throws Exception {
		monitor.findViewById(R.id.btnAll).performClick();
		Intent start = TestSupport.nextStarted(monitor);
		// The request intent is kept because back() must hand the result to the monitor with the
		// same intent; back() is only valid after groups().
		lastGroupsIntent = start;
		return Robolectric.buildActivity(MarkerAllActivity.class, start).setup().get();
	}

	private static Intent lastGroupsIntent;

	/** The groups screen's back, and its result handed to the monitor. */
	static void back(VhcMonitorActivity monitor, MarkerAllActivity all) {
		all.findViewById(R.id.back).performClick();
		// The groups screen always returns result code 77 on back, and the monitor rebuilds its
		// map from that result.
		assertEquals(77, shadowOf(all).getResultCode());
		shadowOf(monitor).receiveResult(lastGroupsIntent, 77, shadowOf(all).getResultIntent());
	}

	/**
	 * Polls until the map titles, as a list string, equal the expected text exactly, including
	 * order.
	 */
	static void waitShown(final String titles) throws Exception {
		TestSupport.waitFor("the map showing " + titles, new Callable<Boolean>() {
			public Boolean call() {
				return shown().toString().equals(titles);
			}
		});
	}

	/**
	 * Polls until the latest toast has exactly this text; an earlier toast with the same text
	 * would also satisfy it.
	 */
	static void waitToast(final String text) throws Exception {
		TestSupport.waitFor("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Searches only the tree's direct children that are CheckBoxes, so collapsed or
	 * not-yet-laid-out children give null.
	 */
	static CheckBox childBox(ViewGroup tree, String name) {
		for (int i = 0; i < tree.getChildCount(); i++) {
			View v = tree.getChildAt(i);
			if (v instanceof CheckBox && name.equals(((CheckBox) v).getText().toString())) {
				return (CheckBox) v;
			}
		}
		return null;
	}

	static View groupRow(ViewGroup tree, String name) {
		for (int i = 0; i < tree.getChildCount(); i++) {
			TextView title = (TextView) tree.getChildAt(i).findViewById(R.id.textView_group_item);
			// The space after the name stops one group name from matching a longer name that
			// starts with it.
			if (title != null && title.getText().toString().startsWith(name + " ")) {
				return tree.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Clicks the positive button and then idles the looper, so whatever the click posts has run
	 * before the next step.
	 */
	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The first record of the stand-in's list whose key has that value, or null. */
	static JSONObject record(String list, String key, Object value) throws Exception {
		JSONArray a = PlatformServer.data().getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			if (String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(value))) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	static void idle() {
		// Runs only the tasks already due on the main looper and does not advance the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
