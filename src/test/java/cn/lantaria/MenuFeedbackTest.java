/*
 * Checks the business menu, the feedback form and the settings screen. Each test logs in through
 * TestSupport.businessLogin on the server that setUp has just reset. Menu clicks are turned into
 * started intents that are either compared by class name or built into the next screen. Feedback
 * is checked both against the form's own validation and against what PlatformServer records as
 * received. The settings test builds its screen from an intent in the same form the monitor uses,
 * and reads the result code and extras it returns.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.logistics.LogisticeActivity;
import cn.lantaria.business.maintain.MaintainActivity;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.business.more.MoreSuggActivity;
import cn.lantaria.business.vhc.VhcManagerActivity;
import standin.PlatformServer;

/** The main menu, feedback, share and the map settings. */
@RunWith(RobolectricTestRunner.class)
public class MenuFeedbackTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void managerMenuOpensEveryEntry() throws Exception {
		MoreActivity menu = menu("admin", "admin123"); // userType 1
		// This account's menu has six entries, and the last two are only present for it. The
		// viewer menu below has three, so share moves from index 3 to index 2.
		assertEquals(6, grid(menu).getCount());
		assertEquals("物流", label(menu, 4));
		assertEquals("维修", label(menu, 5));
		assertOpens(menu, 0, VhcMonitorActivity.class);
		assertOpens(menu, 1, VhcManagerActivity.class);
		assertOpens(menu, 2, MoreSuggActivity.class);
		assertShares(menu, 3);
		assertOpens(menu, 4, LogisticeActivity.class);
		assertOpens(menu, 5, MaintainActivity.class);
		// The finish button must close the menu on its own, with no dialog in between.
		menu.findViewById(R.id.btnfinish).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void plainUserMenuHasNoManagement() throws Exception {
		MoreActivity menu = menu("viewer", "viewer123"); // userType 0
		assertEquals(3, grid(menu).getCount());
		assertOpens(menu, 0, VhcMonitorActivity.class);
		assertOpens(menu, 1, MoreSuggActivity.class);
		assertShares(menu, 2);
		// The back key also closes the menu at once.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void feedbackReachesTheServerAndClearsTheForm() throws Exception {
		MoreSuggActivity sugg = feedback();
		fill(sugg, "地图太慢", "13800000000", "刷新很慢");
		sugg.findViewById(R.id.btnSubmit).performClick();
		TestSupport.waitFor("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return "提交成功！".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Exactly one submission reached the server. Its fields are posted under question.title,
		// question.content and question.type.
		assertEquals(1, PlatformServer.received("feedback").size());
		JSONObject kept = new JSONObject(PlatformServer.received("feedback").get(0));
		assertEquals("地图太慢", kept.getString("question.title"));
		// The content is the suggestion followed by ",联系方式:" and the contact, so the contact goes
		// into the same field.
		assertEquals("刷新很慢,联系方式:13800000000", kept.getString("question.content"));
		assertEquals("2", kept.getString("question.type"));
		// A success clears title and content; the contact field is not checked.
		assertEquals("", text(sugg, R.id.etTitle));
		assertEquals("", text(sugg, R.id.etSugg));
	}

	@Test
	public void emptyFieldsAreRefusedBeforeSending() throws Exception {
		MoreSuggActivity sugg = feedback();
		fill(sugg, "", "13800000000", "刷新很慢");
		sugg.findViewById(R.id.btnSubmit).performClick();
		// Toasts are checked at once without waiting, so each empty field is refused on the main
		// thread. Title is checked before contact, and contact before content.
		assertEquals("标题必须填写！", ShadowToast.getTextOfLatestToast());
		fill(sugg, "地图太慢", "", "刷新很慢");
		sugg.findViewById(R.id.btnSubmit).performClick();
		assertEquals("联系方式必须填写！", ShadowToast.getTextOfLatestToast());
		fill(sugg, "地图太慢", "13800000000", "");
		sugg.findViewById(R.id.btnSubmit).performClick();
		assertEquals("内容必须填写！", ShadowToast.getTextOfLatestToast());
		assertTrue(PlatformServer.received("feedback").isEmpty());
	}

	@Test
	public void serverRefusalShowsItsMessageAndKeepsTheForm() throws Exception {
		MoreSuggActivity sugg = feedback();
		// Refusing a blank title is left to the server.
		fill(sugg, "  ", "13800000000", "刷新很慢"); // blank passes the app's check, not the server's
		sugg.findViewById(R.id.btnSubmit).performClick();
		TestSupport.waitFor("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > 0;
			}
		});
		// The toast repeats the server's own message, and the content field keeps its text.
		assertEquals("标题必须填写！", ShadowToast.getTextOfLatestToast());
		assertEquals("刷新很慢", text(sugg, R.id.etSugg));
		assertTrue(PlatformServer.received("feedback").isEmpty());
	}

	@Test
	public void settingsReturnIntervalAndMapChoices() throws Exception {
		// as VhcMonitorActivity starts it (btnSetting)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
				.putExtra("type", "business").putExtra("time", 30 * 1000)
				.putExtra("isClassic", true).putExtra("isAmap", true);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		assertEquals("30S", ((TextView) settings.findViewById(R.id.btnTimeSpace)).getText().toString());
		assertTrue(((RadioButton) settings.findViewById(R.id.mapClassic)).isChecked());

		settings.findViewById(R.id.btnTimeSpace).performClick();
		AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
		// The interval list is in steps of 10 seconds: index 2 is 30S and index 4 is 50S, and
		// PersonalTest shows index 0 stored as 10000 ms.
		assertEquals(2, times.getListView().getCheckedItemPosition()); // 30S
		shadowOf(times).clickOnItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50S", ((TextView) settings.findViewById(R.id.btnTimeSpace)).getText().toString());
		settings.findViewById(R.id.mapSatellite).performClick();
		settings.findViewById(R.id.mapWeb).performClick();
		settings.findViewById(R.id.btnBack).performClick();

		// Back finishes with result code 100. The time extra comes back as 50, in seconds, while
		// it went in as milliseconds.
		assertTrue(settings.isFinishing());
		assertEquals(100, shadowOf(settings).getResultCode());
		Intent result = shadowOf(settings).getResultIntent();
		assertEquals(50, result.getIntExtra("time", 0));
		// Choosing satellite turns isClassic false, and choosing web turns isAmap false.
		assertFalse(result.getBooleanExtra("isClassic", true));
		assertFalse(result.getBooleanExtra("isAmap", true));
	}

	// ------------------------------------------------------------------------------------------

	private static MoreActivity menu(String user, String password) throws Exception {
		Intent next = TestSupport.businessLogin(user, password);
		return Robolectric.buildActivity(MoreActivity.class, next).setup().get();
	}

	private static MoreSuggActivity feedback() throws Exception {
		MoreActivity menu = menu("viewer", "viewer123");
		Intent next = click(menu, 1);
		return Robolectric.buildActivity(MoreSuggActivity.class, next).setup().get();
	}

	private static GridView grid(MoreActivity menu) {
		return (GridView) menu.findViewById(R.id.gvmore);
	}

	private static String label(MoreActivity menu, int position) {
		// Each grid item is a map, and the label shown is its textItem entry.
		return String.valueOf(((Map<?, ?>) grid(menu).getItemAtPosition(position)).get("textItem"));
	}

	private static Intent click(MoreActivity menu, int position) throws Exception {
		GridView gv = grid(menu);
		// Idling first lets the GridView lay out its children; without it getChildAt would return
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		gv.performItemClick(gv.getChildAt(position), position, gv.getItemIdAtPosition(position));
		return TestSupport.nextStarted(menu);
	}

	private static void assertOpens(MoreActivity menu, int position, Class<?> screen) throws Exception {
		assertEquals(screen.getName(), click(menu, position).getComponent().getClassName());
	}

	private static void assertShares(MoreActivity menu, int position) throws Exception {
		// Share opens a chooser around an ACTION_SEND of plain text whose body is the messageInfo
		// string.
		Intent chooser = click(menu, position);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(menu.getString(R.string.messageInfo), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * All three fields are set on every call, so a field left empty is the only one the form can
	 * refuse.
	 */
	private static void fill(MoreSuggActivity sugg, String title, String contact, String content) {
		((EditText) sugg.findViewById(R.id.etTitle)).setText(title);
		((EditText) sugg.findViewById(R.id.etContact)).setText(contact);
		((EditText) sugg.findViewById(R.id.etSugg)).setText(content);
	}

	private static String text(MoreSuggActivity sugg, int id) {
		return ((TextView) sugg.findViewById(id)).getText().toString();
	}
}
