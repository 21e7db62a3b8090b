/*
 * Settings screen that takes the map source, map mode and interval from the starting Intent, shows
 * them in radio buttons and a button label, and returns the choices with result code 100 when
 * closed by the back button or back key. The interval is carried as its label text, chosen from
 * times in a single-choice dialog.
 */
package cn.lantaria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

/**
 * 
 * 功能描述:设置Activity
 *
 */
public class SettingActivity extends Activity implements View.OnClickListener {
	/**
	 * back() parses the first two characters, so every label needs exactly two digits before "S".
	 */
	private final static String[] times = { "10S", "20S", "30S", "40S","50S","60S"};
	private RadioButton mapAmap = null;
	private RadioButton mapWeb = null;
	private RadioButton mapClassic = null;
	private RadioButton mapSatellite = null;
	private Button btnTimeSpace = null;
	private boolean isAmap = true;
	private boolean isClassic = true;
	/**
	 * The Intent extra is in milliseconds (default 30000) and is shown in seconds: 30000 becomes
	 * "30S".
	 */
	private int oldTime=30;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_setting);
		Intent intent = this.getIntent();
		isClassic = intent.getBooleanExtra("isClassic", true);
		isAmap = intent.getBooleanExtra("isAmap", true);
		oldTime=intent.getIntExtra("time", 30000);
		System.out.println(oldTime);
		initView();
	}
	/**
	 * 初始化界面控件
	 */
	private void initView() {
		super.findViewById(R.id.btnBack).setOnClickListener(this);
		btnTimeSpace = (Button) super.findViewById(R.id.btnTimeSpace);
		btnTimeSpace.setText(oldTime/1000+"S");
		mapClassic = (RadioButton) super.findViewById(R.id.mapClassic);
		mapSatellite = (RadioButton) super.findViewById(R.id.mapSatellite);
		mapClassic.setChecked(isClassic);
		mapSatellite.setChecked(!isClassic);
		mapAmap = (RadioButton) super.findViewById(R.id.mapAmap);
		mapWeb = (RadioButton) super.findViewById(R.id.mapWeb);
		mapAmap.setChecked(isAmap);
		mapWeb.setChecked(!isAmap);
		btnTimeSpace.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			back();
			break;
		case R.id.btnTimeSpace:
			this.showTimeSpaceChoose();
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		}
		// For the back key, back() has already finished the activity before super handles the key.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回主界面
	 */
	private void back() {
		isClassic = mapClassic.isChecked();
		isAmap = mapAmap.isChecked();
		// "40S" gives "40" and then 40, so the returned "time" is in seconds while the incoming
		// extra was in milliseconds.
		String selectTimeSpace=btnTimeSpace.getText().toString().substring(0, 2);
		Integer time=Integer.parseInt(selectTimeSpace);
		System.out.println("选择间隔："+time);
		System.out.println("选择模式:" + isClassic);
		System.out.println("选择地图:" + isAmap);
		Intent intent = new Intent();
		intent.putExtra("isClassic", isClassic);
		intent.putExtra("isAmap", isAmap);
		intent.putExtra("time", time);
		SettingActivity.this.setResult(100, intent);
		SettingActivity.this.finish();
		SettingActivity.this
				.overridePendingTransition(0, R.anim.pull_left_in);
	}
	
	/**
	 * 显示要选择时间间隔的Dialog
	 */
	private void showTimeSpaceChoose() {
		// Preselects the entry equal to the button text; an interval with no matching label, e.g.
		// 45000 shown as "45S", falls back to index 0, "10S".
		int index = 0;
		for (int i = 0; i < times.length; i++) {
			if (btnTimeSpace != null
					&& times[i].equals(btnTimeSpace.getText().toString())) {
				index = i;
				break;
			}
		}
		new AlertDialog.Builder(this).setTitle("请选择时间")
				.setIcon(android.R.drawable.ic_dialog_map)
				.setInverseBackgroundForced(true)
				.setSingleChoiceItems(times, index, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						btnTimeSpace.setText(times[which]);
						dialog.dismiss();
					}
				}).show();
	}
}
