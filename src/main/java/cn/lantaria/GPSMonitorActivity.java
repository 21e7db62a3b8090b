/*
 * Runs the login screen for two account modes, business and personal, each with its own inflated
 * form swapped into one container by radio buttons, a leftward fling or the try button. Typed
 * names, saved passwords and the chosen server persist in the private preferences file named by
 * DATA, under keys ending in _business or _personal, and are read back on create, on restart and
 * after the account manager returns. A login checks connectivity and empty fields, shows a spinner
 * and hands a Handler to ProgressThread. The handler calls search, parses the JSON reply into
 * UtilData statics and opens the next screen.
 */
package cn.lantaria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.adapter.ShowUserAdapter;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.db.UserDB;
import cn.lantaria.personal.PersonalActivity;
import cn.lantaria.pojo.User;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.LayoutControlUtils;
import cn.lantaria.util.MD5;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, touches, gestures, list item clicks and checked
 * changes, so each callback switches on the view id to tell sources apart.
 */
public class GPSMonitorActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Probed once from a worker thread in onCreate; when it is reachable the WebView is hidden.
	 */
	private static final String netUrl = "http://map.example/vhcmap/mapclient/conf/mobile/index_android.jsp?ver=1.2";
	private RadioButton btn_business;
	private RadioButton btn_personal;
	private SharedPreferences spf;
	/**
	 * Every preference read and write here, through spf or a fresh getSharedPreferences(DATA, ...)
	 * editor, targets this one file.
	 */
	private static String DATA = "data";
	/**
	 * Static, so it is shared by all instances and outlives one activity. It chooses which form,
	 * preference keys, login handler and search branch are used. Tab changes set it, and
	 * validateTransLogin sets it from incoming JSON.
	 */
	private static boolean isPersonal = false;
	private View personal_view_login;
	private View business_view_login;
	private LinearLayout lineraLayout_login_child;
	private GestureDetector gestureDetector;
	private EditText editText_userName_personal;
	private EditText editText_passWord_personal;
	private EditText editText_userName_business;
	private EditText editText_passWord_business;

	/**
	 * 服务器地址
	 */
	private TextView textView_address_business;
	/**
	 * Tapping either address view opens server selection, with 0 for business and 1 for personal.
	 */
	private TextView textView_address_personal;

	/**
	 * 所有服务器数据
	 */
	private final String address = "http://reports.example/synthReports/xtgl/fwqglAction_json.action";

	/**
	 * All three are built in initHandler; loginStart and the try button pass them to
	 * ProgressThread, so initHandler must have run first.
	 */
	private Handler handler_login_Business;
	private Handler handler_login_personal;
	private Handler handlerExperience;

	// *************************添加界面***********************************
	private List<User> allUsers = null;
	private PopupWindow userWindow = null;
	private View contentView = null;
	private ListView lvAllUsers = null;
	private ShowUserAdapter lvAdapter = null;
	/**
	 * Holds one map per non-null user, in the same order as the adapter's items, so a list
	 * position maps back to a user name.
	 */
	private List<Map<String, String>> lvAdapterData = new ArrayList<Map<String, String>>();
	private Button btnSelectUserBus = null;
	private Button btnSelectUserPer = null;
	private Button btnLogin = null;
	private Button btnTry = null;

	/**
	 * Captured when login starts and read later, from the handler, by the validate methods and
	 * search, so they must be set before ProgressThread starts.
	 */
	private String userName = null;
	private String userPass = null;
	
	/**
	 * Snapshot of the checkbox taken at login; if false, the stored password and the UserDB record
	 * get "" instead of the typed password.
	 */
	private boolean isSavePass = false;
	private CheckBox btnSavePass = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		long startTime = System.currentTimeMillis();
		System.out.println("程序开始执行：");
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.login);
			
		// spf must be opened before InitData, which reads the saved values through it.
		spf = getSharedPreferences(DATA, Context.MODE_PRIVATE);

		// Both forms are inflated once and kept, so switching modes removes and re-adds the same
		// views and any typed text survives.
		LayoutInflater mLayoutinflater = LayoutInflater.from(this);
		business_view_login = mLayoutinflater.inflate(R.layout.layout_login_business,
				null);
		personal_view_login = mLayoutinflater.inflate(R.layout.layout_login_personal,
				null);

		lineraLayout_login_child = (LinearLayout) this
				.findViewById(R.id.linearLayout_login_childs);

		lineraLayout_login_child.addView(business_view_login,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// A touch listener alone does not see the rest of a gesture when onDown returns false.
		// Making the container long-clickable lets it consume the down event, so the fling's later
		// events still reach the detector.
		lineraLayout_login_child.setOnTouchListener(this);
		lineraLayout_login_child.setLongClickable(true);

		btn_business = (RadioButton) this.findViewById(R.id.button_business);
		btn_business.setOnCheckedChangeListener(this);//添加了选中事件的处理
		btn_business.setTextColor(Color.WHITE);
		btn_personal = (RadioButton) this.findViewById(R.id.button_personal);
		btn_personal.setOnCheckedChangeListener(this);//添加了选中事件的处理
		btn_personal.setTextColor(Color.WHITE);

		// These lookups must precede InitData, which writes saved server names into both text
		// views.
		textView_address_business = (TextView) business_view_login
				.findViewById(R.id.textView_address_business);
		textView_address_business.setOnClickListener(this);

		textView_address_personal = (TextView) personal_view_login
				.findViewById(R.id.textView_address_personal);
		textView_address_personal.setOnClickListener(this);

		// Uses this activity as the OnGestureListener; only onFling acts.
		gestureDetector = new GestureDetector(this);
		
		//是否保存密码
		btnSavePass = (CheckBox) super.findViewById(R.id.btnSavePass);
		btnSavePass.setOnCheckedChangeListener(this);
		
		InitData();

		// btnSelectUserPer is not looked up here because the personal form is not attached yet; it
		// is found and wired when the personal mode is selected.
		btnLogin = (Button) super.findViewById(R.id.btnLogin);
		btnTry = (Button)super.findViewById(R.id.btnTry);
		btnSelectUserBus = (Button) super.findViewById(R.id.btnSelectUserBus);
		btnLogin.setOnClickListener(this);
		btnTry.setOnClickListener(this);
		btnSelectUserBus.setOnClickListener(this);
		// Gives initial focus to the try button rather than to a text field.
		btnTry.requestFocus();
		
		//广告页
		final WebView webView = (WebView) super.findViewById(R.id.webView);
		super.findViewById(R.id.btnExit).setOnClickListener(this);

		
		// Fades the WebView from alpha 1 to 0 over 5500 ms.
		AnimationSet animationset = new AnimationSet(true); 
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0); 
        alphaAnimation.setDuration(5500); 
        animationset.addAnimation(alphaAnimation); 
        webView.setAnimation(animationset); 
        //启动线程检测url是否可达
		new Thread(new Runnable() {  
	        @Override  
	        public void run() {
            	final boolean isArrive = HttpUtil.isArrrive(netUrl);
            	webView.post(new Runnable() {
					@Override
					public void run() {
						//网络可以连接时隐藏网页
						if(isArrive)
						{
							webView.setVisibility(View.GONE);	
						}
					}
            	});
	        }  
	    }).start();
	    
		// Called on the main thread, so the handlers it creates bind to the main looper and their
		// handleMessage runs there.
		initHandler();
		
		LayoutControlUtils.ControlLayout(this,this.findViewById(R.id.rootView),0,120);
		System.out.println("OnCreate方法执行完。。");
		System.out.println("共耗时：" + (System.currentTimeMillis() - startTime));
	}

	// ***************************滑动切换登录模式***********************************8
	public boolean onTouch(View v, MotionEvent event) {
		// Returns whatever the detector reports; the container itself consumes events through its
		// long-clickable state.
		return gestureDetector.onTouchEvent(event); // 委托给Gesture检测
	}

	/**
	 * Returning false leaves the down event to the view's own handling.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Leftward fling of more than 100 px at more than 100 px/s. A swipe from x=400 to x=250 at
		// -800 px/s gives 150 > 100 and |v| = 800 > 100, so server selection opens for
		// UtilData.click, which this class sets to 0 for business and 1 for personal.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 100) { // 从右向左滑动

			businessStartActivity(UtilData.click);
		}

		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	
	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * 网络是否可用
	 * @return
	 */
	private boolean NetWorkStatus(){  
		   boolean netStatus = false;  
		   ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);     
		   connectivityManager.getActiveNetworkInfo();  
		   if (connectivityManager.getActiveNetworkInfo() != null) 
		   {  
		    netStatus = connectivityManager.getActiveNetworkInfo().isAvailable();     
		   } 
		  
		   if(!netStatus)
		   {
			   Toast.makeText(this, "没有可用的网络,请检查网络连接!", Toast.LENGTH_SHORT).show();
		   }
		  
		   return netStatus; 
		    
		}	
	
	
	// ***************************滑动切换登录模式***********************************8	

	private void showPopWindow()
	{
		if(contentView == null)
		{
			contentView = LayoutInflater.from(this).inflate(R.layout.lv_user, null);
		}
		if (userWindow == null) {
			 // Width follows the business user name field's current width, minus dpTopx(this, 0).
			 userWindow = new PopupWindow(contentView, editText_userName_business.getWidth()-PhoneEnvUtils.dpTopx(this, 0), LayoutParams.WRAP_CONTENT, true);
	  	}
		
		if (lvAllUsers == null)
		{
			lvAllUsers = (ListView) contentView.findViewById(R.id.lvAllUsers);
			lvAllUsers.setOnItemClickListener(this);
		}

		lvAdapterData.clear();
		
		Iterator<User> iter = allUsers.iterator();
		
		List<String> items = new ArrayList<String>();
		for(int x = 0;x<allUsers.size();x++)
		{
			User user = allUsers.get(x);
			if(user!=null)
			{
				// Each adapter item is the user name plus "##1" in personal mode or "##0" in
				// business mode, for example "u1##0".
				items.add(user.getUserName()+"##"+(isPersonal?"1":"0"));
			}
		}
		// Rebuilds lvAdapterData in the same order and with the same null skipping as items, so
		// index i refers to the same user in both lists.
		if (iter != null) {
			while (iter.hasNext()) {
				User user = iter.next();
				if (user != null) {
					Map<String,String> item = new HashMap<String,String>();
					item.put("userName", user.getUserName());
					lvAdapterData.add(item);
				}
			}
		}

		if (lvAdapter == null)
		{
			lvAdapter = new ShowUserAdapter(this,items);
		} 
		else
		{
			lvAdapter.setItems(items);
		}

		lvAllUsers.setAdapter(lvAdapter);
		lvAdapter.notifyDataSetChanged();

		// PopupWindow needs a background drawable for outside touches to dismiss it; the empty
		// BitmapDrawable supplies one.
		userWindow.setBackgroundDrawable(new BitmapDrawable());
		userWindow.setFocusable(true);
		userWindow.setTouchable(true);
		userWindow.setOutsideTouchable(true);
		
		// Anchored below the active mode's user name field and shifted up by 3 dp.
		userWindow.showAsDropDown(isPersonal?editText_userName_personal:editText_userName_business, PhoneEnvUtils.dpTopx(this, 0), -PhoneEnvUtils.dpTopx(this, 3));

	}	
	
	public void onItemClick(AdapterView<?> adapterView,
			final View view, final int position, final long id)
	{
		// The popup closes before the fields are filled from the chosen row.
		if (userWindow != null && userWindow.isShowing())
		{
			userWindow.dismiss();
		}

		putNameAndPass(position);

	}
	
	/**
	 * 读取缓存中的服务器信息
	 */
	private Map<String,String> getServerInfo(int loginType)
	{
		Map<String,String> server = new HashMap<String,String>();
		if (loginType == 0)
		{
			server.put("servername", spf.getString("name_business", ""));
			server.put("serverid", spf.getInt("serverId_business", 1) + "");
			server.put("serverip", spf.getString("address_business", ""));
		} 
		else
		{
			server.put("servername", spf.getString("name_personal", ""));
			server.put("serverid", spf.getInt("serverId_personal", 1) + "");
			server.put("serverip", spf.getString("address_personal", ""));
		}
		return server;
	}
	
	
	/**
	 * 更新缓存数据，将选中用户信息写入要登陆的项中
	 */
	private void putNameAndPass(int position)
	{
		if (allUsers == null || allUsers.size() == 0 || lvAdapterData == null
				|| lvAdapterData.size() == 0
				|| position > lvAdapterData.size()) return;

		String selectedUserName = lvAdapterData.get(position).get("userName");
		
		if (selectedUserName == null || "".equals(selectedUserName)) { return; }

		Iterator<User> iter = allUsers.iterator();

		if (iter != null)
		{

			String selectedUserPass = null;
			String selectedServerName = null;
			Integer selectedServerId = null;
			String selectedServerIp = null;

			// The loop does not stop at the first match, so when two users share a name the last
			// one in allUsers wins.
			while (iter.hasNext())
			{
				User user = iter.next();
				if (user != null
						&& selectedUserName.equals(user.getUserName()))
				{
					selectedUserPass = user.getUserPass();
					selectedServerName = user.getServerName();
					// The stored server id string must parse as an integer, or parseInt throws.
					selectedServerId = Integer.parseInt(user.getServerId());
					selectedServerIp = user.getServerIp();
				}
			}

			SharedPreferences.Editor editor = getSharedPreferences(DATA,
					Context.MODE_PRIVATE).edit();

			if (isPersonal) 
			{
				editText_userName_personal.setText(selectedUserName);
				editText_passWord_personal.setText(selectedUserPass);
				textView_address_personal.setText(selectedServerName);

				editor.putString("userName_personal",selectedUserName);
				editor.putString("passWord_personal",selectedUserPass);
				editor.putString("name_personal",selectedServerName);
				editor.putInt("serverId_personal",selectedServerId);
				editor.putString("address_personal",selectedServerIp);
			} 
			else
			{
				editText_userName_business.setText(selectedUserName);
				editText_passWord_business.setText(selectedUserPass);
				textView_address_business.setText(selectedServerName);

				editor.putString("userName_business", selectedUserName);
				editor.putString("passWord_business", selectedUserPass);
				editor.putString("name_business", selectedServerName);
				editor.putInt("serverId_business", selectedServerId);
				editor.putString("address_business",selectedServerIp);
			}
			
			// Sets location_business to "true" only when it has never been set; any existing value
			// is kept.
			if(spf.getString("location_business","").equals(""))
			{
				editor.putString("location_business", "true");
			}
			
			// commit writes synchronously, so later reads through spf already see these values.
			editor.commit();
		}
	}

	
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.textView_address_business:
			businessStartActivity(0);
			break;
		case R.id.btnSelectUserBus:
			// Loads business accounts, then opens the account manager; the choice comes back
			// through onActivityResult.
			allUsers = new UserDB(this).selectAll(0);
			startAccountManage();
			break;
		case R.id.textView_address_personal:
			businessStartActivity(1);
			break;
		case R.id.btnSelectUserPer:
			allUsers = new UserDB(this).selectAll(1);
			startAccountManage();
			break;
		// Does the same form swap as onCheckedChanged for the same radio button.
		case R.id.button_business:
			isPersonal = false;
			lineraLayout_login_child.removeAllViews();
			lineraLayout_login_child.addView(business_view_login,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			btn_business.setBackgroundResource(R.drawable.qy_select);
			btn_personal.setBackgroundResource(R.drawable.gr_unselect);
			UtilData.click = 0;
			break;
		case R.id.button_personal:
			isPersonal = true;
			lineraLayout_login_child.removeAllViews();
			lineraLayout_login_child.addView(personal_view_login,
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			btn_business.setBackgroundResource(R.drawable.qy_unselect);
			btn_personal.setBackgroundResource(R.drawable.gr_select);
			UtilData.click = 1;
			
			// Reachable through the activity only now that the personal form is attached.
			btnSelectUserPer = (Button) super.findViewById(R.id.btnSelectUserPer);
			btnSelectUserPer.setOnClickListener(this);
			
			break;
		 case R.id.btnLogin: // 登陆
			//先判断网络是否可用
			if(NetWorkStatus())
			{
				// Name, password and checkbox are captured before the password field may be
				// cleared, so the login still uses the typed password.
				isSavePass = btnSavePass.isChecked();
				userName = isPersonal ? editText_userName_personal.getText().toString() : editText_userName_business.getText().toString();
				userPass = isPersonal ? editText_passWord_personal.getText().toString() : editText_passWord_business.getText().toString();
				//判断用户是否保存密码，如果不保存则清空密码框
				if(!isSavePass)
				{
					if(isPersonal)
					{
						editText_passWord_personal.setText("");
					}else
					{
						editText_passWord_business.setText("");
					}
				}
				
				// The handler reads userName and userPass from the fields just set.
				loginStart(isPersonal,userName,userPass);
			}
			break;
	     case R.id.btnTry: // 体验
				//先判断网络是否可用
				if(NetWorkStatus())
				{
					SharedPreferences.Editor editor = getSharedPreferences(DATA, Context.MODE_PRIVATE).edit();

					// Points the business server address at the system property
					// lantaria.tryServer, or its default when unset; search reads this key for a
					// non-personal login.
					editor.putString("address_business", System.getProperty("lantaria.tryServer", "203.0.113.10"));
					editor.commit();

					System.out.println("取得的ADDRESSS:"+spf.getString("address_business", "没有ADDRESS"));
					
					
					// Try mode always runs in business mode, so the form and tab state are forced
					// to business first.
					isPersonal = false;
					lineraLayout_login_child.removeAllViews();
					lineraLayout_login_child.addView(business_view_login,
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					btn_business.setBackgroundResource(R.drawable.qy_select);
					btn_personal.setBackgroundResource(R.drawable.gr_unselect);
					UtilData.click = 0;
					// handlerExperience dismisses this dialog, which it receives as msg.obj.
					ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage(getResources().getString(R.string.LOGIN_LOADING));
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();

					// 线程启动
					new ProgressThread(handlerExperience, pd).start();

				}
				break;
		case R.id.btnExit:
			finish();
			// Exit plays pull_left_in as the closing animation.
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
	}
	/**
	 * type 0 opens server selection for business and anything else for personal, passed as the
	 * "params" extra. Without a cached server list, it fetches one behind a spinner, caches it
	 * under "service" and then opens the screen. With a cached list it opens at once, and nothing
	 * in this class clears that cache.
	 */
	private void businessStartActivity(final int type) {
		String result = spf.getString("service", "");
		if ("".equals(result)) {
			if(NetWorkStatus())
			{
				// Runs on the main looper once ProgressThread sends its message; the HTTP post
				// happens inside handleMessage.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						String service = HttpUtil.queryStringForPost(address);
						Editor editor = GPSMonitorActivity.this.getSharedPreferences(DATA,
								Context.MODE_PRIVATE).edit();
						editor.putString("service", service);
						editor.commit();
						ProgressDialog pd = (ProgressDialog) msg.obj;
						pd.dismiss();
						Intent intent = new Intent(GPSMonitorActivity.this,
								ServiceAcitvity.class);
						intent.putExtra("params", (type == 0 ? "business"
								: "personal"));
						GPSMonitorActivity.this.startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						super.handleMessage(msg);
					}
				};
				// When the network is unavailable, NetWorkStatus has already shown a toast and
				// nothing else happens.
				progressDialog(handler, getResources().getString(R.string.LOADING_DATA));
			}
		} else {
			Intent intent = new Intent(this, ServiceAcitvity.class);
			intent.putExtra("params", (type == 0 ? "business" : "personal"));
			this.startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * Shows a spinner and starts ProgressThread with the handler and dialog; every handler here
	 * casts msg.obj back to ProgressDialog and dismisses it.
	 */
	private void progressDialog(Handler handler, String str) {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(str);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		// 线程启动
		new ProgressThread(handler, pd).start();
	}

	private void initHandler() {
		handler_login_Business = new Handler() {
			public void handleMessage(Message msg) {

				// The reply is processed here; on failure validateLoginBusiness has already shown
				// its own toast, so this branch adds none.
				boolean login = validateLoginBusiness();
				if (login) {
					Editor editor = GPSMonitorActivity.this.getSharedPreferences(
							DATA, Context.MODE_PRIVATE).edit();

					editor.putString("userName_business", userName);
					
					// Server details come from the business preference keys, the same address
					// search used for this login.
					Map<String, String> server =  getServerInfo(0);
					
					String servername = server.get("servername");
					String serverId = server.get("serverid");
					String serverIp = server.get("serverip");
					

					editor.putString("passWord_business", isSavePass?userPass:"");

					if(servername!=null&&serverId!=null&&serverIp!=null) 
					{
						 // Records or updates the account for the account manager with type 0,
						 // storing the password only when saving was chosen.
						 boolean insert = new UserDB(GPSMonitorActivity.this).insert(new User(userName,isSavePass?userPass:"",Integer.valueOf(0),servername,serverId,serverIp));
						 System.out.println("更新结果："+insert);
					}
					
					
					UtilData.loginName = userName;
					UtilData.loginPass = userPass;
					// serverId comes from getServerInfo, which defaults to "1", so parseInt gets a
					// number when nothing was stored.
					UtilData.serverId = Integer.parseInt(serverId);
					

					if(spf.getString("location_business","").equals(""))
					{
						editor.putString("location_business", "true");
					}
					
					
					editor.commit();

					GPSMonitorActivity.this.startActivity(new Intent(
							GPSMonitorActivity.this, MoreActivity.class));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				
				}
				// Dismissed on both success and failure.
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				
				super.handleMessage(msg);
			}
		};
		// Unlike the business handler, this path commits before the UserDB insert and leaves
		// UtilData login fields untouched. On failure it shows LOGIN_ERROR on top of any toast
		// from the validator.
		handler_login_personal = new Handler() {
			public void handleMessage(Message msg) {
				boolean login = validateLoginPersonal();
				if(login)
				{
					Editor editor = GPSMonitorActivity.this.getSharedPreferences(DATA, Context.MODE_PRIVATE).edit();

					editor.putString("userName_personal", userName);
					
					//读取当前服务器信息
					Map<String, String> server =  getServerInfo(1);
					
					String servername = server.get("servername");
					String serverId = server.get("serverid");
					String serverIp = server.get("serverip");

					editor.putString("passWord_personal", isSavePass?userPass:"");
					
					editor.commit();
					
					if(servername!=null&&serverId!=null&&serverIp!=null) 
					{
						 boolean insert = new UserDB(GPSMonitorActivity.this).insert(new User(userName,isSavePass? userPass : "",Integer.valueOf(1),servername,serverId,serverIp));
						 System.out.println("增加结果："+insert);
					}
					
					GPSMonitorActivity.this.startActivity(new Intent(GPSMonitorActivity.this, PersonalActivity.class));
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	
				}else {
					new ToastThread(GPSMonitorActivity.this
							.getResources().getString(R.string.LOGIN_ERROR),
							GPSMonitorActivity.this).start();
				}
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
			}
		};
		
		
		
		// The try account uses fixed credentials "public"/"public", the server name "VIP5" and id
		// 74, written both to the business preference keys and to UtilData. MoreActivity is told
		// through the isExperience extra.
		handlerExperience = new Handler(){
		public void handleMessage(Message msg) {
			boolean login = validateLoginExperience();
			if(login){
				String userName = "public";
				String pass = "public";
				Editor editor = GPSMonitorActivity.this.getSharedPreferences(
						DATA, Context.MODE_PRIVATE).edit();

				editor.putString("userName_business", userName);

				editor.putString("passWord_business", pass);
				editor.putString("name_business", "VIP5");
				editor.putInt("serverId_business", 74);
				editor.commit();
				UtilData.loginName = userName;
				UtilData.loginPass = pass;
				UtilData.serverId = 74;

				Intent intent = new Intent(GPSMonitorActivity.this,MoreActivity.class);
				intent.putExtra("isExperience",true);
				GPSMonitorActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			}else {
				new ToastThread(GPSMonitorActivity.this
						.getResources().getString(R.string.LOGIN_ERROR),
						GPSMonitorActivity.this).start();
			}
			ProgressDialog pd = (ProgressDialog) msg.obj;
			pd.dismiss();
			super.handleMessage(msg);
		}
		};
	}

	/**
	 * 为空验证
	 * 
	 * @return
	 */
	private boolean validateEmptyLogin(String userName, String passWord) {
		boolean valid = false;
		if ("".equals(userName)) {

			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if ("".equals(passWord)) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 验证体验版登录是否通过
	 * 
	 * @return
	 */
	private boolean validateLoginExperience() {
		boolean ok = true;
		//加载数据
		try {
			String result = search("public","public",GpsEvent.login);
			System.out.println(" login is falt : " + result);
			if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
				// getInt throws JSONException when the key is missing or not numeric; the catch
				// below turns that into a toast.
				int isSuc = jsonObject.getInt("success");
				if (isSuc == 1) {
					spf.edit().putString("name_business", "VIP5");
					spf.edit().putInt("serverId_business", 74);
					spf.edit().putString("address_business",
							System.getProperty("lantaria.tryServer", "203.0.113.10"));
					spf.edit().commit();
					int id = jsonObject.getInt("userid");
					if (id > 0) {
						UtilData.id = id;
					}
					String tempxml = jsonObject.getString("data");
					UtilData.opMarkerIds = jsonObject.getString("opMarkerIds");
					UtilData.unMarkerIds = jsonObject.getString("unMarkerIds");
					UtilData.userType = jsonObject.getInt("userType");
					UtilData.online_vehicles_xml = jsonObject
							.getString("onlineData");
					UtilData.groups_vehicles_xml = new String(Base64
							.decode(tempxml), "UTF-8");
					return ok;
				}
			} else {
				new ToastThread(
						getResources().getString(R.string.network_error), this)
						.start();
			}
		} catch (UnsupportedEncodingException e) {
			new ToastThread(getResources().getString(
					R.string.CHARACTER_ENCODING_EXCEPTION), this).start();
		} catch (JSONException e) {
			new ToastThread(getResources().getString(
					R.string.SERVER_EXCEPTION)
					+ e.getMessage(), this).start();
		}
		return false;
	}

	/**
	 * 验证普通版登录是否通过
	 * 
	 * @return
	 */
	private boolean validateLoginBusiness() {
		boolean ok = true;// 加载数据

		try {
			String result = search(userName,userPass ,GpsEvent.login);
			System.out.println("login is falt : " + result);
			if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
				int isSuc = jsonObject.getInt("success");
				if (isSuc == 1) {
					int id = jsonObject.getInt("userid");
					if (id > 0) {
						UtilData.id = id;
					}
					String tempxml = jsonObject.getString("data");
					UtilData.opMarkerIds = jsonObject.getString("opMarkerIds");
					UtilData.unMarkerIds = jsonObject.getString("unMarkerIds");
					UtilData.userType = jsonObject.getInt("userType");
					UtilData.online_vehicles_xml = jsonObject
							.getString("onlineData");
					UtilData.groups_vehicles_xml = new String(Base64
							.decode(tempxml), "UTF-8");
					return ok;
				}else
				{
					String msg = null;
					// getString throws when "msg" is absent; catching here leaves msg null so the
					// default text is shown.
					try {
						msg = jsonObject.getString("msg");
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("msg:"+msg);
					if(msg==null)
					{
						new ToastThread("用户名或密码错误!", this).start();
						
					}else
					{
						// Decoded with the platform default charset, unlike the UTF-8 decoding of
						// "data".
						new ToastThread(new String(Base64.decode(msg)), this).start();
					}
					return false;
				}
			} else {
				new ToastThread(
						getResources().getString(R.string.network_error), this)
						.start();
			}
		} catch (UnsupportedEncodingException e) {
			new ToastThread(getResources().getString(
					R.string.CHARACTER_ENCODING_EXCEPTION), this).start();
		} catch (JSONException e) {
			new ToastThread(getResources().getString(
					R.string.SERVER_EXCEPTION)
					+ e.getMessage(), this).start();
		}
		return false;
	}

	/**
	 * 验证个人版登录是否通过
	 * 
	 * @return
	 */
	private boolean validateLoginPersonal() {
		boolean ok = true;
		try {
			String result = search(userName,userPass,(GpsEvent.vhcLogin));

			if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
				int isSuc = jsonObject.getInt("success");
				if (isSuc == 1) {
					String tempxml = jsonObject.getString("data");
					UtilData.personal_xml = new String(Base64.decode(tempxml), "UTF-8");
					return ok;
				}
			} else {
				new ToastThread(
						getResources().getString(R.string.network_error), this)
						.start();
			}
		} catch (Exception e) {				
			new ToastThread(getResources().getString(
					R.string.SERVER_EXCEPTION)
					+ e.getMessage(), this).start();
		}
		return false;
	}

	/**
	 * 结果加载
	 * 
	 * @param name
	 * @param password
	 * @param type
	 * @return
	 */
	private String search(String name,String password, int type) {
		MD5 md5 = new MD5();
		String params = type + "&" + name + "&";
		String address = this.spf.getString("address_business", "");
		System.out.println("address : " + address);

		if (type == 2) {
			address = this.spf.getString("address_personal", "");
			UtilData.address = address;
			params += password;
		} else {
			params += md5.md5String(password);
		}
		if (address != null && !"".equals(address)) {
			return UtilData.search(params, address);
		}
		return null;
	}

	/**
	 * Finds the fields inside the still-detached forms and fills them from preferences. An empty
	 * stored value leaves the layout's default text in place.
	 */
	private void InitData() {
		editText_userName_business = (EditText) business_view_login
				.findViewById(R.id.editText_userName_business);
		editText_userName_business.setOnClickListener(this);
		
		editText_passWord_business = (EditText) business_view_login
				.findViewById(R.id.editText_password_business);

		editText_userName_personal = (EditText) personal_view_login
				.findViewById(R.id.editText_userName_personal);
		editText_passWord_personal = (EditText) personal_view_login
				.findViewById(R.id.editText_passWord_personal);

		String name_business = spf.getString("name_business", "");
		String userName_business = spf.getString("userName_business", "");
		String passWord_business = spf.getString("passWord_business", "");

		if (!"".equals(name_business)) {
			textView_address_business.setText(name_business);
		}
		if (!"".equals(userName_business)) {
			editText_userName_business.setText(userName_business);
		}
		if (!"".equals(passWord_business)) {
			editText_passWord_business.setText(passWord_business);
		}

		String name_personal = spf.getString("name_personal", "");
		String userName_personal = spf.getString("userName_personal", "");
		String passWord_personal = spf.getString("passWord_personal", "");
		if (!"".equals(name_personal)) {
			textView_address_personal.setText(name_personal);
		}
		if (!"".equals(userName_personal)) {
			editText_userName_personal.setText(userName_personal);
		}
		if (!"".equals(passWord_personal)) {
			editText_passWord_personal.setText(passWord_personal);
		}
		 
			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, which also stops any running ProgressThread; other keys
		// fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 按返回键退出应用
			android.os.Process.killProcess(android.os.Process.myPid());// 这种方式退出可以把正在后台运行handler线程关闭
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			System.exit(0);

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		String userName = spf.getString("userName_business", "");
		String userPass = spf.getString("passWord_business", "");
		String serverName = spf.getString("name_business", "");

		editText_userName_business.setText(userName);
		editText_passWord_business.setText(userPass);
		textView_address_business.setText(serverName);

		String name_business = spf.getString("name_business", "");
		String name_personal = spf.getString("name_personal", "");

		textView_address_business.setText(name_business);
		textView_address_personal.setText(name_personal);
		super.onRestart();

	}

	// ***********************************添加修改界面******************************************
	private static final int RESULT_1 = 0x1;

	private void startAccountManage() {

		Intent intent = new Intent(this, AccountManageActivity.class);
		startActivityForResult(intent, RESULT_1);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		System.out.println("结束了：resultCode:" + resultCode);
		// Switches on resultCode rather than requestCode; any other result, including a cancel, is
		// ignored.
		switch (resultCode) {
		case RESULT_1:
			setValue(intent);
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * 账户管理界面返回后的回调方法
	 * @param intent
	 */
	private void setValue(Intent intent)
	{
		if(intent!=null)
		{
			int userType = intent.getIntExtra("userType", -1);
			
			String selectedUserName = intent.getStringExtra("selectedUserName");
			String selectedUserPass = intent.getStringExtra("selectedUserPass");
			String selectedServerName = intent.getStringExtra("selectedServerName");
			Integer selectedServerId = intent.getIntExtra("selectedServerId",-1);
			String selectedServerIp = intent.getStringExtra("selectedServerIp");

			System.out.println("-----------------------------------");
			System.out.println(selectedUserName);
			System.out.println(selectedServerName);
			System.out.println(selectedServerId);
			System.out.println(selectedServerIp);
			System.out.println("-----------------------------------");
			
			SharedPreferences.Editor editor = getSharedPreferences(DATA,Context.MODE_PRIVATE).edit();
			
			if(userType==1)
			{
				// setChecked fires onCheckedChanged, which swaps in the personal form before the
				// fields below are filled.
				btn_personal.setChecked(true);

				editText_userName_personal.setText(selectedUserName);
				editText_passWord_personal.setText(selectedUserPass);
				textView_address_personal.setText(selectedServerName);

				editor.putString("userName_personal",selectedUserName);
				editor.putString("passWord_personal",selectedUserPass);
				editor.putString("name_personal",selectedServerName);
				editor.putInt("serverId_personal",selectedServerId);
				editor.putString("address_personal",selectedServerIp);
			}
			else if(userType==0)
			{
				btn_business.setChecked(true);

				editText_userName_business.setText(selectedUserName);
				editText_passWord_business.setText(selectedUserPass);
				textView_address_business.setText(selectedServerName);

				editor.putString("userName_business", selectedUserName);
				editor.putString("passWord_business", selectedUserPass);
				editor.putString("name_business", selectedServerName);
				editor.putInt("serverId_business", selectedServerId);
				editor.putString("address_business",selectedServerIp);
			}
			
			if(spf.getString("location_business","").equals(""))
			{
				editor.putString("location_business", "true");
			}
			
			editor.commit();
			
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {

		case R.id.btnSavePass://选中是否保存密码
			Toast.makeText(this,(isChecked?"将保存密码！":"不再保存密码！"), Toast.LENGTH_SHORT).show();
			
			break;
		case R.id.button_business://企业登陆
			if(isChecked)
			{
				isPersonal = false;
				lineraLayout_login_child.removeAllViews();
				lineraLayout_login_child.addView(business_view_login,LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
				btn_business.setBackgroundResource(R.drawable.qy_select);
				btn_personal.setBackgroundResource(R.drawable.gr_unselect);
				UtilData.click = 0;
				
				// Rebinds btnSavePass to the checkbox inside the shown form, so the login reads
				// the checkbox the user can see.
				btnSavePass = (CheckBox) business_view_login.findViewById(R.id.btnSavePass);
				btnSavePass.setOnCheckedChangeListener(this);
				
			}
			break;
		case R.id.button_personal://个人登陆
			if(isChecked)
			{
				isPersonal = true;
				lineraLayout_login_child.removeAllViews();
				lineraLayout_login_child.addView(personal_view_login,LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
				btn_business.setBackgroundResource(R.drawable.qy_unselect);
				btn_personal.setBackgroundResource(R.drawable.gr_select);
				UtilData.click = 1;

				// Found through the activity now that the personal form is attached.
				btnSelectUserPer = (Button) super.findViewById(R.id.btnSelectUserPer);
				btnSelectUserPer.setOnClickListener(this);
				
				
				btnSavePass = (CheckBox) personal_view_login.findViewById(R.id.btnSavePass);
				btnSavePass.setOnCheckedChangeListener(this);
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * 由其他应用启动时，使用传入的参数自动登录
	 */
	private void startFromOtherApp()
	{
		String appStartParams = getIntent().getStringExtra("appStartParams");
		if(appStartParams != null && validateTransLogin(appStartParams))
		{
			// The fields are reset so that after a parse failure the handlers never see stale
			// credentials from this path.
			userName = null;
			userPass = null;
			try {
				JSONObject jsObj = new JSONObject(appStartParams);
				// org.json's getInt also accepts a numeric string such as "3".
				Integer serverID = jsObj.getInt("serverID");
				String serverIP = jsObj.getString("serverIP");
				String serverName = jsObj.getString("serverName");
				userName = jsObj.getString("userName");
				userPass = jsObj.getString("userPass");

				SharedPreferences.Editor editor = getSharedPreferences(DATA, Context.MODE_PRIVATE).edit();
				// The server is stored under the mode's keys before login, because search and
				// getServerInfo read it from there.
				editor.putString(isPersonal ? "name_personal" : "name_business", serverName + "");
				editor.putInt(isPersonal ? "serverId_personal" : "serverId_business", serverID);
				editor.putString(isPersonal ? "address_personal" : "address_business", serverIP + "");
				editor.commit();

				if(NetWorkStatus())
				{
					if(isPersonal)
					{
						textView_address_personal.setText(serverName);
						editText_userName_personal.setText(userName);
						editText_passWord_personal.setText(userPass);
						// Checking the personal tab swaps in the personal form; business is
						// already the default form.
						btn_personal.setChecked(true);
					}
					else
					{
						textView_address_business.setText(serverName);
						editText_userName_business.setText(userName);
						editText_passWord_business.setText(userPass);
					}
					loginStart(isPersonal, userName, userPass);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "参数格式不正确!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 验证其他应用传入的登录参数，同时读取登录类型
	 * @param appStartParams
	 * @return
	 */
	private boolean validateTransLogin(String appStartParams)
	{
		boolean valid = false;
		if(appStartParams != null && !"".equals(appStartParams))
		{
			String serverID;
			String serverIP;
			String serverName;
			String userName;
			String userPass;
			try {
				JSONObject jsObj = new JSONObject(appStartParams);
				isPersonal = jsObj.getBoolean("isPersonal");
				serverID = jsObj.getString("serverID");
				serverIP = jsObj.getString("serverIP");
				serverName = jsObj.getString("serverName");
				userName = jsObj.getString("userName");
				userPass = jsObj.getString("userPass");
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, "参数格式不正确!", Toast.LENGTH_SHORT).show();
				return valid;
			}

			if(validateNull(serverName))
			{
				Toast.makeText(this, "服务器名称不能为空!", Toast.LENGTH_SHORT).show();
			}
			else if(validateNull(serverIP))
			{
				Toast.makeText(this, "服务器IP不能为空!", Toast.LENGTH_SHORT).show();
			}
			else if(validateNull(serverID))
			{
				Toast.makeText(this, "服务器ID不能为空!!", Toast.LENGTH_SHORT).show();
			}
			else if(validateNull(userName))
			{
				Toast.makeText(this, "用户名不能为空!", Toast.LENGTH_SHORT).show();
			}
			else if(validateNull(userPass))
			{
				Toast.makeText(this, "用户密码不能为空!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				valid = true;
			}
		}
		else
		{
			Toast.makeText(this, "参数不能为空!", Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	/**
	 * True for null, empty or whitespace-only input, so "  " counts as empty.
	 */
	private boolean validateNull(String str)
	{
		return str == null || "".equals(str.trim());
	}

	/**
	 * 验证输入后启动登录线程
	 */
	private void loginStart(boolean isPersonalLogin, String userName, String userPass)
	{
		if(isPersonalLogin)
		{
			if(validateEmptyLogin(userName, userPass))
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getResources().getString(R.string.LOGIN_LOADING));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				new ProgressThread(handler_login_personal, pd).start();
			}
		}
		else if(validateEmptyLogin(userName, userPass))
		{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOGIN_LOADING));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			new ProgressThread(handler_login_Business, pd).start();
		}
	}
	
	/**
	 * These lifecycle overrides only log the callback name before delegating to the superclass.
	 */
	@Override
	protected void onDestroy() {
		System.out.println("onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.out.println("onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		System.out.println("onResume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		System.out.println("onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("onStop");
		super.onStop();
	}


}
