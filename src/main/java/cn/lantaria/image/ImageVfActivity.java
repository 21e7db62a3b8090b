/*
 * Full-screen pager over a list of photo paths. onCreate fills a ViewFlipper with one placeholder
 * ImageView per entry of PhotosActivity.list or vhcList, then loads the photo at index "which".
 * Each horizontal fling moves which one step and animates the flipper. If that slot's bitmap is
 * still missing, it downloads the bitmap, caches it in bitmaps and swaps it in for the
 * placeholder. Child i of the flipper and bitmaps[i] both stand for list entry i, and the shared
 * which field is the current index.
 */
package cn.lantaria.image;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import cn.lantaria.R;
import cn.lantaria.animation.AnimationControl;
import cn.lantaria.business.PhotosActivity;
import cn.lantaria.params.Params;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.ImageUtil;

public class ImageVfActivity extends Activity implements
		GestureDetector.OnGestureListener {

	private LinearLayout layout;

	private ViewFlipper vf;

	private GestureDetector gd;

	private Bitmap[] bitmaps;

	private int which;

	private int count;

	private int type;

	/**
	 * This handler is created while the activity is built on the main thread, so runnables posted
	 * to it run there. Each new Thread below only posts, and the download itself happens inside
	 * the posted runnable.
	 */
	private Handler handler = new Handler();

	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling counts as leftward when it moves more than 100 pixels to the left at over 100
		// pixels per second, for example from x 400 to x 250.
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 100) {
			// 从右向左滑动（左移），进入下一个图面
			which++;
			// Example with count 5: from which 4 the step gives 5, this test fails, the toast
			// shows and which is set back to 4.
			if (which < count) {
				vf.setInAnimation(AnimationControl.inFromRightAnimation());
				vf.setOutAnimation(AnimationControl.outToLeftAnimation());
				vf.showNext();
				new Thread() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								try {
									// The runnable reads which when it runs, not when it was
									// posted, so a later fling before then makes it load the newer
									// index. A cached bitmap skips the download.
									if (bitmaps[which] == null) {
										Bitmap b = ImageUtil
												.getBitmapFromUrl(type == 1 ? PhotosActivity.list
														.get(which)
														.getPath()
														: PhotosActivity.vhcList
																.get(which)
																.getPath()
														
													);
										bitmaps[which] = b;
										// Removing and re-adding at the same index keeps the
										// children in list order, and setDisplayedChild then shows
										// the new view.
										vf.removeViewAt(which);
										vf.addView(createImageView(b), which);
										vf.setDisplayedChild(which);
									}
								} catch (Exception e) {
									System.out.println("Exception : "
											+ e.getMessage());
								}
							}
						});
					}
				}.start();
			} else {
				new ToastThread("已经是最后一页了", this,
						1).start();
				which = count - 1;
			}
		}
		if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 100) {
			// 从左向右滑动（右移），进入上一个图面
			which--;
			// This mirrors the forward branch: from which 0 the step gives -1, the toast shows and
			// which returns to 0.
			if (which >= 0) {
				vf.setInAnimation(AnimationControl.inFromLeftAnimation());
				vf.setOutAnimation(AnimationControl.outToRightAnimation());
				vf.showPrevious();
				new Thread() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								try {
									if (bitmaps[which] == null) {
										Bitmap b = ImageUtil
												.getBitmapFromUrl(type == 1 ? PhotosActivity.list
														.get(which)
														.getPath()
														: PhotosActivity.vhcList
																.get(which)
																.getPath()
														);
										vf.removeViewAt(which);
										bitmaps[which] = b;
										vf.addView(createImageView(b), which);
										vf.setDisplayedChild(which);
									}
								} catch (Exception e) {
									System.out.println("Exception : "
											+ e.getMessage());
								}
							}
						});
					}
				}.start();
			} else {
				new ToastThread("已经是首页了", this, 1)
						.start();
				which = 0;
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent arg0) {

	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent arg0) {

	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gd.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/** 设置无title：无界面标题 */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** 屏幕方向不随传感器旋转 */
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setGravity(Gravity.CENTER);
		vf = new ViewFlipper(this);
		layout.addView(vf, Params.FILL_PARENT);
		this.setContentView(layout);
		gd = new GestureDetector(this);

		Intent intent = getIntent();
		int id = intent.getIntExtra("id", 0);
		which = intent.getIntExtra("which", -1);
		type = intent.getIntExtra("type", -1);
		// A type of 1 selects PhotosActivity.list and anything else selects vhcList. Every later
		// load makes the same choice. A list lost with the process counts no photo.
		if (type == 1) {
			count = PhotosActivity.list == null ? 0 : PhotosActivity.list.size();
		} else {
			count = PhotosActivity.vhcList == null ? 0 : PhotosActivity.vhcList.size();
		}
		bitmaps = new Bitmap[count];
		// Both extras are needed; without them no placeholders are added and nothing loads.
		if (id != 0 && which != -1) {
			for (int i = 0; i < count; i++) {
				// The placeholders give every index a child up front, so showNext and showPrevious
				// land on the slot that matches which.
				vf.addView(createImageView(R.drawable.picture));
			}
			new Thread() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							try {
								Bitmap b = ImageUtil
										.getBitmapFromUrl(type == 1 ? PhotosActivity.list
												.get(which)
												.getPath()
												: PhotosActivity.vhcList
														.get(which)
														.getPath()
												);
								// Unlike the fling handlers, this load has no cache check, because
								// the array is new and every entry is still null.
								bitmaps[which] = b;
								vf.removeViewAt(which);
								vf.addView(createImageView(b), which);
								vf.setDisplayedChild(which);
							} catch (Exception e) {
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Loaded photos are scaled down to fit inside the view when they are larger, and are never
	 * enlarged.
	 */
	private ImageView createImageView(Bitmap bitmap) {
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(bitmap);
		iv
				.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return iv;
	}

	private ImageView createImageView(int resId) {
		ImageView iv = new ImageView(this);
		iv.setImageResource(resId);
		return iv;
	}
}
