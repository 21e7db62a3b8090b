/*
 * Robolectric tests drive the login screen through business, personal and try-out logins. They
 * check the UtilData statics and the "data" shared preferences afterwards. Each test builds the
 * screen with TestSupport.loginScreen or logs in through TestSupport.businessLogin. Results that
 * depend on a server reply are polled with TestSupport.waitFor or nextStarted rather than checked
 * after a single idle.
 */
package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.personal.PersonalActivity;
import cn.lantaria.util.UtilData;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void launcherShowsLoginFormAndSwitchesModes() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		assertTrue(login.findViewById(R.id.editText_userName_business).isShown());
		assertTrue(login.findViewById(R.id.btnSavePass).isShown());

		((RadioButton) login.findViewById(R.id.button_personal)).setChecked(true);
		// Runs any work the mode switch posted to the main looper before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.findViewById(R.id.editText_passWord_personal).isShown());
		// Personal mode replaces the business form, so the business username field is no longer in
		// the view tree and findViewById returns null.
		assertNull(login.findViewById(R.id.editText_userName_business));
		// UtilData.click tracks the mode: 1 after switching to personal, back to 0 in business.
		assertEquals(1, UtilData.click);

		((RadioButton) login.findViewById(R.id.button_business)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(login.findViewById(R.id.editText_password_business).isShown());
		assertEquals(0, UtilData.click);
	}

	@Test
	public void businessLoginKeepsReplyAndOpensMenu() throws Exception {
		Intent next = TestSupport.businessLogin("admin", "admin123");
		// A business login as admin lands on MoreActivity, the menu.
		assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
		// Fields of the login reply are kept in UtilData statics: admin gets id 1024 and user type
		// 1, and the group and vehicle XML is kept as text.
		assertEquals(1024, UtilData.id);
		assertEquals(1, UtilData.userType);
		assertTrue(UtilData.groups_vehicles_xml.contains("vhcGroup"));
		assertEquals("admin", UtilData.loginName);
		// 'save password' was not ticked: the password is not kept
		assertEquals("", prefs().getString("passWord_business", null));
	}

	@Test
	public void savedPasswordStaysInPreferences() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		login.findViewById(R.id.btnSavePass).performClick();
		((EditText) login.findViewById(R.id.editText_userName_business)).setText("admin");
		((EditText) login.findViewById(R.id.editText_password_business)).setText("admin123");
		login.findViewById(R.id.btnLogin).performClick();
		// The preference is read only after the login has gone through and started the next
		// screen.
		TestSupport.nextStarted(login);
		assertEquals("admin123", prefs().getString("passWord_business", null));
		// The field still holds the password, so the saved value and the shown value agree.
		assertEquals("admin123",
				((EditText) login.findViewById(R.id.editText_password_business)).getText().toString());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndOpensNothing() throws Exception {
		final GPSMonitorActivity login = TestSupport.loginScreen();
		((EditText) login.findViewById(R.id.editText_userName_business)).setText("admin");
		((EditText) login.findViewById(R.id.editText_password_business)).setText("wrong");
		login.findViewById(R.id.btnLogin).performClick();
		// The rejection comes back asynchronously, so the test polls for the server's toast text
		// instead of idling once.
		TestSupport.waitFor("the server's message", new Callable<Boolean>() {
			public Boolean call() {
				return "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordSendsNothing() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		((EditText) login.findViewById(R.id.editText_userName_business)).setText("admin");
		login.findViewById(R.id.btnLogin).performClick();
		// A single idle is enough here because no server reply is awaited: the check happens when
		// the button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// UtilData.address still being null is the test's sign that no login went out.
		assertNull(UtilData.address);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void personalLoginKeepsVehicleXml() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		((RadioButton) login.findViewById(R.id.button_personal)).setChecked(true);
		((EditText) login.findViewById(R.id.editText_userName_personal)).setText("zhang");
		((EditText) login.findViewById(R.id.editText_passWord_personal)).setText("zhang123");
		login.findViewById(R.id.btnLogin).performClick();
		// Personal accounts open PersonalActivity, and the vehicle XML is kept in
		// UtilData.personal_xml.
		Intent next = TestSupport.nextStarted(login);
		assertEquals(PersonalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(UtilData.personal_xml.contains("<vhc"));
	}

	@Test
	public void tryOutLogsInAsPublicOnTheTryOutServer() throws Exception {
		GPSMonitorActivity login = TestSupport.loginScreen();
		// Try-out needs no typed credentials.
		login.findViewById(R.id.btnTry).performClick();
		Intent next = TestSupport.nextStarted(login);
		assertEquals(MoreActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isExperience", false));
		assertEquals("127.0.0.1", prefs().getString("address_business", null));
		assertEquals(1026, UtilData.id);
		assertFalse(UtilData.groups_vehicles_xml.isEmpty());
	}

	/**
	 * The app's "data" preferences file, where the login screen keeps the address and password per
	 * mode.
	 */
	private static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}
}
