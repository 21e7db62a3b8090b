/*
 * Covers choosing a server and reusing saved accounts across the login screen, ServiceAcitvity,
 * SelectServer and AccountManageActivity. A chosen server is written to the "data" preferences
 * under keys ending in the mode, "business" or "personal", and into UtilData, where login reads
 * it. Screens are opened from the intents the previous screen started, and results are handed back
 * by hand through Robolectric's result calls. Most list clicks go through clickItem, which scrolls
 * the row into view first, because a ListView only has child views for the rows on screen.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.lantaria.business.SelectServer;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.db.UserDB;
import cn.lantaria.pojo.User;
import cn.lantaria.util.UtilData;
import standin.PlatformServer;

/** Choosing a server (ServiceAcitvity, SelectServer) and reusing saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccountTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void chosenServerIsStoredShownAndUsedForLogin() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		// The stored business address is removed before the list is opened.
		prefs().edit().remove("address_business").commit();
		login.findViewById(R.id.textView_address_business).performClick();
		ServiceAcitvity list = serverList(login, "business");
		// the list was fetched once and kept
		assertTrue(prefs().getString("service", "").contains("topics"));
		// the first province is VIP: its servers are on the right
		assertEquals("[VIP5, VIP6]", names(list).toString());

		// Position 0 is the VIP group, so position 1 is the first real province.
		clickItem((ListView) list.findViewById(R.id.listView_service), 1); // 北京市
		assertEquals("[北京1]", names(list).toString());
		clickItem((ListView) list.findViewById(R.id.lvSubServer), 0);
		assertTrue(list.isFinishing());
		assertEquals("北京1", prefs().getString("name_business", null));
		// Choosing a server stores its name, id and address for the business mode and sets
		// UtilData.address at once.
		assertEquals(3, prefs().getInt("serverId_business", 0));
		assertEquals("127.0.0.1", prefs().getString("address_business", null));
		assertEquals("127.0.0.1", UtilData.address);

		// Runs onRestart so the login screen reloads the server name from the preferences.
		new android.app.Instrumentation().callActivityOnRestart(login);
		assertEquals("北京1", ((TextView) login.findViewById(R.id.textView_address_business)).getText().toString());
		((EditText) login.findViewById(R.id.editText_userName_business)).setText("admin");
		((EditText) login.findViewById(R.id.editText_password_business)).setText("admin123");
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(MoreActivity.class.getName(), TestSupport.nextStarted(login).getComponent().getClassName());
		assertEquals(3, UtilData.serverId);
		// The saved account keeps the server name and id, with the id as text.
		User saved = new UserDB(login).select("admin", 0).get(0);
		assertEquals("北京1", saved.getServerName());
		assertEquals("3", saved.getServerId());
	}

	@Test
	public void flingRightToLeftOpensListForTheShownMode() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		((android.widget.RadioButton) login.findViewById(R.id.button_personal)).setChecked(true);
		View form = login.findViewById(R.id.linearLayout_login_childs);
		long t = SystemClock.uptimeMillis();
		// A drag from x 400 to x 100 in 60 ms counts as a right-to-left fling.
		form.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 100, 0));
		form.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
		// The personal button was checked, so the list opens in personal mode.
		ServiceAcitvity list = serverList(login, "personal");
		clickItem((ListView) list.findViewById(R.id.lvSubServer), 1);
		assertEquals("VIP6", prefs().getString("name_personal", null));
		assertEquals(75, prefs().getInt("serverId_personal", 0));
	}

	@Test
	public void otherProvincesAndRefreshShowServersAddedLater() throws Exception {
		ServiceAcitvity list = Robolectric.buildActivity(ServiceAcitvity.class,
				new Intent().putExtra("params", "business")).setup().get();
		ListView provinces = (ListView) list.findViewById(R.id.listView_service);
		// The last province, whose servers are those whose names match no province.
		clickItem(provinces, provinces.getCount() - 1); // 其他: names that match no province
		assertEquals("[测试平台]", names(list).toString());

		// Adds a server to the data PlatformServer serves, after the list was already fetched and
		// kept.
		PlatformServer.data().getJSONArray("servers").put(new JSONObject().put("id", 31).put("name", "VIP7").put("ip", "127.0.0.1"));
		list = Robolectric.buildActivity(ServiceAcitvity.class, new Intent().putExtra("params", "business")).setup().get();
		assertEquals("[VIP5, VIP6]", names(list).toString()); // the kept list, not fetched again
		list.findViewById(R.id.button_refresh).performClick();
		final ServiceAcitvity shown = list;
		// The refresh fetches on another thread, so the test waits until the new name is listed.
		TestSupport.waitFor("the refreshed list", new Callable<Boolean>() {
			public Boolean call() {
				return names(shown).contains("VIP7");
			}
		});
		assertTrue(prefs().getString("service", "").contains("VIP7"));
	}

	@Test
	public void savedAccountsFillTheFormAndCanBeDeleted() throws Exception {
		// Logs in once so an admin account exists, giving two saved accounts after the viewer
		// login.
		TestSupport.businessLogin("admin", "admin123");
		GPSMonitorActivity login = TestSupport.loginScreen();
		// Clicked before login so the viewer's password is saved too.
		login.findViewById(R.id.btnSavePass).performClick();
		((EditText) login.findViewById(R.id.editText_userName_business)).setText("viewer");
		((EditText) login.findViewById(R.id.editText_password_business)).setText("viewer123");
		login.findViewById(R.id.btnLogin).performClick();
		TestSupport.nextStarted(login);

		login = TestSupport.loginScreen();
		login.findViewById(R.id.btnSelectUserBus).performClick();
		Intent request = TestSupport.nextStarted(login);
		AccountManageActivity accounts = accounts(request);
		ListView rows = (ListView) accounts.findViewById(R.id.lvAllUsers);
		assertEquals(2, rows.getCount());
		int viewer = rowOf(rows, "viewer");
		clickItem(rows, viewer);
		// Result code 1 is what the login screen expects back with the chosen account.
		assertEquals(1, shadowOf(accounts).getResultCode());
		shadowOf(login).receiveResult(request, 1, shadowOf(accounts).getResultIntent());
		assertEquals("viewer", text(login, R.id.editText_userName_business));
		assertEquals("viewer123", text(login, R.id.editText_password_business));
		assertEquals("viewer", prefs().getString("userName_business", null));

		// The account list is opened again from the same request for the delete steps.
		accounts = accounts(request);
		rows = (ListView) accounts.findViewById(R.id.lvAllUsers);
		int admin = rowOf(rows, "admin");
		// Child index equals position only while every row is on screen, as it is with two rows.
		View row = rows.getChildAt(admin);
		((ViewGroup) row).getChildAt(1).performClick(); // the delete icon
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling leaves both accounts.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows.getAdapter().getCount());
		((ViewGroup) rows.getChildAt(admin)).getChildAt(1).performClick();
		confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());

		// A new screen reads the accounts again, so the deletion must be stored, not only dropped
		// from the adapter.
		rows = (ListView) accounts(request).findViewById(R.id.lvAllUsers);
		assertEquals(1, rows.getCount());
		assertEquals(-1, rowOf(rows, "admin"));
	}

	@Test
	public void personalAccountSwitchesFormToPersonal() throws Exception {
		// The account is saved with a 1 in the place the list reads as personal, shown by the
		// "[个人用户]" tag below.
		new UserDB(RuntimeEnvironment.getApplication()).insert(new User("zhang", "zhang123", 1, "VIP6", "75", "127.0.0.1"));
		GPSMonitorActivity login = TestSupport.loginScreen();
		login.findViewById(R.id.btnSelectUserBus).performClick();
		Intent request = TestSupport.nextStarted(login);
		AccountManageActivity accounts = accounts(request);
		ListView rows = (ListView) accounts.findViewById(R.id.lvAllUsers);
		assertEquals("VIP6(127.0.0.1)[个人用户]", serverInfo(rows.getChildAt(0)));
		clickItem(rows, 0);
		shadowOf(login).receiveResult(request, 1, shadowOf(accounts).getResultIntent());
		// The personal password field being shown means the form switched to personal mode.
		assertTrue(login.findViewById(R.id.editText_passWord_personal).isShown());
		assertEquals("zhang", text(login, R.id.editText_userName_personal));
		assertEquals(75, prefs().getInt("serverId_personal", 0));
		assertEquals("VIP6", text(login, R.id.textView_address_personal));
	}

	@Test
	public void selectServerReturnsChoiceThatServerListStores() throws Exception {
		String two = "{\"selectedServer\":[{\"address\":\"127.0.0.1\",\"name\":\"VIP5\",\"id\":74},"
				+ "{\"address\":\"localhost\",\"name\":\"VIP6\",\"id\":75}]}";
		SelectServer select = Robolectric.buildActivity(SelectServer.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectServer.class).putExtra("selectServer", two))
				.setup().get();
		ListView servers = (ListView) select.findViewById(R.id.listView_service);
		assertEquals(2, servers.getCount());
		// Each of the two rows must have dark text: red + green + blue under 300, so black (0)
		// passes and white (765) fails.
		for (int i = 0; i < 2; i++) { // dark names on the white list
			int c = ((TextView) servers.getChildAt(i)).getCurrentTextColor();
			assertTrue(Color.red(c) + Color.green(c) + Color.blue(c) < 3 * 100);
		}
		// SelectServer hides the refresh button that ServiceAcitvity uses.
		assertFalse(select.findViewById(R.id.button_refresh).isShown());
		clickItem(servers, 1);
		assertTrue(select.isFinishing());
		assertEquals(1, shadowOf(select).getResultCode());

		ServiceAcitvity list = Robolectric.buildActivity(ServiceAcitvity.class,
				new Intent().putExtra("params", "business")).setup().get();
		// The list screen takes SelectServer's result as if it had started it, stores that server
		// and finishes.
		shadowOf(list).callOnActivityResult(1, 1, shadowOf(select).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals("VIP6", prefs().getString("name_business", null));
		assertEquals("localhost", prefs().getString("address_business", null));
		assertEquals(75, prefs().getInt("serverId_business", 0));
		assertEquals("localhost", UtilData.address);
	}

	// ------------------------------------------------------------------------------------------

	private static ServiceAcitvity serverList(GPSMonitorActivity login, String mode) throws Exception {
		Intent next = TestSupport.nextStarted(login);
		// Also checks that the login screen started the list in the expected mode.
		assertEquals(ServiceAcitvity.class.getName(), next.getComponent().getClassName());
		assertEquals(mode, next.getStringExtra("params"));
		return Robolectric.buildActivity(ServiceAcitvity.class, next).setup().get();
	}

	private static AccountManageActivity accounts(Intent request) {
		assertEquals(AccountManageActivity.class.getName(), request.getComponent().getClassName());
		AccountManageActivity a = Robolectric.buildActivity(AccountManageActivity.class, request).setup().get();
		// Runs the screen's posted work so its rows are loaded before the caller reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static List<String> names(ServiceAcitvity list) {
		ListView servers = (ListView) list.findViewById(R.id.lvSubServer);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < servers.getCount(); i++) {
			// Each row of the server list is a map whose "tvServerName" entry is the shown name.
			names.add(String.valueOf(((Map<?, ?>) servers.getItemAtPosition(i)).get("tvServerName")));
		}
		return names;
	}

	private static void clickItem(ListView list, int position) {
		// Rows past the last visible one have no child view, so the list is scrolled to bring the
		// row on screen.
		if (position >= list.getLastVisiblePosition()) {
			list.setSelection(position);
		}
		// Gives the scroll 100 ms of looper time to lay out the rows.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// Child views are numbered from the first visible row, not from the start of the list.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " shown", row != null);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rowOf(ListView rows, String user) {
		for (int i = 0; i < rows.getCount(); i++) {
			if (((User) rows.getItemAtPosition(i)).getUserName().equals(user)) {
				return i;
			}
		}
		// -1 means no saved account has that user name.
		return -1;
	}

	private static String serverInfo(View row) {
		// The server text is the second view inside the row's first child group.
		return ((TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	private static String text(GPSMonitorActivity login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		// The same preferences file the app stores server choices and user names in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}
}
