package cn.lantaria.mobile;

import java.net.DatagramSocket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One position report; getCmdStr renders it as head,sdid,V1,time,A,lat,N,lng,E,Ev1,Ev2,date,end.
 * gt and Ev3 are stored but not written.
 */
public class THmobile {
	
	public static DecimalFormat df = new DecimalFormat("######0.000000"); 
	private String head = "*TH";
	private String sdid;
	private String V1 = "V1";
	private String gt;
	private String A = "A";
	private Double lat = 0d;
	private String N = "N";
	private Double lng = 0d;
	private String E = "E";
	private String Ev1 = "0";
	private String Ev2 = "0";
	private String Ev3 = "0";
	private String end = "9FFFFBFF#";

	/**
	 * A null argument keeps the field's default; sdid and gt have none and stay null.
	 */
	public THmobile(String head,String sdid,String v1,String gt,String a,Double lat,String n,Double lng,String e,String ev1,String ev2,String ev3,String end){
		if (head != null)
			this.head = head;
		if (sdid != null)
			this.sdid = sdid;
		if (v1 != null)
			V1 = v1;
		if (gt != null)
			this.gt = gt;
		if (a != null)
			A = a;
		if (lat != null)
			this.lat = lat;
		if (n != null)
			N = n;
		if (lng != null)
			this.lng = lng;
		if (e != null)
			E = e;
		if (ev1 != null)
			Ev1 = ev1;
		if (ev2 != null)
			Ev2 = ev2;
		if (ev3 != null)
			Ev3 = ev3;
        
		if (end != null)
			this.end = end;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public String getSdid() {
		return sdid;
	}
	public void setSdid(String sdid) {
		this.sdid = sdid;
	}
	public String getV1() {
		return V1;
	}
	public void setV1(String v1) {
		V1 = v1;
	}
	public String getGt() {
		return gt;
	}
	public void setGt(String gt) {
		this.gt = gt;
	}
	public String getA() {
		return A;
	}
	public void setA(String a) {
		A = a;
	}
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public String getN() {
		return N;
	}
	public void setN(String n) {
		N = n;
	}
	public Double getLng() {
		return lng;
	}
	public void setLng(Double lng) {
		this.lng = lng;
	}
	public String getE() {
		return E;
	}
	public void setE(String e) {
		E = e;
	}
	public String getEv1() {
		return Ev1;
	}
	public void setEv1(String ev1) {
		Ev1 = ev1;
	}
	public String getEv2() {
		return Ev2;
	}
	public void setEv2(String ev2) {
		Ev2 = ev2;
	}
	public String getEv3() {
		return Ev3;
	}
	public void setEv3(String ev3) {
		Ev3 = ev3;
	}

	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getCmdStr(){
		// degrees followed by minutes of the fractional part
		int latDegrees=lat.intValue();
		double latFraction=lat-latDegrees;
		String lat_ = latDegrees+substr(String.valueOf(latFraction*60));
		int lngDegrees=lng.intValue();
		double lngFraction=lng-lngDegrees;
		String lng_ =lngDegrees+substr(String.valueOf(lngFraction*60));
		// timestamps are shifted back by eight hours
		String s=head+","+sdid+","+V1+","+stringForDate(new Date(new Date().getTime()-8*3600*1000), "HHmmss")+","+A+","+lat_+","+N+","+lng_+","+E+","+Ev1+","+Ev2+","+stringForDate(new Date(new Date().getTime()-8*3600*1000), "ddMMyy")+","+end;
	    return s;
	}

	/**
	 * Does nothing for a null report.
	 */
	public static void SendUDP(THmobile th, DatagramSocket socket, String address, Integer port) {
		if(th!=null){
			UDPClient.SendUDP(th.getCmdStr(), address, port, socket);
		}
	}
	
	public static void SendTCP(THmobile th) {
		
	}
	
	/**
	 * Minutes as mm.mmmm: the integer part is padded to two digits and the decimals are padded or
	 * cut to four, e.g. "5.123456789" becomes "05.1234" and "0.0" becomes "00.0000". A string
	 * without '.' passes unchanged.
	 */
	private static String substr(String str){
		int dex;
		String whole;
		String fraction;
		if(str.indexOf(".")>-1){
			dex=str.indexOf(".");
			whole=str.substring(0, dex);
			if(whole.length()<2){
				whole="0"+whole;
			}
			fraction=(str+"0000").substring(dex,dex+5);
			str=whole+fraction;
		}
		return str;
	}
	/**
	 * Same conversion as MobileTask.jinzhi10To60.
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
}
