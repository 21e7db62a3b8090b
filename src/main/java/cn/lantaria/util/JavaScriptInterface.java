/*
 * Lets script in a web page open the given Activity for a device. startDetail puts the device id
 * and type into the Intent and starts the Activity for a result with request code 1, so the result
 * comes back to context.
 */
package cn.lantaria.util;

import android.app.Activity;
import android.content.Intent;

public class JavaScriptInterface {
	private Activity context = null;
	//要启动的Activity类
	private Class<? extends Activity> clazz=null;
	
	public JavaScriptInterface(Activity context, Class<? extends Activity> clazz) {
		this.context = context;
		this.clazz=clazz;
	}
	/**
	 * javascript回调Java
	 * @param deviceID 设备编号
	 * @param type 回调的类型
	 */
	public void startDetail(int deviceID , int type) {
		System.out.println("JS Call Java Interface...");
		
		Intent intent=new Intent();
		intent.putExtra("type", type);
		intent.putExtra("id", deviceID);
		// The whitch extra is always -1 on this path.
		intent.putExtra("whitch", -1);
		intent.setClass(context, clazz);
		context.startActivityForResult(intent, 1);
	}

}
