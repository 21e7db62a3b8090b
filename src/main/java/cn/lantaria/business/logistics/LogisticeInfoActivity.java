/*
 * Shows the fields of one logistics posting, read from the string extras of its launching Intent.
 * It makes no network call, and its back button simply finishes it.
 */
package cn.lantaria.business.logistics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.lantaria.R;

public class LogisticeInfoActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, or the feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logistics_info);
		
		Intent intent = getIntent();
		// These keys must match the ones LogisticeActivity puts on the Intent. A missing extra
		// comes back as null.
		String addTime = intent.getStringExtra("addTime");
		String startCity = intent.getStringExtra("startCity");
		String stopCity = intent.getStringExtra("stopCity");
		String content = intent.getStringExtra("content");
		String tel = intent.getStringExtra("tel");
		
		//时间
		TextView tvaddTime = (TextView)findViewById(R.id.tvaddtime);
		tvaddTime.setText(addTime);
		//起始城市
		TextView tvstartCity = (TextView)findViewById(R.id.tvstartCity);
		tvstartCity.setText(startCity);
		//目的城市
		TextView tvstopCity = (TextView)findViewById(R.id.tvstopCity);
		tvstopCity.setText(stopCity);
		//电话
		TextView tvtel = (TextView)findViewById(R.id.tvtel);
		tvtel.setText(tel);
		//内容
		TextView tvcontent = (TextView)findViewById(R.id.tvcontent);
		tvcontent.setText(content);
		
		//返回事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
