package cn.lantaria.mobile;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.DatagramSocket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run copies the last GPS fix into the shared th_current report and sends it over UDP.
 */
public class MobileTask extends TimerTask{
 
	/**
	 * Shared by all instances; built on the first run and then reused, so values left by one run
	 * carry into the next.
	 */
	public static THmobile th_current;
	protected Activity context;
	private LocationManager locationManager;
	private DatagramSocket socket;
	private String address;
	private int port;
	private String provider;
	DecimalFormat df = new DecimalFormat("######0.000000");
	protected TelephonyManager tm;
	private String vehicle;
	public MobileTask(){
		
	}
	public MobileTask(DatagramSocket socket,String provider,LocationManager locationManager,String address,int port,String vehicle){
		this.socket=socket;
		this.provider=provider;
		this.locationManager=locationManager;
		this.address=address;
		this.port=port;
		this.vehicle=vehicle;
	}
	public MobileTask(DatagramSocket socket,String provider,LocationManager locationManager,String address,int port,String vehicle,Activity context,TelephonyManager tm){
		this.socket=socket;
		this.provider=provider;
		this.locationManager=locationManager;
		this.address=address;
		this.port=port;
		this.vehicle=vehicle;
		this.context=context;
		this.tm=tm;
	}
	public MobileTask(DatagramSocket socket,String provider,LocationManager locationManager,String address,int port,String vehicle,Activity context){
		this.socket=socket;
		this.provider=provider;
		this.locationManager=locationManager;
		this.address=address;
		this.port=port;
		this.vehicle=vehicle;
		this.context=context;
	}
	/**
	 * Decimal degrees to degrees*100 plus minutes: 39.5 gives 3900 + 30 = 3930.0. intValue
	 * truncates toward zero, so -39.5 gives -3930.0.
	 */
	public static double jinzhi10To60(double d){
		Double db=new Double(d);
		int i_d=db.intValue();
		double dbh=(d-i_d)*60;
		return (dbh+i_d*100);
	}
	public static String stringForDate(Date date,String dateFMT) {
		String result = null;
		SimpleDateFormat formatter = new SimpleDateFormat(dateFMT);
		if (date != null) {
			result = formatter.format(date);
		}
		return result;
	}
	/**
	 * Returns "mcc,mnc,lac,cid" for the GSM cell, or ",,," if anything throws, e.g. a non-GSM cell
	 * location or an operator code under five characters. context, when set, is used before tm.
	 */
	public String apn(){
		try {
			TelephonyManager tm;
			if(this.context!=null){
			 tm = (TelephonyManager) this.context.getSystemService(this.context.TELEPHONY_SERVICE);
			}else{
				tm=this.tm;
			}
			GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();
			int cid = gcl.getCid();
			int lac = gcl.getLac();
			int mcc = Integer.valueOf(tm.getNetworkOperator().substring(0, 3));
			int mnc = Integer.valueOf(tm.getNetworkOperator().substring(3, 5));
			JSONObject data = new JSONObject();
			try {
				data.put("cell_id", cid);
				data.put("location_area_code", lac);
				data.put("mobile_country_code", mcc);
				data.put("mobile_network_code", mnc);				
				return "" + mcc + "," + mnc + "," + lac + "," + cid;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {}
		return ",,,";
	}
	@Override
	public void run() {
      
		System.out.println("111111111111111111111111111111111111111111111111111111111111111111111111111");
		if(th_current==null){
			// Null arguments keep THmobile's own defaults.
			th_current=new THmobile("*HQ","1234567889", null, "070916", null, 3958.0976, null, 11627.9601, null, "30.00", "309", "030610", null);
		}
		boolean gpsDisabled = false;
		Location location;
		// A disabled GPS provider also reports 0,0.
		if (MobileTask.this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			gpsDisabled = true;
		} 
		if (LocationManager.GPS_PROVIDER != null&&gpsDisabled==false) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// only use fixes younger than five minutes
			if (location != null&&(new Date().getTime() - location.getTime()) < (5 * 60 * 1000)) {
				th_current.setLat(location.getLatitude());
				th_current.setLng(location.getLongitude());
			}else{
				// With no fresh fix the report carries 0,0, replacing the previous position.
				double lat_o=0,lng_o=0;
				th_current.setLat(lat_o);
				th_current.setLng(lng_o);					
		     }
			
		}else{
			double lat_o=0,lng_o=0;
			th_current.setLat(lat_o);
			th_current.setLng(lng_o);
		}
		System.out.println("222222222222222222222222222222222222222222222222222222222222222222222222222222222");
		UDPClient.SendUDP(th_current.getCmdStr(), this.address, this.port, this.socket);
	}
}
