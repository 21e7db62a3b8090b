/*
 * Turns vehicle records into map marker entries and exchanges data with the GPS server. addMarker
 * picks each vehicle's icon in three steps: getIconState gives a colour code from status text,
 * speed and report age; getDiscriptionInt snaps the heading to 45 degrees; getVhcIcon joins the
 * two into a drawable name. That name is resolved through the Activity stored by
 * setGpsMobileService, which must be called first. query posts a Base64-encoded request to the
 * static url, and parseXML feeds an XML reply to a SAX handler.
 */
package cn.lantaria.business.service;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.UtilDate;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 接口中的所有数据的url获取功能集合
 */
public class WebGpsMobileService {
	/**
	 * Supplies the Resources used to turn icon names into drawable ids, and stays null until
	 * setGpsMobileService is called.
	 */
	private static Activity monitor;
	/**
	 * query appends the interface name directly to this value, so it must be set first and must
	 * carry any trailing slash itself.
	 */
	public static String url;
	
	public static void setGpsMobileService(Activity activity)
	{
		WebGpsMobileService.monitor =activity;
	}


	/**
	 * 为可选车辆生成车辆标记
	 */
	public static void addMarker(List<Vehicle> selectVehicles,
			List<VhcMarker> vhcMarkers,MarkerItemOverlay overlay,int type) {
         if(selectVehicles!=null&&selectVehicles.size()>0)
         {
        	 for (int i = 0; i < selectVehicles.size(); i++) {
        		Vehicle vehicle = selectVehicles.get(i);
				// This value is kept when any call inside the try throws, so a vehicle with
				// unusable data still gets a red icon with heading 0.
				String iconName = "red_0";
				try
				{
					iconName= getVhcIcon(
				      WebGpsMobileService.getIconState(vehicle.getCstate(), vehicle.getVeo(),UtilDate.yyyy_MM_dd_HH_mm_ss(vehicle.getRecvtime())), 
					  WebGpsMobileService.getDiscriptionInt(vehicle.getDirect())
						);
				}
				catch(Exception e)
				{
					;
				}
     			// The icon name is resolved at runtime to a drawable in package cn.lantaria. For
     			// example, state 0 with direction 90 looks up green_90.
     			int resID =  monitor.getResources().getIdentifier(iconName, "drawable", "cn.lantaria");
				Drawable marker = monitor.getResources().getDrawable(resID);
				marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
			   if(vehicle!=null)
			   {
				   Double lat = 0.0, lng = 0.0;
					if(vehicle.getLat()!=null)
						lat = vehicle.getLat()*1E6;
					if(vehicle.getLng()!=null)
						lng = vehicle.getLng()*1E6;
					String msg="时间："; 
					if(vehicle.getRecvtime()!=null&&!"".equals(vehicle.getRecvtime().trim()))
					 msg=msg+vehicle.getRecvtime()+"\n";
					else
					 msg=msg+" 无时间信息 \n"; 
					 
					if(vehicle.getVeo()!=null)
						msg=msg+"速度："+vehicle.getVeo()+"\n";
					else
						msg=msg+"速度："+"无速度信息"+"\n";
					
					// The raw heading is passed here without rounding, so only exact multiples of
					// 45 get a compass name; a direct of 100 yields an empty label.
					if(vehicle.getAv()!=null&&vehicle.getDirect()!=null&&vehicle.getVeo()!=null)
						msg=msg+"方向："+getDiscriptionString(vehicle.getDirect(),vehicle.getVeo())+"\n";
					else
						msg=msg+"方向："+"无方向信息"+"\n";	

					msg=msg+"油量："; 
					if(vehicle.getOil()!=null)
						msg=msg+vehicle.getOil()+"\n";
					else
					 msg=msg+"\n"; 
					
					msg=msg+"温度：";
					if(vehicle.getTemperature()!=null)
						msg=msg+vehicle.getTemperature()+"\n";
					else
					 msg=msg+"\n";
					 
				    if(vehicle.getCstate()!=null&&!"".equals(vehicle.getCstate().trim()))
				    	msg=msg+"状态："+vehicle.getCstate()+"\n";
					else
				    	msg=msg+"状态："+"无状态信息"+"  \n";
			   
				   String posinfo="地址：";
				   
				   posinfo=posinfo+(vehicle.getPosinfo()==null||vehicle.getPosinfo().trim().equals("")?"无位置信息":vehicle.getPosinfo().trim());
				       msg=msg+posinfo;
				       
				   VhcMarker vm = new VhcMarker();
				   vm.setVhcId(vehicle.getId());
				   vm.setVhcCode(vehicle.getName());
				   vm.setMarkerId(resID);
				   // Only the id, name and drawable id reach the caller, and the list is appended
				   // to rather than cleared.
				   vhcMarkers.add(vm);
			   }
			}
         }
	}
	
    /**
     * 封装串后返回post结果
     */
    public static  String query(String vhcIds)
    {
    	// The request is built as positionlast&ids, and its UTF-8 bytes are then Base64-encoded so
    	// it travels as the single sid parameter. If encoding fails, the plain string is sent
    	// instead.
    	String queryString = GpsEvent.positionlast+"&"+vhcIds;
    	try {
			queryString = Base64.encode(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			;
		}
    	return 
    	HttpUtil.queryStringForPost(url+"GpsMobileInterface?sid="+queryString);
    }
    
	/**
	 * xml数据格式字符串解析
	 * @param src xml格式字符串
	 * @param handler sax处理器
	 */
	public static void parseXML(String src,DefaultHandler handler) {
		StringReader read = new StringReader(src);
		InputSource source = new InputSource(read);
		// 创建一个解析xml的工厂对象
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp;
		try {
			// 解析xml
			sp = spf.newSAXParser();
			// 得到读取xml文件的对象
			XMLReader xr = sp.getXMLReader();
			// 禁止加载外部实体，解析器不支持时忽略
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				;
			}
			// 设置处理助手
		    xr.setContentHandler(handler);
		    // Results arrive only through the handler's callbacks. Configuration, parse and IO
		    // errors are printed and swallowed, so the caller may be left with a partly filled
		    // handler.
		    xr.parse(source);
		}catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static int getIconState(String state, float veo,Date d) {
		// Code 10 marks a last report more than ten minutes old, and getVhcIcon maps it to a gray
		// icon. A null date skips the age check.
		int s = 10;
		boolean isTimeout=false;
		
		if(d!=null)
		{
			Date nowTime=new Date();
			long timeout=60*10*1000;//10分钟
			if((nowTime.getTime()-d.getTime())>timeout)
			{
				isTimeout=true;
				s=10;
			}
		}
		
		if(isTimeout==false)
		{
			if (state!=null)
			{
				// The checks run in order: offline text beats parking timeout, which beats speed
				// alarm. When none of them match, a speed above 0.5 gives 0 (moving) and anything
				// else gives 1.
				if (state.indexOf("不在线") >= 0 || state.indexOf("掉线") >= 0) {
					s = 2;
				} else if (state.indexOf("停车超时") >= 0) {
					s = 4;
				}else if (state.indexOf("速报警") >= 0) {
					s = 3;
				} else if (veo > 0.5) {
					s = 0;
				} else {
					s = 1;
				}
				// This is reached only when the parking-timeout text also matched the offline
				// check, so a state containing both 掉线 and 停车超时 ends as 5 instead of 2.
				if (s != 4 && s != 3 && state.indexOf("停车超时") >= 0)
					s = 5;
			}
			else {
				if (veo > 0.5) {
					s = 0;
				} else {
					s = 1;
				}
			}
		}
		return s;
	}

	/**
	 * 颜色前缀  和箭头角度
	 */
	public static String getVhcIcon(int runstate, int dir) {
		String pngicon;
		// Codes above 200 are shifted down by 100. For example, 201 becomes 101, which still falls
		// to the gray default.
		if (runstate > 200)
			runstate = runstate - 100;
		if (runstate == 0) {
			pngicon = "green_"+dir;
		} else if (runstate == 1) {
			pngicon = "red_"+dir;
		} else if (runstate == 2) {
			pngicon = "yellow_"+dir;
		} else if (runstate == 3) {
			pngicon = "pink_"+dir;
		} else if (runstate == 4) {
			pngicon = "blue_"+dir;
		} else if (runstate == 5) {
			pngicon = "gray_"+dir;
		} else if(runstate == 6){
			
			pngicon="stopalarm";
		}
		else {
			pngicon = "gray_"+dir;
		}
		return pngicon;
	}
	
	 
	  public static String getDiscriptionString(int dir,float veo)
	  {
		  // A speed of zero or less always reads as stopped, whatever the heading. A moving
		  // vehicle whose heading is not an exact multiple of 45 falls through to an empty string.
		  if(veo>0)
		  {
			  if(dir == 0)
				  return "正北";
			  else if (dir == 45)
			  	  return "东北";
			  else if (dir == 90)
				  return "正东";
			  else if  (dir==135)
				  return "东南";
			  else if (dir==180)
				  return "正南";
			  else if (dir==225)
			      return  "西南";
			  else if (dir==270)
				  return "正西";
			  else if (dir==315)
				  return "西北";
		  }else 
		  {
			  return "停止";
		  }
		  return "";
	  }
	  
	  public static int getDiscriptionInt(int dir)
	  {
		   // Integer division truncates toward zero before the value is scaled back, so 100
		   // becomes 90, 359 becomes 315 and -10 becomes 0.
		   return (dir/45)*45;
	  }
	
}
