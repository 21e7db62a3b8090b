/*
 * Wraps a spinner-style ProgressDialog with a fixed message. The dialog is created once in the
 * constructor, so show and close can be called repeatedly on the same instance.
 */
package cn.lantaria.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 操作进行中的等待对话框
 */
public class OperatingDialog {
	private ProgressDialog dialog;

	public OperatingDialog(Activity activity, String message) {
		dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(message);
	}

	/** 显示 */
	public void show() {
		dialog.show();
	}

	/** 关闭 */
	public void close() {
		dialog.dismiss();
	}
}
