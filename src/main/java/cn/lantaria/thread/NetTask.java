/*
 * Runs one form POST on its own thread and hands the response string to a Handler. The caller must
 * call start(). The Handler then receives a Message whose obj is the body, or null on any failure,
 * on the thread that owns the Handler's looper.
 */
package cn.lantaria.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import android.os.Handler;
import android.os.Message;

import cn.lantaria.util.HttpUtil;

/**
 * 网络请求线程：以表单POST参数，结果(或null)交给handler
 */
public class NetTask extends Thread {
	private String url;
	private Handler handler;
	private Map<String, String> params;

	public NetTask(String url, Handler handler, Map<String, String> params) {
		this.url = url;
		this.handler = handler;
		this.params = params;
	}

	@Override
	public void run() {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		if (params != null) {
			// Map iteration order decides the parameter order in the body.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}
		}
		Message msg = new Message();
		msg.obj = HttpUtil.post(url, pairs);
		handler.sendMessage(msg);
	}
}
