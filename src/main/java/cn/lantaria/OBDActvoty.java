/*
 * Shows the OBD readings of one vehicle. onCreate reads the vehicle id and plate name from the
 * launching Intent. queryData then shows a progress dialog and starts a NetTask thread that posts
 * a type=obd request. The reply comes back as a Message to the handler, which closes the dialog,
 * checks the JSON "success" flag and passes the text to setResultData. setResultData builds an OBD
 * through parseJSON and copies its fields into the layout's TextViews.
 */
package cn.lantaria;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.pojo.OBD;
import cn.lantaria.thread.NetTask;
import cn.lantaria.ui.OperatingDialog;
import cn.lantaria.util.UtilData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OBDActvoty extends Activity implements View.OnClickListener {
	private int vhcId = -1;
	private String vhcName = null;
	private OperatingDialog dialog = null;
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views; it reads the reply text from msg.obj.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closed first so the dialog goes away on every outcome, including the error returns
			// below.
			if (dialog != null) {
				dialog.close();
			}

			// 校验返回的数据
			if (msg == null || msg.obj == null) {
				Toast.makeText(OBDActvoty.this, "请求参数失败！", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// Stays false when the reply is not JSON or has no boolean "success", so those replies
			// show the same no-data toast as an explicit false.
			boolean flag = false;
			try {
				flag = new JSONObject(msg.obj.toString()).getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!flag) {
				Toast.makeText(OBDActvoty.this, "此车辆没有OBD数据",
						Toast.LENGTH_SHORT).show();
				return;
			}

			setResultData(msg.obj.toString(), "data");

			System.out.println(msg.obj);
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.obd_detailed);
		initView();

		queryData();
	}

	private void initView() {
		// -1 is the default when the Intent has no "vhcId" extra; queryData treats it as missing
		// and sends no request.
		vhcId = this.getIntent().getIntExtra("vhcId", -1);
		vhcName = this.getIntent().getStringExtra("vhcName");
		System.out.println("接收到的车辆ID：" + vhcId);

		super.findViewById(R.id.back).setOnClickListener(this);
	}

	/**
	 * 与服务器通讯
	 */
	private void queryData() {
		System.out.println("地址为：" + UtilData.address);
		// Returns before the dialog is created, so no dialog is left open and the handler is never
		// reached.
		if (vhcId == -1) {
			Toast.makeText(OBDActvoty.this, "车辆ID不能为空！", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Stored in the field so that handleMessage can close it when the reply arrives.
		dialog = new OperatingDialog(this, "正在读取数据,请稍候...");
		dialog.show();

		// 设置消息发送的地址
		final String url = "http://" + System.getProperty("lantaria.tryServer", "203.0.113.10") + ":89/stat/statDataServlet";

		// 设置请求参数
		final Map<String, String> allParams = new HashMap<String, String>();
		allParams.put("type", "obd");
		// The id is sent as its decimal string; for example, vhcId 42 becomes "42".
		allParams.put("vehicleid", vhcId + "");

		// 新线程获取数据
		NetTask task = new NetTask(url, handler, allParams);
		// Returns at once; the request runs on the new thread and its result is posted to the
		// handler.
		task.start();

	}

	/**
	 * 设置收到的数据
	 * 
	 * @param jsonResult
	 * @param key
	 */
	private void setResultData(final String jsonResult, final String key) {
		// A blank reply or key leaves every view untouched, including the plate.
		if (jsonResult == null || "".equals(jsonResult.trim())) {
			return;
		}
		if (key == null || "".equals(key.trim())) {
			return;
		}

		// parseJSON returns null for an empty reply or one without a "data" object: only the plate
		// is shown then. If a field is missing, it returns the object with only the fields read
		// before that one set. Any field left null is shown as empty text below.
		OBD obd = parseJSON(jsonResult, "data");
		((TextView) super.findViewById(R.id.tvVhcNum))
				.setText(vhcName == null ? "无车牌号码" : vhcName);// 车头车牌;
		// Below this point, numbers are turned into text by string concatenation, so 12.5f shows
		// as "12.5" and 30f as "30.0". recvtime shows in Date.toString form, not in the pattern it
		// was parsed with.
		if (obd == null) {
			return;
		}
		((TextView) super.findViewById(R.id.tvB1s1))
				.setText(obd.getB1s1() == null ? "" : obd.getB1s1());// 备用文本区1
		((TextView) super.findViewById(R.id.tvB1s2))
				.setText(obd.getB1s2() == null ? "" : obd.getB1s2());// 备用文本区2
		((TextView) super.findViewById(R.id.tvBatteryvoltage)).setText(obd
				.getBatteryvoltage() == null ? "" : obd.getBatteryvoltage()
				+ "");// 电瓶电压
		((TextView) super.findViewById(R.id.tvCorner))
				.setText(obd.getCorner() == null ? "" : obd.getCorner() + "");// 节气门开度
		((TextView) super.findViewById(R.id.tvDistanct))
				.setText(obd.getDistanct() == null ? "" : obd.getDistanct()
						+ "");// 行程
		((TextView) super.findViewById(R.id.tvEnginecount)).setText(obd
				.getEnginecount() == null ? "" : obd.getEnginecount() + "");// 发动机运转时间
		((TextView) super.findViewById(R.id.tvEnginetemp)).setText(obd
				.getEnginetemp() == null ? "" : obd.getEnginetemp() + "");// 发动机温度
		((TextView) super.findViewById(R.id.tvFultcount)).setText(obd
				.getFaultcount() == null ? "" : obd.getFaultcount() + "");// 故障码数量
		((TextView) super.findViewById(R.id.tvFaultdis)).setText(obd
				.getFaultdis() == null ? "" : obd.getFaultdis() + "");
		((TextView) super.findViewById(R.id.tvIairtemp))
				.setText(obd.getIairtemp() == null ? "" : obd.getIairtemp() + "");// 进气温度
		((TextView) super.findViewById(R.id.tvJznum))
				.setText(obd.getJznum() == null ? "" : obd.getJznum());// 具体数据
		((TextView) super.findViewById(R.id.tvLoadvalue))
				.setText(obd.getLoadvalue() == null ? "" : obd.getLoadvalue()
						+ "");// 负载值
		((TextView) super.findViewById(R.id.tvOrderdata)).setText(obd
				.getOrderdata() == null ? "" : obd.getOrderdata() + "");// 数据顺序
		((TextView) super.findViewById(R.id.tvOveroil))
				.setText(obd.getOveroil() == null ? "" : obd.getOveroil() + "");// 油耗
		((TextView) super.findViewById(R.id.tvOverremoveoil)).setText(obd
				.getOverremoveoil() == null ? "" : obd.getOverremoveoil() + "");// 累计节省油
		((TextView) super.findViewById(R.id.tvPressure)).setText(obd
				.getPressure() == null ? "" : obd.getPressure() + "");// 进气压力
		((TextView) super.findViewById(R.id.tvRecvtime))
				.setText(obd.getRecvtime() == null ? "" : obd.getRecvtime()
						+ "");// 上传时间
		((TextView) super.findViewById(R.id.tvVeo))
				.setText(obd.getVeo() == null ? "" : obd.getVeo() + "");// 发动机车速
		((TextView) super.findViewById(R.id.tvVhcfeature)).setText(obd
				.getVhcfeature() == null ? "" : obd.getVhcfeature() + "");// 底盘型号
		((TextView) super.findViewById(R.id.tvVhctype)).setText(obd
				.getVhctype() == null ? "" : obd.getVhctype() + "");// 车辆型号
		((TextView) super.findViewById(R.id.tvVhcveo))
				.setText(obd.getVhcveo() == null ? "" : obd.getVhcveo() + "");// 车辆车速
		((TextView) super.findViewById(R.id.tvVhcvin)).setText(obd.getVhcvin() == null ? "" : obd.getVhcvin() + "");// 车辆VIN码
		
		System.out.println("返回的数据：" + obd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:// 返回
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
	}

	private OBD parseJSON(final String jsonResult, final String key) {
		if (jsonResult == null || "".equals(jsonResult.trim())) {
			System.out.println("参数为空！");
			return null;
		}

		if (key == null || "".equals(key.trim())) {
			System.out.println("参数为空！");
			return null;
		}
		// Stays null when the reply is not JSON or has no object under key, because those
		// exceptions are thrown before the OBD is created.
		OBD obd = null;
		try {
			JSONObject dataJSON = new JSONObject(jsonResult);
			JSONObject obdJSON = dataJSON.getJSONObject(key);
			obd = new OBD();
			// The server's date text must match this pattern exactly, or parse throws
			// ParseException.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// From here on, a missing or unconvertible field throws JSONException and jumps to the
			// outer catch. Android's getInt and getDouble also accept numeric strings such as
			// "42".
			obd.setId(obdJSON.getInt("id"));
			obd.setVehicleid(obdJSON.getInt("vehicleid"));
			obd.setJznum(obdJSON.getString("jznum"));
			// A date that fails to parse is caught here and parsing goes on with vhcfeature. If
			// createtime fails, recvtime is skipped as well and stays null.
			try {
				obd.setCreatetime(sdf
						.parse(obdJSON.get("createtime").toString()));
				obd.setRecvtime(sdf.parse(obdJSON.get("recvtime").toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			obd.setVhcfeature(obdJSON.getString("vhcfeature"));
			obd.setVhccode(obdJSON.getString("vhccode"));
			obd.setVhcvin(obdJSON.getString("vhcvin"));
			obd.setVhctype(obdJSON.getString("vhctype"));
			// getDouble is narrowed to float, so 13.123456789 is stored as about 13.123457.
			obd.setAlarmveo((float) obdJSON.getDouble("alarmveo"));
			obd.setDistanct((float) obdJSON.getDouble("distanct"));
			obd.setVeo((float) obdJSON.getDouble("veo"));
			obd.setOrderdata(obdJSON.getString("orderdata"));
			obd.setFaultcount(obdJSON.getInt("faultcount"));
			obd.setEnginetemp((float) obdJSON.getDouble("enginetemp"));
			obd.setEnginecount(obdJSON.getInt("enginecount"));
			obd.setVhcveo((float) obdJSON.getDouble("vhcveo"));
			obd.setFaultdis((float) obdJSON.getDouble("faultdis"));
			obd.setOveroil((float) obdJSON.getDouble("overoil"));
			obd.setOverremoveoil((float) obdJSON.getDouble("overremoveoil"));
			obd.setBatteryvoltage((float) obdJSON.getDouble("batteryvoltage"));
			obd.setLoadvalue((float) obdJSON.getDouble("loadvalue"));
			obd.setPressure((float) obdJSON.getDouble("pressure"));
			obd.setCorner((float) obdJSON.getDouble("corner"));
			obd.setIairtemp((float) obdJSON.getDouble("iairtemp"));
			obd.setSite((float) obdJSON.getDouble("site"));
			obd.setB1s1(obdJSON.getString("b1s1"));
			obd.setB1s2(obdJSON.getString("b1s2"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obd;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		// Returning false reports the key as unhandled, unlike AccountManageActivity, which calls
		// super; for Back, finish() has already run either way.
		return false;
	}
}
