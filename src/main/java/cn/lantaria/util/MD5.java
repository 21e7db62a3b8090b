/*
 * Turns a string's UTF-8 bytes into a lowercase hex MD5 digest.
 */
package cn.lantaria.util;

import java.security.MessageDigest;

/**
 * MD5加密
 */
public class MD5 {
	/**
	 * 取字符串(UTF-8)的MD5值
	 * 
	 * @param str
	 * @return 32位小写十六进制，出错时为null
	 */
	public String md5String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Setting bit 0x100 always gives three hex digits, and dropping the first keeps
				// any leading zero: 0x0a becomes "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
