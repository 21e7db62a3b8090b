/*
 * Collects a title, contact and suggestion, and rejects the submission with a toast if any of them
 * is empty. It then shows a spinner and posts the data from a worker thread with
 * HttpUtil.postToGBK. The raw response goes to the handler as Message.obj; the handler dismisses
 * the spinner, reads JSON "flag" and "msg", and either clears the form or shows the failure text.
 * init looks up the views, so it must run after setContentView.
 */
package cn.lantaria.business.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.LayoutControlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** 意见反馈 */
public class MoreSuggActivity extends Activity implements View.OnClickListener {
	/** 提交建议路径 */
	public static final String URL_SUBMIT_SUGG = "http://vip4.tracker.example/synthReports/home/homeAction_questionAddi.action?";
	/** 返回按钮 */
	private Button btnBack = null;
	/** 标题 */
	private EditText etTitle = null;
	/** 联系方式 */
	private EditText etContact = null;
	/** 意见 */
	private EditText etSugg = null;
	/** 提交按钮 */
	private Button btnSubmit = null;
	/** 对话框 */
	private ProgressDialog dialog = null;

	/** 处理消息 */
	private Handler handler = new Handler() {
		// Dismisses the spinner first, then parses the response. If "flag" cannot be read, flag
		// stays false and the failure path runs with the default text unless "msg" was read.
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.dismiss();
			if (null != msg && msg.obj != null) {
				System.out.println(msg.obj.toString().trim());
				boolean flag = false;
				String str = "操作失败！";
				try {
					JSONObject ob = new JSONObject(msg.obj.toString().trim());
					flag = ob.getBoolean("flag");
					str = ob.getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!flag) {
					Toast.makeText(MoreSuggActivity.this, str,
							Toast.LENGTH_SHORT).show();
				} else {
					// 清空
					etTitle.setText("");
					etSugg.setText("");
					etContact.setText("");
					Toast.makeText(MoreSuggActivity.this, "提交成功！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// A null message or null obj gives the generic failure toast.
				Toast.makeText(MoreSuggActivity.this, "操作失败！", Toast.LENGTH_SHORT)
						.show();
			}
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.more_sugg);
		init();
	}

	/** 初始化 */
	private void init() {
		btnBack = (Button) super.findViewById(R.id.btnBack);
		btnSubmit = (Button) super.findViewById(R.id.btnSubmit);
		etTitle = (EditText) super.findViewById(R.id.etTitle);
		etContact = (EditText) super.findViewById(R.id.etContact);
		etSugg = (EditText) super.findViewById(R.id.etSugg);
		// 注册事件
		btnBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		
		LayoutControlUtils.ControlLayout(this, this.findViewById(R.id.rootView), 0, 145);
	}

	/** 提交建议 */
	private void submitSugg() {
		// Field text is read here on the UI thread and captured as finals for the worker thread.
		final String title = etTitle.getText().toString();
		final String sugg = etSugg.getText().toString();
		final String contact = etContact.getText().toString();
		// 验证是否填写
		if (validate(title, contact, sugg)) {
			// 显示对话框
			dialog = new ProgressDialog(this);
			// 设置ProgressDialog 提示信息
			dialog.setMessage("正在提交,请稍候...");
			// 设置ProgressDialog 提示信息样式
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// 显示ProgressDialog对话框
			dialog.show();
			new Thread() {
				@Override
				public void run() {
					List<NameValuePair> allParams = new ArrayList<NameValuePair>();
					allParams.add(new BasicNameValuePair("question.title",
							title));
					// The contact is folded into the content parameter after the suggestion, and
					// "question.type" is always "2".
					allParams.add(new BasicNameValuePair("question.content",
							sugg + ",联系方式:" + contact));
					allParams.add(new BasicNameValuePair("question.type", "2"));
					// 提交
					String result = HttpUtil.postToGBK(URL_SUBMIT_SUGG,
							allParams);
					// The result may be null; handleMessage treats a null obj as failure.
					Message msg = new Message();
					msg.obj = result;
					handler.sendMessage(msg);
				};
			}.start();
		}
	}

	/** 检测是否填写 */
	private boolean validate(String title, String contact, String content) {
		// Checks run in title, contact, content order, and the first empty field shows its toast
		// and stops. Only null and "" are rejected, so whitespace-only text passes.
		if (null == title || "".equals(title)) {
			Toast.makeText(this, "标题必须填写！", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null == contact || "".equals(contact)) {
			Toast.makeText(this, "联系方式必须填写！", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (null == content || "".equals(content)) {
			Toast.makeText(this, "内容必须填写！", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// Back closes with the same exit animation as the back key, and submit runs validation
		// before any request.
		switch (v.getId()) {
		case R.id.btnBack:// 返回
			this.finish();
			this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		case R.id.btnSubmit:// 提交
			submitSugg();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		// Returns false for every key, so the event is reported as unhandled even after back has
		// finished the activity.
		return false;
	}
}
