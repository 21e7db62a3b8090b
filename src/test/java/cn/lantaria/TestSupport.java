/*
 * Holds the steps the test classes share. freshServer prepares PlatformServer and the app's static
 * address before each test. waitFor polls a condition while it pumps the Robolectric main looper,
 * and the other waits are built on it. loginScreen sets the static isPersonal field and the saved
 * server addresses before it calls StartApp.launch, so both are in place when the activity is
 * created. businessLogin fills in that screen and returns the Intent of the next screen.
 */
package cn.lantaria;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import cn.lantaria.util.UtilData;
import standin.PlatformServer;

/** Shared steps of the tests: the stand-in, waiting for the app's worker threads, logging in. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the platform stand-in once for the test JVM and gives every test its data afresh. */
	public static void freshServer() {
		PlatformServer.start();
		PlatformServer.reset();
		// UtilData.address is static and lives for the whole JVM, so it is cleared here; otherwise
		// a value left by an earlier test would carry over.
		UtilData.address = null;
	}

	/** Runs the main looper until the condition holds, while the app's threads work (10 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check delivers results that worker threads posted to the main
			// thread. A condition that has become true is still seen on the last pass; only a
			// false check after the 10000 ms deadline throws.
			shadowOf(Looper.getMainLooper()).idle();
			// Boolean.TRUE.equals counts a null result as false instead of failing on unboxing.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A 20 ms pause between polls gives the background threads time to run.
			Thread.sleep(20);
		}
	}

	/** Waits until every timer thread that is not among the threads seen before has ended. */
	public static void waitForTimersToEnd(final Set<Thread> before) throws Exception {
		waitFor("the timers started since to end", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					// Threads are matched by the Timer-N name that java.util.Timer gives its
					// thread. Threads in the before set are skipped, so timers left by earlier
					// steps don't hold the wait.
					if (!before.contains(t) && t.getName().startsWith("Timer-")) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** Waits for the activity to start another one and returns that Intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		// The one-element array lets the anonymous Callable hand the Intent back, because captured
		// locals must be effectively final.
		final Intent[] next = new Intent[1];
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity removes the Intent it returns, so each Intent is consumed
				// once and a later call sees the next one.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** The login screen as the launcher starts it in a new process, with its servers pointed at the stand-in. */
	public static GPSMonitorActivity loginScreen() throws Exception {
		// The field is private and static, hence reflection and the null target. It is set to
		// false before launch.
		Field mode = GPSMonitorActivity.class.getDeclaredField("isPersonal");
		mode.setAccessible(true);
		// Both addresses point at loopback; commit writes synchronously, so the values are stored
		// before launch runs.
		mode.set(null, false);
		RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE).edit()
				.putString("address_business", "127.0.0.1").putString("address_personal", "127.0.0.1")
				.commit();
		return (GPSMonitorActivity) StartApp.launch();
	}

	/** Logs in through the login screen as a business user; returns the Intent it starts. */
	public static Intent businessLogin(String user, String password) throws Exception {
		GPSMonitorActivity login = loginScreen();
		((EditText) login.findViewById(R.id.editText_userName_business)).setText(user);
		((EditText) login.findViewById(R.id.editText_password_business)).setText(password);
		// The click only starts the login; nextStarted then polls for the next screen's Intent,
		// and the wait fails after 10 s if none comes.
		login.findViewById(R.id.btnLogin).performClick();
		Intent next = nextStarted(login);
		assertNotNull(next);
		return next;
	}
}
