/*
 * Robolectric tests cover the maintenance screens. They reach them from the menu's sixth entry,
 * pick a vehicle from the group tree or from a search, and open its records. One test adds a
 * record with a camera photo and feeds the add screen's result back to the records list by hand.
 * It then opens the new record. Server loads are polled with TestSupport.waitFor, and the main
 * looper is idled after layout changes.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.lantaria.business.maintain.InfoActivity;
import cn.lantaria.business.maintain.InfoAddActivity;
import cn.lantaria.business.maintain.InfoUnitActivity;
import cn.lantaria.business.maintain.MaintainActivity;

/** Maintenance: the vehicle tree and search, a vehicle's records, adding and opening one. */
@RunWith(RobolectricTestRunner.class)
public class MaintainTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void vehicleTappedInTheTreeOpensItsRecords() throws Exception {
		// fromMenu(5) logs in and opens the maintenance entry, the sixth in the grid.
		MaintainActivity maintain = Robolectric.buildActivity(MaintainActivity.class, LogisticsTest.fromMenu(5)).setup().get();
		final ExpandableListView tree = (ExpandableListView) maintain.findViewById(R.id.expandableListView_group_vehicle);
		// The tree's adapter appears only once the groups have loaded.
		TestSupport.waitFor("the vehicle tree", new Callable<Boolean>() {
			public Boolean call() {
				return tree.getExpandableListAdapter() != null;
			}
		});
		tree.expandGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Child 1 of group 0 is turned into its flat position in the expanded list, which here
		// also indexes the on-screen child views.
		int row = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		tree.performItemClick(tree.getChildAt(row), row, row);
		Intent toRecords = TestSupport.nextStarted(maintain);
		InfoActivity records = Robolectric.buildActivity(InfoActivity.class, toRecords).setup().get();
		// The title carries the plate: the second vehicle of the first group is 京B23456.
		assertEquals("维修(京B23456)", ((TextView) records.findViewById(R.id.info_title)).getText());
	}

	@Test
	public void searchVehicleAddRecordWithPhotoAndOpenIt() throws Exception {
		Intent toMaintain = LogisticsTest.fromMenu(5);
		assertEquals(MaintainActivity.class.getName(), toMaintain.getComponent().getClassName());
		MaintainActivity maintain = Robolectric.buildActivity(MaintainActivity.class, toMaintain).setup().get();
		final ExpandableListView tree = (ExpandableListView) maintain.findViewById(R.id.expandableListView_group_vehicle);
		TestSupport.waitFor("the vehicle tree", new Callable<Boolean>() {
			public Boolean call() {
				return tree.getExpandableListAdapter() != null;
			}
		});
		assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
		// The group label ends with its vehicle count in parentheses, 3 for the first group.
		assertEquals("货车队   (3)", ((TextView) tree.getExpandableListAdapter().getGroupView(0, false, null, tree)).getText());
		assertEquals("京A12345", ((TextView) tree.getExpandableListAdapter().getChildView(0, 0, false, null, tree)).getText());

		LinearLayout layout = (LinearLayout) maintain.findViewById(R.id.layout);
		EditText search = (EditText) maintain.findViewById(R.id.editText_search);
		// Typing a query puts a result ListView in place of the tree as the layout's first child;
		// a query with no match gives an empty list.
		search.setText("zz");
		assertEquals(0, ((ListView) layout.getChildAt(0)).getCount());
		// A query of spaces only puts back the same tree instance.
		search.setText(" ");
		assertSame(tree, layout.getChildAt(0));
		// The match ignores case and works on part of the plate: "a123" finds 京A12345.
		search.setText("a123");
		ListView found = (ListView) layout.getChildAt(0);
		assertEquals(1, found.getCount());
		// Idling lays out the result list so its first row view exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("京A12345", ((TextView) found.getChildAt(0).findViewById(R.id.tv_item)).getText());
		found.performItemClick(found.getChildAt(0), 0, 0);
		Intent toRecords = TestSupport.nextStarted(maintain);
		// The plate reaches InfoActivity as the "name" extra.
		assertEquals("京A12345", toRecords.getStringExtra("name"));

		InfoActivity records = Robolectric.buildActivity(InfoActivity.class, toRecords).setup().get();
		final ListView lv = (ListView) records.findViewById(R.id.listView);
		TestSupport.waitFor("the records", new Callable<Boolean>() {
			public Boolean call() {
				// This vehicle has 20 records at the start.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == 20;
			}
		});
		assertEquals("维修(京A12345)", ((TextView) records.findViewById(R.id.info_title)).getText());

		records.findViewById(R.id.btnadd).performClick();
		ShadowActivity.IntentForResult started = shadowOf(records).getNextStartedActivityForResult();
		// only a request code of 0 or more brings InfoAddActivity's result back
		assertTrue(started.requestCode >= 0);
		Intent toAdd = started.intent;
		InfoAddActivity add = Robolectric.buildActivity(InfoAddActivity.class, toAdd).setup().get();
		add.findViewById(R.id.imageView1).performClick();
		Intent camera = TestSupport.nextStarted(add);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		// -1 is Activity.RESULT_OK, and the photo goes in the "data" extra as a camera app returns
		// its thumbnail.
		shadowOf(add).receiveResult(camera, -1, new Intent().putExtra("data", photo));
		((EditText) add.findViewById(R.id.editText)).setText("更换前轮刹车片");
		add.findViewById(R.id.finish).performClick();
		assertTrue(add.isFinishing());
		// The add screen finishes with result code 1, not RESULT_OK.
		assertEquals(1, shadowOf(add).getResultCode());

		// The result is handed back by hand: the add screen's code and intent go to the records
		// screen under the intent that started it.
		shadowOf(records).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The new record goes on top: 21 entries, with row 0 showing its text.
		assertEquals(21, lv.getAdapter().getCount());
		assertEquals("更换前轮刹车片", ((TextView) lv.getChildAt(0).findViewById(R.id.info)).getText());

		lv.performItemClick(lv.getChildAt(0), 0, 0);
		InfoUnitActivity unit = Robolectric.buildActivity(InfoUnitActivity.class, TestSupport.nextStarted(records))
				.setup().get();
		assertEquals("更换前轮刹车片", ((TextView) unit.findViewById(R.id.content)).getText());
		// The record's time is stamped as yyyy-MM-dd HH:mm:ss, and only the first of the two photo
		// slots holds the taken picture.
		assertTrue(((TextView) unit.findViewById(R.id.time)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(((ImageView) unit.findViewById(R.id.imageView1)).getDrawable());
		assertNull(((ImageView) unit.findViewById(R.id.imageView2)).getDrawable());
	}
}
