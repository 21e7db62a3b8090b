/*
 * Shows a grid of shortcut tiles whose set depends on UtilData.userType: six tiles when it is
 * positive, three otherwise. onCreate installs one of two click listeners to match, and each maps
 * a tapped position to a screen or to a share chooser. The "isExperience" flag from the launching
 * intent is forwarded to some of those screens. The finish button, the back key, and onRestart
 * when UtilData.listener is 3 all close the activity with the same exit animation. msg() runs on a
 * worker thread, compares the installed version with a number from a server reply, and stores a
 * newer one in preferences.
 */
package cn.lantaria.business.more;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;

import cn.lantaria.R;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.logistics.LogisticeActivity;
import cn.lantaria.business.maintain.MaintainActivity;
import cn.lantaria.business.vhc.VhcManagerActivity;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多功能
 */
public class MoreActivity extends Activity {

	
	/**
	 * Name of the private preferences file that msg() writes a newer server version into.
	 */
	private static String DATA = "data";

	/**
	 * Static, so every instance shares it; each onCreate overwrites it from the launching intent's
	 * "isExperience" extra, defaulting to false.
	 */
	private static boolean isExperience = false; // 标识是否为体验

	private int userType;
	
	/**
	 * Labels and icons are paired by index, and the click switches in onCreate depend on this
	 * order.
	 */
	private String[] item_Text = {"车辆监控", "车辆管理", "意见反馈", "分享", "物流", "维修"};

	private int[] item_Image = {R.drawable.jiankong, R.drawable.car_, R.drawable.sugg, R.drawable.share, R.drawable.logistics, R.drawable.weixiu};

	/**
	 * Created along with the activity, so runnables that msg() posts from its worker thread run on
	 * the thread that built the activity.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isExperience = this.getIntent().getBooleanExtra("isExperience", false);
		setContentView(R.layout.layout_more);
		
		GridView gv = (GridView) findViewById(R.id.gvmore);
		
		// Read once at creation; zero or below swaps in the three-entry arrays and the matching
		// listener, while any positive value keeps all six tiles.
		userType = UtilData.userType;
		if(userType <= 0) {
			item_Text = new String[]{"车辆监控", "意见反馈", "分享"};
			item_Image = new int[]{R.drawable.car_, R.drawable.sugg, R.drawable.share};
		}
		gv.setAdapter(getAdapter(item_Text, item_Image));
		if(userType > 0) {
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int which, long arg3) {
					Intent intent = new Intent();
					intent.putExtra("isExperience", isExperience);
					// Positions follow the six-entry arrays: 0 monitor, 1 management, 2 feedback,
					// 3 share, 4 logistics, 5 maintenance. Logistics and maintenance are started
					// with fresh intents, so isExperience is not passed to them.
					switch (which) {
					case 0:
						intent.setClass(MoreActivity.this, VhcMonitorActivity.class);
						MoreActivity.this.startActivity(intent);
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 1:
						intent.setClass(MoreActivity.this, VhcManagerActivity.class);
						MoreActivity.this.startActivity(intent);
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 2:
						intent.setClass(MoreActivity.this, MoreSuggActivity.class);
						MoreActivity.this.startActivity(intent);
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 3:
						shareMessage(getResources().getString(R.string.messageInfo));
						break;
					case 4:
						MoreActivity.this.startActivity(new Intent(MoreActivity.this,LogisticeActivity.class));
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 5:
						MoreActivity.this.startActivity(new Intent(MoreActivity.this,MaintainActivity.class));
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					}
				}
			});
		} else {
			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int which, long id) {
					Intent intent = new Intent();
					intent.putExtra("isExperience", isExperience);
					// Positions follow the reduced arrays: 0 monitor, 1 feedback, 2 share.
					switch (which) {
					case 0:
						intent.setClass(MoreActivity.this, VhcMonitorActivity.class);
						MoreActivity.this.startActivity(intent);
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 1:
						intent.setClass(MoreActivity.this, MoreSuggActivity.class);
						MoreActivity.this.startActivity(intent);
						MoreActivity.this.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
						break;
					case 2:
						shareMessage(getResources().getString(R.string.messageInfo));
						break;
					}
				}
			});
		}

		Button btnfinish = (Button) findViewById(R.id.btnfinish);
		btnfinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreActivity.this.finish();
				MoreActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
	}

	// 将数据生成SimpleAdapter的list参.
	private ListAdapter getAdapter(String[] text, int[] image) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// Builds one map per index of text, so image needs at least as many entries or image[i]
		// throws. For example, the three-entry arrays give three maps, each binding "imageItem" to
		// R.id.image_item and "textItem" to R.id.text_item in R.layout.more.
		for (int i = 0; i < text.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("imageItem", image[i]);
			map.put("textItem", text[i]);
			items.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.more,
				new String[] { "imageItem", "textItem" }, new int[] {
						R.id.image_item, R.id.text_item });
		return adapter;
	}

	
	/**
	 * Runs the version check on a new thread so the HTTP call stays off the calling thread.
	 */
	private void msg() {
		new Thread() {

			@Override
			public void run() {
				try {
					Float versionCode = getAppVersionName(MoreActivity.this);
					System.out.println("取得的versionCode:" + versionCode); // 下面开始进行对比
					String result = HttpUtil
							.post(
									"http://mapday.tracker.example/vhcmap/mapclient/conf/android_msg.jsp",
									null);
					if (result != null) {
						// Reads the reply's first '&'-separated field as a float. For example,
						// installed "1.2" and reply "1.5&..." give 1.2 < 1.5, so 1.5 is stored
						// under "versionCode". A non-numeric field throws NumberFormatException,
						// which is caught and printed.
						final Float version = Float.valueOf(result
								.split("&")[0]);
						if (versionCode < version) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									SharedPreferences sharedPreferences = MoreActivity.this
											.getSharedPreferences(
													DATA,
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPreferences
											.edit();
									editor.putFloat("versionCode", version);
									editor.commit();
								}
							});
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				super.run();
			}

		}.start();
	}

	@Override
	protected void onRestart() {
		// A value of 3 left in UtilData.listener makes this activity close itself on return.
		// Resetting it to 0 afterwards keeps the same value from closing it again on a later
		// restart.
		if (UtilData.listener == 3) {
			MoreActivity.this.finish();
			MoreActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
		}
		UtilData.listener = 0;
		super.onRestart();
	}

	/**
	 * Parses versionName as a float, so "2.1" gives 2.1f. A null or empty name leaves 0, and any
	 * exception, such as parsing "1.2.3", also yields 0.
	 */
	public Float getAppVersionName(Context context) {
		Float versionName = 0f;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context
					.getPackageName(), 0);

			String temVersion = packageInfo.versionName;

			if (temVersion != null && temVersion.length() > 0) {
				versionName = Float.parseFloat(temVersion);
			}
		} catch (Exception e) {
			versionName = 0f;
		}
		return versionName;
	}

	/** 分享应用 */
	private void shareMessage(String messageInfo) {
		// Sends the text as a plain-text ACTION_SEND through a chooser titled with this activity's
		// title.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		String subject = "软件分享-手机查车";
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, messageInfo);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
		MoreActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			MoreActivity.this.finish();
			MoreActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		// Returns false for every key, so the event is reported as unhandled even after back has
		// finished the activity.
		return false;
	}
}
