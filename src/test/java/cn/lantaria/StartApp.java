/*
 * Runs the app's launch without a device and saves a picture of the first screen. It starts
 * PlatformServer, resolves the launcher activity through the package manager and takes it through
 * its lifecycle with Robolectric. It then runs pending main-thread work and draws the window's
 * root view into a 480×800 bitmap, which it writes as a PNG. TestSupport.loginScreen also calls
 * launch, so the tests open the app by the same lookup.
 */
package cn.lantaria;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import standin.PlatformServer;

/**
 * The start command's host part: starts the platform stand-in, launches the activity that the
 * manifest marks MAIN/LAUNCHER as Android would, and saves what the screen shows to target/screen.png.
 * Run: mvn -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PlatformServer.start();
		Activity activity = launch();
		// Idling runs the messages posted while the activity was created and resumed, so the
		// picture shows their effect and not only the first frame.
		shadowOf(Looper.getMainLooper()).idle();
		save(activity.getWindow().getDecorView(), new File("target/screen.png"));
	}

	/** The launcher activity, resolved from the manifest and started with its MAIN intent. */
	static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("cn.lantaria");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(main, 0);
		// The resolved class is written back into the Intent, so the started activity's
		// getIntent() carries an explicit component.
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// asSubclass throws ClassCastException if the resolved class is not an Activity.
		Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, main).setup().get();
	}

	static void save(View root, File file) throws Exception {
		// EXACTLY specs force the root to 480×800 whatever its layout params say; layout then
		// places it at the origin at that size, so draw covers the whole bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates target/ when it is absent; the result of mkdirs is ignored, so an existing
		// directory does no harm.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
