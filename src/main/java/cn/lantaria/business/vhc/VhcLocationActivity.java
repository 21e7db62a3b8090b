/*
 * Shows one vehicle's latest position, either on an AMap MapView or on an offline HTML map in a
 * WebView; the "isAmap" intent extra picks which. onCreate builds the map first, then starts a
 * one-off load through a progress dialog and a repeating timer, and both end in load(). load
 * queries the server with the vehicle id, Base64-decodes and parses the XML reply, and passes the
 * first vehicle to setResult. setResult fills the text view and then either replaces the single
 * AMap marker or has addOverlay push a JavaScript call into the web map. The timer is cancelled by
 * the back button, the back key and onDestroy.
 */
package cn.lantaria.business.vhc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.analysis.XMLVHCHandler;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 车辆当前位置
 *
 */

public class VhcLocationActivity extends MapActivity{
	/**
	 * Name of the private SharedPreferences file that timer() reads "refresh_time" from.
	 */
	private static String DATA = "data";//存储车辆数据
	private SharedPreferences spf;
	private MapView mapView ;
    private TextView tvMessage;
   
    /**
     * Overwritten from the intent. In AMap mode only mapView and carOverlay are set, otherwise
     * only webView, and setResult and addOverlay branch on this flag the same way.
     */
    private boolean isAmap = true;
    private RelativeLayout mapViewLayout = null;
    private LayoutInflater inflater = null;
	private View map = null;
	private MarkerItemOverlay carOverlay = null;
	private WebView webView = null;
	
   // 定时刷新数据
	private Handler loadHandler = new Handler();
    /**
     * Runs on the Timer's thread and posts load() to loadHandler. That handler was built on the UI
     * thread with the activity, so the request and the view updates run there. A TimerTask can be
     * scheduled only once, so timer() must not be called a second time.
     */
    private TimerTask task = new TimerTask() {
		public void run() {
			loadHandler.post(new Runnable() {
				@Override
				public void run() {
					load();
				}
			});
		}
	};  
	private Timer timer;
	private List<Vehicle> vehicles;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vhc_location);
        spf = getSharedPreferences(DATA,MODE_PRIVATE);
		tvMessage = (TextView) findViewById(R.id.textView);
		Intent intent = getIntent();
		// A missing extra means the AMap map.
		isAmap = intent.getBooleanExtra("isAmap", true);
		// With id 0 the initial load and refresh() are skipped, but the timer below still calls
		// load with id 0.
		vhcId = intent.getIntExtra("vhcId", 0);        
		// Must run before any load, because setResult uses mapView, carOverlay or webView.
		initMap(isAmap); 
        //隐藏当前页面返回查询页面
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(timer!=null){
					timer.cancel();
				}
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
		findViewById(R.id.btnrefresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		//当前位置数据加载  
		if(vhcId!=0){
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA)); // 通过资源中获取
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  // 设置进度条的形式为圆形转动的进度条  
			pd.show();
			// The handler dismisses this dialog and posts load(); msg.obj has to be this dialog.
			new ProgressThread(handler,pd).start();
		}
		// The schedule starts at the current time, so with a nonzero id load runs from both this
		// timer and the progress path.
		timer();
	}
    
    
    /**
     * 初始化map
     * @param isAmap
     */
    private void initMap(boolean isAmap){
    	mapViewLayout = (RelativeLayout) super.findViewById(R.id.mapViewLayout);
		//两个不同的layout文件 一个是web地图，一个是高德地图
		inflater = getLayoutInflater();
		if(isAmap){
			// Inflated with no parent; its layout params are set at addView below.
			map = inflater.inflate(R.layout.mapvew_amap, null);
			mapView = (MapView) map.findViewById(R.id.mapView);
			mapView.getController().setZoom(15);// 设置地图缩放级别
		}else{//加载离线地图
			map = inflater.inflate(R.layout.mapvew_web, null);
	        webView = (WebView) map.findViewById(R.id.webView);
			
	        WebSettings webSettings = webView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setBuiltInZoomControls(true);
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        
	        webView.loadUrl("file:///android_asset/map.htm");
		}
		//先清空 再追加布局 向当前布局添加地图
		mapViewLayout.removeAllViews();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		mapViewLayout.addView(map, params);
		if(isAmap){//地图加入布局后再建覆盖层，它在activity中查找R.id.mapView
			carOverlay = new MarkerItemOverlay(null, this);
			mapView.getOverlays().add(carOverlay);
		}
    	
    }
    
    
	/**
	 * 定时刷新车辆位置
	 */
	private void timer(){
		// Daemon timer thread; it is stopped by cancel() in the back handlers and in onDestroy.
		timer = new Timer(true);
		int t =0;
		String refresh_time = spf.getString("refresh_time", "");
		//默认30s刷新一次
		if(!"".equals(refresh_time)){
			// The stored value is in seconds, e.g. "10" gives a 10000 ms period. A non-integer
			// makes parseInt throw, and "0" gives a period of 0, which Timer.schedule rejects.
			t = Integer.parseInt(refresh_time)*1000;
		}else{
			t= 30000;
		}
		if (timer != null) {
			timer.schedule(task, new Date(), t);
		}
	}
	
	private int vhcId;
	/**
	 * 消息处理
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The posted load runs only after handleMessage returns, so the dialog is dismissed
			// before the request is made.
			this.post(new Runnable() {
				@Override
				public void run() {
					  load();
				}
			});
			ProgressDialog pd = (ProgressDialog) msg.obj;
			pd.dismiss();
			super.handleMessage(msg);
		}
	};
	
	private void load(){
		// The query is the position command followed by "&" and the id, e.g. "…&42" for vehicle
		// 42.
		String search_result = UtilData.search(GpsEvent.positionlast.toString()+"&"+vhcId, UtilData.address);
		if (search_result != null) {
			try {
				JSONObject jsonObject = new JSONObject(search_result);
				
				// Only success == 1 is handled; other values leave the display as it was. A
				// missing key throws JSONException, which is caught below.
				int serverState = jsonObject.getInt("success");
				if(serverState == 1){
					// "data" holds Base64 of UTF-8 XML.
					String xml = new String(Base64.decode(jsonObject.getString("data")),"UTF-8"); 
					System.out.println(xml);
					XMLVHCHandler xmlvhcHandler = new XMLVHCHandler();
					UtilData.parseXML(xml, xmlvhcHandler);
					vehicles = xmlvhcHandler.getVehicles();
					// Only the first vehicle is shown. An empty or null list changes nothing.
					if(vehicles!=null&&vehicles.size()>0){
						setResult(vehicles.get(0));
					}	
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The same dialog-and-handler path that onCreate uses, skipped when no vehicle id was given.
	 */
	private void refresh(){		
		if(vhcId!=0){
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA)); // 通过资源中获取
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  // 设置进度条的形式为圆形转动的进度条  
			pd.show();
			new ProgressThread(handler,pd).start();
		}
	}
	
	private void setResult(Vehicle vhc){
		if(vhc==null){
			Toast.makeText(this, "刷新失败！", Toast.LENGTH_SHORT).show();
		}else{
			String message = "时间："+vhc.getRecvtime()+"\n" +
					"状态："+vhc.getCstate()+"\n" +
					"经纬度："+vhc.getLng()+
					","+vhc.getLat()+"\n" +
					"位置："+vhc.getPosinfo();
			tvMessage.setText(message);
			
			// Degrees to integer microdegrees, truncated toward zero: 31.2304167 becomes 31230416.
			// These raw coordinates leave out the lat_xz/lng_xz correction that addOverlay adds; a
			// missing coordinate counts as 0, as there.
			int lat = vhc.getLat()==null ? 0 : (int) (vhc.getLat()* 1E6);
       		int lng = vhc.getLng()==null ? 0 : (int) (vhc.getLng() * 1E6);
       	    GeoPoint point = new GeoPoint(lat,lng);
       	    Drawable drawable = getDrawable(vhc);
       	   //amap中的 drawable参数绘制 icon坐标位置 调整
			int leftZx = PhoneEnvUtils.dpTopx(this, 10);
			int topZx = PhoneEnvUtils.dpTopx(this, 5);
        	drawable.setBounds(-leftZx, 0-topZx, drawable.getIntrinsicWidth()
            		-leftZx,drawable.getIntrinsicHeight()-topZx);
            
        	// The AMap title packs name, id and 0 joined by "&". The web path recomputes position
        	// with corrections in addOverlay.
        	if(isAmap){
        		// 设定一个地理坐标点
            	OverlayItem overlayItem = new OverlayItem(
                		point,vhc.getName()+"&"+vhc.getId()+"&"+0,
                		 vhc.getPosinfo());
                overlayItem.setMarker(drawable);
                // 将标记加到Overlay覆盖列表中      
                carOverlay.clear();
                carOverlay.addOverlay(overlayItem);
                // 重新定位标记
        		mapView.getController().animateTo(point);
        	}else{
        		addOverlay(isAmap, vhc);
        	}			
		}			
	}
	/**
	 * 根据车辆状态和方向获取车辆图标
	 */		
    private Drawable getDrawable(Vehicle vehicle) {
    	// Kept if any exception occurs while deriving the state or direction.
    	String iconName = "red_0"; //红灯0度
        try {
        	iconName = getVhcIcon(getIconState(vehicle.getCstate(),vehicle.getVeo()),getDiscriptionInt(vehicle.getDirect()));
		} catch (Exception e) {
		}
		// Resolved by name at runtime. An unknown name yields 0, and getDrawable(0) then throws
		// Resources.NotFoundException.
		int resID = getResources().getIdentifier(iconName, "drawable", "cn.lantaria");
		Drawable drawable = getResources().getDrawable(resID);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
    	return drawable;
    }    
    public static int getDiscriptionInt(int dir){
		// Integer division truncates toward zero: 100 gives 90, 359 gives 315, -30 gives 0 and -50
		// gives -45.
		int n = dir/45;
		return n*45;   	
	}
	/**
	 * 获取车辆图标
	 * @param runstate
	 * @param dir 方向
	 * @return
	 */
	public static String getVhcIcon(int runstate,int dir){
		// Values above 200 drop by 100: 205 becomes 105, which matches no case and gives
		// "red_"+dir.
		int t = runstate;
		if(t>200){
			t = t-100;
		}
		String pngicon;
		// For example (0, 90) gives "green_90", while 6 gives "stopalarm" with no direction.
		if(t==0){   //行驶中
			pngicon = "green_"+dir;
		}else if(t==1){//停车
			pngicon = "red_"+dir;
		}else if(t==2){//离线
			pngicon = "yellow_"+dir;
		}else if(t==3){//超速     
			pngicon = "pink_"+dir;
		}else if(t==4){//停车超时
			pngicon = "blue_"+dir;
		}else if(t==5){ //停车+离线
			pngicon = "gray_"+dir;
		}else if(t==6){
			pngicon = "stopalarm";
		}else{
			pngicon="red_"+dir;
		}		
		return pngicon;
	}
	
	/**
	 * Checks run in priority order: offline, parking timeout, speed alarm, then speed above 0.5 as
	 * moving, else stopped. A keyword counts wherever it stands in the state, at its start too.
	 */
	public static int getIconState(String state,float veo){
		int n;
		if(state!=null){
			if(state.indexOf("不在线")>=0||state.indexOf("掉线")>=0){
				n = 2;
			}else if(state.indexOf("停车超时")>=0){
				n = 4;
			}else if(state.indexOf("速报警")>=0){
				n = 3;
			}else if (veo>0.5) {
				n = 0;
			}else{
				n = 1;
			}
			if(n !=4 && n!=3 && state.indexOf("停车超时")>=0){
				n = 5;   //停车+离线
			}
		}else{
			// With no state text, only speed decides; exactly 0.5 counts as stopped.
			if (veo>0.5) {
				n = 0;
			}else{
				n = 1;
			}
		}
		return n;
	}

	/**
	 * MapActivity requires this; no route is shown on this screen.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}  
	/**
	 * map页面监听 返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Every key finishes the activity; the timer is cancelled here for the back key, and in
		// onDestroy whatever closed the screen.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(timer!=null){
				timer.cancel();
			}
			break;
		}
		finish();
		overridePendingTransition(0, R.anim.pull_left_in);
		return super.onKeyDown(keyCode, event);
	}	
	@Override
	protected void onDestroy() {
		// Stops the refresh however the screen closes, so no load runs against a destroyed
		// activity.
		if(timer!=null){
			timer.cancel();
		}
		super.onDestroy();
	}
	/**
	 * 转义后放入JavaScript字符串
	 */
	private static String escapeJs(Object value){
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again:
		// a"b becomes a\"b. Null becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	/**
	 * 添加车辆图标
	 * @param isAmap
	 * @param vhc
	 */
	private void addOverlay(boolean isAmap,Vehicle vhc){
		if(vhc != null){
			// Raw coordinate plus correction, each missing part counting as 0, e.g. 31.23 + 0.002
			// = 31.232.
			double lats = 0;
			double lngs = 0;
			
			if(vhc.getLat()!=null){
				lats += vhc.getLat();
			}
			if(vhc.getLng()!=null){
				lngs += vhc.getLng();
			}
			if(vhc.getLat_xz()!=null){
				lats += vhc.getLat_xz();
			}
			if(vhc.getLng_xz()!=null){
				lngs += vhc.getLng_xz();
			}
			
			// Final copies so the Runnable below can read them.
			final double lat = lats;
        	final double lng = lngs;
			//位置信息
			if(!isAmap){
				// Null and empty position text both fall back to this placeholder.
				String address = "暂无位置信息";
				if(vhc.getPosinfo()==null){
					address="暂无位置信息";
				}else if("".equals(vhc.getPosinfo())){
					address="暂无位置信息";
				}else{
					address=vhc.getPosinfo();
				}
				
				String dir = UtilData.getDiscriptionString(vhc.getDirect(),vhc.getVeo());
				String resName = UtilData.getDrawableName(vhc);
				System.out.println("图标名称:"+resName);
				System.out.println("车辆方向:"+dir);
				
				// The arguments are icon URL, lat, lng, id, name, address, time, speed, oil,
				// temperature, state and direction. The numbers go in unquoted, and the free-text
				// fields go in quoted after escapeJs.
				final String addUrl = "javascript:addBeforeRemove("+"\"file:///android_asset/pic/"+resName+".gif\""+","+
											lat+","+lng+","+vhc.getId()+",\""+escapeJs(vhc.getName())+"\",\""+
											escapeJs(address)+"\",\""+escapeJs(vhc.getRecvtime())+"\","+vhc.getVeo()+","+
											vhc.getOil()+","+vhc.getTemperature()+",\""+escapeJs(vhc.getCstate())+"\",\""+
											dir+"\");";
				
				// Both URLs are loaded in one Runnable, so the marker is added before the map pans
				// to it.
				webView.post(new Runnable() {
					public void run() {
						webView.loadUrl(addUrl);
						String panToPoint = "javascript:panToPoint(" + lat + ", " + lng + ");";
						webView.loadUrl(panToPoint);
					}   

				});
				System.out.println(addUrl);
				
				// Only logged; the call actually run is built inside the Runnable above.
				String panToPoint = "javascript:panToPoint(" + lat + ", " + lng + ");";
				System.out.println(panToPoint);
			}
						

		}
	}
	
}
