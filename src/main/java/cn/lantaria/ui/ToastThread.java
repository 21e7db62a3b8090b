package cn.lantaria.ui;

import android.app.Activity;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.Toast;

/**
 * 
 * 在新线程中显示Toast的线程类
 */
public class ToastThread extends Thread {
	private String msg;
	private Activity activity;
	private int length = 0;

	public ToastThread(String msg, Activity activity) {
		this.msg = msg;
		this.activity = activity;
	}

	public ToastThread(String msg, Activity activity, int length) {
		this.msg = msg;
		this.activity = activity;
		this.length = length;
	}

	@Override
	public void run() {
		// A Toast needs a Looper on the thread that creates it. loop() keeps this thread alive
		// while the Toast shows; once its view has been in the window and left it again, the
		// Looper quits and the thread ends.
		Looper.prepare();
		final Toast toast = Toast.makeText(
				activity.getApplicationContext(),
				msg,
				length == 0 ? Toast.LENGTH_LONG
						: Toast.LENGTH_SHORT);
		toast.show();
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			private boolean shown = false;

			public boolean queueIdle() {
				View view = toast.getView();
				if (view != null && view.getParent() != null) {
					shown = true;
				} else if (shown) {
					Looper.myLooper().quit();
					return false;
				}
				return true;
			}
		});
		Looper.loop();
	}
}
