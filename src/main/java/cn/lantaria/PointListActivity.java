/*
 * Lists every point of the last playback query. It rebuilds the static allPoint from the static
 * JSON allPonintResult that PlayBackActivity stores, then maps each point to a two-line row.
 * Tapping a row opens PointDetailActivity with the row position, which indexes the same static
 * list, so both statics outlive this activity and carry the data between the two screens.
 */
package cn.lantaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆所行驶路线的所有结点的列表展示页面
 */
public class PointListActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener {
	/**所有的点以JSON格式存放*/
	public  static  String allPonintResult = null;
	/**所有的点*/
	public static List<Vehicle> allPoint = null;
	/**被查询的设备的ID*/
	private int vhcId = -1;
	/**被查询的车辆名称*/
	private String vhcName = null;
	/**绑定所有点*/
	private ListView lvPoint = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.list_point);
		// The list object is created once and then reused; init clears and refills it each time
		// this screen opens.
		if(allPoint == null)
			allPoint = new ArrayList<Vehicle>();
		// init must run before setAdapter, because it both parses the list and sets lvPoint, which
		// setAdapter uses.
		init();
		setAdapter(allPoint);
		System.out.println("取得的ID:"+vhcId);
		System.out.println("取得的Name:"+vhcName);
		System.out.println("所有结点:"+allPonintResult);
		System.out.println("解析后的集合:"+allPoint);
	}

	private void init() {
		Intent intent = this.getIntent();
		vhcId = intent.getIntExtra("vhcId", -1);
		vhcName = intent.getStringExtra("vhcName"); 
		parseJSONTOList(allPonintResult, allPoint);
		super.findViewById(R.id.back).setOnClickListener(this);
		lvPoint = (ListView) super.findViewById(R.id.lvPoint);
		lvPoint.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			PointListActivity.this.finish();
			PointListActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
	}

	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, final int position, long id) {
		System.out.println(listView.getItemAtPosition(position));
		final Intent intent = new Intent();
		intent.setClass(PointListActivity.this, PointDetailActivity.class);
		intent.putExtra("position", position);
		PointListActivity.this.startActivity(intent);
		PointListActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
	}
	
	
	/**将解析后的集合放到ListView中*/
	private void setAdapter(List<Vehicle> allPoint) {
		// With no points, no adapter is set and the list stays blank.
		if(allPoint == null || allPoint.size() == 0){
			return;
		}
		Iterator<Vehicle> iter = allPoint.iterator();
		if(iter == null){
			return;
		}
		List<Map<String, String>> points = new ArrayList<Map<String, String>>();
		while(iter.hasNext()){
			Vehicle vhc = iter.next();
			Map<String, String> item = new HashMap<String, String>();
			// Example: gpsTime T, speed 40.0, oil 3.5, temperature 20.0, direction 90 give
			// "T,速度:40.0,油量:3.5,温度:20.0,Dir:90".
			item.put("tvTime", vhc.getGpsTime()+",速度:"+vhc.getVeo()+",油量:"+vhc.getOil()+",温度:"+vhc.getTemperature()+",Dir:"+vhc.getDirect());
			item.put("tvInfo", "位置:" + vhc.getPosinfo());
			points.add(item);
		}
		SimpleAdapter adapter = new SimpleAdapter(PointListActivity.this,points, R.layout.item_point,
				new String[] { "tvTime","tvInfo"},new int[] { R.id.tvTime,R.id.tvInfo });
		adapter.notifyDataSetChanged();
		lvPoint.setAdapter(adapter);
	}
	
	/**
	 * 将JSON串中的所有结点解析到集合中，经纬度加上修正值
	 * @param allPointInfo 存放着数据的JSON串
	 * @param allPoint 存放时间，速度，油耗，温度的集合
	 */
	private void parseJSONTOList(String allPointInfo,List<Vehicle> allPoint){
		// Null or blank JSON leaves the list as it was. Otherwise the list is cleared first, so
		// reopening this screen does not duplicate rows. A missing key or a bad number stops at
		// that entry and keeps the points already added.
		if(allPointInfo == null || "".equals(allPointInfo.trim())) return;
		allPoint.clear();
		try {
			JSONObject allPointJS = new JSONObject(allPointInfo);
			JSONArray dataarray = allPointJS.getJSONArray("topics");
			int length = dataarray.length();
			for(int i = 0 ; i<length ;i++){
				JSONObject js = dataarray.getJSONObject(i);
				Vehicle vhc = new Vehicle();
				vhc.setName(vhcName); //设置车辆名称
				vhc.setAv(js.getInt("av"));
				vhc.setDirect(js.getInt("dir"));//方向
				vhc.setGpsTime(js.getString("gpst"));//回传GPS中的时间
				Double lat_xz = js.getDouble("lat_xz");//修正的纬度
				vhc.setLat_xz(lat_xz.floatValue());
				Double lat = js.getDouble("lat");//真实的纬度
				// Unlike PlayBackActivity, the stored latitude includes the correction. For
				// example, lat 30.0 plus lat_xz 0.005 gives 30.005; longitude is handled the same
				// way.
				vhc.setLat((lat+=lat_xz).floatValue());//修正后的纬度 		
				Double lng_xz = js.getDouble("lng_xz");//修正的经度
				Double lng = js.getDouble("lng");//真实的经度
				vhc.setLng_xz(lng_xz.floatValue());
				vhc.setLng((lng+=lng_xz).floatValue());//修正后的经度
				vhc.setPosinfo(js.getString("posinfo"));//显示在高德地图上的Maker的message 汉字描述信息
				vhc.setRecvtime(js.getString("recvt"));//平台时间
				vhc.setState(js.getString("state"));//报警状态
				vhc.setTemperature(Float.valueOf(js.getString("temp")));//温度
				vhc.setOil(js.getDouble("oil"));//油耗
				vhc.setVeo(Float.valueOf(js.getString("veo")));//速度
				vhc.setTotaldistance(Float.valueOf(js.getString("totaldistance")));//里程
				vhc.setTotaldistance(Float.valueOf(js.getString("totaldistance")));//里程
				vhc.setId(vhcId); //设置车辆ID
				allPoint.add(vhc);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**捕获返回键事件,不能捕获TouchEvent */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			PointListActivity.this.finish();
			PointListActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
		return false;
	}

}
