/*
 * Runs a handler's message handling on a new background thread, with the progress dialog as the
 * message object.
 */
package cn.lantaria.util;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

/**
 * 后台处理线程：把进度对话框交给handler处理
 */
public class ProgressThread extends Thread {
	private Handler handler;
	private ProgressDialog pd;

	public ProgressThread(Handler handler, ProgressDialog pd) {
		this.handler = handler;
		this.pd = pd;
	}

	@Override
	public void run() {
		Message msg = new Message();
		// Receivers get the dialog back from msg.obj.
		msg.obj = pd;
		// 直接在本线程中调用：各handler在其中做网络请求，界面操作再由它们post回主线程
		handler.handleMessage(msg);
	}
}
