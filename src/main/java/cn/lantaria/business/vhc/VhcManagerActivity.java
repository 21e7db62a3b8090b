/*
 * Shows three switchable lists of vehicles, groups and clients inside one container, and lets the
 * user add, update or delete a tapped entry, and locate a tapped vehicle. vhcManager, groupManager
 * and clientManager each load their list from the server only when the cached field is null, then
 * hand row maps to the matching adapter method, which also records which entry was tapped. The
 * search watchers filter a cached list into a parallel search list, and the adapters map tapped
 * positions back to it. Deletes and results from the add and update screens refresh a page by
 * nulling its cache and calling its manager method again. Permission checks read loginResult,
 * which only the vehicle load or a re-login after an unparseable delete reply fills.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.analysis.XMLClientHandler;
import cn.lantaria.analysis.XMLContentHandler;
import cn.lantaria.analysis.XMLVHCHandler;
import cn.lantaria.animation.AnimationControl;
import cn.lantaria.pojo.Client;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆 ， 客户，组织机构管理
 */
public class VhcManagerActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private LayoutInflater inflater;
	/**
	 * Holds exactly one of vhcView, groupView or clientView at a time; every page switch calls
	 * removeAllViews before addView.
	 */
	private LinearLayout vCenter;
	private View vhcView;//车辆列表布局
	private View groupView;//分组列表布局
	private View clientView;//客户列表布局
	/**
	 * The action panels start GONE and become VISIBLE when a list row is tapped. Closing sets them
	 * INVISIBLE or GONE, and back() treats any VISIBLE panel as something to close before leaving
	 * the screen.
	 */
	private View vOperate;//车辆操作布局
	private View vGroup;//分组操作布局
	private View vClient;//客户操作布局

	/**
	 * Reused for the close-panel animation; each close loads it again, so it only ever holds the
	 * most recent one.
	 */
	private Animation animation;
	private SharedPreferences spf;
	/**
	 * Null means not loaded. The manager methods fetch from the server when null and reuse the
	 * list otherwise, and the search watchers do nothing while it is null.
	 */
	private List<Vehicle> vhcList;//车辆列表
	private List<Group> groupList;//分组列表
	private List<Client> clientList;//客户列表
	/**
	 * Rebuilt on every non-empty search. Adapter type 1 indexes into these instead of the full
	 * lists, so their order must match the rows on screen.
	 */
	private List<Vehicle> searchVhcList;//车辆搜索列表
	private List<Group> searchGroupList;//分组搜索列表
	private List<Client> searchClientList;//客户搜索列表

	/**
	 * Set only by a row tap in the matching adapter. The update, delete and location handlers read
	 * it from the panel that the tap opens.
	 */
	private Vehicle vehicle;//当前选中的车辆
	private Group group;//当前选中的分组
	private Client client;//当前选中的客户

	/**
	 * Raw login response JSON carrying flag, msg and ml. It stays null until vhcManager downloads
	 * or a delete reply fails to parse, and validate refuses every action while it is null.
	 */
	private String loginResult;
	/**
	 * Name of the private SharedPreferences file; the location action reads the map choice from
	 * it.
	 */
	private static String DATA = "data";


	/**
	 * All three pages are inflated once and kept, so switching pages swaps views without
	 * rebuilding them or losing their list and search state. The vehicle page is shown first, and
	 * vhcManager runs last so the list and loginResult start loading.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden on entry even though each page has a search box.
		super.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.layout_vhc_manager);//过渡显示布局

		spf = getSharedPreferences(DATA,Context.MODE_PRIVATE);
		inflater = LayoutInflater.from(this);//实例化布局加载器
		vhcView = inflater.inflate(R.layout.layout_vhc, null);//获得车辆布局
		groupView = inflater.inflate(R.layout.layout_group_manager, null);//获得分组布局
		clientView = inflater.inflate(R.layout.layout_client_manager, null);//获得客户布局

		vCenter = (LinearLayout) findViewById(R.id.linearLayout4);//获取容器
		// Clears what the transitional layout placed in the container before the vehicle page is
		// added.
		vCenter.removeAllViews();

		//车辆页面的操作功能
		vCenter.addView(vhcView);
		vOperate = vhcView.findViewById(R.id.linearLayout_vhc);
		// Gives the panel a partly transparent background, alpha 130 on the drawable's 0 to 255
		// scale, and invalidate redraws it after the change.
		vOperate.getBackground().setAlpha(130);
		vOperate.invalidate();
		// Hidden and taking no space until a vehicle row is tapped.
		vOperate.setVisibility(View.GONE);

		// 分组页面的操作功能
		vGroup = groupView.findViewById(R.id.linearLayout_group_operate);
		vGroup.getBackground().setAlpha(130);
		vGroup.invalidate();
		vGroup.setVisibility(View.GONE);

		// 客户页面的操作功能
		vClient = clientView.findViewById(R.id.linearLayout_client_operate);
		vClient.getBackground().setAlpha(130);
		vClient.invalidate();
		vClient.setVisibility(View.GONE);

		((RadioButton) findViewById(R.id.btnClientManager)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.btnGroupManager)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.btnVhcManager)).setOnCheckedChangeListener(this);

		//车辆页面的操作
		vhcView.findViewById(R.id.btnVhcClose).setOnClickListener(this);//车辆操作关闭
		vhcView.findViewById(R.id.btnVhcAdd).setOnClickListener(this);//车辆操作添加
		Button vhcUpdate = (Button) vhcView.findViewById(R.id.btnVhcUpdate);//车辆操作修改
		vhcUpdate.setOnClickListener(this);
		vhcUpdate.invalidate();

		Button vhcDel = (Button) vhcView.findViewById(R.id.btnVhcDel);//车辆操作删除
		vhcDel.setOnClickListener(this);
		vhcDel.invalidate();

		vhcView.findViewById(R.id.back).setOnClickListener(this);
		vhcView.findViewById(R.id.btnlocation).setOnClickListener(this);//车辆操作定位


		//车辆页面的查询
		final EditText etContent = (EditText) vhcView.findViewById(R.id.editText_search);
		// Filters the vehicle list as the user types, re-running on every change after the text is
		// updated.
		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {//判断字符串内容
				// Typing before the first load finishes does nothing; the list appears once
				// loading completes.
				if (vhcList == null) {//列表未加载
					return;
				}
				// Blank or whitespace-only text restores the full list with type 0, so taps index
				// vhcList. These rows show only the name, without the group suffix that vhcManager
				// adds.
				if ("".equals(s.toString().trim())) {
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < vhcList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.car_ico);
						map.put("tv_item", vhcList.get(i).getName());
						list.add(map);
					}
					vhcAdapter(list,0);
				} else {
					// Case-insensitive substring match on the trimmed text. For example, typing "
					// ab " keeps a vehicle named "Cab-1", because "CAB-1" contains "AB".
					searchVhcList = new ArrayList<Vehicle>();
					for (int i = 0; i < vhcList.size(); i++) {
						String name = vhcList.get(i).getName();
						if (name.toUpperCase().contains(
								s.toString().trim().toUpperCase()))
							searchVhcList.add(vhcList.get(i));
					}
					//筛选完成的车辆列表
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < searchVhcList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.car_ico);
						map.put("tv_item", searchVhcList.get(i).getName());
						list.add(map);
					}
					// Type 1 makes a tap resolve through searchVhcList, whose positions match the
					// rows built just above.
					vhcAdapter(list,1);
				}

			}
		});


		//分组页面的操作
		groupView.findViewById(R.id.btnGroupClose).setOnClickListener(this);//分组页面的关闭操作
		groupView.findViewById(R.id.btnGroupAdd).setOnClickListener(this);//分组页面的添加操作
		Button groupUpdate = (Button) groupView.findViewById(R.id.btnGroupUpdate);//分组页面的更新操作
		groupUpdate.setOnClickListener(this);
		groupUpdate.invalidate();

		Button groupDel = (Button) groupView.findViewById(R.id.btnGroupDel);//分组页面的删除操作
		groupDel.setOnClickListener(this);
		groupDel.invalidate();
		groupView.findViewById(R.id.back).setOnClickListener(this);//分组页面的关闭页面
		//分组页面的查询
		final EditText groupContent = (EditText) groupView.findViewById(R.id.editText_search);
		// Same filtering as the vehicle search, applied to groupList with the group icon and
		// feeding groupAdapter.
		groupContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 输入文本中的状态
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 输入文本之前的状态
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing to filter until groupManager has stored a list.
				if (groupList == null) {//列表未加载
					return;
				}
				if (s.toString().trim().equals("")) {
					// 输入文本之后的状态
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < groupList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.org_ico);
						map.put("tv_item", groupList.get(i).getName());
						list.add(map);
					}
					groupAdapter(list,0);
				} else {
					// A new search list is built on each change, so a previous search never leaks
					// into this one.
					searchGroupList = new ArrayList<Group>();
					for (int i = 0; i < groupList.size(); i++) {
						String name = groupList.get(i).getName();
						if (name.toUpperCase().contains(
								s.toString().trim().toUpperCase()))
							searchGroupList.add(groupList.get(i));
					}
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < searchGroupList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.org_ico);
						map.put("tv_item", searchGroupList.get(i).getName());
						list.add(map);
					}
					groupAdapter(list,1);
				}

			}
		});


		//客户页面的操作
		clientView.findViewById(R.id.btnClientClose).setOnClickListener(this);
		Button clientUpdate = (Button) clientView.findViewById(R.id.btnClientUpdate);
		clientUpdate.setOnClickListener(this);
		clientUpdate.invalidate();

		clientView.findViewById(R.id.btnClientAdd).setOnClickListener(this);

		Button clientDel = (Button) clientView.findViewById(R.id.btnClientDel);
		clientDel.setOnClickListener(this);
		clientDel.invalidate();
		clientView.findViewById(R.id.back).setOnClickListener(this);

		//客户页面的查询
		final EditText clientContent = (EditText) clientView .findViewById(R.id.editText_search);
		// Same filtering as the vehicle search, applied to clientList with the client icon and
		// feeding clientAdapter.
		clientContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 输入文本中的状态
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 输入文本之前的状态
			}

			@Override
			public void afterTextChanged(Editable s) {
				// 输入文本之后的状态
				if (clientList == null) {//列表未加载
					// Returns before touching clientList, which would otherwise be dereferenced
					// while still null.
					return;
				}
				if (s.toString().trim().equals("")) {
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < clientList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.user_ico);
						map.put("tv_item", clientList.get(i).getName());
						list.add(map);
					}
					clientAdapter(list,0);
				} else {
					searchClientList = new ArrayList<Client>();
					for (int i = 0; i < clientList.size(); i++) {
						String name = clientList.get(i).getName();
						if (name.toUpperCase().contains(
								s.toString().trim().toUpperCase()))
							searchClientList.add(clientList.get(i));
					}
					List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < searchClientList.size(); i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("img", R.drawable.user_ico);
						map.put("tv_item", searchClientList.get(i).getName());
						list.add(map);
					}
					clientAdapter(list,1);
				}

			}
		});
		// Loads the vehicle list for the page shown first. This load is also what fills
		// loginResult for the permission checks.
		vhcManager();
	}

	/**
	 * Dispatches every button on the three pages. Add, update and delete each call validate first
	 * with the permission id tied to that action, and show a toast instead when it fails. Add and
	 * update screens are started for a result so onActivityResult can reload the list they
	 * changed.
	 */
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
  		//客户管理
		case R.id.btnClientAdd://客户操作添加
			// The permission id here is the same one loadManagerView uses for this button.
			boolean currClientAdd=validate(101010);
			if(currClientAdd){//添加验证
				it = new Intent(this, ClientAddActivity.class);
				// Request code 0 is shared by every child screen. onActivityResult ignores it and
				// reads the returned extras instead.
				startActivityForResult(it, 0);//添加客户完成后 返回标识
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);//转场动画
			}else{
				new ToastThread("您没有添加客户权限", this, 1).start();
			}

			break;
		case R.id.btnClientUpdate://客户操作更新
			// 关闭按钮动画
			vClient.setAnimation(AnimationControl.outToUpAnimation());
			// The panel is hidden before the permission check, so it closes whether or not the
			// update is allowed.
			vClient.setVisibility(View.INVISIBLE);
			boolean currClientUpdate=validate(10101020);
			if(currClientUpdate){
				it = new Intent(this, ClientUpdateActivity.class);
				// Passes the selected client's fields as extras for the update screen to prefill.
				it.putExtra("clientId", client.getId());
				it.putExtra("clientName", client.getName());
				it.putExtra("clientPhone", client.getPhone());
				it.putExtra("clientAddress", client.getOfficeAddr());
				startActivityForResult(it, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				new ToastThread("您没有修改客户权限", this, 1).start();
			}
			break;
		case R.id.btnClientDel://客户操作删除
			vClient.setAnimation(AnimationControl.outToUpAnimation());//动画设置
			vClient.setVisibility(View.INVISIBLE);
			boolean currClientDel=validate(20101020);
			if(currClientDel){
				// Nothing is sent until the user confirms; the negative button only closes the
				// dialog.
				AlertDialog.Builder clientBuilder =new AlertDialog.Builder(VhcManagerActivity.this);
				clientBuilder.setMessage("您是否要进行删除?")
					.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {//Dialog确定按钮
							@Override
							public void onClick(DialogInterface arg0,int arg1) {
		 					//对话框显示
		 					final ProgressDialog pd = new ProgressDialog(VhcManagerActivity.this);
		 					pd.setMessage(getResources().getString(R.string.delete_data));
		 					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 					pd.show();
		 					// ProgressThread receives this handler and the dialog. handleMessage
		 					// casts msg.obj back to the ProgressDialog to dismiss it, so the
		 					// message has to carry the dialog there.
		 					Handler clientHandler =new Handler() {
							@Override
							public void handleMessage(Message msg) {
								List<NameValuePair> list =new ArrayList<NameValuePair>();//请求参数列表
								// The delete endpoint takes a table name plus a prefixed id, here
								// client.id from the selected client.
								list.add(new BasicNameValuePair("tableName","client"));
								list.add(new BasicNameValuePair("client.id",client.getId()+ ""));
								String result=HttpUtil.post("http://vip4.tracking-service.example/synthReports/mobile_to_synth/mobileTosynthAction_del.action", list);
								// A null reply is treated as a timeout. A reply with flag true
								// means the delete succeeded; otherwise the reply's msg is shown.
								if(result!=null){
									try {
										JSONObject json = new JSONObject(result);
										boolean flag=json.getBoolean("flag");
										if(flag){
											new ToastThread("删除客户成功", VhcManagerActivity.this, 1).start();
											// Clearing clientList and calling clientManager forces
											// a fresh download so the deleted client disappears.
											// It runs through post, as a separate message after
											// this one.
											post(new Runnable(){//定义动作
											@Override
											public void run() {
												// 客户列表
												clientList=null;
												clientManager();
											}
											});
										}else{
		 									String resultMsg=json.getString("msg");
		 									new ToastThread(resultMsg, VhcManagerActivity.this, 1).start();
										}
									} catch (JSONException e) {
										// An unparseable reply triggers a fresh login and stores
										// its result, which later permission checks read.
										loginResult=UtilData.login();
									}
								}else{
		 							new ToastThread("网络超时", VhcManagerActivity.this, 1).start();
								}
								// Reached on every path above, so the spinner is dismissed after
								// success, refusal, timeout or parse failure alike.
								ProgressDialog pd = (ProgressDialog) msg.obj;
								pd.dismiss();//Progress消失
								super.handleMessage(msg);
							}
		 					};
							new ProgressThread(clientHandler, pd).start();//开启刷新进程
		 				}
			}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消Dialog
				}
			}).create();
			clientBuilder.show();
		}else{
			new ToastThread("您没有删除客户权限", this, 1).start();
		 }
		 break;

		case R.id.btnClientClose://客户操作关闭
			// Uses the layout animation rather than AnimationControl. The panel becomes INVISIBLE,
			// keeping its space, instead of GONE.
			animation = AnimationUtils.loadAnimation(this, R.anim.vhc_operate);//动画加载
			vClient.setAnimation(animation);
			vClient.setVisibility(View.INVISIBLE);
			break;


 		//分组管理
		case R.id.btnGroupAdd://分组添加
			// Group add is checked against its own permission id before the add screen opens.
			boolean currGroupAdd=validate(102010);
			if(currGroupAdd){
				it = new Intent(this, GroupAddActivity.class);
 				startActivityForResult(it, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				new ToastThread("您没有添加分组权限", this, 1).start();
			}

			break;
		case R.id.btnGroupUpdate://分组更新
			vGroup.setAnimation(AnimationControl.outToUpAnimation());
			vGroup.setVisibility(View.INVISIBLE);
			boolean currGroupUpdate=validate(10102020);
			if(currGroupUpdate){
				it = new Intent(this, GroupUpdateActivity.class);
				it.putExtra("groupId", group.getId());
				it.putExtra("groupName", group.getName());
				// The counts go as strings, so the update screen receives String extras, not ints.
				it.putExtra("userCount", group.getUserCount() + "");
				it.putExtra("vhcCount", group.getVhcCount() + "");
				System.out.println("存放的时候：" + group.getId() + "、"
						+ group.getName() + "、" + group.getUserCount() + "、"
						+ group.getVhcCount());
				// The group's cid and cName are passed as well as its own fields.
				it.putExtra("cid", group.getCid());
				it.putExtra("cName", group.getCname());
				startActivityForResult(it, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				new ToastThread("您没有修改分组权限", this, 1).start();
			}

			break;
		case R.id.btnGroupDel://分组删除
			vGroup.setAnimation(AnimationControl.outToUpAnimation());
			vGroup.setVisibility(View.INVISIBLE);
			boolean currGroupDel=validate(20102020);
			if(currGroupDel){
				AlertDialog.Builder groupBuilder =
					new AlertDialog.Builder(VhcManagerActivity.this);
				groupBuilder.setMessage("您是否要进行删除?").setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,int arg1) {
		 					final ProgressDialog pd = new ProgressDialog(VhcManagerActivity.this);
		 					pd.setMessage(getResources().getString(R.string.delete_data));
		 					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 					pd.show();
		 					Handler handler =new Handler() {
							@Override
							public void handleMessage(Message msg) {
								List<NameValuePair> list =new ArrayList<NameValuePair>();
								// Same delete request as for clients, with tableName group and the
								// selected group's id.
								list.add(new BasicNameValuePair("tableName","group"));
								list.add(new BasicNameValuePair("group.id", group.getId()+ ""));
								String result=HttpUtil.post("http://vip4.tracking-service.example/synthReports/mobile_to_synth/mobileTosynthAction_del.action", list);
								if(result!=null){
									try {
										JSONObject json = new JSONObject(result);
										boolean flag=json.getBoolean("flag");
										if(flag){
											new ToastThread("删除分组成功", VhcManagerActivity.this, 1).start();
											// Nulls and reloads the group cache on the handler's
											// queue after this message finishes.
											post(new Runnable(){
											@Override
											public void run() {
												// 分组列表
												groupList=null;
												groupManager();
											}
											});
										}else{
		 									String resultMsg=json.getString("msg");
		 									new ToastThread(resultMsg, VhcManagerActivity.this, 1).start();
										}
									} catch (JSONException e) {
										loginResult=UtilData.login();
									}
								}else{
		 							// A null reply here shows a server network error message.
		 							new ToastThread("服务器网络异常", VhcManagerActivity.this, 1).start();
								}
								ProgressDialog pd = (ProgressDialog) msg.obj;
								pd.dismiss();
								super.handleMessage(msg);
							}
		 					};
							new ProgressThread(handler, pd).start();
		 				}
			}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消Dialog
				}
			}).create();
			groupBuilder.show();
			} else{
				new ToastThread("您没有删除分组权限", this,1).start();
			}
			break;
		case R.id.btnGroupClose://分组关闭
			animation = AnimationUtils.loadAnimation(this, R.anim.vhc_operate);
			vGroup.setAnimation(animation);
			vGroup.setVisibility(View.INVISIBLE);
			break;


 		//车辆管理
		case R.id.btnVhcAdd://车辆管理添加
			// Vehicle add is checked against its own permission id before the add screen opens.
			boolean currVhcAdd=validate(103010);
			if(currVhcAdd){
				it = new Intent(this, VhcAddActivity.class);
				startActivityForResult(it, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				new ToastThread("您没有添加车辆权限", this, 1).start();
			}

			break;
		case R.id.btnVhcUpdate://车辆管理修改
			// Unlike the client and group panels, the vehicle panel is hidden without an
			// animation.
			vOperate.setVisibility(View.INVISIBLE);
			boolean currVhcUpdate=validate(10103020);
			if(currVhcUpdate){
				// Intent extras take an int array rather than a List, so the merged group ids are
				// copied. For example, [1, 2] becomes int[]{1, 2}. The list holds what the merge
				// in vhcManager built.
				List<Integer> intList = vehicle.getGroupsId();
				int[] groupsIds = new int[intList.size()];
				for (int i = 0; i < intList.size(); i++) {
					groupsIds[i] = intList.get(i);
				}
				it = new Intent(this, VhcUpdateActivity.class);
				it.putExtra("vhcId", vehicle.getId());
				it.putExtra("vname", vehicle.getName());
				it.putExtra("sim", vehicle.getSim());
				it.putExtra("gprs", vehicle.getGprs());
				it.putExtra("colorId", vehicle.getColorId());
				it.putExtra("colorName", vehicle.getColorName());
				it.putExtra("mobileId", vehicle.getMobileId());
				it.putExtra("mobileName", vehicle.getMobileName());
				it.putExtra("vhctypeId", vehicle.getVhctypeId());
				it.putExtra("vhctypeName", vehicle.getVhctypeName());
				it.putExtra("gid", vehicle.getGid());
				it.putExtra("gname", vehicle.getGname());
				it.putExtra("groupIds", groupsIds);
				it.putExtra("driverName", vehicle.getDriverName());
				it.putExtra("driverImg", vehicle.getDriverImg());
				it.putExtra("vhcImg", vehicle.getVhcImg());
				it.putExtra("acc", vehicle.getAcc());
				it.putExtra("acc2", vehicle.getAcc2());
				startActivityForResult(it, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				new ToastThread("您没有修改车辆权限", this, 1).start();
			}

			break;
		case R.id.btnVhcDel://车辆管理删除
			vOperate.setVisibility(View.INVISIBLE);
			boolean currVhcDel=validate(20103020);
			if(currVhcDel){
				AlertDialog.Builder vhcBuilder =
					new AlertDialog.Builder(VhcManagerActivity.this);
				vhcBuilder.setMessage("您是否要进行删除?").setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,int arg1) {
		 					final ProgressDialog pd = new ProgressDialog(VhcManagerActivity.this);
		 					pd.setMessage(getResources().getString(R.string.delete_data));
		 					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 					pd.show();
		 					Handler handler =new Handler() {
							@Override
							public void handleMessage(Message msg) {
								List<NameValuePair> list =new ArrayList<NameValuePair>();
								// The id parameter key is sent exactly as written, followed by
								// tableName vehicle.
								list.add(new BasicNameValuePair("vehicel.id",vehicle.getId()+""));
								list.add(new BasicNameValuePair("tableName","vehicle"));
								String result=HttpUtil.post("http://vip4.tracking-service.example/synthReports/mobile_to_synth/mobileTosynthAction_del.action",list);
								if(result!=null){
									try {
										JSONObject json = new JSONObject(result);
										boolean flag=json.getBoolean("flag");
										if(flag){
											new ToastThread("删除车辆成功", VhcManagerActivity.this, 1).start();
											// Nulls vhcList and calls vhcManager, which logs in
											// again and downloads the list afresh.
											post(new Runnable(){
											@Override
											public void run() {
												// 车辆列表
												vhcList=null;
												vhcManager();
											}
											});
										}else{
											System.out.println("--------------json.getString(\"msg\") json.getString(\"msg\")--------------------- "+json.getString("msg"));
		 									String resultMsg=json.getString("msg");
		 									new ToastThread(resultMsg, VhcManagerActivity.this, 1).start();
										}
									} catch (JSONException e) {
										loginResult=UtilData.login();
									}
								}else{
		 							// A null reply shows a possible network disconnect message.
		 							new ToastThread("网络可能已经断开",VhcManagerActivity.this,1).start();
								}
								ProgressDialog pd = (ProgressDialog) msg.obj;
								pd.dismiss();
								super.handleMessage(msg);
							}
		 					};
							new ProgressThread(handler, pd).start();
		 				}
			}).setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//取消Dialog的显示
				}
			}).create();
			vhcBuilder.show();
			}else{
				new ToastThread("您没有删除车辆权限", this,1).start();
		}
		break;

		case R.id.btnVhcClose://车辆管理关闭
			animation = AnimationUtils.loadAnimation(this, R.anim.vhc_operate);
			vOperate.setAnimation(animation);
			vOperate.setVisibility(View.INVISIBLE);
			break;

		// Opens the map view for the selected vehicle without expecting a result.
		case R.id.btnlocation://车辆管理定位
			it = new Intent(this, VhcLocationActivity.class);
			// The map type is stored per user under UtilData.id plus "_isAmap", and defaults to
			// true when never set.
			boolean isAmap = spf.getBoolean(UtilData.id+"_isAmap", true);
			it.putExtra("vhcId", vehicle.getId());
			it.putExtra("isAmap", isAmap);//地图类型组装
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
			break;
		// Shared by the back buttons on all three pages. The first press only closes an open
		// action panel, and the screen finishes once none was open.
		case R.id.back:
			if (back()) {
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
			break;

		// Same switching as onCheckedChanged: swap the page in, hide its open panel, then show the
		// cached list or load it.
		case R.id.btnVhcManager://切换至车辆管理菜单
			vCenter.removeAllViews();
			vCenter.addView(vhcView);
			int vhcVisible = vOperate.getVisibility();
			if (vhcVisible == View.VISIBLE) {
				vOperate.setVisibility(View.INVISIBLE);
			}
			vhcManager();//进行车辆管理
			break;

		// Swaps in the group page and hides its panel, so a previous selection is not offered for
		// action.
		case R.id.btnGroupManager://切换至组织机构管理菜单
			vCenter.removeAllViews();
			vCenter.addView(groupView);
			if (vGroup.getVisibility() == View.VISIBLE) {
				vGroup.setVisibility(View.INVISIBLE);
			}
			groupManager();//进行组织机构管理
			break;

		// Swaps in the client page, then lists clients from cache or the server.
		case R.id.btnClientManager://切换至客户管理菜单
			vCenter.removeAllViews();
			vCenter.addView(clientView);
			if (vClient.getVisibility() == View.VISIBLE) {
				vClient.setVisibility(View.INVISIBLE);
			}
			clientManager();//进行客户管理
			break;
		default:
			break;
		}
	}


	/**
	 * 车辆管理
	 */
	private void vhcManager() {
		// Rows are built into this list in both branches; the load branch fills it inside the
		// handler and binds it later through post.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (vhcList!=null) {
			for(int i=0; i<vhcList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.car_ico);
				// Each row reads the name followed by the group name in parentheses; for example,
				// vehicle T1 in group G shows as T1(G).
				map.put("tv_item", vhcList.get(i).getName()+"("+vhcList.get(i).getGname()+")");
				System.out.println(vhcList.get(i).getName()+"--------->"+vhcList.get(i).getDriverName());
				list.add(map);
			}
			vhcAdapter(list,0);
		} else {
			// No cached list yet: show a spinner and do the login and download inside a handler
			// driven by ProgressThread.
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				//重新登录验证,是否能够再次执行车辆管理
				loginResult = UtilData.login();
				// The login response is stored in loginResult before every download, and validate
				// reads it. A null result only shows a toast and still goes on to the download.
				if (loginResult == null) {
					new ToastThread("您的帐号密码在主服务器验证失败", VhcManagerActivity.this,1).start();
				} else {
					try {
						JSONObject object = new JSONObject(loginResult);
						boolean flag = object.getBoolean("flag");
						System.out.println("loginResult:"+loginResult);
						// A login whose flag is false shows the server's msg, dismisses the
						// spinner and stops without downloading.
						if (!flag) {
							String resultMsg = object.getString("msg");
							new ToastThread(resultMsg, VhcManagerActivity.this,1).start();
							((ProgressDialog) msg.obj).dismiss();
							return;
						}
					} catch (JSONException e) {
						// A login response that is not valid JSON is only printed, and the
						// download continues.
						e.printStackTrace();
					}
				}
				//验证完成之后
				String params = GpsEvent.getVhc + "&0&" + UtilData.id;
				// The request joins GpsEvent.getVhc, a list kind and the user id with "&". The
				// kind is 0 here, 1 for groups and 2 for clients.
				try {
					String result = UtilData.search(params,UtilData.address);
					if (result!=null) {
						JSONObject json = new JSONObject(result);
						// A success value of 1 means data holds Base64 text of UTF-8 XML, which
						// XMLVHCHandler turns into vehicles. Any other value leaves the list
						// unchanged and only dismisses the spinner.
						final int suc = json.getInt("success");
						if (suc == 1) {
							String data = new String(Base64.decode(json.getString("data")), "UTF-8");
							System.out.println(" data : "+ data);
							XMLVHCHandler hd = new XMLVHCHandler();
							UtilData.parseXML(data, hd);
							//组装车辆集合,同一车辆的多条记录合并分组ID
							vhcList = hd.getVehicles();
							// The XML can list a vehicle once per group. For each entry, the inner
							// loop appends the gid of every entry sharing its id, and marks every
							// match after the first as a duplicate. Example: A(id 5, gid 1), B(id
							// 5, gid 2), C(id 7, gid 3). A and B both end with [1, 2], C with [3],
							// and duplicates holds B twice.
							List<Vehicle> duplicates=new ArrayList<Vehicle>();
							for(int i=0;i<vhcList.size();i++){
								int id =vhcList.get(i).getId();
								List<Integer> groupsId=vhcList.get(i).getGroupsId();
								int isRemove=0;
								for(int j=0;j<vhcList.size();j++){
									int groupId=vhcList.get(j).getGid();
									if(id==vhcList.get(j).getId()){
										groupsId.add(groupId);
										if(isRemove>0){
											duplicates.add(vhcList.get(j));
										}
										isRemove++;
									}
								}
								vhcList.get(i).setGroupsId(groupsId);
							}

							// remove(Object) drops the first equal element, so removing the same
							// entry a second time finds nothing and leaves the list unchanged. In
							// the example, only A and C remain.
							for(int j=0;j<duplicates.size();j++){
								vhcList.remove(duplicates.get(j));
							}

							for(int i=0; i<vhcList.size(); i++) {
								HashMap<String, Object> map = new HashMap<String,Object>();
								map.put("img", R.drawable.car_ico);
								map.put("tv_item", vhcList.get(i).getName()+"("+vhcList.get(i).getGname()+")");
								list.add(map);
							}
							// The adapter is set through post, so it runs after this handler
							// message returns.
							post(new Runnable() {
								@Override
								public void run() {
									vhcAdapter(list,0);
								}
							});
						}
					} else {
						// A null reply shows a network toast, but unlike the group and client
						// loads it still falls through to the dismiss below.
						new ToastThread("服务器网络出现异常", VhcManagerActivity.this).start();
					}
				} catch (Exception e) {
					// Any failure in decoding, parsing or merging ends up here; vhcList may
					// already hold the unmerged parse result at that point.
					new ToastThread("系统异常", VhcManagerActivity.this).start();
				}
				// The spinner is dismissed on every path except the refused-login return above,
				// which dismisses it itself.
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			}
			};
			new ProgressThread(handler, pd).start();

		}

		// Prints the cached vehicles only when vhcList is already set at this point.
		if (vhcList != null) {
			for(int i=0; i<vhcList.size(); i++) {
				Vehicle vhc = vhcList.get(i);
				System.out.println(vhc.getGname()
						+ "、" + vhc.getRecvtime()
						+ "、" + vhc.getCstate()
						+ "、" + vhc.getPosinfo());
			}
		}
	}

	/**
	 * 车辆管理列表显示
	 * @param list
	 */
	private void vhcAdapter(final List<HashMap<String,Object>> list,final int type) {
		// Binds the row maps to the vehicle ListView through the img and tv_item keys. Type 0
		// means tapped positions index vhcList, and type 1 means they index searchVhcList, so list
		// must be built from that source in the same order.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.layout_tv_item, new String[] { "img", "tv_item" },
				new int[] { R.id.imgIcon, R.id.tv_item });
		ListView lvVhc = (ListView) vhcView.findViewById(R.id.lvVhc);
		// A cache color hint of 0 makes the list's scrolling cache transparent.
		lvVhc.setCacheColorHint(0);
		// The listener is replaced on every call, so it always uses the list and type of the
		// latest binding.
		lvVhc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which,
					long arg3) {
				System.out.println("选项点击了。。。。");
				// An open panel is hidden first, so a tap on another row reopens it with the new
				// selection.
				int visible = vOperate.getVisibility();
				if (visible == View.VISIBLE) {
					// 关闭
					vOperate.setVisibility(View.INVISIBLE);
				}
				// Only positions inside the shown rows select an entry. The tapped vehicle is
				// stored and its name is shown in the panel header.
				if (which < list.size()) {
					// 打开
					vOperate.setVisibility(View.VISIBLE);
					vOperate.setAnimation(AnimationControl.inFromUpAnimation());
					// 当前指定的Vehicle对象
					vehicle = type == 0 ? vhcList.get(which) : searchVhcList.get(which);
					System.out.println("----------->"+(type==0?vhcList.get(which):searchVhcList.get(which)).getDriverName());
					TextView tv_center = (TextView) vOperate.findViewById(R.id.tv_center);
					tv_center.setText(vehicle.getName());
				}
			}
		});
		lvVhc.setAdapter(adapter);
	}

	/**
	 * 客户管理
	 */
	private void clientManager() {
		// Cached clients are listed directly. Unlike vhcManager, the load branch does not log in
		// again and goes straight to the download with list kind 2.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (clientList != null) {
			for (int i = 0; i < clientList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.user_ico);
				map.put("tv_item", clientList.get(i).getName());
				list.add(map);
			}
			clientAdapter(list,0);

		} else {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String params = GpsEvent.getVhc + "&2&" + UtilData.id;
					try {
						String result = UtilData.search(params,UtilData.address);
						// A null reply shows a network toast, dismisses the spinner and returns
						// early.
						if (result == null) {
							new ToastThread("服务器网络出现异常", VhcManagerActivity.this).start();
							((ProgressDialog) msg.obj).dismiss();
							return;
						}
						JSONObject json = new JSONObject(result);
						// A success value other than 1 leaves clientList null, so the next switch
						// to this page tries again.
						if (json.getInt("success") == 1) {
							String data = new String(Base64.decode(json.getString("data")), "UTF-8");
							XMLClientHandler hd = new XMLClientHandler();
							UtilData.parseXML(data, hd);
							clientList = hd.getClients();
							// The parsed list is also stored in UtilData.clientList, so both
							// references point to the same list.
							UtilData.clientList = clientList;
							for (int i = 0; i < clientList.size(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("img", R.drawable.user_ico);
								map.put("tv_item", clientList.get(i).getName());
								list.add(map);
							}
							post(new Runnable() {
								@Override
								public void run() {
									clientAdapter(list,0);
								}
							});
						}
					} catch (UnsupportedEncodingException e) {
						// Decoding and JSON errors are only printed; the spinner is still
						// dismissed below.
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ProgressDialog pd = (ProgressDialog) msg.obj;
					pd.dismiss();
					super.handleMessage(msg);
				}
			};
			new ProgressThread(handler, pd).start();
		}
	}

	/**
	 * 客户管理列表内容
	 * @param list
	 */
	private void clientAdapter(final List<HashMap<String,Object>> list,final int type) {
		// Same binding as vhcAdapter for the client list. Type 0 indexes clientList and type 1
		// indexes searchClientList.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.layout_tv_item, new String[] { "img", "tv_item" },
				new int[] { R.id.imgIcon, R.id.tv_item });
		ListView lvClient = (ListView) clientView.findViewById(R.id.lvClient);
		lvClient.setCacheColorHint(0);
		lvClient.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which,
									long arg3) {
				// Closes an open client panel before reopening it for the tapped row.
				int visible = vClient.getVisibility();
				if (visible == View.VISIBLE) {
					// 关闭
					vClient.setVisibility(View.INVISIBLE);
				}
				// A position inside the rows stores the tapped client, opens the panel from above
				// and shows the client's name.
				if (which < list.size()) {
					// 打开
					vClient.setVisibility(View.VISIBLE);
					vClient.setAnimation(AnimationControl.inFromUpAnimation());
					// 当前指定的Client对象
					client = type == 0 ? clientList.get(which) : searchClientList.get(which);
					TextView tv_center = (TextView) vClient
							.findViewById(R.id.tv_center);
					tv_center.setText(client.getName());
				}
			}
		});
		lvClient.setAdapter(adapter);
	}

	/**
	 * 组织机构管理
	 */
	private void groupManager() {
		// Same flow as clientManager, using list kind 1, XMLContentHandler(1) and
		// UtilData.groupList.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (groupList != null) {
			for (int i = 0; i < groupList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("img", R.drawable.org_ico);
				map.put("tv_item", groupList.get(i).getName());
				list.add(map);
			}
			groupAdapter(list,0);

		} else {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The middle field 1 selects the group list in the shared request format.
					String params = GpsEvent.getVhc + "&1&" + UtilData.id;
					try {
						String result = UtilData.search(params,UtilData.address);
						if (result == null) {
							new ToastThread("服务器网络出现异常", VhcManagerActivity.this).start();
							((ProgressDialog) msg.obj).dismiss();
							return;
						}
						JSONObject json = new JSONObject(result);
						int suc = json.getInt("success");
						if (suc == 1) {
							String data = new String(Base64.decode(json.getString("data")), "UTF-8");
							XMLContentHandler hd = new XMLContentHandler(1);
							UtilData.parseXML(data, hd);
							// The parsed groups become the cache and are also stored in
							// UtilData.groupList.
							groupList = hd.getGroups();
							UtilData.groupList = groupList;
							for (int i = 0; i < groupList.size(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("img", R.drawable.org_ico);
								map.put("tv_item", groupList.get(i).getName());
								list.add(map);
							}
							// Binds the freshly built rows with type 0, so taps index the new
							// groupList.
							post(new Runnable() {
								@Override
								public void run() {
									groupAdapter(list,0);
								}
							});
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Dismissed on every path except the null-reply return, which dismisses it
					// itself.
					ProgressDialog pd = (ProgressDialog) msg.obj;
					pd.dismiss();
					super.handleMessage(msg);
				}
			};
			new ProgressThread(handler, pd).start();
		}

	}

	/**
	 * 组织机构管理列表内容
	 * @param list
	 */
	private void groupAdapter(final List<HashMap<String,Object>> list,final int type) {
		// Same binding as vhcAdapter for the group list. Type 0 indexes groupList and type 1
		// indexes searchGroupList.
		SimpleAdapter adapter = new SimpleAdapter(this, list,
				R.layout.layout_tv_item, new String[] { "img", "tv_item" },//显示对象、
				new int[] { R.id.imgIcon, R.id.tv_item });
		ListView lvGroup = (ListView) groupView.findViewById(R.id.lvGroup);
		lvGroup.setCacheColorHint(0);
		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which,long arg3) {
				int visible = vGroup.getVisibility();
				if (visible == View.VISIBLE) {
					// 关闭
					vGroup.setVisibility(View.INVISIBLE);
				}
				// A position inside the rows stores the tapped group and shows its name in the
				// panel.
				if (which < list.size()) {
					// 打开
					vGroup.setVisibility(View.VISIBLE);
					vGroup.setAnimation(AnimationControl.inFromUpAnimation());
					// 当前指定的Group对象
					group =type == 0 ? groupList.get(which) : searchGroupList.get(which);
					TextView tv_center = (TextView) vGroup.findViewById(R.id.tv_center);
					tv_center.setText(group.getName());
				}
			}
		});
		lvGroup.setAdapter(adapter);//列表显示
	}


	/**
	 * Each child screen reports success through one of six boolean extras, and any extra set to
	 * true clears that cache and reloads it. The request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled screens and results without data change nothing.
		if(data != null&&resultCode==RESULT_OK){
			Bundle bundle = data.getExtras();
			// A missing extra reads as false, so only lists that a screen reports as changed are
			// reloaded.
			boolean clientAdd =bundle.getBoolean("clientAdd");//添加客户值
			boolean groupAdd =bundle.getBoolean("groupAdd");//添加分组值
			boolean vhcAdd =bundle.getBoolean("vhcAdd");//添加车辆值
			boolean clientUpdate =bundle.getBoolean("clientUpdate");//更新客户值
			boolean groupUpdate =bundle.getBoolean("groupUpdate");//更新分组值
			boolean vhcUpdate =bundle.getBoolean("vhcUpdate");//更新车辆值
			 // Several flags can be true at once, and each affected list then reloads
			 // independently.
			 if(clientAdd==true||clientUpdate==true){
			 	clientList = null;//初始化客户列表并且加载
			 	clientManager();
			 }
			 if(groupAdd==true||groupUpdate==true){
			 	groupList = null;// 初始化分组列表并且加载
			 	groupManager();
			 }
			 if(vhcAdd==true||vhcUpdate==true){
				vhcList = null;// 初始化车辆列表并且加载
				vhcManager();
			 }

		}
		super.onActivityResult(requestCode, resultCode, data);
	}



	//验证操作权限,无权限时提示
	private boolean validate(int id) {
		// Returns true only when loginResult parses, its flag is true, and the JSON array held in
		// its ml string has an object whose id equals the argument.
		System.out.println("开始验证了");
		System.out.println(loginResult);
		// A null loginResult, meaning no login has been stored yet, shows a log-in-again toast and
		// returns false.
		if (loginResult!=null) {
			try {
				JSONObject json = new JSONObject(loginResult);
				boolean flag = json.getBoolean("flag");
				if (flag){
					// ml is a string containing a JSON array, parsed a second time here.
					String ml = json.getString("ml");
					boolean flags = false;
					JSONArray ob = new JSONArray(ml);
					// Scans the whole array even after a match; duplicate ids change nothing.
					for (int i = 0; i < ob.length(); i++) {
						if (ob.getJSONObject(i).getInt("id") == id) {
							flags = true;
						}
					}
					return flags;
				}else{
					// A login whose flag is false shows a toast and returns false.
					new ToastThread("您的用户名密码可能进行数据同步",this, 1).start();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			new ToastThread("请您重新登录后在进行操作",this, 1).start();
		}
		// Reached for a null result, a false flag, or a JSON error, which is only printed.
		return false;
	}


	//检查操作权限,不提示
	private boolean isEnabled(int id) {
		// Same check as validate, but silent: every failure returns false without a toast.
		String loginResult=this.loginResult;
		try {
			if (loginResult!=null) {
				JSONObject json = new JSONObject(loginResult);
				boolean flag = json.getBoolean("flag");
				if (flag) {
					String ml = json.getString("ml");
					boolean flags = false;
					JSONArray ob = new JSONArray(ml);
					for (int i = 0; i < ob.length(); i++) {
						if (ob.getJSONObject(i).getInt("id") == id) {
							flags = true;
						}
					}
					return flags;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	//初始化操作权限
	private void loadManagerView(){
		// Disables each action button whose permission isEnabled denies, using the same id that
		// onClick passes to validate for that button. Views or buttons that are missing are
		// skipped.
		if(isEnabled(101010)==false&&clientView!=null){
			Button b1 = (Button)  clientView.findViewById(R.id.btnClientAdd);//客户添加
			if(b1!=null){
				b1.setEnabled(false);
			}
		}

		if(isEnabled(20101020)==false&&clientView!=null){
			Button b1 = (Button) clientView.findViewById(R.id.btnClientDel);//客户删除
			if(b1!=null){
				b1.setEnabled(false);
			}
		}

		if(isEnabled(10101020)==false&&clientView!=null){
			Button b1 = (Button) clientView.findViewById(R.id.btnClientUpdate);//客户修改
			if(b1!=null){
				b1.setEnabled(false);
			}
		}

		if(isEnabled(103010)==false&&vhcView!=null){
			Button b1 = (Button) vhcView.findViewById(R.id.btnVhcAdd);//车辆添加
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
		if(isEnabled(20103020)==false&&vhcView!=null){
			Button b1 = (Button) vhcView.findViewById(R.id.btnVhcDel);//车辆删除
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
		if(isEnabled(10103020)==false&&vhcView!=null){
			Button b1 = (Button) vhcView.findViewById(R.id.btnVhcUpdate);//车辆修改
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
		if(isEnabled(102010)==false&&groupView!=null){
			Button b1 = (Button) groupView.findViewById(R.id.btnGroupAdd);//分组添加
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
		if(isEnabled(20102020)==false&&groupView!=null){
			Button b1 = (Button) groupView.findViewById(R.id.btnGroupDel);//分组删除
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
		if(isEnabled(10102020)==false&&groupView!=null){
			Button b1 = (Button) groupView.findViewById(R.id.btnGroupUpdate);//分组修改
			if(b1!=null){
				b1.setEnabled(false);
			}
		}
	}



	// 键盘的监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open panel first and finishes the screen only when none was open. Other
		// keys are ignored.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (back()) {
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
			break;
		}
		// Returns false for every key, including back.
		return false;
	}

	/**
	 * 返回按钮
	 */
	private boolean back() {
		// Hides every VISIBLE action panel with GONE, and returns true only when none was visible.
		// For example, with the vehicle panel open the first call returns false and the next
		// returns true.
		boolean flag = true;
		// 关闭已开的窗体
		if (vOperate != null && vOperate.getVisibility() == View.VISIBLE) {
			vOperate.setVisibility(View.GONE);
			flag = false;
		}
		if (vGroup != null && vGroup.getVisibility() == View.VISIBLE) {
			vGroup.setVisibility(View.GONE);
			flag = false;
		}
		if (vClient != null && vClient.getVisibility() == View.VISIBLE) {
			vClient.setVisibility(View.GONE);
			flag = false;
		}
		return flag;
	}


	/**
	 * Switches pages from the three radio buttons.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Acts only on the button becoming checked; the event for the button being unchecked is
		// ignored, so each switch loads once.
		if(isChecked){
			switch(buttonView.getId()){

			/**
			 * 车辆管理菜单
			 */
			case R.id.btnVhcManager:
				// Puts the vehicle page in the container and hides its panel, so no stale
				// selection is offered.
				vCenter.removeAllViews();//切换至车辆管理
				vCenter.addView(vhcView);
				int vhcVisible = vOperate.getVisibility();
				if (vhcVisible == View.VISIBLE) {
					vOperate.setVisibility(View.INVISIBLE);
				}
				// Reuses the cached list when present, so switching back to a page does not
				// download again.
				vhcManager();
				break;


			/**
			 * 组织机构管理菜单
			 */
			case R.id.btnGroupManager:
				vCenter.removeAllViews();//切换至组织机构管理
				vCenter.addView(groupView);
				int groupVisible = vGroup.getVisibility();
				if (groupVisible == View.VISIBLE) {
					vGroup.setVisibility(View.INVISIBLE);
				}
				groupManager();
				break;


				/**
				 * 客户管理菜单
				 */
			case R.id.btnClientManager:
				vCenter.removeAllViews();//切换至客户管理
				vCenter.addView(clientView);
				int clientVisible = vClient.getVisibility();
				if (clientVisible == View.VISIBLE) {
					vClient.setVisibility(View.INVISIBLE);
				}
				clientManager();
				break;

			}
		}
	}


}
