/*
 * Shows the user's selected vehicles and markers on one of two maps: an AMap MapView, or a WebView
 * that loads a bundled HTML page and is driven by javascript: calls. Which map is used is a
 * per-user preference. onCreate restores the saved vehicle selection, resets the shared lists in
 * UtilData, builds the map and starts a Timer. The Timer's Task calls access() to fetch the latest
 * positions and redraw them; markers load once through a ProgressThread and Handler. Buttons open
 * the choose, list and settings screens with startActivityForResult, and onActivityResult applies
 * new settings, recentres the map or reloads markers. Much of the state is shared through UtilData
 * statics and SharedPreferences keys prefixed with UtilData.id.
 */
package cn.lantaria.business;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.SettingActivity;
import cn.lantaria.analysis.XMLMarkerGroupHandler;
import cn.lantaria.analysis.XMLMarkerHandler;
import cn.lantaria.analysis.XMLVHCHandler;
import cn.lantaria.business.service.GpsMobileService;
import cn.lantaria.business.service.MarkerService;
import cn.lantaria.pojo.Marker;
import cn.lantaria.pojo.MarkerGroup;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.ui.MyLocationOverlay;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.JavaScriptInterface;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VhcMonitorActivity extends MapActivity implements
		View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Name of the SharedPreferences file that holds every per-user key read and written here.
	 */
	private static String DATA = "data";
	private List<MarkerGroup> markerGroups;
	private GestureDetector gestureDetector;
	private Task task = null;
	/**
	 * Cancelled and set to null on back, on destroy and when onRestart closes the screen;
	 * onActivityResult creates a new one if it is null.
	 */
	private Timer timer;
	//上一次的时间间隔
	private int oldTime = 30 * 1000;// 毫秒
	// 选择的类型
	private Button rbVhc, rbMarker;
	//是否显示的是车辆信息
	private boolean isVhc = true;
	/**
	 * Passed to settings. setMapViewMode receives its negation, so false switches the map to
	 * satellite.
	 */
	private boolean isClassic = true;
	/**
	 * True selects the AMap MapView and false the WebView map. It is read and saved under
	 * UtilData.id + "_isAmap", and many branches below test it before touching mapView or webView.
	 */
	private boolean isAmap = true;
	
	//跳转到对应车辆的id
	private int vhcId = -1;
	//添加标注的视图
	private View markerAdd;
	//高德的mapView
	private MapView mapView = null;
	/**
	 * A single overlay holds vehicle items and marker items alike; access(), loadData() and
	 * markers() clear it before redrawing. It is null while the web map is active.
	 */
	private MarkerItemOverlay vhcOverlay = null;
	private MyLocationOverlay myLocationOverlay = null;
	private View myLocationButton = null;
	//web的mapView
	private WebView webView = null;
	/**
	 * Exposed to the loaded page under the name "android"; built in onCreate with DetailedActivity
	 * as its target class.
	 */
	private JavaScriptInterface jsInterface = null;

	// 添加标注
	private Button add;
	// 取消标注
	private Button cancel;
	/**
	 * Shared by the long-press confirmation and the add-marker form, so whichever was created last
	 * is the one the OK and cancel buttons close.
	 */
	private AlertDialog dialog;
	private EditText editText_lat, editText_lng;
	private Spinner spinnerMarkerGroups;
	private SharedPreferences spf;

	/**
	 * amap and webmap are inflated once and swapped in and out of mapViewLayout, so a switch
	 * between map kinds reuses the same view objects.
	 */
	private LayoutInflater inflater = null;
	private FrameLayout mapViewLayout = null;
	private View amap = null;
	private View webmap = null;

	/**
	 * The order matters. isAmap is read before the map is built, and the UtilData lists are reset
	 * before the Timer starts, because Task.run reads UtilData.selected_vehicles.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		super.setContentView(R.layout.main_monitor);
		spf = getSharedPreferences(DATA, MODE_PRIVATE);
		isAmap = spf.getBoolean(UtilData.id + "_isAmap", true);
		gestureDetector = new GestureDetector(this);
		rbVhc = (RadioButton) findViewById(R.id.rbVhc);
		rbMarker = (RadioButton) findViewById(R.id.rbMarker);
		findViewById(R.id.btnAll).setOnClickListener(this);
		findViewById(R.id.btnChoose).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		rbVhc.setOnClickListener(this);
		rbMarker.setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);

		// Restores the selection saved by the choose screen. parseJson yields id, name, recvtime,
		// cstate and posinfo only, so positions appear only after the first access().
		String selectedVhcJson = spf.getString(
				UtilData.id + "_selected_vhc_json", null);
		if (selectedVhcJson != null && !"".equals(selectedVhcJson)) {
			System.out.println("原来有值:" + selectedVhcJson);
			UtilData.selected_vehicles = loadAndParseData(selectedVhcJson);
		} else {
			System.out.println("原来没有值");
			UtilData.selected_vehicles = new ArrayList<Vehicle>();

		}
		// Marker lists, the maps table and cached marker-group XML start empty for every new
		// instance of this screen.
		UtilData.selected_marker = new ArrayList<Marker>();
		UtilData.overlayItems_marker = new ArrayList<OverlayItem>();
		UtilData.maps = new HashMap<>();
		UtilData.groups_marker_xml = null;
		GpsMobileService.setGpsMobileService(this);
		// This key has no underscore after the id, unlike the other per-user keys.
		oldTime = spf.getInt(UtilData.id + "businessRefreshTime", 30 * 1000);

		jsInterface = new JavaScriptInterface(this, DetailedActivity.class);

		mapViewLayout = (FrameLayout) super.findViewById(R.id.mapViewLayout);
		inflater = getLayoutInflater();
		amap = inflater.inflate(R.layout.mapvew_amap, null);
		webmap = inflater.inflate(R.layout.mapvew_web, null);
		// The chosen view must be attached before initMap, because initMap finds the MapView
		// through the activity's findViewById.
		initMapViewLayout(isAmap ? amap : webmap);
		initMap(isAmap);
		timer = new Timer();
		task = new Task();
		// Passing new Date() makes the first run immediate, and later runs follow every oldTime ms
		// on the Timer's own thread.
		if (timer != null) {
			timer.schedule(task, new Date(), oldTime);
		}

		/**
		 * 一打开就去加载marker数据
		 */
		loadData();

	}

	/**
	 * Removing all views first keeps exactly one map in the container, so a switch replaces the
	 * old map rather than stacking the new one over it.
	 */
	private void initMapViewLayout(View view) {
		mapViewLayout.removeAllViews();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mapViewLayout.addView(view, params);
	}

	/**
	 * The AMap branch configures zoom and dragging, then rebuilds the overlay list as vhcOverlay
	 * followed by the location overlay. The web branch loads the bundled page and nulls every AMap
	 * field, so later code must test isAmap or check for null.
	 */
	private void initMap(boolean isAmap) {
		if (isAmap) {
			mapView = (MapView) findViewById(R.id.mapView);
			mapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件
			mapView.setDoubleClickZooming(true);
			mapView.setMapMoveEnable(true);
			mapView.setLongClickable(true);

			mapView.getZoomButtonsController().getContainer()
					.setBackgroundColor(Color.BLUE);
			MapController mapController = mapView.getController(); // 得到mMapView的控制权,可以用它控制和驱动平移和缩放
			mapController.setZoom(15); // 设置地图zoom级别

			Drawable marker = getResources().getDrawable(R.drawable.icon); // 得到需要标在地图上的资源
			List<Overlay> overlays = mapView.getOverlays(); // 得到mapView上的覆盖物的集合
			overlays.clear();
			vhcOverlay = new MarkerItemOverlay(marker, VhcMonitorActivity.this);
			overlays.add(vhcOverlay); // 添加ItemizedOverlay实例到mMapView

			myLocationOverlay = new MyLocationOverlay(
					VhcMonitorActivity.this, mapView);
			myLocationOverlay.enableMyLocation();
			mapView.getOverlays().add(myLocationOverlay);
			// The first-fix callback only sends message 1002; myLocationHandler does the
			// recentring on the Handler's thread.
			myLocationOverlay.runOnFirstFix(new Runnable() {

				public void run() {
					myLocationHandler.sendEmptyMessage(1002);
				}
			});
			myLocationButton = findViewById(R.id.imgMyLocation);
			myLocationButton.setVisibility(View.VISIBLE);
			myLocationButton.setOnClickListener(VhcMonitorActivity.this);

			// The touch listener feeds the gesture detector so that onLongPress fires. It returns
			// false so the MapView still pans and zooms. On finger-up, the visible markers are
			// recomputed on a new thread.
			mapView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_UP:
						// 抬起手指后重新计算可见区域内的标注
						new Thread() {
							public void run() {
								calculates();
							}
						}.start();
						break;
					default:
						break;
					}
					return false;
				}
			});
			webView = null;
		} else {
			// webmap is searched directly here because the activity tree may not yet reflect a
			// swap.
			webView = (WebView) webmap.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			String url = "file:///android_asset/map.htm";
			webView.loadUrl(url);
			webView.addJavascriptInterface(jsInterface, "android");
			mapView = null;
			vhcOverlay = null;
			// Stops location updates from the AMap overlay before the reference is dropped.
			if (myLocationOverlay != null) {
				myLocationOverlay.disableMyLocation();
			}
			myLocationOverlay = null;
		}
	}

	// 地图移动坐标计算
	private void calculates() {
		// Does work only when more than 50 markers are selected. It reads the screen's top-left
		// and bottom-right corners as geo points and keeps at most 50 markers inside them. It
		// removes the OverlayItems of markers found outside and redraws the kept ones through
		// MarkerService.addMarker.
		System.out.println("当前的地图级别:" + mapView.getZoomLevel());
		List<Marker> markers = UtilData.selected_marker;
		if (markers.size() > 50) {
			Projection proj = mapView.getProjection();
			// 获取当前的左上角坐标
			GeoPoint point = proj.fromPixels(0, 0);
			int latitudeE6 = point.getLatitudeE6();
			int longitudeE6 = point.getLongitudeE6();

			double lat = latitudeE6 / 1e6;
			double lng = longitudeE6 / 1e6;

			// 获取屏幕的右下角坐标
			GeoPoint topoint = proj.fromPixels(mapView.getWidth(), mapView
					.getHeight());
			int toLatitudeE6 = topoint.getLatitudeE6();
			int toLongitudeE6 = topoint.getLongitudeE6();

			double tolat = toLatitudeE6 / 1e6;
			double tolng = toLongitudeE6 / 1e6;

			List<Marker> viewMarker = new ArrayList<Marker>();
			List<OverlayItem> overlayItem = new ArrayList<OverlayItem>();

			for (int i = 0; i < markers.size(); i++) {
				Marker marker = markers.get(i);
				// A marker is in view when its latitude lies strictly between the south and north
				// edges and its longitude between the west and east edges. Example: corners (40.0,
				// 116.0) and (39.9, 116.2) keep a marker at (39.95, 116.1) and drop one at (40.05,
				// 116.1).
				if (marker.getLat() > tolat && marker.getLat() < lat
						&& marker.getLng() < tolng && marker.getLng() > lng) {
					viewMarker.add(marker);
					// Stopping at 50 leaves markers after this point untouched: they are neither
					// redrawn nor removed.
					if (viewMarker.size() == 50) {
						break;
					}
				} else {
					overlayItem.add(marker.getOverlayItem());
					// Clearing the item records that this marker is no longer drawn.
					marker.setOverlayItem(null);
				}
			}
			// Each collected item is removed from the overlay and also from the temporary list.
			Iterator<OverlayItem> ie = overlayItem.iterator();
			while (ie.hasNext()) {
				vhcOverlay.removeOverlay(ie.next());
				ie.remove();
			}

			if (viewMarker.size() > 0) {
				MarkerService
						.addMarker(viewMarker, vhcOverlay, UtilData.overlayItems_marker);
			}
		}
	}

	/**
	 * 加载已选标注的数据并显示在地图上
	 */
	private void loadData() {
		// The Handler is built on the main thread, so handleMessage, including its server request,
		// runs there. The ProgressDialog arrives in msg.obj and is dismissed after the try block,
		// whatever the outcome.
		Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {

				String markerIds = UtilData.opMarkerIds;
				
				// A request is made only when UtilData.opMarkerIds is non-empty. The params join
				// the marker event, opMarkerIds and unMarkerIds with '&'.
				if (null != markerIds && !markerIds.equals("")) {
					String params = GpsEvent.marker + "&" + markerIds + "&"
							+ UtilData.unMarkerIds;
					String result = UtilData
							.search(params, spf.getString("address_business",
									""));
					if (result != null) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							System.out.println("111111111111");
							int isSuc = jsonObject.getInt("success");
							System.out.println("isSuc:" + isSuc);
							// On success, "data" is Base64 of UTF-8 XML; XMLMarkerHandler turns it
							// into the new selected_marker list.
							if (isSuc == 1) {
								String tempxml = jsonObject.getString("data");
								String xml = new String(Base64.decode(tempxml),
										"UTF-8");
								XMLMarkerHandler handler = new XMLMarkerHandler();
								UtilData.parseXML(xml, handler);
								UtilData.selected_marker = handler.getMarkers();
								System.out.println("UtilData.selected_marker:"
										+ UtilData.selected_marker);
								// MarkerService.activity is set before anything is drawn through
								// MarkerService.
								MarkerService.activity = VhcMonitorActivity.this;
								System.out.println("开始loadMarker()");
								// loadMarker also caches the marker-group XML, which showDialog
								// needs before it can offer the add form.
								loadMarker();
								// Only the AMap map is redrawn here; the web map receives markers
								// only through markers().
								if(isAmap){
									vhcOverlay.clear();
									MarkerService.addMarker(UtilData.selected_marker,vhcOverlay, UtilData.overlayItems_marker);
								}
							}
						} catch (UnsupportedEncodingException e) {
							new ToastThread("解码异常", VhcMonitorActivity.this)
									.start();
						} catch (JSONException e) {
							new ToastThread("数据格式异常", VhcMonitorActivity.this)
									.start();
						}
					}
				}
				if (msg.obj != null) {
					ProgressDialog pd = (ProgressDialog) msg.obj;
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				}
				super.handleMessage(msg);
			}
		};
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(
				R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		new ProgressThread(handler,pd).start();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Recentres only when a fix exists. In web mode myLocationOverlay is null, so the toast is
		// shown instead.
		case R.id.imgMyLocation:
			if (myLocationOverlay != null
					&& (myLocationOverlay.getMyLocation() != null)) {
				mapView.getController().animateTo(
						myLocationOverlay.getMyLocation());

			} else {
				Toast.makeText(this, "请稍候,正在确定您的位置！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.btnBack:
			// The Timer stops before finish so no further refreshes run for a closing screen.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		// 标注界面确定按钮
		case R.id.button_marker_add_ok:
			// Before any request, the add form needs a selected group (position is negative when
			// the spinner is empty), a loaded group list and a non-blank name.
			int position = spinnerMarkerGroups.getSelectedItemPosition();
			if (position < 0) {
				new ToastThread("请选择组", this, 1).start();
				break;
			}
			if (markerGroups == null || markerGroups.size() == 0) {
				break;
			}
			// Spinner positions match markerGroups indexes because showDialog fills the spinner
			// from that list in order.
			final int id = markerGroups.get(position).getId();
			final EditText editName = (EditText) markerAdd
					.findViewById(R.id.editText_marker_name);
			if ("".equals(editName.getText().toString().trim())) {
				new ToastThread("请填写标注名称", this, 1).start();
				break;
			}
			Handler addMarkerHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					EditText editRemark = (EditText) markerAdd
							.findViewById(R.id.editText_marker_remark);
					// The params are the addMarkers event, name, user id, latitude, longitude,
					// remark and group id, joined with '&'. The fields are read when the message
					// is handled, not when OK is pressed.
					String params = GpsEvent.addMarkers + "&" + editName.getText() + "&"
							+ UtilData.id + "&"+ editText_lat.getText() + "&"
							+ editText_lng.getText()+"&" + editRemark.getText() + "&"+ id;
					String result = UtilData.search(params, spf.getString(
							"address_business", ""));
					if (result != null) {
						// The form closes only when the server answered. On a null result it stays
						// open and only the progress dialog goes.
						dialog.cancel();
						try {
							JSONObject jsonObject = new JSONObject(result);
							int isSuc = jsonObject.getInt("success");
							if (isSuc == 1) {
								new ToastThread(
										getResources()
												.getString(R.string.add_success),
										VhcMonitorActivity.this).start();
							} else {
								new ToastThread(
										getResources()
												.getString(R.string.add_failure),
										VhcMonitorActivity.this).start();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (msg.obj != null) {
						ProgressDialog pd = (ProgressDialog) msg.obj;
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}
					super.handleMessage(msg);
				}
			};
			// 显示数据加载条
			ProgressDialog addMarkerPd = new ProgressDialog(
					VhcMonitorActivity.this);
			addMarkerPd
					.setMessage(getResources().getString(R.string.Loading_addMarker));
			addMarkerPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			addMarkerPd.show();
			new ProgressThread(addMarkerHandler, addMarkerPd).start();
			break;
		// 标注界面取消按钮
		case R.id.button_marker_add_cancel:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			break;
		// 设置的按钮
		case R.id.btnSetting:
			// Sends the current interval and map flags; SettingActivity's reply comes back as
			// result code 100.
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("type", "business");
			intent.putExtra("time", oldTime);
			intent.putExtra("isClassic", isClassic);
			intent.putExtra("isAmap", isAmap);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btnAll:
			//是否为车辆模式
			if (isVhc) {
				UtilData.online_vehicles_xml = spf.getString(
						UtilData.id + "_online_xml", null);
				UtilData.groups_vehicles_xml = spf.getString(
						UtilData.id + "_groups_xml", null);
				UtilData.result_vehiclesOnline_xml = spf.getString(
						UtilData.id + "_result_xml", null);
				if (UtilData.online_vehicles_xml != null
						&& UtilData.groups_vehicles_xml != null
						&& UtilData.result_vehiclesOnline_xml != null) {
					System.out.println("0_0...原来有数据啊...");
					startActivity(new Intent(this, VhcAllActivity.class));
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else {
					System.out.println("0_0...原来没数据啊...");
					//第一次
					ProgressDialog progress = new ProgressDialog(this);
					progress.setMessage(getResources().getString(
							R.string.LOADING_DATA));
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.show();
					// Two requests in sequence. getVhcData returns Base64 group XML plus
					// "onlineData", and onlineData is stored undecoded. onlineData is then passed
					// to UtilData.access, whose Base64 "data" becomes result_vehiclesOnline_xml.
					// Each step is committed to preferences, and VhcAllActivity opens only when
					// both succeed.
					Handler vhc_all_handler = new Handler() {
						public void handleMessage(android.os.Message msg) {
							try {
								String params = GpsEvent.getVhcData + "&"
										+ UtilData.id;
								String result = UtilData.search(params,
										spf.getString("address_business", ""));

								if (result != null) {
									JSONObject jsonObject = new JSONObject(
											result);
									// When this first success flag is not 1, no toast is shown;
									// the progress dialog is simply dismissed below.
									if (jsonObject.getInt("success") == 1) {
										String tempxml = jsonObject
												.getString("data");
										String online = jsonObject
												.getString("onlineData");
										UtilData.online_vehicles_xml = online;
										UtilData.groups_vehicles_xml = new String(
												Base64.decode(tempxml), "UTF-8");
										SharedPreferences.Editor editor = spf.edit();
										editor.putString(UtilData.id
												+ "_online_xml",
												UtilData.online_vehicles_xml);
										editor.putString(UtilData.id
												+ "_groups_xml",
												UtilData.groups_vehicles_xml);
										editor.commit();

										String result2 = UtilData.access(
												online, spf.getString(
														"address_business", ""));

										if (result2 != null) {
											JSONObject jsonObject2 = new JSONObject(
													result2);
											if (jsonObject2.getInt("success") == 1) {
												String tempxml2 = jsonObject2
														.getString("data");
												UtilData.result_vehiclesOnline_xml = new String(
														Base64
																.decode(tempxml2),
														"UTF-8");
												editor
														.putString(
																UtilData.id
																		+ "_result_xml",
																UtilData.result_vehiclesOnline_xml);
												editor.commit();
												System.out.println("===========");
												System.out.println(":::："
														+ UtilData.result_vehiclesOnline_xml);
												System.out.println("===========");

												startActivity(new Intent(
														VhcMonitorActivity.this,
														VhcAllActivity.class));
												overridePendingTransition(
														R.anim.push_left_in,
														R.anim.push_left_out);
												System.out
														.println("******************************************");
												// onlineData is kept as Base64 text, which is why it
												// is decoded here only for logging.
												System.out
														.println("1.UtilData.online_vehicles_xml:"
																+ new String(
																		Base64
																				.decode(UtilData.online_vehicles_xml)));
												System.out
														.println("2.UtilData.groups_vehicles_xml:"
																+ UtilData.groups_vehicles_xml);
												System.out
														.println("3.UtilData.result_vehiclesOnline_xml:"
																+ UtilData.result_vehiclesOnline_xml);
												System.out
														.println("******************************************");
											} else {
												new ToastThread("访问服务器数据失败",
														VhcMonitorActivity.this)
														.start();
											}
										} else {
											new ToastThread("访问服务器超时",
													VhcMonitorActivity.this)
													.start();
										}
									}
								} else {
									new ToastThread("访问服务器超时",
											VhcMonitorActivity.this).start();
								}

							} catch (UnsupportedEncodingException e) {
								new ToastThread("服务器转码异常",
										VhcMonitorActivity.this).start();
							} catch (JSONException e) {
								new ToastThread("数据解析异常",
										VhcMonitorActivity.this).start();
							}
							if (msg.obj != null) {
								ProgressDialog pd = (ProgressDialog) msg.obj;
								if (pd != null && pd.isShowing()) {
									pd.dismiss();
								}
							}
							super.handleMessage(msg);
						}
					};
					new ProgressThread(vhc_all_handler, progress).start();
				}
			} else {
				// marker模式，读取标注分组后进入全部标注界面
				Handler handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						loadMarker();
						ProgressDialog pd = (ProgressDialog) msg.obj;
						if (pd != null) {
							pd.dismiss();
						}
						startActivityForResult(new Intent(
								VhcMonitorActivity.this,
								MarkerAllActivity.class), 1);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
						super.handleMessage(msg);
					}
				};
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getResources().getString(
						R.string.LOADING_DATA));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				new ProgressThread(handler, pd).start();
			}
			break;
		// 添加车辆
		case R.id.rbVhc:
			// isVhc decides what btnAll and btnChoose open and whether a long press offers to add
			// a marker.
			rbVhc.setBackgroundResource(R.drawable.qy_select);
			rbMarker.setBackgroundResource(R.drawable.gr_unselect);
			findViewById(R.id.tvMonitorTitleImage).setBackgroundResource(
					R.drawable.icon_monitor);
			((TextView) findViewById(R.id.tvMonitorTitle)).setText("车辆监控");
			isVhc = true;
			break;
		case R.id.rbMarker:
			rbMarker.setBackgroundResource(R.drawable.gr_select);
			rbVhc.setBackgroundResource(R.drawable.qy_unselect);
			findViewById(R.id.tvMonitorTitleImage).setBackgroundResource(
					R.drawable.icon_marker);
			((TextView) findViewById(R.id.tvMonitorTitle)).setText("标注");
			isVhc = false;
			break;
		case R.id.btnChoose:
			// 选择车辆
			startActivityForResult(new Intent(this,
					isVhc ? VhcAlreadychooseActivity.class
							: MarkerChooseActivity.class), 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Synchronized because it runs from main-thread Handlers and from the background thread
	 * started in showDialog. On success it replaces UtilData.groups_marker_xml. When success is
	 * not 1, or parsing fails, the previous value stays.
	 */
	private synchronized void loadMarker() {
		int id = UtilData.id;
		String params = GpsEvent.markerGroup + "&" + id;
		String result = UtilData.search(params, spf.getString(
				"address_business", ""));
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				int isSuc = jsonObject.getInt("success");
				if (isSuc == 1) {
					String tempxml = jsonObject.getString("data");
					String groups_xml = new String(Base64.decode(tempxml),
							"UTF-8");
					UtilData.groups_marker_xml = groups_xml;
					System.out.println("执行到了吗..."
							+ UtilData.groups_marker_xml);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			new ToastThread(getResources().getString(R.string.network_error),
					this, 1).start();
		}
	}

	/**
	 * Runs on the Timer thread. In AMap mode it first copies the last fix into
	 * UtilData.locationLat and locationLng; for example 39907500 E6 becomes 39.9075. It writes 0,0
	 * when there is no fix, then refreshes positions through access().
	 */
	private class Task extends TimerTask {
		public void run() {
			if (isAmap) {
				GeoPoint point = myLocationOverlay.getMyLocation();
				if(point!=null){
					UtilData.locationLat = point.getLatitudeE6() / 1E6;
					UtilData.locationLng = point.getLongitudeE6() / 1E6;
				}else {
					UtilData.locationLat = 0;
					UtilData.locationLng = 0;
				}
			}
			access();
		}
	}

	/**
	 * UtilData.listener steers this method. Value 3 closes this screen as well and keeps the
	 * value, because flag stays true. Value 1 reloads the saved selection and refreshes positions
	 * under a progress dialog. Every value other than 3 is reset to 0 afterwards.
	 */
	protected void onRestart() {
		boolean flag = false;
		int listener = UtilData.listener;
		if (listener == 3) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			flag = true;
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
		}
		if (listener == 1) {
			// 选择界面改的是它打开时的列表，其间的刷新可能已换掉 selected_vehicles：以它保存的选择为准
			List<Vehicle> saved = loadAndParseData(spf.getString(UtilData.id + "_selected_vhc_json", null));
			// loadAndParseData returns null when the key is missing or empty, and in that case the
			// current list is kept.
			if (saved != null) {
				UtilData.selected_vehicles = saved;
			}
			Handler handler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					access();
					if (msg.obj != null) {
						ProgressDialog pd = (ProgressDialog) msg.obj;
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}
					super.handleMessage(msg);
				}
			};
			// 显示数据加载条
			ProgressDialog pd = new ProgressDialog(VhcMonitorActivity.this);
			pd.setMessage(getResources().getString(
					R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			new ProgressThread(handler, pd).start();
		}
		if (!flag) {
			UtilData.listener = 0;
		}
		super.onRestart();
	}

	protected void onDestroy() {
		// 关闭时停止定位和定时刷新
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	/**
	 * Joins marker ids with commas: ids 3, 7 and 9 give "3,7,9", and an empty list gives "". It
	 * then requests those markers and replaces UtilData.selected_marker. The AMap map is redrawn
	 * through MarkerService; the web map gets one addMarker call per marker.
	 */
	private void markers(List<Marker> markers) {
		String markerIds = "";
		int i;
		for (i = 0; i < markers.size(); i++) {
			markerIds += markers.get(i).getId();
			if (i < markers.size() - 1) {
				markerIds += ",";
			}
		}
		// Unlike loadData, unMarkerIds is not appended here.
		String params = GpsEvent.marker + "&" + markerIds;
		try {
			String result = UtilData.search(params, spf.getString(
					"address_business", ""));
			if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
				int isSuc = jsonObject.getInt("success");
				if (isSuc == 1) {
					String tempxml = jsonObject.getString("data");
					String xml = new String(Base64.decode(tempxml), "UTF-8");
					XMLMarkerHandler handler = new XMLMarkerHandler();
					UtilData.parseXML(xml, handler);
					UtilData.selected_marker = handler.getMarkers();
					MarkerService.activity = this;
					if (isAmap) {
						// 清空地图上的所有标注
						vhcOverlay.clear();
						MarkerService.addMarker(UtilData.selected_marker,
								vhcOverlay, UtilData.overlayItems_marker);
					} else {
						// 使用JS方法添加标注
						for (i = 0; i < UtilData.selected_marker.size(); i++) {
							Marker marker = UtilData.selected_marker.get(i);
							// String arguments go through escapeJs; the numeric latitude,
							// longitude and id are inserted as they print.
							webView.loadUrl("javascript:addMarker(\""
									+ escapeJs(marker.getIcon()) + "\","
									+ marker.getLat() + "," + marker.getLng()
									+ "," + marker.getId() + ",\""
									+ escapeJs(marker.getName()) + "\",\""
									+ escapeJs(marker.getRemark()) + "\")");
						}
					}

				}
			} else {
				new ToastThread(getResources().getString(
						R.string.network_error), this).start();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			new ToastThread("转码异常", this).start();
		} catch (JSONException e) {
			e.printStackTrace();
			new ToastThread("数据异常", this).start();
		}
	}

	// 转义放入JS字符串字面量中的文本
	private static String escapeJs(Object value) {
		// Backslashes are doubled first so that the backslashes added for quotes are not doubled
		// again: a"b becomes a\"b and a\b becomes a\\b. String.valueOf turns null into "null".
		String text = String.valueOf(value);
		return text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Called from the Timer thread and from onRestart's Handler. With no selected vehicles it does
	 * nothing. Otherwise it sends the positionlast event with comma-joined ids, Base64-encoded
	 * into the sid query parameter of a POST built from the address_business preference.
	 */
	private void access() {
		List<Vehicle> vehicles = UtilData.selected_vehicles;
		
		System.out.println("access.选择车辆：" + UtilData.selected_vehicles.size());
		if (vehicles.size() > 0) {
			// 将车辆id拼成字符串 以逗号分割
			String vhcIds = "";
			for (int i = 0; i < vehicles.size(); i++) {
				vhcIds += vehicles.get(i).getId();
				// 如果不是最后一个，就在后面添加逗号分割
				if (i < vehicles.size() - 1) {
					vhcIds += ",";
				}
			}
			System.out.println("vhcIds:" + vhcIds);
			String params = GpsEvent.positionlast + "&" + vhcIds;
			try {
				String IP = spf.getString("address_business", "");
				String host = "http://" + IP + ":89/gpsonline/GpsMobileInterface?sid=";
				// getBytes uses the platform's default charset.
				String paramStr = Base64.encode(params.getBytes());
				System.out.println(".........请求结束...");
				HttpUtil.queryStringForPost(host + paramStr);
				System.out.println("请求的接口：" + host + paramStr);
				String result = HttpUtil.queryStringForPost(host + paramStr);
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					int isSuc = jsonObject.getInt("success");
					if (isSuc == 1) {
						String tempxml = jsonObject.getString("data");
						String xml = new String(Base64.decode(tempxml), "UTF-8");
						System.out.println("已选择车辆==================================" + xml);
						XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();
						UtilData.parseXML(xml, xmlvhcHandler);
						// The parsed list replaces the selection, so later readers such as
						// animateTo see positions from this response.
						UtilData.selected_vehicles = xmlvhcHandler
								.getVehicles();
						// AMap clears the shared overlay before drawing; that also removes any
						// marker items until markers are drawn again.
						if (isAmap) {
							vhcOverlay.clear();
							GpsMobileService.addMarker(UtilData.selected_vehicles,vhcOverlay,0,true);
						} else {
							addOverlay(isAmap, UtilData.selected_vehicles);
						}
						Iterator<Vehicle> iter = UtilData.selected_vehicles
								.iterator();
						while (iter.hasNext()) {
							Vehicle vhc = iter.next();
							System.out.println("ID:" + vhc.getId() + ",状态"
									+ vhc.getCstate() + ",GPSTime:"
									+ vhc.getGpsTime() + ",recvtiem:"
									+ vhc.getRecvtime() + ",VEO:"
									+ vhc.getVeo());
						}

					}
				} else {
					new ToastThread(getString(R.string.network_error), this)
							.start();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				new ToastThread("转码异常", this).start();
			} catch (JSONException e) {
				new ToastThread("数据异常", this).start();
				e.printStackTrace();
			}

		}
	}

	/**
	 * Only the web map draws anything here. For each vehicle it posts an addBeforeRemove call with
	 * icon path, position, id, name, position text, receive time, speed, oil, temperature, state
	 * and direction text. It then pans to the vehicle, so the map ends on the last vehicle that
	 * has a position.
	 */
	private void addOverlay(boolean isAmap, List<Vehicle> allVhc) {
		if (allVhc == null || allVhc.size() == 0) {
			System.out.println("allVhc:" + allVhc);
			return;
		}
		for (int i = 0; i < allVhc.size(); i++) {
			final Vehicle vhc = allVhc.get(i);
			if (vhc != null) {
				// A null coordinate counts as 0, and a vehicle at 0,0 is drawn but not panned to.
				double lat = 0;
				if (vhc.getLat() != null) {
					lat += vhc.getLat();
				}
				double lng = 0;
				if (vhc.getLng() != null) {
					lng += vhc.getLng();
				}

				final double lats = lat;
				final double lngs = lng;
				if (!isAmap) {
					// A null or empty posinfo falls back to the placeholder text.
					String s = "暂无位置信息";
					if (vhc.getPosinfo() != null) {
						if ("".equals(vhc.getPosinfo())) {
							s = "暂无位置信息";
						} else {
							s = vhc.getPosinfo();
						}

					} else {
						s = "暂无位置信息";
					}

					// Direction text comes from UtilData using the direction and speed.
					String dir = UtilData.getDiscriptionString(
							vhc.getDirect(), vhc.getVeo());
					String resName = UtilData.getDrawableName(vhc);
					System.out.println("图标名称:" + resName);
					System.out.println("车辆方向:" + dir);
					final String url = "javascript:addBeforeRemove(\"file:///android_asset/pic/"
							+ resName
							+ ".gif"
							+ "\","
							+ lat
							+ ","
							+ lng
							+ ","
							+ vhc.getId()
							+ ",\""
							+ escapeJs(vhc.getName())
							+ "\",\""
							+ escapeJs(s)
							+ "\","
							+ "\""
							+ escapeJs(vhc.getRecvtime())
							+ "\","
							+ vhc.getVeo()
							+ ","
							+ vhc.getOil()
							+ ","
							+ vhc.getTemperature()
							+ ",\""
							+ escapeJs(vhc.getCstate())
							+ "\",\"" + dir + "\");";
					// Posting to the WebView runs both loadUrl calls on its UI thread, since this
					// method can run on the Timer thread.
					webView.post(new Runnable() {
						public void run() {
							webView.loadUrl(url);
							if(lats!=0 || lngs!=0){
								webView.loadUrl("javascript:panToPoint(" + lats
										+ ", " + lngs + ");");
							}
						}
					});
					System.out.println(url);
					System.out.println("javascript:panToPoint("
							+ lat + ", "
							+ lng + ");");
				} 
			}
		}

	}

	/**
	 * Back stops the Timer, finishes with the pull-in animation and still passes the key to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Only onLongPress acts; the other gesture callbacks return false.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Marker mode only. It is reached only through the MapView touch listener, so mapView is set
	 * here. The pixel is converted to an E6 GeoPoint, and after confirmation showDialog receives
	 * degrees, so 39907500 becomes 39.9075.
	 */
	public void onLongPress(MotionEvent e) {
		if (!isVhc) {
			float x = e.getX();
			float y = e.getY();
			Projection proj = mapView.getProjection();
			GeoPoint point = proj.fromPixels((int) x, (int) y);
			int latitudeE6 = point.getLatitudeE6();
			int longitudeE6 = point.getLongitudeE6();
			System.out.println("latitudeE6:" + latitudeE6);
			System.out.println("longitudeE6:" + longitudeE6);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(latitudeE6 / 1e6, longitudeE6 / 1e6);
						}
					}).setNegativeButton(R.string.CANCEL,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
			dialog.setMessage("是否要添加标注？");
			dialog.show();
		}
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Checks every reference, because the map may have been switched to web and its fields nulled
	 * before the first fix arrives.
	 */
	private Handler myLocationHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mapView != null
					&& mapView.getController() != null
					&& myLocationOverlay != null
					&& myLocationOverlay.getMyLocation() != null) {
				mapView.getController().animateTo(
						myLocationOverlay.getMyLocation());
				super.handleMessage(msg);
			}
		}
	};

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * On success it decodes "data" into result_vehiclesOnline_xml and opens VhcAllActivity;
	 * otherwise it shows a toast. JSON and decoding errors propagate to the caller.
	 */
	private void parseData(String jsonData) throws Exception {
		System.out.println("01010101jsonData:" + jsonData);
		JSONObject jsonObject2 = new JSONObject(jsonData);
		if (jsonObject2.getInt("success") == 1) {
			String tempxml2 = jsonObject2.getString("data");
			UtilData.result_vehiclesOnline_xml = new String(Base64
					.decode(tempxml2), "UTF-8");
			System.out.println(UtilData.result_vehiclesOnline_xml);
			startActivity(new Intent(this, VhcAllActivity.class));
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			new ToastThread("访问服务器数据失败", this).start();
		}
	}

	private void showDialog(final double lat, final double lng) {
		// When group XML is not cached yet, it starts a background loadMarker and shows a toast;
		// the user must long-press again to get the form.
		if (UtilData.groups_marker_xml == null) {
			// 读入数据
			Toast.makeText(this, "1.正在读取数据请稍候...", Toast.LENGTH_LONG).show();
			new Thread() {
				public void run() {
					loadMarker();
				}
			}.start();
		} else {
			XMLMarkerGroupHandler handler = new XMLMarkerGroupHandler();
			UtilData.parseXML(UtilData.groups_marker_xml, handler);
			System.out.println("showDialog.UtilData.groups_marker_xml:"
					+ UtilData.groups_marker_xml);
			markerGroups = handler.getGroups();
			System.out.println("markerGroups:" + markerGroups);
			// The form is rebuilt on every call, with latitude and longitude prefilled and the
			// spinner listing group names in markerGroups order.
			markerAdd = LayoutInflater.from(this).inflate(
					R.layout.layout_addmarker, null);
			add = (Button) markerAdd.findViewById(R.id.button_marker_add_ok);
			add.setOnClickListener(this);
			cancel = (Button) markerAdd
					.findViewById(R.id.button_marker_add_cancel);
			cancel.setOnClickListener(this);
			editText_lat = (EditText) markerAdd.findViewById(R.id.editText_lat);
			editText_lat.setText(String.valueOf(lat));
			editText_lng = (EditText) markerAdd.findViewById(R.id.editText_lng);
			editText_lng.setText(String.valueOf(lng));
			spinnerMarkerGroups = (Spinner) markerAdd
					.findViewById(R.id.spinner_markerGroups);
			if (markerGroups != null) {
				List<String> data = new ArrayList<String>();
				for (int i = 0; i < markerGroups.size(); i++) {
					data.add(markerGroups.get(i).getName());
					System.out.println(markerGroups.get(i).getName());
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						VhcMonitorActivity.this,
						android.R.layout.simple_spinner_item, data);
				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				adapter.notifyDataSetChanged();
				spinnerMarkerGroups.setAdapter(adapter);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Replaces the shared dialog field, so the OK and cancel handlers in onClick act
				// on this form.
				dialog = builder.create();
				dialog.setView(markerAdd);
				dialog.show();
			} else {
				Toast.makeText(this, "2.正在读取数据请稍候...", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs only when data is non-null. Result 100 applies settings, 99 centres on a vehicle, 88
	 * centres on a marker and 77 reloads the selected markers.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("000000000000000000onActivityResult执行了...");
		System.out.println("结束了:" + resultCode);
		if (data != null) {
			switch (resultCode) {
			case 100:
				// 改变旧的刷新时间
				boolean mapChanged = false;
				// The old isAmap must be compared before it is overwritten a few lines below.
				if (isAmap != data.getBooleanExtra("isAmap", false)) {
					mapChanged = true;
				}
				isClassic = data.getBooleanExtra("isClassic", false);

				// Settings return seconds, with 30 as the default, which gives 30000 ms.
				int time = data.getIntExtra("time", 30) * 1000;
				isAmap = data.getBooleanExtra("isAmap", false);
				SharedPreferences.Editor editor = spf.edit();
				editor.putBoolean(UtilData.id + "_isAmap", isAmap);
				editor.commit();
				System.out.println("设置的间隔为:" + time);
				System.out.println("地图是否改变:" + mapChanged);
				System.out.println("是否要设置为卫星视图:" + !isClassic);
				System.out.println("是否要设置为高德地图:" + isAmap);
				System.out.println("时间间隔是否改变:" + (time != oldTime));

				// The map is rebuilt only when its kind changed; the satellite mode is applied
				// every time.
				setMapViewMode(!isClassic, mapChanged);
				// 继续跑
				if (time != oldTime) {
					System.out.println("开始更新了");
					if (timer == null) {
						timer = new Timer();
					}
					// A cancelled TimerTask cannot be scheduled again, so a new Task is created
					// and started immediately, and the new interval is saved for the next launch.
					if (task != null) {
						task.cancel();
					}
					timer.schedule(task = new Task(), new Date(), time);
					oldTime = time;
					spf.edit().putInt(UtilData.id + "businessRefreshTime",
							time).commit();
				}
				break;
			case 99:
				final int vhcId = data.getIntExtra("vhcId", -1);
				System.out.println("vhcId:" + vhcId);
				if (vhcId != -1) {
					this.vhcId = vhcId;
					animateTo(UtilData.selected_vehicles, vhcId);
				}
				break;
			case 88:
				int markerId = data.getIntExtra("markerId", -1);
				float lat = data.getFloatExtra("lat", 0);
				float lng = data.getFloatExtra("lng", 0);
				System.out.println("markerId:" + markerId);
				System.out.println("lat:" + lat);
				System.out.println("lng:" + lng);
				if (markerId != -1) {
					if (isAmap) {
						// Float degrees become E6 integers; 39.9075f gives about 39907500, within
						// float precision.
						GeoPoint geoPoint = new GeoPoint((int) (lat * 1e6),
								(int) (lng * 1e6));
						mapView.getController().setCenter(geoPoint);
					} else {
						webView.loadUrl("javascript:panToPoint(" + lat + ","
								+ lng + ")");
					}
				}
				break;
			case 77:
				// 标注的集合
				Handler handler = new Handler() {
					public void handleMessage(android.os.Message msg) {
						// Removes the marker items tracked in overlayItems_marker, emptying that
						// list, before markers() fetches and redraws the selection.
						if (isAmap) {
							Iterator<OverlayItem> ie = UtilData.overlayItems_marker
									.iterator();
							while (ie.hasNext()) {
								vhcOverlay.removeOverlay(ie.next());
								ie.remove();
							}
						}

						markers(UtilData.selected_marker);
						if (msg.obj != null) {
							ProgressDialog pd = (ProgressDialog) msg.obj;
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
						super.handleMessage(msg);
					}
				};
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage("正在读取数据...");
				// Prepare initialization of progress bar
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				new ProgressThread(handler,pd).start();
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Takes the first vehicle whose id matches. If none matches, or its coordinates are null, lat
	 * and lng stay 0 and the map centres at 0,0. An empty list or an id below 1 returns without
	 * moving.
	 */
	private void animateTo(List<Vehicle> selected_vehicles, int vhcId) {
		if (selected_vehicles == null || selected_vehicles.size() == 0
				|| vhcId < 1) {
			return;
		}
		Float lat = 0f;
		Float lng = 0f;
		for (int i = 0; i < selected_vehicles.size(); i++) {
			Vehicle vhc = selected_vehicles.get(i);
			if (vhc.getId() != vhcId) {
				continue;
			}
			if (vhc.getLat() != null) {
				lat += vhc.getLat();
			}
			if (vhc.getLng() != null) {
				lng += vhc.getLng();
			}
			break;
		}
		System.out.println("lat:" + lat);
		System.out.println("lng:" + lng);
		if (isAmap) {
			GeoPoint geoPoint = new GeoPoint((int) (lat.floatValue() * 1e6),
					(int) (lng.floatValue() * 1e6));
			mapView.getController().setCenter(geoPoint);
		} else {
			webView.loadUrl("javascript:panToPoint(" + lat + "," + lng + ")");
		}
	}

	private void setMapViewMode(boolean isSatellite, boolean mapChanged) {
		// 先判断地图类型
		/**
		 * 地图类型一致，说明不需要重新加载地图，不需要进行地图类型判断
		 */

		if (mapChanged) {
			initMapViewLayout(isAmap ? amap : webmap);
			initMap(isAmap);
		}
		if (isAmap) {
			mapView.setSatellite(isSatellite);
			// Location updates are re-enabled on every AMap settings change, including right after
			// initMap created the overlay.
			myLocationOverlay.enableMyLocation();
		} else {
			webView.loadUrl("javascript:setMapTypeAsSate(" + isSatellite + ")");
		}

	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * 加载车辆数据，并解析
	 * 
	 * @param jsonData
	 */
	private List<Vehicle> loadAndParseData(String jsonData) {
		// Delegates to parseJson, so it returns null for null or empty input.
		return parseJson(jsonData);
	}

	/**
	 * 解析数据
	 * 
	 * @param jsonData
	 */
	private List<Vehicle> parseJson(String jsonData) {
		// The input is expected to be an object whose "selected_vhc" array holds entries with id,
		// name, recvtime, cstate and posinfo. A missing key throws, which stops the loop and
		// leaves the vehicles already added. An empty array gives an empty list.
		List<Vehicle> selVhc = null;
		if (jsonData != null && !"".equals(jsonData)) {
			selVhc = new ArrayList<Vehicle>();
			try {
				JSONObject obj = new JSONObject(jsonData);
				JSONArray jsArr = obj.getJSONArray("selected_vhc");
				if (jsArr != null) {
					for (int i = 0; i < jsArr.length(); i++) {
						JSONObject o = jsArr.getJSONObject(i);
						if (o != null) {
							Vehicle vhc = new Vehicle();
							vhc.setId(o.getInt("id"));
							vhc.setName(o.getString("name"));
							vhc.setRecvtime(o.getString("recvtime"));
							vhc.setCstate(o.getString("cstate"));
							vhc.setPosinfo(o.getString("posinfo"));
							selVhc.add(vhc);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return selVhc;
	}
}
