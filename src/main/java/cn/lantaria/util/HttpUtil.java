/*
 * Sends HTTP requests through HttpURLConnection and turns every failure into a null or false
 * result. The three public POST methods differ only in the charset used for the form body, and all
 * go through send. send encodes the parameters and writes them with a fixed length. It then
 * decodes a 200 response with the charset named in its Content-Type, found by responseCharset.
 */
package cn.lantaria.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Http请求工具类，所有方法出错时返回null(或false)，不抛出受检异常
 */
public class HttpUtil {
	/** 连接超时 */
	private static final int CONNECT_TIMEOUT = 10 * 1000;
	/** 读取超时 */
	private static final int READ_TIMEOUT = 20 * 1000;

	/**
	 * 以POST方式请求完整的url(参数已在url中)
	 * 
	 * @param url
	 * @return 返回内容，失败时为null
	 */
	public static String queryStringForPost(String url) {
		// With null params the body is empty, so the request carries only what is already in the
		// url.
		return send(url, null, "UTF-8");
	}

	/**
	 * 以POST方式提交表单，UTF-8编码
	 * 
	 * @param url
	 * @param params 可为null
	 * @return 返回内容，失败时为null
	 */
	public static String post(String url, List<NameValuePair> params) {
		return send(url, params, "UTF-8");
	}

	/**
	 * 以POST方式提交表单，GBK编码
	 * 
	 * @param url
	 * @param params 可为null
	 * @return 返回内容，失败时为null
	 */
	public static String postToGBK(String url, List<NameValuePair> params) {
		return send(url, params, "GBK");
	}

	/**
	 * url是否可以访问
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isArrrive(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// No request method is set, so this is a plain GET. Any status other than 200 counts
			// as unreachable.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			System.out.println("isArrrive:" + e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 发送POST请求，参数按顺序以charset编码为表单
	 */
	private static String send(String url, List<NameValuePair> params,
			String charset) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (NameValuePair pair : params) {
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(pair.getName(), charset));
					body.append('=');
					// A null value still yields "name=", so the key is sent with an empty value.
					if (pair.getValue() != null) {
						body.append(URLEncoder.encode(pair.getValue(), charset));
					}
				}
			}
			// URLEncoder output is pure ASCII, so the US-ASCII bytes are exact and their count is
			// the content length.
			byte[] data = body.toString().getBytes("US-ASCII");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + charset);
			// The length set here must match the bytes written next; fixed-length mode streams the
			// body rather than buffering it.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// A non-200 response returns null without its body being read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			return new String(bytes.toByteArray(),
					responseCharset(conn.getContentType()));
		} catch (Exception e) {
			System.out.println("HttpUtil:" + url + ":" + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 取返回头中的编码，没有时为UTF-8 */
	private static String responseCharset(String contentType) {
		if (contentType != null) {
			// The lowercased copy is used only to find the position. The slice is taken from the
			// original string, so the charset keeps its case.
			int index = contentType.toLowerCase().indexOf("charset=");
			if (index != -1) {
				// This skips the 8 characters of "charset=". For text/html; charset="GBK"; x=1 the
				// slice is "GBK"; x=1, which is cut at the semicolon and unquoted to GBK.
				String charset = contentType.substring(index + 8);
				int end = charset.indexOf(';');
				if (end != -1) {
					charset = charset.substring(0, end);
				}
				charset = charset.replace("\"", "").trim();
				if (charset.length() > 0) {
					return charset;
				}
			}
		}
		return "UTF-8";
	}
}
