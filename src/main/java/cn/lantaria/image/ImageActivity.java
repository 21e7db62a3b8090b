/*
 * Shows one photo in a LinearLayout that holds an ImageSwitcher and a Gallery. When the launching
 * Intent carries a nonzero "id", the bitmap for PhotosActivity.list index "which" is fetched and
 * given to the Gallery as its one item. Selecting a Gallery item pushes that bitmap into the
 * switcher, which fades between the views built by makeView. Touch events go to a GestureDetector
 * whose callbacks here all return false.
 */
package cn.lantaria.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import cn.lantaria.adapter.ImageAdapter;
import cn.lantaria.business.PhotosActivity;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.List;

public class ImageActivity extends Activity implements AdapterView.OnItemSelectedListener,
		ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener {

	private ImageSwitcher switcher;

	private GestureDetector gd;

	// ViewFactory接口的方法，用来创建将出现的View
	public View makeView() {
		// The switcher calls this for each child view it swaps between, so every shown image gets
		// a black background and is scaled to fit while keeping its aspect ratio.
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i
				.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	// OnItemSelectedListener接口的方法，该事件发生改变时，通知switcher显示相应的图片
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// 显示指定位置的图片
		switcher.setImageDrawable(new android.graphics.drawable.BitmapDrawable(getResources(), (Bitmap) parent.getItemAtPosition(position)));
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, so this call has to stay ahead
		// of it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LinearLayout mainLayout = new LinearLayout(this);
		setContentView(mainLayout);
		// 创建一个ImageSwitcher
		switcher = new ImageSwitcher(this);
		mainLayout.addView(switcher);
		// 为switcher设置ViewFactory
		switcher.setFactory(this);
		switcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		Gallery g = new Gallery(this);
		mainLayout.addView(g);
		Intent intent = getIntent();
		// Without an "id" extra the default 0 skips the load, and the Gallery gets no adapter.
		int id = intent.getIntExtra("id", 0);
		int which = intent.getIntExtra("which", -1);
		gd = new GestureDetector(this);
		if (id != 0 ) {
			List<Bitmap> bits = new ArrayList<Bitmap>();
			Bitmap b = null;
		    try {
		    	b = UtilData.getBitmapFromUrl(PhotosActivity.list.get(which).getPath());	    	
			} catch (Exception e) {
				
			}
			bits.add(b);
			// The adapter gets a one-item list, so onItemSelected can only pass position 0's
			// bitmap to the switcher.
			g.setAdapter(new ImageAdapter(ImageActivity.this, bits));
		}
		g.setOnItemSelectedListener(ImageActivity.this);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touch events not consumed by child views reach this method and are handed to gd.
		return gd.onTouchEvent(event);
	}
}
