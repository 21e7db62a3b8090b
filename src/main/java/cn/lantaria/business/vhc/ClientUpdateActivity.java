/*
 * Shows a form pre-filled with a client's name, address and phone from the launching intent, and
 * sends the edited values to a server update action. Submitting checks company name, phone and
 * address in that order and stops at the first failure. A valid form shows a spinner and hands a
 * Handler and the dialog to a ProgressThread. The Handler builds the request, reads the JSON
 * reply, and dismisses the dialog carried in its message. On success it returns RESULT_OK with a
 * clientUpdate extra and closes with a slide-out animation.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

public class ClientUpdateActivity extends Activity {
	private EditText etCompanyName;
	private EditText etPhone;
	private EditText etAddress;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the add-client layout, changing only the title text to the update string.
		setContentView(R.layout.layout_client_add);
		TextView tvClient = (TextView)findViewById(R.id.tv_client_add);
		tvClient.setText(this.getResources().getString(R.string.tv_client_update));
		final Intent intent=getIntent();
		// Defaults to 0 when the extra is absent, and that 0 is still sent as client.id.
		final int clientId=intent.getIntExtra("clientId",0);
		etCompanyName=(EditText)findViewById(R.id.etCompanyName);
		etPhone=(EditText)findViewById(R.id.etPhone);
		etAddress=(EditText)findViewById(R.id.etAddress);
		
		//获取客户基本信息
		final String clientName=intent.getStringExtra("clientName");
		final String address=intent.getStringExtra("clientAddress");
		final String phone=intent.getStringExtra("clientPhone");
		//将客户基本信息显示到相应的Text中
		if(clientName!=null){
			etCompanyName.setText(clientName);
		}
		if(address!=null){
			etAddress.setText(address);
		}
		if(phone!=null){
			etPhone.setText(phone);
		}
		
		
			System.out.println("clientId:"+clientId);
			
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.pull_left_in);
			}
		});
		findViewById(R.id.btnClientAdd_finish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String companyName=etCompanyName.getText().toString().trim();
				// The checks are nested, so only the first failing field's toast appears; an empty
				// name with an empty phone shows just the name message.
				if(companyName.equals("")){
					new ToastThread("企业名称不能为空", ClientUpdateActivity.this, 1).start();
				}else if(companyName.length()>16){
					new ToastThread("输入的企业名称过长,请控制在16字符以内", ClientUpdateActivity.this, 1).start();
				}else {
					String phone = etPhone.getText().toString().trim();
					if(phone.equals("")){
						new ToastThread("电话不能为空", ClientUpdateActivity.this, 1).start();
					}else if (phone.length() > 11) {
						new ToastThread("输入的电话号码过长,请控制在12字符以内", ClientUpdateActivity.this, 1).start();
					} else {
						// Declared final so the Handler can use this already-trimmed value; name
						// and phone are re-read from their fields inside the Handler instead.
						final String address = etAddress.getText().toString().trim();
						if(address.equals("")){
							new ToastThread("地址不能为空", ClientUpdateActivity.this, 1).start();	
						}else if (address.length() > 50) {
							new ToastThread("您输入的地址过长,请控制在50字符以内", ClientUpdateActivity.this, 1).start();
						}else {
							final ProgressDialog pd = new ProgressDialog(ClientUpdateActivity.this);
							pd.setMessage(ClientUpdateActivity.this.getResources().getString(R.string.SUBMIT));
							pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pd.show();
							
							final Handler handler=new Handler() {
								@Override
								public void handleMessage(Message message) {
									List<NameValuePair> pairs=new ArrayList<NameValuePair>();
									// Concatenating with an empty string turns the int id into
									// text for the form pair.
									pairs.add(new BasicNameValuePair("client.id",clientId + ""));
									pairs.add(new BasicNameValuePair("client.compyname", etCompanyName.getText().toString().trim()));
									pairs.add(new BasicNameValuePair("client.phone", etPhone.getText().toString().trim()));
									pairs.add(new BasicNameValuePair("tableName", "client"));
									pairs.add(new BasicNameValuePair("client.officeaddrs", address));
									boolean flag = false;
									String resultMsg;
									try {
										System.out.println(" path.update : https://api.example/synthReports/mobile_to_synth/mobileTosynthAction_update.action");
										String result = HttpUtil.post("https://api.example/synthReports/mobile_to_synth/mobileTosynthAction_update.action", pairs);
										System.out.println("update client : " + result);
										// A null reply from HttpUtil.post is reported as a network
										// problem rather than a failed update.
										if(result!=null) {
											try {
												JSONObject json = new JSONObject(result);
												// getBoolean throws JSONException when flag is
												// missing or not a boolean, which sends control to
												// the re-login branch below.
												flag = json.getBoolean("flag");
												if (flag) {
													new ToastThread("修改客户成功", ClientUpdateActivity.this, 1).start();
													Intent intent = new Intent();
													intent.putExtra("clientUpdate", flag);
													// The result is set before finish so the calling
													// activity receives clientUpdate in its
													// onActivityResult.
													setResult(RESULT_OK, intent);
													finish();
													overridePendingTransition(0,R.anim.pull_left_in);
												} else {
													// On a false flag the server's msg text is shown as
													// is.
													resultMsg = json.getString("msg");
													new ToastThread(resultMsg, ClientUpdateActivity.this, 1).start();
												}
											} catch (JSONException e) {
												// A reply that cannot be parsed shows no toast; it
												// re-runs the login and stores the result in
												// UtilData.loginResult.
												UtilData.loginResult = UtilData.login();
											}
										}else{
											new ToastThread("请确保您的网络是否正常", ClientUpdateActivity.this, 1).start();
										}
									} catch (Exception e) {
										new ToastThread("修改客户失败", ClientUpdateActivity.this, 1).start();
									}
									// The dialog is taken from the message rather than the
									// captured local, so whoever sends the message must put the
									// dialog in obj.
									ProgressDialog pd = (ProgressDialog) message.obj;
									pd.dismiss();
									super.handleMessage(message);
								}
							};
							new ProgressThread(handler, pd).start();
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(0,R.anim.pull_left_in);
                break;
        default:
                break;
		}
		// Returning false leaves the key event unconsumed even though the activity has already
		// been finished.
		return false;
	}
}
