/*
 * Offers three expiry choices, one, six or twelve months from now. It returns the chosen moment to
 * VhcAddActivity as a "yyyy-MM-dd HH:mm:ss" string in the extra "overTime", under result code 4,
 * the code that screen's onActivityResult reads.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.lantaria.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VhcAddChooseOverTime extends Activity implements View.OnClickListener{

	private TextView tvOneMonth =  null;
	
	private TextView tvSixMonth =  null;
	
	private TextView tvTwelveMonth =  null;
	
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.vhc_add_select_time);
		this.initView();
	}
	
	private void initView(){
		this.tvOneMonth = (TextView) super.findViewById(R.id.tvOneMonth);
		this.tvSixMonth = (TextView) super.findViewById(R.id.tvSixMonth);
		this.tvTwelveMonth = (TextView) super.findViewById(R.id.tvTwelveMonth);
		this.tvOneMonth.setOnClickListener(this);
		this.tvSixMonth.setOnClickListener(this);
		this.tvTwelveMonth.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		sdf.format(new Date());
		// The Date month and year setters are lenient, so overflow rolls forward. Adding 6 months
		// to a September date gives March of the next year, and day 31 moved into a 30-day month
		// spills into the month after.
		Date curdate = new Date();
		switch(view.getId()){
			case R.id.tvOneMonth:curdate.setMonth(curdate.getMonth() + 1);break;
			case R.id.tvSixMonth:curdate.setMonth(curdate.getMonth() +  6);break;
			case R.id.tvTwelveMonth:curdate.setYear(curdate.getYear() + 1);break;
		}
		String time =  sdf.format(curdate);
		System.out.println(time);
		// The target class only labels the data Intent for setResult; nothing is started with this
		// Intent.
		Intent intent = new Intent(this,VhcAddActivity.class);
		intent.putExtra("overTime", time);
		this.setResult(4, intent);
		this.finish();
		super.overridePendingTransition(0,R.anim.pull_left_in);
	}
	
	/**
	 * Back closes without a result, so the caller receives null data and keeps its previous expiry
	 * time.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		return false;
	}
	
}
