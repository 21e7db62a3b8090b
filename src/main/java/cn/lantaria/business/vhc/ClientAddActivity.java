/*
 * Collects a client's company name, phone and address, checks them in that order, and submits them
 * to the reports server while a spinner dialog is shown. The submission runs in a Handler built
 * inside the click listener and handed, together with the dialog, to ProgressThread. The handler
 * posts the form and reads the JSON reply. It then either finishes the screen with RESULT_OK or
 * shows the server's message. The back button and the back key both close the screen with the same
 * slide animation.
 */
package cn.lantaria.business.vhc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 增加客户
 */
public class ClientAddActivity extends Activity{

	/**
	 * These fields are bound on each tap of the finish button rather than in onCreate.
	 */
	private EditText etCompanyName;
	private EditText etPhone;
	private EditText etAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_client_add);

		// 设置自定义标题栏的返回按钮
		Button btnBack = (Button) findViewById(R.id.back);
		// 返回按钮 的点击事件
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
		
		// 完成的点击事件
		findViewById(R.id.btnClientAdd_finish).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//企业名称不能为空
					
				etCompanyName = (EditText)findViewById(R.id.etCompanyName);
				etPhone = (EditText)findViewById(R.id.etPhone);
				etAddress = (EditText)findViewById(R.id.etAddress);
				final String companyName = etCompanyName.getText().toString().trim();
				// Only the first failing rule is reported. Lengths are counted after trimming, so
				// a 16-character name passes and a 17-character one is rejected.
				if(companyName.equals("")){
					ToastThread toastThread = new ToastThread("企业名称不能为空",ClientAddActivity.this,Toast.LENGTH_LONG);
					toastThread.start();
				}else if(companyName.length()>16){
					ToastThread toastThread = new ToastThread("输入的企业名称过长,请控制在16字符以内",ClientAddActivity.this,Toast.LENGTH_LONG);
					toastThread.start();
				}else{
					final String phone = etPhone.getText().toString().trim();
					if(phone.equals("")){
						ToastThread toastThread = new ToastThread("电话不能为空",ClientAddActivity.this,Toast.LENGTH_LONG);
						toastThread.start();
					}else if(phone.length()>11){
						ToastThread toastThread = new ToastThread("输入的电话号码过长,请控制在12字符以内",ClientAddActivity.this,Toast.LENGTH_LONG);
						toastThread.start();
					}else{
						final String address = etAddress.getText().toString().trim();
						if(address.equals("")){
							ToastThread toastThread = new ToastThread("地址不能为空",ClientAddActivity.this,Toast.LENGTH_LONG);
							toastThread.start();
						}else if(address.length()>50){
							ToastThread toastThread = new ToastThread("您输入的地址过长,请控制在50字符以内",ClientAddActivity.this,Toast.LENGTH_LONG);
							toastThread.start();
						}else {
							
							// The same dialog is also given to ProgressThread, and the handler
							// dismisses whichever dialog arrives in msg.obj.
							final ProgressDialog pd = new ProgressDialog(ClientAddActivity.this);
							// pd提示内容
							pd.setMessage(getResources().getString(R.string.SUBMIT));
							pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.show();
							// 提交客户信息并处理返回结果
							@SuppressLint("HandlerLeak")
							Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									
									// The values were captured as final locals at tap time, so
									// later edits in the form do not change what is sent.
									List<NameValuePair> ld = new ArrayList<NameValuePair>();
									ld.add(new BasicNameValuePair("client.compyname", companyName));
									ld.add(new BasicNameValuePair("client.phone",phone));
									ld.add(new BasicNameValuePair("tableName","client"));
									ld.add(new BasicNameValuePair("client.officeaddrs", address));
									
									String result;
									try {
										result = HttpUtil
												.post(
														"http://reports.example/synthReports/mobile_to_synth/mobileTosynthAction_add.action",
														ld);
										if (result != null) {
											// 结果json对象
											try{
												// A reply that is not JSON, or that lacks flag, or
												// that lacks msg when flag is false, throws
												// JSONException. That case triggers a fresh login
												// stored in UtilData.loginResult, and no toast is
												// shown.
												JSONObject json = new JSONObject(result);
												// 添加是否成功
												boolean flag = json.getBoolean("flag");
												if (flag) {
													ToastThread toastThread = new ToastThread("添加客户成功",ClientAddActivity.this,Toast.LENGTH_LONG);
													toastThread.start();
													Intent intent = new Intent();
													intent.putExtra("clientAdd", flag);
													setResult(RESULT_OK,intent);
													finish();
													overridePendingTransition(0,R.anim.pull_left_in);
												} else {
													String resultMsg = json.getString("msg");
													ToastThread toastThread = new ToastThread(resultMsg,ClientAddActivity.this,Toast.LENGTH_LONG);
													toastThread.start();

												}
											}catch(JSONException e)
											{
												//重新登录
												UtilData.loginResult = UtilData.login();
											}
										}else{
											ToastThread toastThread = new ToastThread("请确保您的网络是否正常",ClientAddActivity.this,Toast.LENGTH_LONG);
											toastThread.start();
										}
									} catch (Exception e) {
										// Network or other runtime errors show this failure toast,
										// and the dialog is still dismissed below.
										ToastThread toastThread = new ToastThread("添加客户失败",ClientAddActivity.this,Toast.LENGTH_LONG);
										toastThread.start();
									}
									
									// The message sent to this handler must carry the dialog as
									// obj; a null obj would throw here.
									ProgressDialog pd = (ProgressDialog) msg.obj;
									pd.dismiss();
									super.handleMessage(msg);
								}
							};
							ProgressThread progressThread = new ProgressThread(handler,pd);
							progressThread.start();
							
						}
					}
				} 
			}
		});
	}
	
		
	// 响应物理返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}

		// Every key, back included, is reported as not consumed.
		return false;
	}
	
}
