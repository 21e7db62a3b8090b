/*
 * Robolectric tests cover the photo grid for markers and vehicles, its swipe viewer and
 * single-photo viewer, long-press deletion and camera uploads. Marker tests reach the grid through
 * MarkersTest's monitor and detail screens. The others log in as clerk and start PhotosActivity or
 * CameraActivity straight from an intent. Every step that waits on the server is polled through
 * TestSupport.waitFor or MarkersTest's toast wait.
 */
package cn.lantaria;

import static cn.lantaria.MarkersTest.idle;
import static cn.lantaria.MarkersTest.ok;
import static cn.lantaria.MarkersTest.record;
import static cn.lantaria.MarkersTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import cn.lantaria.business.DetailedActivity;
import cn.lantaria.business.PhotosActivity;
import cn.lantaria.camera.CameraActivity;
import cn.lantaria.image.ImageActivity;
import cn.lantaria.image.ImageVfActivity;
import standin.PlatformServer;

/**
 * Photos of markers and vehicles, the viewers, and the uploads. The stand-in's pictures are
 * (100 + id) px wide, their thumbnails 20 + id, so a width tells which photo is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerPhotosTest {

	/**
	 * Runs MarkersTest.close after every test, paired with the monitor some tests open.
	 */
	@After
	public void closeMonitor() {
		MarkersTest.close();
	}

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void markerPhotosOpenSwipeAndDelete() throws Exception {
		// Marker 42's detail; its photos are ids 7 and 8, as the thumbnail widths 27 and 28 show.
		DetailedActivity detail = MarkersTest.detail(MarkersTest.monitor(), 42);
		final PhotosActivity photos = photosOf(detail);
		final GridView grid = (GridView) photos.findViewById(R.id.gridView_photos);
		assertEquals(27, ((Bitmap) grid.getAdapter().getItem(0)).getWidth());
		assertEquals(28, ((Bitmap) grid.getAdapter().getItem(1)).getWidth());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent start = TestSupport.nextStarted(photos);
		ImageVfActivity viewer = Robolectric.buildActivity(ImageVfActivity.class, start).setup().get();
		final ViewFlipper flipper = (ViewFlipper) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		// The viewer opens at the tapped photo: width 107 is photo 7.
		waitShowing(flipper, 107);
		// A quick 300 px leftward swipe over 40 ms flips to the next photo, 108.
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
		waitShowing(flipper, 108);

		// a long-press asks, opens no viewer on release, then deletes that photo
		View second = grid.getChildAt(1);
		t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, second.getLeft() + 5,
				second.getTop() + 5, 0));
		// Holding for 2 seconds passes the long-press timeout before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				second.getLeft() + 5, second.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(photos).getNextStartedActivity());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		waitToast("删除成功...");
		TestSupport.waitFor("one photo left", new Callable<Boolean>() {
			public Boolean call() {
				return ((GridView) photos.findViewById(R.id.gridView_photos)).getAdapter().getCount() == 1;
			}
		});
		// Photo 8 is gone from the server's markerPhotos records, and photo 7 is now first in
		// PhotosActivity.list.
		assertEquals(null, record("markerPhotos", "id", 8));
		assertEquals(7, PhotosActivity.list.get(0).getId().intValue());
	}

	@Test
	public void vehiclePhotosOpenInTheViewer() throws Exception {
		TestSupport.businessLogin("clerk", "clerk123");
		// Vehicle 12 (type 0) has one photo, id 9: thumbnail 29, picture 109.
		PhotosActivity photos = photos(12, 0);
		GridView grid = (GridView) photos.findViewById(R.id.gridView_photos);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(29, ((Bitmap) grid.getAdapter().getItem(0)).getWidth());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent start = TestSupport.nextStarted(photos);
		ImageVfActivity viewer = Robolectric.buildActivity(ImageVfActivity.class, start).setup().get();
		waitShowing((ViewFlipper) ((ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0), 109);
		// the viewer recreated in a new process, without the photo list, opens empty
		PhotosActivity.vhcList = null;
		// The test passes as long as setup throws nothing; nothing is asserted about the empty
		// viewer.
		Robolectric.buildActivity(ImageVfActivity.class, start).setup();
	}

	@Test
	public void photoFromTheDetailIsUploadedToItsMarker() throws Exception {
		DetailedActivity detail = MarkersTest.detail(MarkersTest.monitor(), 42);
		detail.findViewById(R.id.camera).performClick();
		Intent capture = TestSupport.nextStarted(detail);
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.RED);
		// The red 40x30 bitmap returned in "data" is uploaded to marker 42 and becomes its third
		// photo, keeping its 40 px width.
		shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		waitToast("上传成功");
		PhotosActivity photos = photosOf(detail);
		GridView grid = (GridView) photos.findViewById(R.id.gridView_photos);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(40, ((Bitmap) grid.getAdapter().getItem(2)).getWidth());
	}

	@Test
	public void cameraActivityShootsAndUploads() throws Exception {
		TestSupport.businessLogin("clerk", "clerk123");
		shootAndUpload();
		waitToast("上传成功");
		// A markerPhotos record for marker 43 shows the server stored the shot, and marker 43's
		// grid (type 1) then holds that one photo.
		assertTrue(record("markerPhotos", "markerId", 43) != null);
		assertEquals(1, ((GridView) photos(43, 1).findViewById(R.id.gridView_photos)).getAdapter().getCount());
	}

	@Test
	public void cameraSaysWhenThePlatformFailsTheUpload() throws Exception {
		TestSupport.businessLogin("clerk", "clerk123");
		// a broken marker record: the platform answers the upload with an error status (500)
		PlatformServer.data().getJSONArray("markers").put(0, "broken");
		shootAndUpload();
		waitToast("上传失败");
	}

	@Test
	public void imageActivityShowsThePhotoItIsStartedWith() throws Exception {
		TestSupport.businessLogin("clerk", "clerk123");
		// Opening the grid first loads marker 42's photos before ImageActivity is started with id
		// 42 and which 1.
		photos(42, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("id", 42)
				.putExtra("which", 1);
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		idle();
		ImageSwitcher switcher = (ImageSwitcher) ((ViewGroup) ((ViewGroup) image.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		ImageView big = (ImageView) switcher.getCurrentView();
		// which 1 selects the second photo: width 108, photo 8.
		assertEquals(108, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
	}

	// ------------------------------------------------------------ steps

	/** The camera started for marker 43: its preview tapped, the upload confirmed, the screen closed after it. */
	private static void shootAndUpload() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("mid", 43)
				.putExtra("type", 1).putExtra("distance", 12.5);
		final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) camera.findViewById(R.id.surfaceview_camera);
		SurfaceHolder holder = surface.getHolder();
		// Robolectric's surface is fake, so its holder callbacks are fired by hand as if a 640x480
		// surface had been created.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
		}
		surface.performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Waits for the screen to finish rather than for a toast, because it closes on a failed
		// upload too, which the failing-upload test relies on.
		TestSupport.waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				return camera.isFinishing();
			}
		});
	}

	/** The detail's 'photos', with its thumbnails loaded. */
	static PhotosActivity photosOf(DetailedActivity detail) throws Exception {
		detail.findViewById(R.id.read_photos).performClick();
		// The click starts PhotosActivity, and the test builds it from the intent the detail sent.
		return loaded(Robolectric.buildActivity(PhotosActivity.class, TestSupport.nextStarted(detail)).setup().get());
	}

	/** The photo grid started as the detail starts it, for a marker (type 1) or a vehicle (type 0). */
	static PhotosActivity photos(int pid, int type) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class).putExtra("pid", pid)
				.putExtra("type", type);
		return loaded(Robolectric.buildActivity(PhotosActivity.class, intent).setup().get());
	}

	private static PhotosActivity loaded(final PhotosActivity photos) throws Exception {
		TestSupport.waitFor("the thumbnails", new Callable<Boolean>() {
			public Boolean call() {
				GridView grid = (GridView) photos.findViewById(R.id.gridView_photos);
				// Loaded means every adapter item has a child view in the grid, so getChildAt
				// works for each thumbnail.
				return grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount();
			}
		});
		return photos;
	}

	/** Waits until the flipper shows a picture of that width. */
	private static void waitShowing(final ViewFlipper flipper, final int width) throws Exception {
		TestSupport.waitFor("a picture " + width + " px wide", new Callable<Boolean>() {
			public Boolean call() {
				ImageView iv = (ImageView) flipper.getCurrentView();
				// Any drawable other than a BitmapDrawable counts as not yet shown, so polling
				// goes on until the bitmap has loaded.
				return iv.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == width;
			}
		});
	}
}
