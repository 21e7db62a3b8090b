/*
 * Shows the vehicle groups as an expandable tree, with each group's vehicles as its children.
 * onCreate parses the cached group XML from UtilData into groups, then analysis merges online,
 * offline and total counts from the cached status XML, and load builds the tree. Typing in the
 * search box rebuilds the tree with only matching vehicles. The refresh button runs getXML on a
 * worker thread, which stores fresh XML in UtilData's static fields. dataHandler then re-runs the
 * same parse, merge and load sequence on the main thread.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.lantaria.R;
import cn.lantaria.adapter.TreeViewAdapter;
import cn.lantaria.analysis.XMLContentHandler;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.OperatingDialog;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆树状图
 * */
public class VhcAllActivity extends Activity implements View.OnClickListener,TextWatcher{
	private ExpandableListView expandableListView;
	private Timer timer;
	private List<Group> groups;
	private List<Group> groupsOnline;
	private EditText editText_search;
	private SharedPreferences spf = null;
	private OperatingDialog dialog = null;
	private static String DATA = "data";
	/** The selection the tree opened with; its rebuilds keep it though a poll replaces UtilData.selected_vehicles. */
	private List<Vehicle> selected = UtilData.selected_vehicles;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.layout_vhc_manager);
		this.spf = getSharedPreferences(DATA, MODE_PRIVATE);
		this.setContentView(R.layout.layout_vhc_all);
		// Only the back button cancels and clears this timer.
		timer = new Timer();
		
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.btnRefresh).setOnClickListener(this);
		
		editText_search = (EditText) this.findViewById(R.id.editText_search);
		editText_search.addTextChangedListener(this);

		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView_group_vehicle);
		
		// The group list must be parsed before analysis runs, because analysis only updates counts
		// on groups already present in this list.
		XMLContentHandler handler = new XMLContentHandler(0);
		UtilData.parseXML(UtilData.groups_vehicles_xml, handler);
		groups = handler.getGroups();
		//holding the xml
		analysis(UtilData.result_vehiclesOnline_xml);
		load();
	}
	/** 显示树结构 */
	private void load() {
		// 自定义展开扩展类
		TreeViewAdapter adapter = new TreeViewAdapter(this, 50, selected);// 自定义适配器,
		List<TreeViewAdapter.TreeNode> treeNode = adapter.GetTreeNode();// 获得适配器数据对象
		
		for (int i = 0; i < groups.size(); i++) {
			TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
			Group g = groups.get(i);
			node.parent = g.getName()+"   ("+g.getOnline()+"/"+g.getCount()+")";
			List<Vehicle> vehicles =g.getList();
			for (int ii = 0; ii < vehicles.size(); ii++) {
				node.childs.add(vehicles.get(ii));// 子结点
			}
			treeNode.add(node);// 父结点
		}
		
		adapter.UpdateTreeNode(treeNode);
		expandableListView.setAdapter(adapter);// 数据加载
	}
	
	/**
	 * Pairs groups with parsed status groups by id equality, comparing every group with every
	 * status group, and copies count, offline and online onto each match. Groups with no match
	 * keep their earlier counts. A null result leaves every count untouched.
	 */
	private void analysis(String result){
		if(result!=null){
			XMLContentHandler handler = new XMLContentHandler(1);
			UtilData.parseXML(result, handler);
			groupsOnline = handler.getGroups();
			for (int i = 0; i < groups.size(); i++) {
				for (int j = 0; j < groupsOnline.size(); j++) {
					if(groups.get(i).getId().equals(groupsOnline.get(j).getId())){
						groups.get(i).setCount(groupsOnline.get(j).getCount());
						groups.get(i).setOffline(groupsOnline.get(j).getOffline());
						groups.get(i).setOnline(groupsOnline.get(j).getOnline());
					}
				}
			}
		}
	}

	/**
	 * Whitespace-only or null text falls back to the full tree. Otherwise a vehicle matches when
	 * its upper-cased name contains the upper-cased text, so "ab" matches "XAB-1". Groups with no
	 * matching vehicle are left out. The text itself is not trimmed, so " ab" requires the leading
	 * space.
	 */
	private void search(String text){
		if(text != null && !"".equals(text.trim())){
				
			TreeViewAdapter adapter = new TreeViewAdapter(this, 36, selected);// 自定义适配器
			List<TreeViewAdapter.TreeNode> searchNode = adapter.GetTreeNode();
			
			for (int i = 0; i < groups.size(); i++) {
				TreeViewAdapter.TreeNode node = new TreeViewAdapter.TreeNode();
				boolean add = false;
				Group g = groups.get(i);
				List<Vehicle> vehicles =g.getList();
				for (int ii = 0; ii < vehicles.size(); ii++) {
					String name=vehicles.get(ii).getName();
					if(name.toUpperCase().indexOf(text.toUpperCase())>-1){
						add = true;
						
						node.parent = g.getName()+"("+g.getOnline()+"/"+g.getCount()+")";
						// The later assignment wins, so parents in search results show the bare
						// group name without counts.
						node.parent = g.getName();
						node.childs.add(vehicles.get(ii));// 子结点
					}
				}
				if(add){
					searchNode.add(node);// 父结点
				}
			}
			
			adapter.UpdateTreeNode(searchNode);
			expandableListView.setAdapter(adapter);// 数据加载
		}else{
			this.load();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Cancelling and clearing the timer here keeps it from running after the activity
			// finishes.
			if(timer!=null){
				timer.cancel();
				this.timer=null;
			}
			this.finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		case R.id.btnRefresh:
			loadData();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Makes blocking network calls and is run from loadData's worker thread. The first request
	 * returns JSON with success, a Base64 group XML in "data" and an "onlineData" value. That
	 * value is stored and sent unchanged as the second request. The second reply's "data" decodes
	 * to the status XML. Results go only into UtilData fields. On a timeout, a non-1 success or a
	 * parse error, a toast is shown and the fields not yet reached keep their previous values.
	 */
	public void getXML(){
		String params = "";
		String result = "";
		// 1加载车辆列表
		params = (GpsEvent.getVhcData + "&" + UtilData.id);
		
		result = UtilData.search(params, spf.getString("address_business", ""));
		System.out.println("result1:"+result);
		if (result == null) {
			new ToastThread("访问服务器超时", this).start();
		}else{
			try {
				JSONObject jsObj = new JSONObject(result);
				int success = jsObj.getInt("success");
				
				if (success != 1) {
					new ToastThread("访问服务器数据失败!", this).start();
				}else{
					// 组装车辆列表需要的树形结构
					String 	tempxml = jsObj.getString("data");
					String online = jsObj.getString("onlineData");
					UtilData.online_vehicles_xml = online;
					UtilData.groups_vehicles_xml = new String(Base64.decode(tempxml),"UTF-8");
					
					//2加载车辆状态;
					params = UtilData.online_vehicles_xml;
					result = UtilData.access(params, spf.getString("address_business", ""));
					System.out.println("result2:"+result);
					if (result == null) {
						new ToastThread("访问服务器超时!", this).start();
					} else {
						jsObj = new JSONObject(result);
						success = jsObj.getInt("success");
						if (success != 1) {
							new ToastThread("访问服务器数据失败!",this).start();
						}else{
							tempxml  = jsObj.getString("data");
							UtilData.result_vehiclesOnline_xml = new String(Base64.decode(tempxml),"UTF-8");
							System.out.println("_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^");
							System.out.println("1.UtilData.online_vehicles_xml:" + new String(Base64.decode(UtilData.online_vehicles_xml)));
							System.out.println("2.UtilData.groups_vehicles_xml:" + UtilData.groups_vehicles_xml);
							System.out.println("3.UtilData.result_vehiclesOnline_xml:" + UtilData.result_vehiclesOnline_xml);
							System.out.println("_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^_^");
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The dialog opened here is closed by dataHandler. The url and params built here are only
	 * printed; getXML builds its own.
	 */
	private void loadData(){
		dialog = new OperatingDialog(this, "正在读取数据,请梢候...");
		dialog.show();
		String url = spf.getString("address_business",  "");
		
		String params = GpsEvent.getVhcData + "&" + UtilData.id;
		System.out.println(url+"0"+params);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				getXML();
				// The message is sent whether or not getXML succeeded, so dataHandler always runs
				// and closes the dialog.
				dataHandler.sendEmptyMessage(0x457);
			}
		}).start();
	}
	
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread building the
	 * activity, the main thread. This lets handleMessage touch views. msg.what is not inspected.
	 */
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.close();
			}

			// The failure toast appears only when both XML fields are null. Otherwise the tree is
			// rebuilt from whatever UtilData holds, which after a failed fetch is the previously
			// cached data.
			if (UtilData.groups_vehicles_xml == null
					&& UtilData.result_vehiclesOnline_xml == null) {
				
				new ToastThread("访问服务器数据失败!", VhcAllActivity.this).start();
			} else {
				XMLContentHandler handler = new XMLContentHandler(0);
				UtilData.parseXML(UtilData.groups_vehicles_xml, handler);
				groups = handler.getGroups();
				//holding the xml
				analysis(UtilData.result_vehiclesOnline_xml);
				load();
			}
		}
	};
	
	@Override
	public void afterTextChanged(Editable string) {
		// 空文本时恢复完整列表
		this.search(string.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
		return false;
	}

}
