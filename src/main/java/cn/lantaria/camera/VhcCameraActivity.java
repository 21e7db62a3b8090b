/*
 * Shows a picture passed in the "bitmap" extra and lets the user retake it with the system camera.
 * When the user leaves through the on-screen back button, the current image goes back to the
 * caller. A capture's thumbnail replaces the shown bitmap in onActivityResult, and update records
 * whether a retake was started, which decides whether a result is set at all.
 */
package cn.lantaria.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.lantaria.R;

public class VhcCameraActivity extends Activity {
	private Bitmap bitmap;
	private ImageView iv;
	private int type;
	private int update;

	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_view_camera);
		// 接收数据
		Intent dataIntent = this.getIntent();
		type = dataIntent.getIntExtra("type", 0);
		bitmap = dataIntent.getParcelableExtra("bitmap");
		findViewById(R.id.btnCamera).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// update is set before the camera opens rather than on success, so even a
						// cancelled capture makes the back button return a result, still carrying
						// the bitmap from the intent.
						update = 1;
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(cameraIntent, 0);
					}
				});
		iv = (ImageView) findViewById(R.id.ivPicture);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
		}
		findViewById(R.id.back).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						if (update == 1) {
							Intent intent = new Intent();
							intent.putExtra("bitmap", bitmap);
							// Result code 11 is used for type 1 and 12 for any other type; type 0,
							// the default, returns 12.
							if (type == 1) {
								VhcCameraActivity.this.setResult(11, intent);
							} else
								VhcCameraActivity.this.setResult(12, intent);
						}
						VhcCameraActivity.this.finish();
						VhcCameraActivity.this.overridePendingTransition(0,
								R.anim.pull_left_in);
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				// The "data" extra holds the camera app's small thumbnail bitmap; neither the
				// request code nor the result code is checked.
				bitmap = extras.getParcelable("data");
				iv.setImageBitmap(bitmap);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware back key finishes without setting a result, unlike the on-screen back
		// button.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		return false;
	}
}
