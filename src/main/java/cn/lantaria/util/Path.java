/*
 * Server URL constants for the mobile client. Most are final and fixed when Path is loaded. The
 * logistics and ws URLs and GPSONLINE are plain static fields, so other code can reassign them at
 * runtime.
 */
package cn.lantaria.util;

public class Path {
	/**
	 * 服务器定位：
	 */
	private static final String PATH = "http://gps.example/synthReports/mobile_to_synth/mobileTosynthAction_";
	/**
	 * The host comes from the lantaria.logisticsServer system property, read once at class load,
	 * and a default is used when the property is unset. Both logistics URLs below are built on
	 * this host with port 89.
	 */
	private static final String LOGISTICE_SERVER="http://"+System.getProperty("lantaria.logisticsServer", "192.168.1.223")+":89/g_wuliu";
	public static final String SERVER="http://gps.example/synthReports";
	public static final String ADD =PATH+"add.action";//添加标注接口  
	public static final String DEL=PATH+"del.action";//删除标注接口  
	public static final String UPDATE=PATH+"update.action";//更新标注接口  
	public static final String LOGINSERVER=SERVER+"/reports_to_synth/zdyloginAction_autologin.action";//登录接口  
	public static final String IMGPATH = SERVER+"/imageUpload/";
	public static String LOGISTICE = LOGISTICE_SERVER+"/interface/interfaceAction_nailFind.action";
	
	public static String LOGISTICE_ISSUED = LOGISTICE_SERVER+"/interface/interfaceAction_issuedGoods.action";
	
	public static String WS =SERVER +"/mobile_to_synth/ws.jsp";//工时安全接口测试
	public static String UPDATE_WS=PATH+"ws.action";//工时安全接口
	/**
	 * The value of UtilData.address is copied once, when Path is first loaded. A later search that
	 * changes address does not update this string.
	 */
	public static String GPSONLINE="http://"+UtilData.address+":89/gpsonline/GpsMobileInterface?sid=";
}
