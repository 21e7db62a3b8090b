package cn.lantaria.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that schedules a MobileTask every 30 seconds; socket, timer and task are static
 * so later starts reuse them, until onDestroy releases them.
 */
public class PosService extends Service{

	public static DatagramSocket socket;
	private static String provider;	
	private static LocationManager locationManager;
	public static Timer timer;
	public static TimerTask tt;
	/**
	 * Only logs GPS events; the satellite count feeds the log line alone.
	 */
	GpsStatus.Listener listener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX: 
				System.out.println("TAG第一次定位");
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
				System.out.println("TAG卫星状态改变");
				GpsStatus gpsStatus = PosService.locationManager.getGpsStatus(null); 																			
				int maxSatellites = gpsStatus.getMaxSatellites();
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count = 0;
				while (iters.hasNext() && count <= maxSatellites) {
					GpsSatellite s = iters.next();
					count++;
				}
				System.out.println("搜索到：" + count + "颗卫星");
				break;
			case GpsStatus.GPS_EVENT_STARTED: 
				System.out.println("定位启动");
				break;
			case GpsStatus.GPS_EVENT_STOPPED: 
				System.out.println("定位结束");
				break;
			}
		};
	};
    /**
     * Only logs; requesting updates keeps GPS fixes coming so MobileTask's getLastKnownLocation
     * stays recent.
     */
    private LocationListener locationListener =new LocationListener() {

		public void onLocationChanged(Location location) {
			System.out.println("时间："+location.getTime());
			System.out.println("经度："+location.getLongitude());
			System.out.println("纬度："+location.getLatitude());
			System.out.println("海拔："+location.getAltitude());
		}
		public void onProviderDisabled(String provider) {


		}	
		public void onProviderEnabled(String provider) {
			Location location = locationManager.getLastKnownLocation(provider);

		}
		public void onStatusChanged(String provider, int status, Bundle extras) {

		switch (status) { 
		case LocationProvider.AVAILABLE: 
			System.out.println("当前GPS状态为可见状态");
			break; 
		case LocationProvider.OUT_OF_SERVICE: 
			System.out.println("当前GPS状态为服务区外状态");
			break; 
		case LocationProvider.TEMPORARILY_UNAVAILABLE: 
			System.out.println("当前GPS状态为暂停服务状态");
			break; 
		} 


		} 
    };
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();		
		System.out.println("-----------------------------------onDestroy");
		// Stops the reports: the next start creates timer and socket again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager.removeGpsStatusListener(listener);
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("-------------++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++------------------------onStart");
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		locationManager.addGpsStatusListener(listener);
		// At least 1000 ms between updates, no minimum distance.
		locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		Long interval = 30*1000l;
		String address = System.getProperty("lantaria.udpServer", "192.168.1.114");
		Integer port =6767;
		
		if (interval != null && address != null && port != null ) {
		    // Created once; if creation fails socket stays null and UDPClient.SendUDP sends
		    // nothing.
		    if(socket==null){
		    	try {
					socket = new DatagramSocket();
				} catch (SocketException e) {				
					e.printStackTrace();
				} 
		    }
			if(timer==null){
				timer = new Timer();
			}	
			// Cancelling the previous task before scheduling keeps repeated starts from leaving
			// several tasks sending.
			if (tt != null) {
				tt.cancel();
			}
			 timer.purge();
			 TelephonyManager tm = (TelephonyManager) this.getSystemService(this.TELEPHONY_SERVICE);
			 // A null Activity makes apn() use tm. MobileTask queries GPS_PROVIDER directly, not
			 // provider.
			 tt =new MobileTask(socket, provider, locationManager, address, port,"",null,tm);		
			// First run now, then every interval (30 000) ms.
			timer.schedule(tt, new java.util.Date(), interval);
            System.out.println("-----------********************abc******************************************************------------------------onStart");
			
			
			}
		
	}


}
