/*
 * Lists every user account stored in UserDB and, when one is tapped, returns that account's login
 * and server fields to the calling activity in an Intent with result code 1, then closes. The back
 * button and the Back key close the screen without setting a result.
 */
package cn.lantaria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.lantaria.adapter.AccountAdapter;
import cn.lantaria.db.UserDB;
import cn.lantaria.pojo.User;

import java.util.List;

/**
 * 功能：账户管理
 *
 */
public class AccountManageActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private Button btnBack = null;// 返回按钮
	
	private ListView lvAllUsers = null;// 展示所有用户
	
	/**
	 * Kept so that onItemClick can map a list position back to a User; the positions line up
	 * because the adapter is built from this same list.
	 */
	private List<User> allUsers = null;// 所有用户信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		super.setContentView(R.layout.layout_acctout_manage);
		
		initView();
		
		allUsers = new UserDB(this).selectAll();
		setAdapter(allUsers);
	}
	
	/**
	 * 初始化界面信息
	 */
	private void initView() {
		btnBack = (Button) super.findViewById(R.id.btnBack);
		
		lvAllUsers = (ListView) super.findViewById(R.id.lvAllUsers);
		
		btnBack.setOnClickListener(this);
		lvAllUsers.setOnItemClickListener(this);
	}
	
	/**
	 * 设置适配器
	 * 
	 * @param users
	 */
	private void setAdapter(List<User> users) {
		// With no users, no adapter is set, so the list shows nothing and onItemClick can never
		// fire.
		if (users == null || users.size() == 0) {// 如果无数据则不显示适配器
			return;
		}
		lvAllUsers.setAdapter(new AccountAdapter(this, users));
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:// 返回按钮
			finish();
			// The 0 means no enter animation for the screen underneath; pull_left_in plays as this
			// screen leaves.
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (allUsers == null) {
			return;
		}
		User user = allUsers.get(position);
		if (user == null) {
			return;
		}
		//将选中的用户的相关参数发给来源页面
		int userType=user.getUserType();// 用户类别
		String selectedUserName = user.getUserName();// 用户名
		String selectedUserPass = user.getUserPass();// 用户密码
		String selectedServerName = user.getServerName();// 服务器名称
		// serverId is stored as text, so parseInt throws NumberFormatException if it is not a
		// decimal integer, and the handler ends before any result is set.
		Integer selectedServerId = Integer
				.parseInt(user.getServerId());// 服务器ID
		String selectedServerIp = user.getServerIp();// 服务器IP
		
		Intent intent=new Intent();
		intent.putExtra("userType", userType);
		intent.putExtra("selectedUserName", selectedUserName);
		intent.putExtra("selectedUserPass", selectedUserPass);
		intent.putExtra("selectedServerName", selectedServerName);
		intent.putExtra("selectedServerId", selectedServerId);
		intent.putExtra("selectedServerIp", selectedServerIp);
		// The result code is 1, not RESULT_OK, so the caller must test for 1 before reading these
		// extras.
		setResult(1, intent);
		finish();
		overridePendingTransition(0, R.anim.pull_left_in);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		// The key is still passed on to the default handling after finish() has been called.
		return super.onKeyDown(keyCode, event);
	}
}
