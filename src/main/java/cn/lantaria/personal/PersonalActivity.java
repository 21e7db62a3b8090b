/*
 * Shows one vehicle's live position on either an AMap MapView or an HTML map inside a WebView,
 * chosen by a saved preference. onCreate builds both map views, mounts the chosen one, reads the
 * server address and the vehicle id from cached XML, then starts a Timer whose Task calls access()
 * at a saved interval. access() fetches the latest position, decodes it, and either moves the AMap
 * marker and camera or sends JavaScript to the web map. The settings screen can switch map type,
 * satellite mode and interval, and back() or onDestroy stop the timer.
 */
package cn.lantaria.personal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.SelectTimeActivity;
import cn.lantaria.SettingActivity;
import cn.lantaria.analysis.XMLVHCHandler;
import cn.lantaria.business.DetailedActivity;
import cn.lantaria.business.service.GpsMobileService;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.ui.MyLocationOverlay;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.JavaScriptInterface;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 车辆实时定位界面
 *
 */
public class PersonalActivity extends MapActivity implements View.OnClickListener {

	// mapViewLayout: 放置mapView的Layout
	private RelativeLayout mapViewLayout = null;

	/**
	 * Opened on the preferences file named by DATA; it holds the map choice, the refresh interval
	 * and the server address read in onCreate.
	 */
	private SharedPreferences spf;
	private static String DATA = "data";
	
	private MarkerItemOverlay overlay;
	private MapView mapView;
	/**
	 * Created once in initMap and kept across map switches; it is handed to
	 * GpsMobileService.addMarker together with the overlay on each AMap update.
	 */
	private List<VhcMarker> vhcMarker;
	private Timer timer;

	// 车辆id
	private int vhcId = -1;
	private String vhcName = null;
	private String address;

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private Task task = null; // 定时任务
	/**
	 * Milliseconds. The settings screen returns seconds, which onActivityResult multiplies by 1000
	 * before comparing.
	 */
	private int oldTime=30*1000;// 任务定时的时间间隔
	private boolean isAmap = true;// 是否为高德地图
	/**
	 * Only forwarded to the settings screen and read back to set satellite mode; it is never
	 * saved.
	 */
	private boolean isClassic = true;//是否为经典视图（非卫星视图）
	
	private LayoutInflater inflater = null;
	// 两种地图所在的view
	private View amap = null;
	private View webmap = null;

	// mapView 的布局属性
	private LinearLayout.LayoutParams params = null;
	private MyLocationOverlay myLocOverlay = null;

	private WebView webView = null;
	private JavaScriptInterface jsInterface = null;

	// 用来更新我的位置
	private Handler myLocationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			System.out.println("myLocationHandlre.handleMessage");
			
			if (myLocOverlay.getMyLocation() != null) {
				String time=sdf.format(new Date(System.currentTimeMillis()));
				System.out.println("######我的位置更新:"+time);
				mapView.getController().animateTo(
						myLocOverlay.getMyLocation());
				super.handleMessage(msg);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.main_personal);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnRefresh).setOnClickListener(this);
		findViewById(R.id.btnPlayBack).setOnClickListener(this);
		findViewById(R.id.btnLocation).setOnClickListener(this);
		timer = new Timer();

		jsInterface = new JavaScriptInterface(this, DetailedActivity.class);

		spf = getSharedPreferences(PersonalActivity.DATA, Context.MODE_PRIVATE);
		// Both settings are kept per UtilData.id; with nothing saved, the AMap view and a 30000 ms
		// interval are used.
		isAmap = spf.getBoolean(UtilData.id + "_isAmap", true);
		oldTime = spf.getInt(UtilData.id + "personalRefreshTime",30*1000);
		
		mapViewLayout = (RelativeLayout) super.findViewById(R.id.mapViewLayout);

		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		inflater = getLayoutInflater();

		// 得到amap,建立mapView对象
		amap = inflater.inflate(R.layout.mapvew_amap, null);
		webmap = inflater.inflate(R.layout.mapvew_web, null);
		// The MapView is taken from the AMap layout even when the web map is chosen, so the
		// my-location overlay below always has a view to attach to and btnLocation can read a fix
		// in either mode.
		mapView = (MapView) amap.findViewById(R.id.mapView);

		// 如果 myLocOverlay为空，加入myLocationOverly并且运行定位信息 ,放在当前可见区域
		if (myLocOverlay == null) {
			myLocOverlay = new MyLocationOverlay(this, mapView);
			myLocOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocOverlay);
			myLocOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					Message message = new Message();
					myLocationHandler.sendMessage(message);
				}
			});
		}

		// Mounting comes before initMap, which for the web map looks up the WebView inside webmap
		// and for AMap sets up the MapView and its marker overlay.
		initMapViewLayout(isAmap ? amap : webmap);
		initMap(isAmap);

		// 先取得服务器地址和车辆id，定时任务的第一次查询才不会发往空地址（它还会把 UtilData.address 置空）
		address = spf.getString("address_personal", "");
		load();

		task = new Task();
		// The first run is due immediately, and later runs follow every oldTime ms on the Timer's
		// own thread.
		timer.schedule(task, new Date(), oldTime);
	}

	/**
	 * Takes the first vehicle from the cached XML as the one to track. With no vehicles, vhcId
	 * stays -1 and vhcName stays null, no query runs here, and later timer queries go out with -1.
	 */
	private void load() {

		XMLVHCHandler handler = new XMLVHCHandler();

		String xml = UtilData.personal_xml;

		UtilData.parseXML(xml, handler);

		List<Vehicle> vehicles = handler.getVehicles();

		if (vehicles != null && vehicles.size() > 0) {
			vhcId = vehicles.get(0).getId();
			vhcName = vehicles.get(0).getName();
			access();
		}

	}

	/**
	 * 定时任务
	 */
	private class Task extends TimerTask {

		@Override
		public void run() {

			System.out.println("车辆位置开始更新:" + sdf.format(new Date()));
			access();
			

		}
	}

	/**
	 * 访问方法
	 */
	private void access() {

		// The query is the positionlast event joined to the id with '&'. access() runs on the main
		// thread from load(), on the Timer thread, and on a new thread from the refresh button.
		String params = GpsEvent.positionlast + "&" + vhcId;

		String search = UtilData.search(params, address);
		if (search != null) {
			try {
				JSONObject jsonObject = new JSONObject(search);
				int isSuc = jsonObject.getInt("success");
				// Only success == 1 is handled. A missing success or data key throws
				// JSONException, which is printed and ends this update.
				if (isSuc == 1) {

					String tempxml = jsonObject.getString("data");

					// base64 解码
					String paramsXml = new String(Base64.decode(tempxml),
							"UTF-8");
					System.out.println(paramsXml);
					XMLVHCHandler vhcHandler = new XMLVHCHandler();
					UtilData.parseXML(paramsXml, vhcHandler);
					List<Vehicle> vhcAll = vhcHandler.getVehicles();

					// 全局变量
					UtilData.selected_vehicles = vhcAll;
					if (vhcAll != null && vhcAll.size() > 0) {
						Vehicle vhc = vhcAll.get(0);
						if (vhc != null) {
							// Only the first vehicle is shown, and its id replaces vhcId for the
							// next query.
							vhcId = vhc.getId();
							if (isAmap) {
								GpsMobileService.addMarker(vhcAll, vhcMarker,
										overlay, 11, true);
								
								double lat = 0;

								if (vhc.getLat() != null) {
									lat += vhc.getLat();
								}
								double lng = 0;

								if (vhc.getLng() != null) {
									lng += vhc.getLng();
								}

								// Missing coordinates count as 0, and GeoPoint takes microdegrees,
								// so a latitude of 30.5 becomes 30500000.
								final GeoPoint point = new GeoPoint(
										(int) (lat * 1E6),
										(int) (lng * 1E6));
									
								if (point != null
										&& mapView.getController() != null) {

									// The camera move is posted to the MapView so it runs on the
									// UI thread, since this method is mostly called from
									// background threads.
									mapView.post(new Runnable() {

										@Override
										public void run() {
											mapView.getController().animateTo(
											point);
											
										}
									});
								}

							} else {
								// In web map mode, the marker and the pan are sent to the page as
								// JavaScript.
								addOverlay(isAmap, vhc);
							   
							}
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Acts only when isAmap is false; AMap markers are handled in access() instead.
	 */
	private void addOverlay(boolean isAmap, Vehicle vhc) {
		if(vhc!=null){
			double lat = 0;
			double lng = 0;
	
			if (vhc.getLat() != null) {
				lat += vhc.getLat();
			}
	
			if (vhc.getLng() != null) {
				lng += vhc.getLng();
			}
			
			System.out.println("lat_xz:"+(vhc.getLat_xz()==null?null:vhc.getLat_xz().floatValue()/2.0));
			System.out.println("lng_xz:"+(vhc.getLng_xz()==null?null:vhc.getLng_xz().floatValue()/2.0));
			final double lats = lat ;
			final double lngs = lng ;
			
			if (!isAmap) {
				String posinfo = vhc.getPosinfo();
				// A null or empty position text is replaced by a fixed placeholder before it is
				// sent to the page.
				if (posinfo == null) {
					posinfo = "暂无位置信息";
				} else {
					if ("".equals(posinfo)) {
						posinfo = "暂无位置信息";
					} else {
						posinfo = vhc.getPosinfo();
					}
				}
				// 方向
				String vehicleDir = UtilData.getDiscriptionString(vhc.getDirect(), vhc.getVeo());
	
				// 图标名称
				String drawableName = "";
				drawableName = UtilData.getDrawableName(vhc);
				System.out.println("图标名称:"+drawableName);
				System.out.println("车辆方向:"+vehicleDir);
				
			    // Calls the page's addBeforeRemove with icon URL, lat, lng, id, name, position
			    // text, receive time, the getVeo, getOil and getTemperature values, state and
			    // direction. Text arguments go through jsString to stay inside their double
			    // quotes, while numbers are appended as they are.
			    final String addUrl = 
					"javascript:addBeforeRemove(" + "\"file:///android_asset/pic/"
					+ jsString(drawableName) + ".gif\"" + "," + lats + "," + lngs
					+ "," + vhc.getId() + "," + "\"" + jsString(vhc.getName()) + "\""
					+ "," + "\"" + jsString(posinfo) + "\"" + "," + "\""
					+ jsString(vhc.getRecvtime()) + "\"" + "," + vhc.getVeo() + ","
					+ vhc.getOil() + "," + vhc.getTemperature() + ",\""
					+ jsString(vhc.getCstate()) + "\",\"" + jsString(vehicleDir) + "\");";
				
				// loadUrl has to run on the UI thread, so both calls are posted to the WebView;
				// the marker is added before the page pans to it.
				webView.post(new Runnable() {
					
					@Override
					public void run() {
						// webview 的调用放到ui线程中执行
						webView.loadUrl(addUrl);
						
						webView.loadUrl("javascript:" + "panToPoint(" + lats + ", " + lngs
										+ ");");
					}
				});
				
				System.out.println(addUrl);
				System.out.println("javascript:" + "panToPoint(" + lat + ", " + lng
						+ ");");
			}
		}
	}

	/**
	 * 将值转为可放入JavaScript双引号字符串中的文本
	 */
	private static String jsString(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<'
					|| c == '>' || c == '%' || c == '&' || c == '\u2028'
					|| c == '\u2029' || c == 0x7f) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			back();
			break;
		case R.id.btnRefresh:
			// access() runs on a new thread so the query does not block the UI thread.
			new Thread(new Runnable() {
				public void run() {
					access();
				}
			}).start();
			break;

		case R.id.btnLocation:
			if (myLocOverlay != null && myLocOverlay.getMyLocation() != null) {
				// amap
				if (isAmap) {
					
					mapView.getController().animateTo(
							myLocOverlay.getMyLocation());
				} else {

					// E6 values are divided back to degrees for the page, so 39908692 becomes
					// 39.908692.
					double lat = myLocOverlay.getMyLocation().getLatitudeE6()
							/ 1E6;
					double lng = myLocOverlay.getMyLocation().getLongitudeE6()
							/ 1E6;
					double accuracy = MyLocationOverlay.accuracy;
					System.out.println("lat:"+lat+",lng:"+lng+",精度："+accuracy);
					webView.loadUrl("javascript:" + "panToMyLocation("
							+ lat + "," + lng + "," + accuracy + ")");
				}
			} else {
				// With no fix yet, the user is told their location is still being found.
				Toast.makeText(this, "正在获取您的位置,请稍候！", Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btnPlayBack:
			Intent playBackIntent = new Intent(PersonalActivity.this, SelectTimeActivity.class);
			playBackIntent.putExtra("vhcId", vhcId);
			playBackIntent.putExtra("vhcName", vhcName);
			playBackIntent.putExtra("isAmap", isAmap);
			// Both screens use request code 1, so onActivityResult tells them apart only by the
			// result code.
			startActivityForResult(playBackIntent, 1);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;

		case R.id.btnSetting:
			Intent intent = new Intent(PersonalActivity.this, SettingActivity.class);
			intent.putExtra("type", "personal");
			intent.putExtra("time", oldTime);
			intent.putExtra("isClassic", isClassic);
			intent.putExtra("isAmap", isAmap);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		}
	}

	/**
	 * Returns true for every key, so all key presses are consumed here, and only the back key
	 * acts.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 判断当地按键是否为返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		}
		return true;
	}

	/**
	 * Cancels the task and the timer and clears both fields before finishing, so no more queries
	 * run after leaving.
	 */
	private void back() {
		if(task!=null){
			task.cancel();
		}
		task = null;
		if(timer!=null){
		    timer.cancel();
		}
		timer = null;
		finish();
		overridePendingTransition(0, R.anim.pull_left_in);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop while the activity is paused and restart in onResume.
		myLocOverlay.disableMyLocation();
	}

	@Override
	protected void onResume() {

		super.onResume();
		myLocOverlay.enableMyLocation();
	}

	@Override
	protected void onDestroy() {
		// 屏幕旋转或被系统销毁时不经过back()，定时任务也要停
		if(timer!=null){
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("结束了:"+resultCode);
		
		// A result with no data returns before super.onActivityResult is called.
		if (data == null) {
			return;
		}

		switch (resultCode) {
		// 100 is the settings result. isSet records whether the map type differs from the current
		// one, which decides in setMapViewMode whether the map view is swapped.
		case 100:
			boolean isSet = false;
			boolean isAmap_temp1 = data.getBooleanExtra("isAmap", false);
			if (isAmap == isAmap_temp1) {
				isSet = false;
			} else {
				isSet = true;
			}
			isClassic = data.getBooleanExtra("isClassic", false);
			isAmap = data.getBooleanExtra("isAmap", false);
			SharedPreferences.Editor editor = spf.edit();
			editor.putBoolean(UtilData.id + "_isAmap", isAmap);
			editor.commit();
			// The extra is in seconds with a default of 30, so 60 gives 60000 ms.
			int time = data.getIntExtra("time", 30) * 1000;
			System.out.println("地图是否改变:" + isSet);
			System.out.println("是否要设置为卫星视图:" + !isClassic);
			System.out.println("是否要设置为高德地图:" + isAmap);
			System.out.println("设置的间隔为:" + time);
			System.out.println("时间间隔是否改变:" + (time != oldTime));

			setMapViewMode(!isClassic, isSet);

			if (time != oldTime) {

				System.out.println("开始更新了");
				if (task != null) {
					task.cancel();
					task = null;
				}
				// A cancelled TimerTask cannot be scheduled again, so a new Task is made; it runs
				// at once and then at the new interval, which is also saved.
				task = new Task();
				timer.schedule(task, new Date(), time);
				oldTime = time;
				spf.edit().putInt(UtilData.id + "personalRefreshTime", time).commit();
			}
			break;

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 设置mapView的模式
	 * 
	 * @param isSatellite
	 *            true：卫星视图，false：普通视图
	 * @param isSet
	 *            地图类型是否改变
	 */
	private void setMapViewMode(boolean isSatellite, boolean isSet) {

		// The view is rebuilt only when the map type changes; satellite mode is then applied to
		// whichever map is now active.
		if (isSet) {
			initMapViewLayout(isAmap ? amap : webmap);
			initMap(isAmap);
		}

		if (isAmap) {
			mapView.setSatellite(isSatellite);
		} else {
			webView.loadUrl("javascript:setMapTypeAsSate(" + isSatellite + ")");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * 给layout 添加地图所在的view
	 * 
	 * @param view
	 *            高德地图或web地图所在的view
	 */
	private void initMapViewLayout(View view) {
		// Removing first leaves exactly one map view in the layout.
		mapViewLayout.removeAllViews();
		mapViewLayout.addView(view, params);
	}

	/**
	 * 初始化地图（高德地图或web地图）
	 */
	@SuppressWarnings("unchecked")
	private void initMap(boolean isAmap) {

		if (isAmap) {
			// 放大倍数
			mapView.getController().setZoom(14);
			mapView.setBuiltInZoomControls(true);
			GpsMobileService.setGpsMobileService(this);
			// 图标
			Drawable drawable = this.getResources().getDrawable(R.drawable.icon);
			// Removing the old marker overlay before adding a new one keeps a single marker
			// overlay when switching back to AMap.
			List<Overlay> overlays = mapView.getOverlays();
			if (overlay != null) {
				overlays.remove(overlay);
			}
			overlay = new MarkerItemOverlay(drawable, this);
			overlays.add(overlay);

			if (vhcMarker == null) {
				vhcMarker = new ArrayList<VhcMarker>();
			}
		} else {
			// 初始化web地图
			webView = (WebView) webmap.findViewById(R.id.webView);
			// Script access is enabled before map.htm loads, and the page reaches jsInterface as
			// the JavaScript object named android.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.loadUrl("file:///android_asset/map.htm");
			webView.addJavascriptInterface(jsInterface, "android");
		}
	}

}
