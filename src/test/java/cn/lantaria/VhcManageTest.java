/*
 * Robolectric tests that drive the vehicle-management hub through its screens and check both what
 * its lists show and what the server data holds afterwards. Every test starts from freshly reset
 * server data and cleared UtilData caches, then enters the hub through openHub, which logs in and
 * taps the menu grid. Robolectric only records the screens the hub starts, so start builds each
 * child screen from that Intent and returnTo hands its result back. Lists load asynchronously, so
 * each check of rows goes through TestSupport.waitFor by way of waitRows or waitToast.
 */
package cn.lantaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.business.vhc.ClientAddActivity;
import cn.lantaria.business.vhc.ClientUpdateActivity;
import cn.lantaria.business.vhc.GroupAddActivity;
import cn.lantaria.business.vhc.GroupUpdateActivity;
import cn.lantaria.business.vhc.VhcAddActivity;
import cn.lantaria.business.vhc.VhcClientActivity;
import cn.lantaria.business.vhc.VhcGroupActivity;
import cn.lantaria.business.vhc.VhcManagerActivity;
import cn.lantaria.business.vhc.VhcUpdateActivity;
import cn.lantaria.util.UtilData;
import standin.PlatformServer;

/** Vehicle management: the hub's three lists, search, client and group add/edit/delete, permissions. */
@RunWith(RobolectricTestRunner.class)
public class VhcManageTest {

	/**
	 * The vehicle rows the admin sees, in list order, as the exact "plate(group)" text rows()
	 * reads from each adapter item's "tv_item". The comparison is exact, so the parentheses and
	 * order must match the hub's output.
	 */
	private static final List<String> VEHICLES = Arrays.asList("京A12345(货车队)", "京B23456(货车队)", "沪C34567(货车队)",
			"粤D45678(客车队)", "浙E56789(冷链车队)");
	/**
	 * List order of the groups. The group picker test relies on 冷链车队 in third place coming back as
	 * group id 3.
	 */
	private static final List<String> GROUPS = Arrays.asList("货车队", "客车队", "冷链车队");
	/**
	 * Client order on the server. The client picker's row 1 (顺达客运) is stored as cid 2 and row 0
	 * (华通物流) as cid 1, as the group test asserts.
	 */
	private static final List<String> CLIENTS = Arrays.asList("华通物流", "顺达客运");

	/**
	 * Set by openHub. tab, search, tap, rows and start all read through it, so openHub must run
	 * before any of them in a test.
	 */
	private VhcManagerActivity hub;

	@Before
	public void setUp() {
		TestSupport.freshServer();
		// These lists are static, so they are cleared here to keep one test's loaded lists out of
		// the next.
		UtilData.clientList = null;
		UtilData.groupList = null;
	}

	@Test
	public void hubListsVehiclesGroupsAndClientsMergingAVehicleInTwoGroups() throws Exception {
		openHub("admin", "admin123");
		// 沪C34567 comes in two records (groups 1 and 2) and is one row, whose edit carries both groups
		tap(R.id.lvVhc, 2);
		hub.findViewById(R.id.btnVhcUpdate).performClick();
		Intent edit = TestSupport.nextStarted(hub);
		assertEquals(VhcUpdateActivity.class.getName(), edit.getComponent().getClassName());
		// Row 2 is 沪C34567, which is vehicle id 12 in the server data. The delete test removes the
		// same id.
		assertEquals(12, edit.getIntExtra("vhcId", 0));
		assertArrayEquals(new int[] { 1, 2 }, edit.getIntArrayExtra("groupIds"));

		// The group and client lists load only when their tab is chosen, so each tab switch is
		// followed by a wait for its rows.
		tab(R.id.btnGroupManager);
		waitRows(R.id.lvGroup, GROUPS);
		tab(R.id.btnClientManager);
		waitRows(R.id.lvClient, CLIENTS);
	}

	@Test
	public void searchFiltersEachListIgnoringCase() throws Exception {
		openHub("admin", "admin123");
		// "c3" matches the upper-case C of 沪C34567 only because case is ignored. A filtered
		// vehicle row shows the plate alone, without its group.
		search("c3");
		assertEquals(Arrays.asList("沪C34567"), rows(R.id.lvVhc));

		tab(R.id.btnGroupManager);
		waitRows(R.id.lvGroup, GROUPS);
		search("冷链");
		assertEquals(Arrays.asList("冷链车队"), rows(R.id.lvGroup));
		// An empty search brings back the full list in its original order, not just the last
		// match.
		search("");
		assertEquals(GROUPS, rows(R.id.lvGroup));

		tab(R.id.btnClientManager);
		waitRows(R.id.lvClient, CLIENTS);
		search("顺达");
		assertEquals(Arrays.asList("顺达客运"), rows(R.id.lvClient));
		// a row of the filtered list selects that client, not the first of the whole list
		tap(R.id.lvClient, 0);
		// The client panel's centre label names the client picked from the filtered row. Indexing
		// the unfiltered list would give 华通物流 instead.
		assertEquals("顺达客运", ((TextView) hub.findViewById(R.id.linearLayout_client_operate)
				.findViewById(R.id.tv_center)).getText().toString());
	}

	@Test
	public void clientIsAddedEditedAndDeleted() throws Exception {
		openHub("admin", "admin123");
		tab(R.id.btnClientManager);
		waitRows(R.id.lvClient, CLIENTS);

		hub.findViewById(R.id.btnClientAdd).performClick();
		ClientAddActivity add = start(ClientAddActivity.class);
		type(add, R.id.etCompanyName, "安运租车");
		type(add, R.id.etPhone, "13912345678");
		type(add, R.id.etAddress, "杭州市滨江区江南大道1号");
		add.findViewById(R.id.btnClientAdd_finish).performClick();
		// Handing RESULT_OK back makes the hub reload its client list. The new client is appended
		// last, after the two seeded ones.
		returnTo(add);
		waitRows(R.id.lvClient, Arrays.asList("华通物流", "顺达客运", "安运租车"));
		// The form's fields are stored under compyname, phone and officeaddrs. The id kept here is
		// later used to follow the same record through the edit and the delete.
		JSONObject kept = record("clients", "compyname", "安运租车");
		assertEquals("13912345678", kept.getString("phone"));
		assertEquals("杭州市滨江区江南大道1号", kept.getString("officeaddrs"));

		tap(R.id.lvClient, 2);
		hub.findViewById(R.id.btnClientUpdate).performClick();
		ClientUpdateActivity edit = start(ClientUpdateActivity.class);
		// The edit form opens prefilled from the selected client's record.
		assertEquals("13912345678", ((EditText) edit.findViewById(R.id.etPhone)).getText().toString());
		type(edit, R.id.etCompanyName, "安运物流");
		type(edit, R.id.etPhone, "05718888666");
		edit.findViewById(R.id.btnClientAdd_finish).performClick();
		returnTo(edit);
		waitRows(R.id.lvClient, Arrays.asList("华通物流", "顺达客运", "安运物流"));
		// Looking the record up by the kept id shows the edit changed it in place rather than
		// adding a second client.
		assertEquals("05718888666", record("clients", "id", kept.get("id")).getString("phone"));

		tap(R.id.lvClient, 2);
		hub.findViewById(R.id.btnClientDel).performClick();
		// Presses the positive button of the delete confirmation dialog. Without it nothing is
		// sent.
		confirm();
		waitRows(R.id.lvClient, CLIENTS);
		assertNull(record("clients", "id", kept.get("id")));
	}

	@Test
	public void groupIsAddedWithPickedClientEditedAndDeleted() throws Exception {
		openHub("admin", "admin123");
		tab(R.id.btnGroupManager);
		waitRows(R.id.lvGroup, GROUPS);

		hub.findViewById(R.id.btnGroupAdd).performClick();
		GroupAddActivity add = start(GroupAddActivity.class);
		// Row 1 of the picker is 顺达客运, stored as cid 2 below.
		pickClient(add, 1, "顺达客运");
		type(add, R.id.edGroupName, "危化品车队");
		type(add, R.id.edGroupUserNumber, "4");
		type(add, R.id.edGroupVhcNumber, "12");
		add.findViewById(R.id.btnGroupAdd_finish).performClick();
		returnTo(add);
		waitRows(R.id.lvGroup, Arrays.asList("货车队", "客车队", "冷链车队", "危化品车队"));
		JSONObject kept = record("groups", "name", "危化品车队");
		assertEquals(2, kept.getInt("cid"));
		// The vehicle count is stored as the text "12", not as a number.
		assertEquals("12", kept.getString("vhcCount"));

		tap(R.id.lvGroup, 3);
		hub.findViewById(R.id.btnGroupUpdate).performClick();
		GroupUpdateActivity edit = start(GroupUpdateActivity.class);
		// The edit form's client button starts with the group's current client.
		assertEquals("顺达客运", ((Button) edit.findViewById(R.id.btnGroupAllClient)).getText().toString());
		assertEquals("4", ((EditText) edit.findViewById(R.id.edGroupUserNumber)).getText().toString());
		pickClient(edit, 0, "华通物流");
		type(edit, R.id.edGroupName, "危险品车队");
		edit.findViewById(R.id.btnGroupAdd_finish).performClick();
		returnTo(edit);
		waitRows(R.id.lvGroup, Arrays.asList("货车队", "客车队", "冷链车队", "危险品车队"));
		// Picking row 0 (华通物流) moves the same group record to cid 1.
		assertEquals(1, record("groups", "id", kept.get("id")).getInt("cid"));

		tap(R.id.lvGroup, 3);
		hub.findViewById(R.id.btnGroupDel).performClick();
		confirm();
		waitRows(R.id.lvGroup, GROUPS);
		assertNull(record("groups", "id", kept.get("id")));
	}

	@Test
	public void vehicleDeleteTakesItOffTheList() throws Exception {
		openHub("admin", "admin123");
		tap(R.id.lvVhc, 2);
		hub.findViewById(R.id.btnVhcDel).performClick();
		confirm();
		List<String> left = new ArrayList<String>(VEHICLES);
		left.remove("沪C34567(货车队)");
		waitRows(R.id.lvVhc, left);
		// The deleted vehicle's record, id 12, is gone from the server data, and a success toast
		// follows.
		assertNull(record("vehicles", "id", 12));
		assertEquals("删除车辆成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRefusedByTheServerShowsItsMessageAndKeepsTheList() throws Exception {
		openHub("admin", "admin123");
		tab(R.id.btnClientManager);
		waitRows(R.id.lvClient, CLIENTS);
		tap(R.id.lvClient, 1);
		// another session deletes 顺达客运 first
		PlatformServer.data().getJSONArray("clients").remove(1);
		hub.findViewById(R.id.btnClientDel).performClick();
		confirm();
		// The server's refusal text is shown as a toast as it arrives. The assertion below shows
		// the list keeps both clients instead of dropping the row.
		waitToast("记录不存在");
		assertEquals(CLIENTS, rows(R.id.lvClient));
	}

	@Test
	public void groupPickerReturnsTheTickedGroups() throws Exception {
		TestSupport.businessLogin("admin", "admin123");
		// The group picker is reached from the vehicle add form, without going through the hub.
		VhcAddActivity vhcAdd = Robolectric.buildActivity(VhcAddActivity.class).setup().get();
		vhcAdd.findViewById(R.id.btnVhcGroup).performClick();
		Intent it = TestSupport.nextStarted(vhcAdd);
		assertEquals(VhcGroupActivity.class.getName(), it.getComponent().getClassName());
		VhcGroupActivity picker = Robolectric.buildActivity(VhcGroupActivity.class, it).setup().get();
		final ListView lv = (ListView) picker.findViewById(R.id.listView);
		TestSupport.waitFor("the groups", new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the three CheckBox rows are laid out, because the later clicks use
				// getChildAt.
				return lv.getChildCount() == GROUPS.size();
			}
		});
		assertEquals("冷链车队", ((CheckBox) lv.getChildAt(2)).getText().toString());
		// Ticking row 0, then row 2, then row 0 again leaves only the third group (id 3) ticked.
		// The result therefore carries [3] and that group's name alone.
		lv.getChildAt(0).performClick();
		lv.getChildAt(2).performClick();
		lv.getChildAt(0).performClick();
		picker.findViewById(R.id.btnFinish).performClick();
		assertEquals(3, shadowOf(picker).getResultCode());
		assertArrayEquals(new int[] { 3 }, shadowOf(picker).getResultIntent().getIntArrayExtra("groupIds"));
		assertEquals("冷链车队", shadowOf(picker).getResultIntent().getStringExtra("groupNames"));
	}

	@Test
	public void clientFormRefusesEmptyNameAndTooLongPhone() throws Exception {
		// The form is built without a login. Both refusals come before anything reaches the
		// server, which still holds its two seeded clients.
		ClientAddActivity add = Robolectric.buildActivity(ClientAddActivity.class).setup().get();
		add.findViewById(R.id.btnClientAdd_finish).performClick();
		waitToast("企业名称不能为空");

		type(add, R.id.etCompanyName, "安运租车");
		// This number has twelve characters and is refused. The eleven-digit numbers used in the
		// other tests pass.
		type(add, R.id.etPhone, "139123456789");
		type(add, R.id.etAddress, "杭州");
		add.findViewById(R.id.btnClientAdd_finish).performClick();
		waitToast("输入的电话号码过长,请控制在12字符以内");
		assertFalse(add.isFinishing());
		assertEquals(2, PlatformServer.data().getJSONArray("clients").length());
	}

	@Test
	public void userWithoutDeletePermissionIsRefused() throws Exception {
		// The clerk's vehicle list holds only the three 货车队 vehicles.
		openHub("clerk", "clerk123", Arrays.asList("京A12345(货车队)", "京B23456(货车队)", "沪C34567(货车队)"));
		tab(R.id.btnClientManager);
		waitRows(R.id.lvClient, CLIENTS);
		tap(R.id.lvClient, 0);
		hub.findViewById(R.id.btnClientDel).performClick();
		waitToast("您没有删除客户权限");
		// no confirmation: the only dialog is the list's loading one, gone
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(2, PlatformServer.data().getJSONArray("clients").length());
	}

	@Test
	public void loadsThatFailCloseTheirDialogAndLeaveSearchUsable() throws Exception {
		openHub("admin", "admin123");
		// the password is changed elsewhere: the reload after an add is refused at its login
		record("users", "name", "admin").put("md5", "");
		hub.findViewById(R.id.btnVhcAdd).performClick();
		// Simulates the vehicle add form returning RESULT_OK with vhcAdd set, which makes the hub
		// reload its vehicle list and log in again.
		shadowOf(hub).receiveResult(TestSupport.nextStarted(hub), Activity.RESULT_OK, new Intent().putExtra("vhcAdd", true));
		waitToast("用户名或密码错误");
		waitClosed();
		search("c3");
		// Search runs without error after the failed reload. The list keeps all five earlier rows
		// unfiltered, so "c3" narrows nothing here.
		assertEquals(VEHICLES, rows(R.id.lvVhc)); // the rows shown before stay

		// no reply to the lists: the platform is reached through a proxy that is not there
		UtilData.address = "gps.example";
		// These are the standard Java HTTP proxy properties. They are cleared in the finally block
		// so later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
		try {
			tab(R.id.btnGroupManager);
			waitToast("服务器网络出现异常");
			waitClosed();
			search("冷链");
			// The group list never loaded, so searching it yields no rows and no error.
			assertTrue(rows(R.id.lvGroup).isEmpty());
			tab(R.id.btnClientManager);
			waitClosed();
			search("顺达");
			assertTrue(rows(R.id.lvClient).isEmpty());
			// The group and client pickers also close their loading dialog when their load gets no
			// reply.
			Robolectric.buildActivity(VhcGroupActivity.class).setup();
			waitClosed();
			Robolectric.buildActivity(VhcClientActivity.class).setup();
			waitClosed();
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void groupPanelLeftOpenIsClosedWhenGroupTabIsChosenAgain() throws Exception {
		openHub("admin", "admin123");
		tab(R.id.btnGroupManager);
		waitRows(R.id.lvGroup, GROUPS);
		tap(R.id.lvGroup, 1);
		// Tapping a group opens its operate panel. The test then checks that leaving the tab and
		// choosing it again hides the panel.
		assertEquals(View.VISIBLE, hub.findViewById(R.id.linearLayout_group_operate).getVisibility());

		tab(R.id.btnClientManager);
		tab(R.id.btnGroupManager);
		assertTrue(hub.findViewById(R.id.linearLayout_group_operate).getVisibility() != View.VISIBLE);
	}

	// ------------------------------------------------------------ steps

	private void openHub(String user, String password) throws Exception {
		// Opens the hub as the given user and waits for the full five-vehicle list.
		openHub(user, password, VEHICLES);
	}

	/** Logs in, opens the menu and its vehicle management entry, and waits for the vehicle list. */
	private void openHub(String user, String password, List<String> vehicles) throws Exception {
		Intent menu = TestSupport.businessLogin(user, password);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, menu).setup().get();
		GridView grid = (GridView) more.findViewById(R.id.gvmore);
		// Grid item 1 is the vehicle-management entry; the monitor tests use item 0. The item view
		// comes from the adapter, so the grid needs no layout pass.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent it = TestSupport.nextStarted(more);
		assertEquals(VhcManagerActivity.class.getName(), it.getComponent().getClassName());
		hub = Robolectric.buildActivity(VhcManagerActivity.class, it).setup().get();
		waitRows(R.id.lvVhc, vehicles);
	}

	private void tab(int id) {
		((RadioButton) hub.findViewById(id)).performClick();
		// Runs the work the click posted to the main looper, so the tab change has settled before
		// the next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void search(String text) {
		((EditText) hub.findViewById(R.id.editText_search)).setText(text);
		// Idling lets the search box's text listener filter the list before rows are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void tap(int list, int row) {
		ListView lv = (ListView) hub.findViewById(list);
		// The row view is made by getView rather than taken from the laid-out children, so rows
		// off screen can be tapped too.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Builds the screen the activity has just started, from the Intent it sent. */
	private <T extends Activity> T start(Class<T> type) throws Exception {
		Intent it = TestSupport.nextStarted(hub);
		// Fails at once if the click started a different screen than expected.
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	/** Waits for the screen to finish with RESULT_OK and hands its result to the hub. */
	private void returnTo(final Activity child) throws Exception {
		TestSupport.waitFor("the screen to finish", new Callable<Boolean>() {
			public Boolean call() {
				return child.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
		// child.getIntent() is the Intent the hub started. Robolectric uses it to match the result
		// to the hub's request.
		shadowOf(hub).receiveResult(child.getIntent(), Activity.RESULT_OK, shadowOf(child).getResultIntent());
	}

	/** Opens the client picker from the form, taps a client and hands the pick back. */
	private void pickClient(Activity form, int row, String name) throws Exception {
		form.findViewById(R.id.btnGroupAllClient).performClick();
		Intent it = TestSupport.nextStarted(form);
		assertEquals(VhcClientActivity.class.getName(), it.getComponent().getClassName());
		final VhcClientActivity picker = Robolectric.buildActivity(VhcClientActivity.class, it).setup().get();
		final ListView lv = (ListView) picker.findViewById(R.id.listView);
		TestSupport.waitFor("the clients", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the clients arrive, hence the null check before
				// counting.
				return lv.getAdapter() != null && lv.getAdapter().getCount() == CLIENTS.size();
			}
		});
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// Tapping a client finishes the picker by itself. Its result code and Intent are then
		// delivered to the form as if the picker had returned.
		assertTrue(picker.isFinishing());
		shadowOf(form).receiveResult(it, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(name, ((Button) form.findViewById(R.id.btnGroupAllClient)).getText().toString());
	}

	private void confirm() {
		// Takes the dialog shown last, so it must be called right after the click that opens the
		// confirmation.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the latest dialog, the screen's loading one, to be gone. */
	private static void waitClosed() throws Exception {
		TestSupport.waitFor("the dialog to close", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
	}

	private List<String> rows(int list) {
		ListView lv = (ListView) hub.findViewById(list);
		List<String> rows = new ArrayList<String>();
		// The adapter is tested on every pass, so a list that has not loaded yields an empty list
		// instead of failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Each adapter item is a Map, and its "tv_item" entry is the text the row shows.
			rows.add(String.valueOf(((Map<?, ?>) lv.getAdapter().getItem(i)).get("tv_item")));
		}
		return rows;
	}

	private void waitRows(final int list, final List<String> expected) throws Exception {
		TestSupport.waitFor("rows " + expected, new Callable<Boolean>() {
			public Boolean call() {
				// Needs equal content and order. A list that is still a superset, or differently
				// ordered, keeps the wait going.
				return expected.equals(rows(list));
			}
		});
	}

	/** The record of the stand-in's list whose key has that value (as text), or null. */
	private static JSONObject record(String list, String key, Object value) throws Exception {
		JSONArray a = PlatformServer.data().getJSONArray(list);
		for (int i = 0; i < a.length(); i++) {
			// Both sides go through String.valueOf, so an int 12 matches a stored 12 or "12". The
			// returned object is the one inside the server's array, so a put on it changes the
			// server data.
			if (String.valueOf(a.getJSONObject(i).opt(key)).equals(String.valueOf(value))) {
				return a.getJSONObject(i);
			}
		}
		return null;
	}

	private static void waitToast(final String text) throws Exception {
		TestSupport.waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts, so an earlier matching toast followed by another
				// one does not satisfy the wait.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
