/*
 * Replays a vehicle's recorded positions for one date and time range, on either an AMap MapView or
 * a WebView page map. onCreate reads the query from the Intent, starts the server query through
 * readDataHandler, and builds the chosen map. When the result arrives, it is parsed into allPoint,
 * drawn as a line by showLine, and handed to a PlayBackTask that runs on a daemon thread. The
 * start and pause buttons toggle the task's run flag, the seek bar moves its index, and back()
 * stops it and closes the screen. The raw JSON result is also stored in
 * PointListActivity.allPonintResult for the point list screen.
 */
package cn.lantaria;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import cn.lantaria.business.DetailedActivity;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.thread.PlayBackTask;
import cn.lantaria.ui.PlayBackLineOverlay;
import cn.lantaria.ui.PlayBackOverlay;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轨迹回放的Activity
 */
public class PlayBackActivity extends MapActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/** 被查询的设备的ID */
	private int vhcId = -1;
	/** 被查询设备的名称 */
	private String vhcName = null;
	/** 指定的日期 */
	private String date = null;
	/** 指定的开始时间 */
	private String startTime = null;
	/** 指定的结束时间 */
	private String endTime = null;
	/** 关于这天的所有的坐标点 time lat lng temp veo direct */
	private List<Vehicle> allPoint = null;
	/** 开始按钮 */
	private Button btnStart = null;
	/** 暂停按钮 */
	private Button btnPause = null;
	/** 进度条 */
	private SeekBar skBar = null;
	/** 实际回放的线程 */
	private Thread playBackThread = null;
	/** 实际得回放任务 */
	private PlayBackTask task = null;
	/**判断是不是线路回放。true为线路回放，false为轨迹回放*/
	private boolean isLinePlayBack = true;
	/**判断是不是高德地图。true为高德地图，false为网页地图*/
	private boolean isAmap = true;
	
	/** 是否正在执行任务 */
	private boolean isRun = false;
	/** 是否是暂停状态 */
	private boolean isPause = false;

	/** 存放地图的容器 */
	private RelativeLayout mapViewLayout = null;
	/** 地图 */
	private MapView mapView = null;
	/**覆盖物*/
	private PlayBackOverlay playOverlay;
	/**线*/
	private PlayBackLineOverlay lineOverlay = null;
	/**地图*/
	private WebView webView = null;


	/**
	 * Reads the query extras, lays out the screen, and wires the buttons and seek bar. A missing
	 * vhcId becomes -1, and a missing isAmap or isLinePlayBack becomes true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		vhcId = intent.getIntExtra("vhcId", -1);
		vhcName = intent.getStringExtra("vhcName");
		isAmap = intent.getBooleanExtra("isAmap", true);
		isLinePlayBack = intent.getBooleanExtra("isLinePlayBack", true);
		date = intent.getStringExtra("date");
		startTime = intent.getStringExtra("startTime");
		endTime = intent.getStringExtra("endTime");
		
		System.out.println("vhcId:"+vhcId);
		System.out.println("isLinePlayBack:"+isLinePlayBack);
		System.out.println("isAmap:"+isAmap);
		System.out.println("date:"+date);
		System.out.println("startTime:"+startTime);
		System.out.println("endTime:"+endTime);
		
		
		super.setContentView(R.layout.playback);
		// The query is started before skBar and the map exist. This still works because showResult
		// is posted to the main thread, so it runs only after onCreate has returned and both are
		// set.
		startQueryData();
		btnStart = (Button) this.findViewById(R.id.btnStart);
		btnPause = (Button) this.findViewById(R.id.btnPause);
		btnStart.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		super.findViewById(R.id.back).setOnClickListener(this);
		super.findViewById(R.id.btnList).setOnClickListener(this);
		skBar = (SeekBar) super.findViewById(R.id.skBar);
		skBar.setOnSeekBarChangeListener(this);
		initMap(isAmap);

	}

	/**
	 * Only the field for the chosen map is filled: mapView for AMap, webView for the page map. The
	 * other stays null, so every later use must branch on isAmap the same way.
	 */
	private void initMap(boolean isAmap) {
		LayoutInflater inflater = this.getLayoutInflater();
		mapViewLayout = (RelativeLayout) super.findViewById(R.id.mapViewLayout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		/** 两种地图加载方式 */
		View view;
		// 高德地图
		if (isAmap) {
			view = inflater.inflate(R.layout.mapvew_amap, null);
			mapViewLayout.addView(view, params);
			// 直接调用系统Activity的findViewById()方法
			mapView = (MapView) this.findViewById(R.id.mapView);
			mapView.getController().setZoom(15);// 缩放级别
			Drawable drawable = getResources().getDrawable(R.drawable.one_alpha_icaon);
			playOverlay = new PlayBackOverlay(drawable, this);
			// Both overlays share the same placeholder drawable. The line overlay is added to the
			// map first, then the moving-point overlay.
			lineOverlay = new PlayBackLineOverlay(drawable, this);
			mapView.getOverlays().add(lineOverlay);
			mapView.getOverlays().add(playOverlay);
			mapView.setBuiltInZoomControls(true);// 设置启用内置的缩放控件
		// 网页地图
		} else {
			view = inflater.inflate(R.layout.mapvew_web, null);
			mapViewLayout.addView(view, params);
			// 网页地图先调用View的findViewById()方法
			webView = (WebView) view.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);// JS启动新窗口
			webView.loadUrl("file:///android_asset/map.htm");
			// Exposes this activity to the page's script under the name "android", which is how
			// the page reaches startDetail.
			webView.addJavascriptInterface(this, "android");
		}

	}

	/**
	 * 对网页地图和高德地图进行画线的方法,网页地图还可以添加覆盖物
	 * @param allVhc 要绘制到地图上的所有点的集合
	 * @param isAmap 是否是高德地图
	 */
	private void showLine(final List<Vehicle> allVhc, boolean isAmap) {
		// A null or empty list only logs, so nothing is drawn and the previous line stays.
		if (allVhc != null && allVhc.size() != 0) {
			System.out.println("list.size():" + allVhc.size());
			//网页地图
			if (!isAmap) { 
				synchronized (allVhc) {
					for (int i = 0; i < allVhc.size(); i++) {
						Vehicle vhc = allVhc.get(i);
						if (vhc == null) {
							continue;
						}
						// picPath stays null, so the first argument of addPath is the JavaScript
						// literal null.
						String picPath = null;
						float lat = vhc.getLat();
						float lng = vhc.getLng();
						String posinfo = vhc.getPosinfo();
						String recvtime = vhc.getRecvtime();
						float veo = vhc.getVeo();
						String cstate = vhc.getCstate();
						float temp = vhc.getTemperature();
						float oil  = vhc.getOil().floatValue();
						String dir = vhc.getDirect()+"";
						// Example: lat 30.5, lng 120.1, posinfo "A", recvtime "T", veo 40.0,
						// cstate "1", temp 20.0, oil 3.0, dir 90 gives
						// javascript:addPath(null,30.5,120.1,"A","T",40.0,1,20.0,3.0,90). cstate
						// goes through jsValue, so "1" is passed unquoted. A null posinfo reaches
						// the page as the string "null", because escapeJs returns null inside the
						// added quotes.
						final String url = "javascript:addPath(" + picPath + ","
								+ lat + "," + lng + "," + "\"" + escapeJs(posinfo) + "\""
								+ "," + "\"" + escapeJs(recvtime) + "\"" + "," + veo
								+ "," + jsValue(cstate) + "," + temp + "," + oil + ","+dir+")";
						// Posted runnables run after showLine returns. The direct loadUrl call
						// for panToPoint below is therefore issued before any addPath; showPath
						// is posted after them.
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(url);
							}
						});
						System.out.println("添加到线的URL："+url);
						//刚开始进行网页地图的定位，与加字无关		
						if (i == 1) {
							webView.loadUrl("javascript:panToPoint(" + lat + ","
									+ lng + ")");
							System.out.println("定位了。。。");
						}

					}
				}
				// Posted after every addPath runnable on the same view, so it runs after all of
				// them and draws the finished path.
				webView.post(new Runnable() {
					public void run() {
						webView.loadUrl("javascript:showPath()");
					}
				});
			//高德地图
			} else { 
				// Cleared first so that drawing the list again does not stack a second copy of the
				// points.
				lineOverlay.clear();
				double lat; 
				double lng;
				for (int i = 0; i < allVhc.size(); i++) {
					Vehicle vhc = allVhc.get(i);
					if(vhc!=null){
						// A null latitude or longitude is drawn at 0 instead of being skipped.
						lat = 0;
						if(vhc.getLat() != null){
							lat += vhc.getLat();
						}
						lng = 0;
						if(vhc.getLng() != null){
							lng += vhc.getLng();
						}
						
						// GeoPoint takes microdegrees. For example, 30.5 becomes 30500000 and
						// 120.1 becomes 120100000; the cast drops any fraction beyond six
						// decimals.
						GeoPoint point = new GeoPoint((int) (lat * 1000000),(int) (lng * 1000000));
						// 刚开始进行高德地图的定位，与加字无关		
						if (i == 1) {
							mapView.getController().animateTo(point);
						}
						// 添加一个覆盖物
						OverlayItem overlayitem = new OverlayItem(point, null, null);
						/** 起点和终点 marker 向左偏移的像素 */
						int leftZx = PhoneEnvUtils.dpTopx(this, 10);
						Drawable drawable;
						// Both markers are shifted left by 10 dp in pixels through their bounds.
						// With a single point, i is both 0 and size-1, so the end marker replaces
						// the start marker.
						if(i == 0){
							drawable = this.getResources().getDrawable(R.drawable.marker_start);
							drawable.setBounds(-leftZx, 0,drawable.getIntrinsicWidth() - leftZx,drawable.getIntrinsicHeight());
							System.out.println(drawable);
							overlayitem.setMarker(drawable);
						}
						if(i == allVhc.size()-1){
							drawable = this.getResources().getDrawable(R.drawable.marker_end);
							drawable.setBounds(-leftZx, 0,drawable.getIntrinsicWidth() - leftZx,drawable.getIntrinsicHeight());
							System.out.println(drawable);
							overlayitem.setMarker(drawable);
						}
						
						lineOverlay.addOverlay(overlayitem);
					}
				}
			}
		} else {
			System.out.println("list为空！");
		}
	}

	/** 转义放进JS字符串字面量中的文字 */
	private static String escapeJs(String text) {
		// Backslashes are doubled first; otherwise the backslashes added before quotes and
		// newlines would themselves be doubled. Example: a"b becomes a\"b, and a line break
		// becomes \n.
		if (text == null) {
			return null;
		}
		return text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/** 将文字转成JS参数：数字和布尔值原样传入，其余作为字符串字面量 */
	private static String jsValue(String text) {
		// Plain integers, decimals, true, false and null pass through unquoted. For example, "12"
		// gives 12 and "-3.5" gives -3.5, while "1e5", ".5" and "abc" become quoted strings.
		if (text == null) {
			return "null";
		}
		if (text.matches("-?\\d+(\\.\\d+)?|true|false|null")) {
			return text;
		}
		return "\"" + escapeJs(text) + "\"";
	}

	/**
	 * 继承MapActivity的类一定要重写这个方法（不管是否显示此路线）
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View view) {
		// The point list reads the JSON saved by showResult from the static field, not from this
		// Intent. Only vhcId and vhcName are passed.
		switch (view.getId()) {
		case R.id.back:
			back();
			break;
		case R.id.btnList:
			Intent listIntent = new Intent();
			listIntent.setClass(this, PointListActivity.class);
			listIntent.putExtra("vhcId", vhcId);
			listIntent.putExtra("vhcName", vhcName);
			this.startActivityForResult(listIntent, 1);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.btnStart:
			System.out.println("开始被点了。。。");
			// Before the query returns, allPoint is null, so start only shows the toast.
			if (allPoint == null || allPoint.size() == 0) {
				Toast.makeText(this, "此车辆在选择的时间段内没有轨迹！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			// Sets the run flag before notify so that a thread waiting on the task's monitor sees
			// it as set when it wakes. If no task exists yet, only the button states change.
			if (task != null) {
				task.setDoRun(true);
				synchronized (task) {
					task.notify();
				}
			}
			isPause = false;
			btnStart.setEnabled(false);
			btnPause.setEnabled(true);
			break;
		case R.id.btnPause:
			System.out.println("暂停被点了。。。");
			// Pause acts only while playback is running and not already paused. The buttons are
			// swapped in every case.
			if (isRun && !isPause) {
				if (task != null) {
					task.setDoRun(false);
					System.out.println("线程停止执行。。");
				}
				isPause = true;
			}
			btnStart.setEnabled(true);
			btnPause.setEnabled(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 将JSON串中的所有结点解析到集合中
	 * 
	 * @param allPointInfo 存放着数据的JSON串
	 * @param allPoint 存放时间，速度，油耗，温度的集合
	 */
	private void parseJSONTOList(String allPointInfo,List<Vehicle> allPoint) {
		// Expects an object whose "topics" array holds one entry per point. Each entry needs every
		// key read below; a missing key or an unparsable temp, veo or totaldistance stops at that
		// entry and keeps the points already added. Unlike the copy in PointListActivity, it
		// stores lat and lng without adding the correction and does not clear the list first.
		if (allPointInfo == null || "".equals(allPointInfo.trim()))
			return;
		try {
			JSONObject allPointJS = new JSONObject(allPointInfo);
			JSONArray dataarray = allPointJS.getJSONArray("topics");
			int length = dataarray.length();
			for (int i = 0; i < length; i++) {
				JSONObject js = dataarray.getJSONObject(i);
				Vehicle vhc = new Vehicle();
				vhc.setName(vhcName); // 绑定名称
				vhc.setAv(js.getInt("av"));
				vhc.setDirect(js.getInt("dir"));//方向
				vhc.setGpsTime(js.getString("gpst"));//回传GPS中的时间
				Double lat = js.getDouble("lat");//实际纬度
				Double lat_xz = js.getDouble("lat_xz");//修正后的纬度
				vhc.setLat_xz(lat_xz.floatValue());
				vhc.setLat(lat.floatValue());//真实的纬度，不是修正的纬度		
				Double lng_xz = js.getDouble("lng_xz");//修正后的经度
				Double lng = js.getDouble("lng");//真实的经度，不是修正的经度
				vhc.setLng_xz(lng_xz.floatValue());
				vhc.setLng(lng.floatValue());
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

	/** 读取数据中的来自服务器中的数据 */
	private void startQueryData() {
		// The dialog is handed to the thread, and showResult dismisses it by casting msg.obj, so
		// the message must carry this dialog.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在读取数据,请稍候...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		// 启动一个线程，由readDataHandler读取数据
		new ProgressThread(readDataHandler, pd).start();
	}

	/**
	 * 读取数据的Handler
	 */
	private Handler readDataHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Fields are joined with "&". Example: date D, startTime S, endTime E and vhcId 7 give
			// playback command & D S & D E & 7 & 0.
			String params = GpsEvent.playback + "&" + date + " " + startTime
					+ "&" + date + " " + endTime + "&" + vhcId + "&" + 0;
			final String result = UtilData.search(params, UtilData.address);
			// ProgressThread 在后台线程调用本方法：查询留在这里，界面的操作回到主线程
			post(new Runnable() {
				public void run() {
					showResult(result, msg);
				}
			});
		}

		// An empty result shows a toast but does not return. parseJSONTOList then adds nothing,
		// and the size check further down stops playback.
		private void showResult(String result, Message msg) {
			System.out.println("result : " + result);
			if ("".equals(result)) {
				new ToastThread("没有轨迹数据", PlayBackActivity.this,
						Toast.LENGTH_LONG).start();
			}
			if (allPoint == null)
				allPoint = new ArrayList<Vehicle>();
			// 将分段JSON数据放到结果上，方便日后操作
			PointListActivity.allPonintResult = result;
			parseJSONTOList(result, allPoint);
			// 设置进度条的最大值
			skBar.setMax(allPoint.size());
			// 将所有的点交给绘制器进行绘制（线）
			showLine(allPoint, isAmap);
			ProgressDialog pd = (ProgressDialog) msg.obj;
			pd.dismiss();
			// Only a non-empty list reaches startPlayBack, so the task never starts on zero
			// points.
			if (allPoint == null || allPoint.size() == 0) {
				Toast.makeText(PlayBackActivity.this, "此车辆在选择的时间段内没有轨迹！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			startPlayBack();
		}
	};
	
	/** 销毁时停止回放 */
	@Override
	protected void onDestroy() {
		// Stops the task and thread before the activity is torn down.
		back();
		super.onDestroy();
	}

	/** 捕获返回键事件 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				back();
			break;
			default:
			break;
		}
		return false;
	}

	/** 发送返回指令的方法 */
	private void back() {
		// The task is flagged to stop before its thread is interrupted. Clearing the references
		// means a later start would build new ones.
		if (task != null) {
			task.setDoStop(true);
		}
		task = null;
		if (playBackThread != null) {
			try {
				playBackThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		webView = null;
		mapView = null;
		playBackThread = null;
		PlayBackActivity.this.finish();
		PlayBackActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
	}

	/** 自动回放的控制方法 */
	private void startPlayBack() {
		// An existing task and thread are reused. A Thread can be started only once, so this must
		// run once per playBackThread; showResult calls it once per query.
		if (task == null) {
			task = new PlayBackTask(this, mapView, allPoint, playOverlay, skBar, isAmap);
			task.setWebView(webView);
			task.setDoRemoveOverlay(isLinePlayBack);
		}
		if (playBackThread == null) {
			playBackThread = new Thread(task);
			// As a daemon, the playback thread does not keep the process alive on its own.
			playBackThread.setDaemon(true);
		}
		playBackThread.start();
		isRun = true;
	}

	/**
	 * 点击进度条的回放方法
	 */
	@Override
	public void onProgressChanged(SeekBar skBar, int progress, boolean isFromUser) {
		// Changes made from code do not pass isFromUser, so only the user's drags move the task's
		// index. For example, with 50 points, a drag to the end (50) plays index 49.
		if (isFromUser && task != null) {
			// the bar ends at allPoint.size(): its end plays the last point
			task.setIndex(Math.min(progress, allPoint.size() - 1));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar skBar) {
		System.out.println("onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(SeekBar skBar) {
		System.out.println("onStopTrackingTouch");
	}

	/** 从JS中接口中启动详细界面 */
	public void startDetail(int deviceID) {
		System.out.println("JS Call Java Interface...");
		Intent intent = new Intent();
		intent.putExtra("type", 0);
		intent.putExtra("id", vhcId);
		intent.putExtra("whitch", 3);
		intent.setClass(PlayBackActivity.this, DetailedActivity.class);
		PlayBackActivity.this.startActivityForResult(intent, 1);
		PlayBackActivity.this.overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
	}
	
}
