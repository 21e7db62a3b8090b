/*
 * Shared static state and helpers for the GPS client. Login credentials and the server host are
 * held in static fields, and login and search send requests built from them. The XML strings that
 * come back are kept here and are passed through parseXML into caller handlers. search records the
 * host in address and access reuses it, so search must run before access. The icon helpers turn a
 * vehicle's status text, speed and heading into a drawable name.
 */
package cn.lantaria.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.lantaria.pojo.Client;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Marker;
import cn.lantaria.pojo.Vehicle;

import com.amap.mapapi.core.OverlayItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UtilData {

	public static int click=0;
	public static int listener = 0;
	public static int id = 0;
	public static Map<Integer,List<Bitmap>>maps;
	//应用程序登陆时提交的数据
	public static String loginName;
	public static String loginPass;
	/**
	 * Set by search after its host rewrite. access reads it on every call, and Path.GPSONLINE
	 * reads it only once, when Path loads.
	 */
	public static String address = null;//地址	
	//应用程序登陆后返回的数据
	public static String loginResult=null;

	public static Marker marker = null;
	public static String personal_xml = null; 
	public static String groups_marker_xml = null;
	public static String groups_vehicles_xml = null; 
	public static String online_vehicles_xml = null;
	public static String opMarkerIds = null;
	public static String unMarkerIds = null;
	
	public static List<Client> clientList = null;
	public static List<Group> groupList = null;
	public static List<Group> groupChecked = null;
	public static List<Vehicle> selected_vehicles = null;
	public static List<Marker> selected_marker = null;
	public static List<OverlayItem> overlayItems_marker ;
	public static int userType;
	public static int serverId;
	public static Double lat=null;
	public static Double lng=null;
	
	//保存手机当前位置
	public static double locationLat=0.0;
	public static double locationLng=0.0;
	/**
	 * 登陆获得的车辆数据,包括姓名、颜色、地址、imei、速度等
	 */
	public static String result_vehiclesOnline_xml;
	


	/**
	 * 解析XML
	 * 
	 * @param xml
	 * @param handler
	 */
	public static void parseXML(String xml, DefaultHandler handler) {
		// Null or empty xml, or a null handler, returns without parsing and with no callbacks, so
		// callers cannot tell this case from an empty document.
		if (xml == null || "".equals(xml) || handler == null) {
			return;
		}
		StringReader read = new StringReader(xml);
		InputSource source = new InputSource(read);
		// 创建一个新的SAXParserFactory实例并返回。
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespace awareness on, the handler's element callbacks receive the namespace URI
		// and local name as well as the qualified name.
		spf.setNamespaceAware(true);
		try {
			// 使用当前配置的工厂参数创建 SAXParser 的一个新实例
			SAXParser sp = spf.newSAXParser();
			// 创建一个XMLReader
			XMLReader xr = sp.getXMLReader();
			// 禁止解析外部实体
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// 解析器不支持该特性时仍继续解析
			}
			// 将指定的 ContentHandler 注册到该 XMLReader。
			xr.setContentHandler(handler);
			// 将指定的输入源解析为 XML。
			xr.parse(source);
		} catch (ParserConfigurationException e) {
			// Any parse failure is printed and swallowed. The handler keeps whatever it had
			// collected before the error, so its results may be partial.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以POST方式查询，并编码参数
	 * 
	 * @param params
	 * @param add
	 * @return
	 */
	public static String search(String params,String add) {
		// Returns null if encoding or the request throws, and the failure is only printed.
		String result = null;
		
		try {
			// 将内网地址替换为外网地址
			if(add!=null){
				add = add.replaceAll("192.168.203.11", "203.0.113.121");
				add = add.replaceAll("192.168.1.16", "203.0.113.116");
			}
			System.out.println("00000000000000:address:"+add);
			// address is stored before the request is sent, so it changes even if the request then
			// fails. access relies on this value.
			UtilData.address = add;
			System.out.println("utilData.address : "+UtilData.address);
			// params is encoded as UTF-8 bytes, Base64-encoded and appended as the sid query
			// value.
			String pars = Base64.encode(params.getBytes("UTF-8"));
			String address = "http://" + add + ":89/gpsonline/GpsMobileInterface?sid=";
			
			address += pars;
			System.out.println(" address : "+address);
			result = HttpUtil.queryStringForPost(address);
		} catch (Exception e) {
			System.out.println("search:"+e.getMessage());
		}
		return result;
	}
	
	/**
	 * 以POST方式查询，并编码参数
	 * 
	 * @param params
	 * @param add
	 * @return
	 */
	public static String query(String params,String add) {
		// Sends the same request as search but skips the host rewrite and leaves address
		// untouched, so it can reach another host without changing what access uses.
		String result = null;
		try {
			
			String pars = Base64.encode(params.getBytes("UTF-8"));
			
			String address = "http://" + add + ":89/gpsonline/GpsMobileInterface?sid=";
			
			address += pars;
			System.out.println("address : "+address);
			result = HttpUtil.queryStringForPost(address);
		} catch (Exception e) {
			System.out.println("search:"+e.getMessage());
		}
		return result;
	}

	/**
	 * Unlike search and query, params is appended as given with no Base64 step, so callers must
	 * pass an already encoded sid. The host always comes from address.
	 */
	public static String access(String params,String add) {
		// Path.GPSONLINE 在 Path 类加载时就定下了地址：按当前的 address 拼
		String url = "http://" + UtilData.address + ":89/gpsonline/GpsMobileInterface?sid=";
		url += params;
		System.out.println("access.url:"+url);
		return HttpUtil.queryStringForPost(url);
	}

	public static Drawable loadImage(final String url) throws Exception {

		Drawable result = null;

		// A null or empty url yields null without any network call. Otherwise the stream comes
		// from getInputStream, which gives null for any non-200 reply.
		if (url != null && !url.equals("")) {
		// 加载图片 
			result = Drawable.createFromStream(getInputStream(url), "iamge");
		}else{
			result=null;
		}
		return result;
	}
	
	/**
     * 根据path获取bitmap流
     * @param path
     * @return Bitmap
     */ 
    public static Bitmap getBitmapFromUrl(String path) throws Exception {
		// The whole body is downloaded into memory first, and then the complete array is decoded.
		byte[] data = getbyte(path);
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
	
    /**
     * 根据path获取数据流
     * @param path
     * @return byte[]
     * @throws Exception
     */
    private static byte[] getbyte(String path)throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5 * 1000);
        // Only status 200 reads the body; any other status returns null.
        if(conn.getResponseCode()==200){
            return readInputStream(conn.getInputStream());
        }
        return null;
    }
	/**
	 * 请求图片资料
	 * @param path
	 * @return
	 * @throws Exception
	 */
	public static InputStream getInputStream(String path) throws Exception {
		URL url = new URL(path);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);

		// For status 200 the open connection stream is returned, and the caller must close it.
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}

		return null;
	}
	
	/** 
     * 读取流
     * @param inStream 
     * @return 字节数组 
     * @throws Exception 
     */  
    private static byte[] readInputStream(InputStream inStream) throws Exception{  
        ByteArrayOutputStream outStream   = new ByteArrayOutputStream();  
        // Copies the stream in 4096-byte chunks until read returns -1, then closes both streams,
        // so the caller cannot reuse inStream afterwards.
        byte[] buffer = new byte[4096];
        int len = 0;  
        while( (len=inStream.read(buffer)) != -1 ){  
            outStream.write(buffer, 0, len);  
        }  
        outStream.close();  
        inStream.close();  
        return outStream.toByteArray();  
    } 
	/**
	 * 地球半径（米）
	 */
	 private static final double EARTH_RADIUS = 6378137.0;    
	    private static double rad(double d)  
	    {  
	       // Converts degrees to radians; for example, 180 gives π.
	       return d * Math.PI / 180.0;  
	    }  
	      
	    /**   
	      * 根据两点间经纬度坐标（double值），计算两点间距离，   
	      * @param lat1   
	      * @param lng1   
	      * @param lat2   
	      * @param lng2   
	      * @return 距离：单位为米  
	      */    
	    public static double GetDistance(double lat1,double lng1,double lat2,double lng2)   
	     {     
	       // This is the haversine formula: a is the latitude difference in radians, b is the
	       // longitude difference in radians, and s is the central angle between the two points.
	       double radLat1=rad(lat1);     
	       double radLat2=rad(lat2);     
	       double a=radLat1-radLat2;     
	       double b=rad(lng1-lng2);     
	       double s= 2*Math.asin(Math.sqrt(Math.pow(Math.sin(a/2),2)+    Math.cos(radLat1)*Math.cos(radLat2)*Math.pow(Math.sin(b/2),2)));     
	       // Scales the angle by the radius in metres. For example, two points one degree of
	       // latitude apart on the same meridian give 6378137 × π/180 ≈ 111319.49 m.
	       s=s*EARTH_RADIUS;     
	       // Rounds to four decimal places, which is 0.1 mm.
	       s=Math.round(s*10000)/10000.0;     
	       return s;     
	     }       
	
	/**
	 * 判断是否有可用网络连接
	 * 
	 * @return
	 */
	public static boolean getConnection(Context ct) {
		boolean connection = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) ct
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Gives true only when there is an active network that reports both isConnected and
			// the CONNECTED state. A missing service or any exception leaves the result false.
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						connection = true;
					}
				}
			}
		} catch (Exception e) {
		}
		return connection;
	}

	/**
	 * 应用程序登陆
	 * @return
	 */
	public static String login(){
		// Posts loginName, loginPass and serverId, so those fields must be set first, and pt is
		// always 0. The reply is also kept in loginResult.
		List<NameValuePair> pars = new ArrayList<NameValuePair>();
		pars.add(new BasicNameValuePair("puser.userName", loginName));
		pars.add(new BasicNameValuePair("puser.userPwd",loginPass)); 
		pars.add(new BasicNameValuePair("pt", "0"));
		pars.add(new BasicNameValuePair("puser.serverId", String.valueOf(serverId)));
		
		loginResult= HttpUtil.post(Path.LOGINSERVER, pars);
		
		return loginResult;
	}
	

	/**
	 * 上传图片
	 * @param path  
	 * @param img 图片数据
	 * @param names 文件名列表
	 * @throws IOException
	 */
	public static String upLoadImage(String path,byte[] img,String[] names) throws IOException 
    {  
		
		// Every header is set before connect, because HttpURLConnection rejects header changes
		// once it is connected. The body is the raw img bytes with no multipart framing. The file
		// name is sent only in the Content-Disposition header, so names needs at least one entry.
		URL url=new URL(path);
		
        // 打开Http连接
		HttpURLConnection conn=(HttpURLConnection)url.openConnection();
		
      //设置通用的请求属性  
        conn.setRequestProperty("Content-length", "" + img.length);  
        // 设置http连接请求的头
        conn.setRequestMethod("POST");
        
        /*
         * Output流使用完之后必须调用flush()方法或者close()方法，
         * 否则就可能导致缓存中的数据无法完全写入套接字。传统的方法中，开发者很容易忽略这一点。 
         */  
        conn.setDoOutput(true);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "multipart/form-data");
        conn.setRequestProperty("Content-Disposition", "filename="+names[0]);
        conn.setRequestProperty("Connection", "Keep-Alive");
        
        // 建立连接，写入图片数据
        conn.connect();
        
        OutputStream out=conn.getOutputStream();
        out.write(img);
        
        // The output stream is closed before the response code is read, so the whole image is sent
        // first.
        out.close();
	  
        // On status 200 only the first line of the reply is returned; any other status gives null.
        if(200==conn.getResponseCode())
        {
        	BufferedReader bff=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
            String result=bff.readLine();
            bff.close();
        	return result;
        }else{
           return null;
        }
    }  
	
	/**
	 * 
	 * 获取车辆图标标识
	 * 
	 * @param curState
	 *            其他
	 * @param veo
	 *            速度
	 * 
	 * @return state==> 0：行驶，1：停驶，2：不在线，3：超速报警，4：停车报警，5:停车超时
	 */
	public static int getIconState(String curState,float veo){
		// Status text is checked in order: offline or dropped gives 2, stop timeout gives 4, and
		// the speed-alarm substring gives 3. Otherwise, or when curState is null, a speed above
		// 0.5 gives 0 and anything lower gives 1. For example, "掉线" at speed 60 gives 2, and null
		// at speed 0.3 gives 1.
		int state = -1;
		if(curState!=null){
			if(curState.indexOf("不在线")>=0||curState.indexOf("掉线")>=0){
				state = 2;
			}else if(curState.indexOf("停车超时")>=0){
				state = 4;
			}else if(curState.indexOf("速报警")>=0){
				state = 3;
			}else{
				if(veo>0.5){
					state = 0;
				}else{
					state = 1;
				}
			}
			if(state!=4&&state!=3){
				if(curState.indexOf("停车超时")>=0){
					state = 5;
				}
			}
		}else{
			if(veo>0.5){
				state = 0;
			}else{
				state = 1;
			}
		}
		return state;
	}
	/**
	 * 根据角度转换成标准角度
	 * 
	 * @param direction
	 * @return
	 */
	public static int getDiscriptionInt(int direction) {
		// Integer division truncates toward zero: 100 gives 90, 359 gives 315 and 44 gives 0.
		return (direction / 45) * 45;
	}

	/**
	 * 获取车辆方向的图标
	 * @param state 车辆当前状态0:"green",1:"red",2:"yellow",3:"pink",4:"blue",5:"gray",6:"stopalarm"
	 * @param direction 车辆当前方向 0:正北,90:正东,180:正南,270:正西
	 * @return
	 */
	public static String getVhcIcon(int state,int direction) {
		
		String name = null;
		// The heading is rounded down to a multiple of 45 as in getDiscriptionInt, which gives
		// names such as green_90.
		direction = (direction / 45) * 45;
		// States above 200 are lowered by 100 before matching. Any state outside 0 to 6 after
		// that, such as 7, falls to the red icon with the heading.
		if(state>200){
			state = state - 100;
		}
		
		if(state==0){//行驶 : green 
			name = "green_"+direction;
		}else if(state==1){//静止 红色
			name = "red_"+direction;
		}else if(state==2){//不在线 黄色
			name = "yellow_"+direction;
		}else if(state==3){//超速报警 粉色
			name = "pink_"+direction;
		}else if(state==4){//停车超时 蓝色
			name = "blue_"+direction;
		}else if(state==5){
			name = "gray_"+direction;
		}else if(state==6){
			// State 6 has a single icon with no heading suffix.
			name = "stopalarm";
		}else{
			name = "red_"+direction;
		}
		return name;
	}
	/**
	 * 返回方向
	 * @param direction
	 * @param veo
	 * @return
	 */
	public static String getDiscriptionString(int direction,float veo) {
		String disp = "";
		// A speed of zero or below always reads as stopped. Otherwise, exactly 0, 90, 180 and 270
		// give the due directions and the open ranges between them give diagonals, so 45 gives 东北.
		// A heading of 360 or more, or a negative one, leaves an empty string.
		if (veo > 0) {
			if (direction == 0) {
				disp = "正北";
			} else if (direction == 90) {
				disp = "正东";
			} else if (direction > 0 && direction < 90) {
				disp = "东北";
			} else if (direction == 180) {
				disp = "正南";
			} else if (direction > 90 && direction < 180) {
				disp = "东南";
			} else if (direction == 270) {
				disp = "正西";
			} else if (direction > 180 && direction < 270) {
				disp = "西南";
			} else if (direction > 270 && direction < 360) {
				disp = "西北";
			}
		} else {
			disp = "停止";
		}
		return disp;
	}
	public static String getDrawableName(Vehicle vehicle){
		// Falls back to red_0 if reading the vehicle or building the name throws, for example for
		// a null vehicle.
		String directionName="red_0";
		try {
			directionName=UtilData.getVhcIcon(UtilData.getIconState(vehicle.getCstate(), vehicle.getVeo()),UtilData.getDiscriptionInt(vehicle.getDirect())) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
			
		System.out.println("图标名称:"+directionName);
		return directionName;
	}

	
}
