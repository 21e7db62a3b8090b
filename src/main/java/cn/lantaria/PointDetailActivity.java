/*
 * Shows one recorded point from PointListActivity.allPoint, chosen by the "position" extra, in the
 * vehicle detail layout, with the OBD section hidden and the playback button invisible. Both the
 * back button and the back key finish with the pull-left animation.
 */
package cn.lantaria;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.lantaria.pojo.Vehicle;
import cn.lantaria.util.UtilData;

/** 点的详细描述页面 */
public class PointDetailActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.layout_vhc_detailed);
		super.findViewById(R.id.layoutOBD).setVisibility(View.GONE);
		super.findViewById(R.id.btnPlayBack).setVisibility(View.INVISIBLE);
		super.findViewById(R.id.back).setOnClickListener(this);
		
		// Requires a position that indexes PointListActivity.allPoint. The list rows are built
		// from that list in order, so row n is element n. A list lost with the process shows
		// no point.
		int position = this.getIntent().getIntExtra("position", -1);
		Vehicle vhc = PointListActivity.allPoint == null ? null : PointListActivity.allPoint.get(position);
		setData(vhc);
	}
	
	
	/**
	 * A null point leaves the layout as inflated. getVeo and getDirect are unboxed, so the point
	 * needs a speed and a direction, while a missing lat, lng or recvtime shows empty text. The
	 * direction text is built by UtilData from the direction and the speed.
	 */
	private void setData(Vehicle vhc) {
		if (vhc != null) {
			// 名称
			TextView name = (TextView) findViewById(R.id.textView_vhc_name);
			name.setText(vhc.getName());
			// 描述信息
			TextView info = (TextView) findViewById(R.id.textView_vhc_information);
			info.setText(vhc.getPosinfo());
			// 纬度
			TextView latText = (TextView) findViewById(R.id.textView_vhc_lat);
			latText.setText(vhc.getLat() == null ? "" : vhc.getLat().toString());
			// 经度
			TextView lngText = (TextView) findViewById(R.id.textView_vhc_lng);
			lngText.setText(vhc.getLng() == null ? "" : vhc.getLng().toString());
			// 时间
			TextView time = (TextView) findViewById(R.id.textView_vhc_time);
			time.setText(vhc.getRecvtime() == null ? "" : vhc.getRecvtime());
			// 速度
			TextView veo = (TextView) findViewById(R.id.textView_vhc_veo);
			veo.setText(vhc.getVeo().toString());

			TextView dt = (TextView) findViewById(R.id.textView_vhc_dt);
			/** 方向 */
			dt.setText(UtilData.getDiscriptionString(vhc.getDirect().intValue(),
					vhc.getVeo().floatValue()));
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			PointDetailActivity.this.finish();
			PointDetailActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
	}

	/**捕获返回键事件*/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			PointDetailActivity.this.finish();
			PointDetailActivity.this.overridePendingTransition(0, R.anim.pull_left_in);			
			break;

		default:
			break;
		}		
		return false;
	}
}
