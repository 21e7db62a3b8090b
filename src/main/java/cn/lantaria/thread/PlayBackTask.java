/*
 * Replays a list of Vehicle records as map markers at one record per second: run walks the list
 * from index, builds an info text for each record, and either adds an OverlayItem to a
 * PlayBackOverlay on an AMap MapView or, when isAmap is false, calls the page's JavaScript add
 * function in a WebView. View updates go through post or postInvalidate, so run is meant for a
 * worker thread. Callers steer it through shared flags: setDoRun(false) parks the loop in wait on
 * this object, setDoStop ends it, setIndex seeks and setDoRemoveOverlay clears the previous
 * marker. The WebView is not a constructor argument, so setWebView must come before run in WebView
 * mode.
 */
package cn.lantaria.thread;

import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.SeekBar;

import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.PlayBackOverlay;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.poisearch.PoiSearch;

import java.util.List;

/**
 * 回放处理
 */
public class PlayBackTask implements Runnable{
	
	private static final int EXECUTE_DELAY=1000;
	private android.content.Context context=null;
	private SeekBar skBar=null;
	private List<Vehicle> allVhc=null;
	private int index=0;
	private MapView mapView=null;
	private PlayBackOverlay playOverlay=null;
	private WebView webView=null;
	private boolean doRun=true; //暂停或是继续
	private boolean isAmap=true; //是否是高德地图
	private boolean doRemoveOverlay=false;//是否删除overlay
	private boolean doStop=false;
	
	
	public PlayBackTask(android.content.Context context,MapView mapView,List<Vehicle> allVhc,PlayBackOverlay playOverlay,SeekBar skBar,boolean isAmap){
		this.context=context;
		this.isAmap=isAmap;
		this.skBar=skBar;
		this.allVhc=allVhc;
		this.playOverlay=playOverlay;
		this.mapView=mapView;
		
	}
	
	
	public boolean isDoRemoveOverlay() {
		return doRemoveOverlay;
	}

	public void setDoRemoveOverlay(boolean doRemoveOverlay) {
		this.doRemoveOverlay = doRemoveOverlay;
	}

	public void setDoStop(boolean isStop){
		doStop=isStop;
	}
	
	
	
	public boolean isDoRun() {
		return doRun;
	}

	public void setDoRun(boolean doRun) {
		this.doRun = doRun;
	}

	@Override
	public void run() {
		
		if(allVhc==null||allVhc.size()==0){
			return;
		}
		// The first record's id tags every AMap marker title in this run, whatever later records
		// hold.
		int vhcId=allVhc.get(0).getId();
		
		// index advances past every record, a null one too, which is skipped unplayed
		for(;index<allVhc.size()&&!doStop;){
			if(!doRun){//如果不能执行
				// The thread sleeps until some caller sets doRun back to true and calls notify or
				// notifyAll while synchronized on this same task object.
				synchronized (this) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Checked on every step, so when true each new point replaces the last one and only
			// the current position shows; when false the markers build up as a trail.
			if(doRemoveOverlay&&isAmap){//清除上次的
				playOverlay.clear();
			}else if(doRemoveOverlay&&!isAmap){
				webView.post(new Runnable() {							
					@Override
					public void run() {
						webView.loadUrl("javascript:delAllMarkerPlay()");
					}
				});
			}
			
			final Vehicle vhc=allVhc.get(index);
			if(vhc!=null){

				// A missing coordinate stays 0, so a record with no latitude or longitude is drawn
				// at 0 rather than skipped.
				double lat=0,lng=0;
				if(vhc.getLat()!=null){
					lat+=vhc.getLat();
				}
				if(vhc.getLng()!=null){
					lng+=vhc.getLng();
				}
				
				String msg="时间："+vhc.getRecvtime()+"\n";
				msg+="速度："+vhc.getVeo()+"\n";
				msg+="方向："+UtilData.getDiscriptionString(vhc.getDirect(),vhc.getVeo())+"\n";
				msg+="油量："+vhc.getOil()+"\n";
				msg+="温度："+vhc.getTemperature()+"\n"; 
				msg+="状态："+(vhc.getCstate()==null?"":vhc.getCstate())+"\n"; 
				String posinfo="地址：";
				// A missing, blank or whitespace-only address shows the fallback text.
				posinfo+=vhc.getPosinfo()==null||vhc.getPosinfo().trim().equals("")?"无位置信息":vhc.getPosinfo().trim();
				
				msg+=posinfo;
				
				if(isAmap){
					
					// GeoPoint takes microdegrees and the cast truncates, so a latitude of
					// 31.2304567 becomes 31230456.
					final GeoPoint point=new GeoPoint((int)(lat*1e6),(int)(lng*1e6));
					// The map is recentred only when the point falls outside the visible area, not
					// on every step.
					if(isOverFlow(mapView, point)){
						mapView.post(new Runnable() {
							
							@Override
							public void run() {
								mapView.getController().setCenter(point);
							}
						});
					}
					// The title packs name, id and 0 with ampersands, such as "Bus7&12&0"; a
					// record with no name gets the fallback title without the id.
					OverlayItem overlayitem=new OverlayItem(point,vhc.getName()==null?"无名车辆！":(vhc.getName()+"&"+vhcId+"&"+0),msg);
					overlayitem.setMarker(getDrawable(vhc));
					playOverlay.addOverlay(overlayitem);
					mapView.postInvalidate();
					
					
				}else{
					// Only the WebView branch adds the lat_xz and lng_xz offsets to the raw
					// coordinates; the AMap branch plots the raw values.
					if(vhc.getLat_xz()!=null){
						lat+=vhc.getLat_xz();
					}
					if(vhc.getLng_xz()!=null){
						lng+=vhc.getLng_xz();
					}
					String picPath="\"file:///android_asset/pic/"+getMarkerName(vhc)+".gif\"";
					// Text fields are quoted and escaped, but speed, oil, temperature and
					// direction go in bare, so a null one becomes the JavaScript literal null.
					final String url = "javascript:add("+picPath+","+lat+","+lng+","+vhc.getId()+"," 
							+"\""+escapeJs(posinfo)+"\""+","+"\""+vhc.getRecvtime()+"\""+","+vhc.getVeo()+","+vhc.getOil()+","+
							vhc.getTemperature()+",\""+(vhc.getCstate()==null?"无状态信息":escapeJs(vhc.getCstate()))+"\","+vhc.getDirect()+")";
					System.out.println("0000000000000URl:"+url);
					webView.post(new Runnable() {
						
						@Override
						public void run() {
							webView.loadUrl(url);
						}
					});
				}			
				
				// Set to index plus one, so after the first record is shown the bar reads 1.
				skBar.setProgress(index+1);

				try {
					// The pause follows only drawn records, so null entries are passed over
					// without any delay.
					Thread.sleep(EXECUTE_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			index++;
		}
	
	}
	
	// escapes text placed inside a double-quoted JavaScript string literal
	private static String escapeJs(String text){
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example, a"b becomes a\"b.
		return text.replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r");
	}
	
	/**
	 * Falls back to red_0 when the icon lookup throws. The resource is found by name among
	 * cn.lantaria drawables.
	 */
	private Drawable getDrawable(Vehicle vehicle){
		String iconName="red_0";
		try {
			iconName=UtilData.getVhcIcon(UtilData.getIconState(vehicle.getCstate(),vehicle.getVeo()),UtilData.getDiscriptionInt(vehicle.getDirect()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
		// Resources.NotFoundException.
		int icon=context.getResources().getIdentifier(iconName, "drawable", "cn.lantaria");
		Drawable drawable=context.getResources().getDrawable(icon);
		// The left and top edges sit at -20, so the icon is drawn 20 pixels up and left of the
		// point and grows by 20 pixels in each direction.
		drawable.setBounds(-20, -20, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
	
	
	/**
	 * Runs the same icon lookup as getDrawable but returns only the name, which run turns into a
	 * GIF asset path for the WebView page.
	 */
	private String getMarkerName(Vehicle vehicle){
		String iconName="red_0";
		try {
			iconName=UtilData.getVhcIcon(UtilData.getIconState(vehicle.getCstate(),vehicle.getVeo()),UtilData.getDiscriptionInt(vehicle.getDirect()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconName;
	}
	
	/**
	 * Takes the visible rectangle from a SearchBound built on the current view; the comparisons
	 * are strict, so a point exactly on an edge counts as inside, and a null map or point yields
	 * false.
	 */
	private boolean isOverFlow(MapView mapView,GeoPoint geoPoint){
		if(mapView==null||geoPoint==null){
			return false;
		}
		PoiSearch.SearchBound searchBound=new PoiSearch.SearchBound(mapView);
		GeoPoint lowerLeft=searchBound.getLowerLeft();
		GeoPoint upperRight=searchBound.getUpperRight();
		if(geoPoint.getLongitudeE6()<lowerLeft.getLongitudeE6()||
				geoPoint.getLatitudeE6()<lowerLeft.getLatitudeE6()||
				geoPoint.getLongitudeE6()>upperRight.getLongitudeE6()||
				geoPoint.getLatitudeE6()>upperRight.getLatitudeE6()){
			System.out.println("哎呀。。。出边界了");
			return true;
		}
		return false;
		
		
	}

	public int getIndex() {
		return index;
	}

	/**
	 * run resumes from this value, so seeking should happen before start or while the loop is
	 * paused.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	
	
	
	

}
