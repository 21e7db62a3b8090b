/*
 * Edits an existing group on the add-group layout: it reads the group id, name, counts and client
 * from the launching Intent, pre-fills the fields and retitles the screen. Validation matches the
 * add screen, and the client is re-picked through VhcClientActivity. Submission posts the same
 * pairs plus group.id to the update action through a Handler run by ProgressThread. Success
 * returns RESULT_OK with a "groupUpdate" extra. Unlike the add screen, any exception during the
 * request shows a failure toast.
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

public class GroupUpdateActivity extends Activity {

	private int groupId;     // 选择的分组id
	private String groupName;// 分组名称
	private String userCount;// 用户数量
	private String vhcCount; // 车辆数量

	private int cid; // 选择的客户ID
	private String cname;// 选择的客户名称


	private EditText etGroupName;//分组名称
	private EditText edGroupUserNumber;// 用户数量
	private EditText edGroupVhcNumber;// 车辆数量

	private Button btnClient;// 客户

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_group_add);
		// 获得传递的数据
		Intent intent =getIntent();
		// A missing "cid" extra yields 0, which keeps submission blocked until a client is picked.
		// The incoming name key is "cName", while the picker's result uses "clientName".
		cid=intent.getIntExtra("cid", 0);
		cname=intent.getStringExtra("cName");
		// Defaults to 0 when absent, and that 0 is still sent as group.id.
		groupId = intent.getIntExtra("groupId", 0);
		groupName = intent.getStringExtra("groupName");
		userCount = intent.getStringExtra("userCount");
		vhcCount = intent.getStringExtra("vhcCount");
		// Prints the received values to standard output.
		System.out.println("取得的时候："+groupId+"、"+groupName+"、"+userCount+"、"+vhcCount);

		// 设置分组的标题为“编辑分组”
		TextView tv_groupadd=(TextView)this.findViewById(R.id.tv_group_add);
		tv_groupadd.setText("编辑分组");
		// 显示原有的分组信息
		etGroupName=(EditText)findViewById(R.id.edGroupName);
		etGroupName.setText(groupName);


		edGroupUserNumber = (EditText) findViewById(R.id.edGroupUserNumber);
		edGroupUserNumber.setText(userCount);

		edGroupVhcNumber = (EditText) findViewById(R.id.edGroupVhcNumber);
		edGroupVhcNumber.setText(vhcCount);

		btnClient = (Button) findViewById(R.id.btnGroupAllClient);
		
		// The button shows the incoming client only when cid is non-zero and cname is not the
		// empty string. A null cname passes this test.
		if (cid != 0 && !"".equals(cname)){
			btnClient.setText(cname);
		}

		//设置事件，选择客户，跳转到VhcClientActivity
		btnClient.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(GroupUpdateActivity.this,
						VhcClientActivity.class), 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);

			}
		});

		//返回上一个activity
		findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						finish();//结束当前的activity回到上一个
						overridePendingTransition(0,R.anim.pull_left_in);//切换动画
					}
				});

		//点击完成
		findViewById(R.id.btnGroupAdd_finish).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// This local shadows the groupName field, which keeps the value received from the
				// Intent.
				String groupName=etGroupName.getText().toString().trim();
				if (groupName.equals("")) {// 分组名称不能为空
					new ToastThread("分组名称不能为空", GroupUpdateActivity.this,
							1).start();
				}else if(groupName.length() > 16){
					new ToastThread("输入的分组名称过长,请控制在16字符以内", GroupUpdateActivity.this,
							1).start();
				}else {
					// Same rules as the add screen: the text must be non-empty and at most 10
					// characters after trimming.
					String userNumber=edGroupUserNumber.getText().toString().trim();
					if (userNumber.equals("")){
						new ToastThread("用户数量", GroupUpdateActivity.this,
								1).start();
					}else if(userNumber.length()>10){
						new ToastThread("输入的用户数量过长,请控制在16字符以内",
								GroupUpdateActivity.this, 1)
								.start();
					}else{
						String vhcNumber=edGroupVhcNumber.getText().toString().trim();
						if(vhcNumber.equals("")){
							new ToastThread("车辆数量", GroupUpdateActivity.this,
									1).start();
						}else if(vhcNumber.length()>10){
							new ToastThread("输入的车辆数量过长,请控制在16字符以内",
									GroupUpdateActivity.this, 1)
									.start();
						}else{
							// cid is either the launch value or the one from the latest picker
							// result.
							if(cid==0){
								new ToastThread("请选择客户", GroupUpdateActivity.this, 1).start();
							}else{
								// The dialog is dismissed at the end of handleMessage whatever the
								// outcome, because both catches swallow their exceptions.
								final ProgressDialog pd = new ProgressDialog(GroupUpdateActivity.this);
								pd.setMessage(GroupUpdateActivity.this.getResources().getString(R.string.SUBMIT));
								pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pd.show();
								Handler handler = new Handler(){
									public void handleMessage(Message msg) {
										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
										// Sent as a string, for example groupId 42 becomes "42".
										nameValuePairs.add(new BasicNameValuePair("group.id",groupId +""));
										nameValuePairs.add(new BasicNameValuePair("group.groupName",etGroupName.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("group.userCount",edGroupUserNumber.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("tableName","group"));
										nameValuePairs.add(new BasicNameValuePair("group.vhcCount",edGroupVhcNumber.getText().toString().trim()));
										nameValuePairs.add(new BasicNameValuePair("userId",String.valueOf(cid)));
										// Catches anything the inner JSONException catch does not,
										// such as a runtime exception from the post. It toasts
										// "修改分组失败" and still falls through to dismiss the dialog.
										try {
											String s = HttpUtil.post("http://reports.example/synthReports/mobile_to_synth/mobileTosynthAction_update.action", nameValuePairs);
											if (s != null) {
												try {
													JSONObject jsonobject = new JSONObject(s);
													boolean flag = jsonobject.getBoolean("flag");
													if (flag) {
														new ToastThread("修改分组成功",GroupUpdateActivity.this,1).start();
														Intent mIntent=new Intent();
														mIntent.putExtra("groupUpdate", flag);
														// Set before finish so the caller sees RESULT_OK
														// with groupUpdate=true.
														GroupUpdateActivity.this.setResult(RESULT_OK, mIntent);
														finish();
														overridePendingTransition(0,R.anim.pull_left_in);
													}else{
														String resultMsg=jsonobject.getString("msg");//其他异常
														new ToastThread(resultMsg,GroupUpdateActivity.this,1).start();
													}
												} catch (JSONException e) {
													// A reply that is not JSON, or has no boolean
													// "flag", triggers UtilData.login here and shows no
													// toast.
													UtilData.loginResult = UtilData.login();
												}
											}else{
												new ToastThread("请确保您的网络是否正常",GroupUpdateActivity.this,1).start();
											}
										}catch(Exception e){
											new ToastThread("修改分组失败",GroupUpdateActivity.this,1).start();
										}
										// Expects msg.obj to carry the ProgressDialog passed to
										// ProgressThread.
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

	}

	/**
	 * Only resultCode is tested here. On RESULT_OK, cid and cname are replaced from the "clientId"
	 * and "clientName" extras, and the label changes only when both are usable.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			cid = bundle.getInt("clientId");
			cname = bundle.getString("clientName");
			if (cid != 0 && cname != null) {
				btnClient.setText(cname);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back finishes with the pull-left animation. Every key returns false, so none is reported as
	 * consumed.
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
