/*
 * Collects a new group's name, user count and vehicle count, plus a client chosen in
 * VhcClientActivity, and posts them as form pairs to the server's add action. The client button
 * starts VhcClientActivity for a result, and onActivityResult stores the returned clientId and
 * clientName; submission is refused while clientId is still 0. The finish button validates the
 * fields, shows a spinner and hands a Handler and the dialog to ProgressThread. The handler sends
 * the request and reads a JSON reply with a boolean "flag"; on success it returns RESULT_OK with a
 * "groupAdd" extra and closes.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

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

public class GroupAddActivity extends Activity {

	/**
	 * Stays 0 until a client is returned, and 0 is the value that blocks submission.
	 */
	private int clientId; // 选择的客户ID
	private String clientName;// 选择的客户名称

	private EditText etGroupName;// 分组名称
	private EditText edGroupUserNumber;// 用户数量
	private EditText edGroupVhcNumber;// 车辆数量

	private Button btnClient;// 客户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_group_add);
		this.findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						finish();
						overridePendingTransition(0,R.anim.pull_left_in);
					}
				});
		this.findViewById(R.id.btnGroupAdd_finish).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The three fields are looked up again on each click; handleMessage later reads
				// their text through these same fields.
				etGroupName = (EditText) findViewById(R.id.edGroupName);// 分组名称
				edGroupUserNumber = (EditText) findViewById(R.id.edGroupUserNumber);// 用户数量
				edGroupVhcNumber = (EditText) findViewById(R.id.edGroupVhcNumber);// 车辆数量
				String groupName=etGroupName.getText().toString().trim();
				// Checks run in order: name, user count, vehicle count, client. Only the first
				// failure is toasted and nothing is sent. Lengths are measured after trimming, so
				// "  ab  " counts as 2 characters.
				if (groupName.equals("")) {// 分组名称不能为空
					new ToastThread("分组名称不能为空", GroupAddActivity.this,
							1).start();
				}else if(groupName.length() > 16){
					new ToastThread("输入的分组名称过长,请控制在16字符以内", GroupAddActivity.this,
							1).start();
				}else {
					// The user count is checked only for being empty and for length, so "12" and
					// "abc" both pass.
					String userNumber=edGroupUserNumber.getText().toString().trim();
					if (userNumber.equals("")){
						new ToastThread("用户数量", GroupAddActivity.this,
								1).start();
					}else if(userNumber.length()>10){
						new ToastThread("输入的用户数量过长,请控制在16字符以内",
								GroupAddActivity.this, 1)
								.start();
					}else{
						String vhcNumber=edGroupVhcNumber.getText().toString().trim();
						if(vhcNumber.equals("")){
							new ToastThread("车辆数量", GroupAddActivity.this,
									1).start();
						}else if(vhcNumber.length()>10){
							new ToastThread("输入的车辆数量过长,请控制在16字符以内",
									GroupAddActivity.this, 1)
									.start();
						}else{
							if(clientId==0){
								new ToastThread("请选择客户", GroupAddActivity.this, 1).start();
							}else{
								// The dialog is shown before the thread starts and is dismissed at
								// the end of handleMessage on every path, because the JSON catch
								// does not rethrow.
								final ProgressDialog pd = new ProgressDialog(GroupAddActivity.this);
								pd.setMessage(GroupAddActivity.this.getResources().getString(R.string.SUBMIT));
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.show();
								Handler handler = new Handler(){
									public void handleMessage(Message msg) {
										// Values are read again from the edit texts when the
										// message is handled, not taken from the validated locals.
										// userId carries clientId as a decimal string, for example
										// 7 becomes "7".
										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
										nameValuePairs.add(new BasicNameValuePair("group.groupName",etGroupName.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("group.userCount",edGroupUserNumber.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("tableName","group"));
										nameValuePairs.add(new BasicNameValuePair("group.vhcCount",edGroupVhcNumber.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("userId",String.valueOf(clientId)));
										String s = HttpUtil.post("http://reports.example/synthReports/mobile_to_synth/mobileTosynthAction_add.action", nameValuePairs);
										// A null reply is reported as a network problem.
										if (s != null) {
											try {
												JSONObject jsonobject = new JSONObject(s);
												// getBoolean throws JSONException when "flag" is
												// missing or is not a boolean. The catch then calls
												// UtilData.login and stores its result, and shows no
												// toast.
												boolean flag = jsonobject.getBoolean("flag");
												if (flag) {
													new ToastThread("添加分组成功", GroupAddActivity.this,1).start();
													Intent mIntent = new Intent();
													mIntent.putExtra("groupAdd", flag);
													// The result is set before finish so the caller
													// receives RESULT_OK with groupAdd=true.
													GroupAddActivity.this.setResult(RESULT_OK, mIntent);
													finish();
													overridePendingTransition(0,R.anim.pull_left_in);
												}else{
													String resultMsg=jsonobject.getString("msg");//其他异常
													new ToastThread(resultMsg,GroupAddActivity.this,1).start();
												}
											} catch (JSONException e) {
												UtilData.loginResult = UtilData.login();
											}
										}else{
											new ToastThread("请确保您的网络是否正常",GroupAddActivity.this, 1).start();
										}
										// Expects msg.obj to be the ProgressDialog; this local
										// shadows the outer pd.
										ProgressDialog pd = (ProgressDialog)msg.obj;
										pd.dismiss();
										super.handleMessage(msg);
									}
								};
								new ProgressThread(handler,pd).start();
							}
						}
					}
				}
			}
		});
		btnClient = (Button) findViewById(R.id.btnGroupAllClient);
		btnClient.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(GroupAddActivity.this,
						VhcClientActivity.class), 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

	}

	/**
	 * clientId is overwritten whenever a RESULT_OK reply with data arrives. If the extras lack
	 * "clientId", getInt yields 0, which blocks submission again, and the button label is left
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			clientId = bundle.getInt("clientId");
			clientName = bundle.getString("clientName");
			if (clientId != 0 && clientName != null) {
				btnClient.setText(clientName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back finishes with the same exit animation as the back view. Every key returns false, so
	 * none is reported as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(0,R.anim.pull_left_in);
				break;
			default:
				break;
		}
		return false;
	}

}
