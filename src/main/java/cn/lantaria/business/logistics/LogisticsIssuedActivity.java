/*
 * Publishes a new logistics entry. onClick validates the form's seven fields, then starts a
 * ProgressThread with the handler and a spinner dialog. The handler reads the same fields again,
 * posts them to the server and reads a boolean result from the reply. It closes the screen on
 * success and shows a toast on failure. The dialog travels in msg.obj and is dismissed on every
 * path, including JSON errors.
 */
package cn.lantaria.business.logistics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.Path;
import cn.lantaria.util.ProgressThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticsIssuedActivity extends Activity {
	//EditText
	private EditText _codeCity,_startCity,_endCity,_userName,_company,_telphone,_content;
	/**
	 * Created at field initialization on the main thread, so it runs there and may read the
	 * EditTexts directly.
	 */
	private Handler handler = new Handler() {  
		@Override
		public void handleMessage(Message msg) {
			String codeCity = _codeCity.getText().toString().trim();
			String startCity = _startCity.getText().toString().trim();
			String endCity = _endCity.getText().toString().trim();
			String userName = _userName.getText().toString().trim();
			String company = _company.getText().toString().trim();
			String telphone = _telphone.getText().toString().trim();
			String content = _content.getText().toString().trim();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("codeCity", codeCity));
			params.add(new BasicNameValuePair("startCity", startCity));
			params.add(new BasicNameValuePair("endCity", endCity));
			params.add(new BasicNameValuePair("userName", userName));
			params.add(new BasicNameValuePair("company", company));
			params.add(new BasicNameValuePair("telphone", telphone));
			params.add(new BasicNameValuePair("content", content));
			// A null reply is treated as a network problem. A reply without a boolean result field
			// throws JSONException, which is only printed, so no toast appears in that case.
			String json = HttpUtil.post(Path.LOGISTICE_ISSUED, params);
			if(json!=null){
				try {
					JSONObject temp = new JSONObject(json);
					boolean result = temp.getBoolean("result");
					if(result){
						//发布成功
						finish();
					}else{
						//发布失败
						new ToastThread("发布失败",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				//请求出错(网络异常等)
				new ToastThread("请查看您的网络是否存在异常",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
			}
			// Reached on every path, so the spinner always closes. msg.obj must be the dialog
			// passed to ProgressThread.
			ProgressDialog pd = (ProgressDialog) msg.obj;
			pd.dismiss();
			super.handleMessage(msg);
		}  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, or the feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logistics_issued);
		
		_codeCity = (EditText)findViewById(R.id.etcodeCity);
		_startCity = (EditText)findViewById(R.id.etstartCity);
		_endCity = (EditText)findViewById(R.id.etendCity);
		_userName = (EditText)findViewById(R.id.etuserName);
		_company = (EditText)findViewById(R.id.etcompany);
		_telphone = (EditText)findViewById(R.id.ettelphone);
		_content = (EditText)findViewById(R.id.etcontent);
		
		//返回按钮事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//发布点击事件
		findViewById(R.id.btnissued).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Values are trimmed, so a field holding only spaces counts as empty.
				String codeCity = _codeCity.getText().toString().trim();
				String startCity = _startCity.getText().toString().trim();
				String endCity = _endCity.getText().toString().trim();
				String userName = _userName.getText().toString().trim();
				String company = _company.getText().toString().trim();
				String telphone = _telphone.getText().toString().trim();
				String content = _content.getText().toString().trim();
				
				// Checks run in form order and stop at the first empty field, so each tap shows at
				// most one toast. For example, if both start and end cities are empty, only the
				// start city is reported.
				if("".equals(codeCity)){
					new ToastThread("请填写发布城市",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}
				else if("".equals(startCity)){
					new ToastThread("请填写起始城市",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}else if("".equals(endCity)){
					new ToastThread("请填写结束城市",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}else if("".equals(userName)){
					new ToastThread("请填写用户名称",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}else if("".equals(company)){
					new ToastThread("请填写公司名称",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}else if("".equals(telphone)){
					new ToastThread("请填写电话",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}else if("".equals(content)){
					new ToastThread("请填写内容",LogisticsIssuedActivity.this,Toast.LENGTH_LONG).start();
					return;
				}
				
				//加载进度条
				ProgressDialog pd = new ProgressDialog(LogisticsIssuedActivity.this);
				pd.setMessage(LogisticsIssuedActivity.this.getResources().getString(R.string.LOADING_DATA));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				
				new ProgressThread(handler,pd).start();
			}
		});
	}
}
