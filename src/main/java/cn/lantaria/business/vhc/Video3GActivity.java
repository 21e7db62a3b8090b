/*
 * Plays a fixed RTSP stream in a VideoView with a MediaController. The host is read from the
 * lantaria.tryServer system property and falls back to the built-in address, while the port and
 * path never change. Back closes the screen with the slide-out animation.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.lantaria.R;

public class Video3GActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_video);
		String video_path = "rtsp://" + System.getProperty("lantaria.tryServer", "203.0.113.10") + ":8504/LDEyNTQ1LDkzNzExLDAsMSwwLDA=";
		Uri uri = Uri.parse(video_path);
		System.out.println("*************************************************** "
				+ "rtsp://granton.ucs.ed.ac.uk/domsdemo/v2003-1.wmv"
				+ " ***************************************************");
		VideoView videoView = (VideoView) findViewById(R.id.videoView3g);
		videoView.setMediaController(new MediaController(this));
		// The URI is set before start(), so start has a source to play.
		videoView.setVideoURI(uri);
		videoView.start();
		videoView.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		// Returns false for every key without calling super.
		return false;
	}
}
