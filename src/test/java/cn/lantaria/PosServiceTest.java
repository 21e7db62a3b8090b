/*
 * Starts PosService with a simulated GPS fix and waits for PlatformServer to receive the UDP
 * report it builds, first at once and again after a second start with a new fix. Coordinates are
 * checked in degree-minute form: 45.75 becomes 45° and 0.75 × 60 = 45 minutes, i.e. 4545.0000, and
 * 130.5 becomes 13030.0000. Destroying the service must remove the location listener and end the
 * timer's thread. The shadow below answers the GpsStatus calls that Robolectric's own shadow
 * refuses, so the service can register them.
 */
package cn.lantaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import cn.lantaria.mobile.PosService;
import standin.PlatformServer;

/**
 * PosService, started by its Intent, sends the phone's last GPS fix by UDP as a THmobile
 * report with ddmm.mmmm coordinates. The first report goes at once (java.util.Timer, then every 30 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PosServiceTest.TargetSdk10LocationManager.class)
public class PosServiceTest {

	/**
	 * Android lets an app of target SDK 10 use the GpsStatus APIs (the block applies to targets
	 * after R); Robolectric's shadow refuses them on every API level above 30.
	 */
	@Implements(LocationManager.class)
	public static class TargetSdk10LocationManager extends ShadowLocationManager {
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			// Reports success without keeping the listener, so no GPS status events are ever
			// delivered.
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@After
	public void stopReports() {
		// The timer is static on PosService, so a failed test could leave it sending reports into
		// the next test.
		if (PosService.tt != null) {
			PosService.tt.cancel();
		}
	}

	@Test
	public void reportsFixEastOf127AndOnWholeDegreesInDdmmUntilStopped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// 45.75 N, 130.5 E (Harbin-Jiamusi): degrees above 127 must not wrap
		shadowOf(lm).simulateLocation(fix(45.75, 130.5));
		// The threads alive before the service starts, so only threads created later count in the
		// final wait.
		final Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ServiceController<PosService> service = Robolectric.buildService(PosService.class, new Intent(app, PosService.class))
				.create().startCommand(0, 1);
		// Only the coordinates and hemisphere letters are pinned; the \d{6} fields follow the
		// clock and match any six digits.
		datagram("\\*HQ,1234567889,V1,\\d{6},A,4545\\.0000,N,13030\\.0000,E,30\\.00,309,\\d{6},9FFFFBFF#");

		// a second start reschedules the report at once with the new fix
		shadowOf(lm).simulateLocation(fix(39.0, 116.0));
		// A second start must send the new 39.0, 116.0 fix, i.e. 3900.0000 and 11600.0000.
		service.startCommand(0, 2);
		datagram("\\*HQ,1234567889,V1,\\d{6},A,3900\\.0000,N,11600\\.0000,E,30\\.00,309,\\d{6},9FFFFBFF#");

		// stopping the service ends the GPS updates and the timer's thread
		service.destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		TestSupport.waitForTimersToEnd(before);
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix is stamped with the current time.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Waits for the stand-in to receive a datagram matching the pattern. */
	private static void datagram(final String pattern) throws Exception {
		TestSupport.waitFor("a datagram " + pattern, new Callable<Boolean>() {
			public Boolean call() {
				// The received list is locked while iterating because the server thread may add
				// datagrams meanwhile.
				synchronized (PlatformServer.received("udp")) {
					for (String d : PlatformServer.received("udp")) {
						if (d.matches(pattern)) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}
}
