/*
 * Parses strings in the pattern format into Date values. Null or empty input gives null, and
 * unparseable input is printed and also gives null.
 */
package cn.lantaria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期处理工具类
 */
public class UtilDate {

	public static String pattern = "yyyy-MM-dd HH:mm:ss";
	
	public static Date yyyy_MM_dd_HH_mm_ss( String dateSrc){
		Date dateDest=null;
		// A new formatter is made on every call, so it reads the current pattern, which is public
		// and can be reassigned.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		if(dateSrc==null||"".equals( dateSrc)){
			return null;
		}else{
			try {
				dateDest=formatter.parse(dateSrc);
			} catch (android.net.ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		}
		return dateDest;
	}
}
