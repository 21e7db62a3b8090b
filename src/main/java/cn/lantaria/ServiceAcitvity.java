/*
 * Shows a list of regions and, beside it, the servers whose names match the selected region; a
 * click on a server stores its name, address and id in shared preferences under keys chosen by the
 * "params" extra, then closes the screen. The server JSON is read from the "service" preference
 * and fetched through HttpUtil only when that cache is empty. analysis parses its "topics" array
 * into the analysis field, which both the first display and the region click handler filter. The
 * refresh button shows a spinner; ProgressThread hands the dialog back to handler, which fetches
 * again and posts runnable to reparse. setAdapter rewrites selectServer in place because the
 * SimpleAdapter created once holds that same list.
 */
package cn.lantaria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lantaria.pojo.Server;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能描述:服务器选择activity,实现根据省份显示该地区下的所有服务器
 *
 */
public class ServiceAcitvity extends Activity implements View.OnClickListener{
	/**
	 * Name of the preferences file holding both the cached server JSON ("service") and the chosen
	 * servers.
	 */
	private static String DATA = "data";
	private SharedPreferences spf;
	private String result;
	/**
	 * Compared with "business" and "personal" to pick the preference keys; a value matching
	 * neither writes no keys but still closes the screen.
	 */
	private String params;/*说明从哪里发起该activity*/
	private Handler handler;
	/**
	 * Position of the highlighted region row, -1 until the first click; together with oldView it
	 * lets the previous row's highlight be reset.
	 */
	private int lastItem=-1;
	private TextView oldView;
	/**
	 * Order matters: index 0 is shown first after parsing, and the last entry groups servers whose
	 * names match no entry. Matching uses the first two characters of each entry.
	 */
	private static String[] provinces={
		"VIP","北京市","上海市","天津市","重庆市","安徽省","福建省","甘肃省","广东省","贵州省","海南省","河南省","湖北省","湖南省","河北省",
		"黑龙江省","江苏省","江西省","吉林省","辽宁省","青海省","山东省","山西省","陕西省","四川省","台湾省","云南省","浙江省","内蒙古","广西","宁夏","新疆","西藏","香港","澳门","其他"
	};
	/**
	 * Every parsed server, rebuilt on each parse and filtered per region into the right-hand list.
	 */
	private List<Server> analysis;
	private ListView lvProvinces=null;/*省*/
	// 建立一个列表类，并初始化
	private ListView lvSubServer = null;
	private SimpleAdapter lvSubServerAdapter = null;
	// 用一个List来维护数据
	private List<Map<String, String>> selectServer = new ArrayList<Map<String, String>>();
	
	/**
	 * Queried with HttpUtil.queryStringForPost both on the first load and on refresh.
	 */
	private final String address="http://server-list.example/synthReports/xtgl/fwqglAction_json.action";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_service_listview);
		params=this.getIntent().getStringExtra("params");/*得到启动方式*/
		spf=getSharedPreferences(DATA, MODE_PRIVATE);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		lvProvinces=(ListView)findViewById(R.id.listView_service);
		lvSubServer = (ListView) super.findViewById(R.id.lvSubServer);
		lvSubServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获得当前适配器
				SimpleAdapter adapter = null;
				if (parent.getAdapter() != null) {
					adapter = (SimpleAdapter) parent.getAdapter();
				}
				// 得到当前所选项的信息
				Map<String, String> item = null;
				// The adapter item is the map built in setAdapter, so it holds the three keys read
				// below.
				if (adapter != null && adapter.getItem(position) != null) {
					item = (Map<String, String>) adapter.getItem(position);
				}
				
				String name=item.get("tvServerName");
				String IP=item.get("tvServerIP");
				// setAdapter stored the id as a string, so it is parsed back to an int here.
				int serverID=Integer.parseInt(item.get("tvServerID"));
				System.out.println("选择的服务器:"+name+","+IP+","+serverID);
				
				/*将选择的服务器进行保存，存放到本地，当再次进入应用时从本地加载*/
				SharedPreferences.Editor editor=getSharedPreferences(DATA, MODE_PRIVATE).edit();
				// Only the business choice also sets UtilData.address in memory, besides the
				// preferences.
				if(params.equals("business")){
					editor.putString("name_business", name);
					editor.putString("address_business", IP);
					editor.putInt("serverId_business", serverID);
					UtilData.address=IP;
				}
				if(params.equals("personal")){
					editor.putString("name_personal", name);
					editor.putString("address_personal", IP);
					editor.putInt("serverId_personal", serverID);
				}
				// commit writes the keys before the screen finishes.
				editor.commit();
				ServiceAcitvity.this.finish();
				ServiceAcitvity.this
						.overridePendingTransition(0, R.anim.pull_left_in);				
			}
		});
		// 省市区
		lvProvinces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Highlights the clicked row, with the padding reapplied in pixels converted from
				// 8dp.
				int padding = PhoneEnvUtils.dpTopx(ServiceAcitvity.this, 8);
				TextView tvItem = (TextView) view;
				tvItem.setPadding(padding, padding, padding, padding);
				int blue = Color.parseColor("#0080FF");
				tvItem.setBackgroundColor(blue);
				// The previous row is reset only when a different row is clicked, so clicking the
				// same row twice keeps it blue.
				if(lastItem!=-1&&lastItem!=position){
					oldView.setBackgroundResource(R.drawable.listview_style);
				}
				oldView=tvItem;
				lastItem=position;

				List<Server> sel=new ArrayList<Server>();
				// Last entry: keeps servers whose first two uppercased characters are contained in
				// no entry. A name beginning "XY" matches nothing and is kept, while one beginning
				// "vip" becomes "VI", which "VIP" contains, so it is not.
				if(position==provinces.length-1){
					for(int i=0;i<analysis.size();i++){
						String serverName=analysis.get(i).getName().toUpperCase().substring(0, 2);
						boolean flag=true;
						for(int x=0;x<provinces.length;x++){
							if(provinces[x].contains(serverName)){
								flag=false;
							}
						}
						if(flag){
							sel.add(analysis.get(i));	
						}
					}
				}else{
					// Other entries match their first two characters anywhere in the uppercased
					// name, e.g. "黑龙江省" gives "黑龙", so one server can appear under several
					// regions.
					String selectedProvince=provinces[position].substring(0, 2);/*选中的省份*/
					for(int i=0;i<analysis.size();i++){
						if(analysis.get(i).getName().toUpperCase().contains(selectedProvince.toUpperCase())){
							sel.add(analysis.get(i));
							System.out.println(analysis.get(i).getName());
						}
					}
				}
				setAdapter(sel);
			}
		});
		load();
	}
	
	/**
	 * Only an empty cache triggers the network request; afterwards only refresh fetches again.
	 */
	private void load(){
		String result=spf.getString("service", "");
		if("".equals(result)){
			result=HttpUtil.queryStringForPost(address);
			SharedPreferences.Editor editor=getSharedPreferences(DATA,MODE_PRIVATE).edit();
			editor.putString("service", result);
			editor.commit();
		}
		analysis(result);
	}
	
	/**
	 * Rebuilds analysis, installs the region adapter and shows the servers for provinces[0]. A
	 * null result leaves analysis empty and the lists unchanged; malformed JSON or a missing
	 * "topics" shows a toast, keeping any servers parsed before the error.
	 */
	private void analysis(String result){
		 analysis=new ArrayList<Server>();
		 try{
			 if(result!=null ){
				 // The raw text is written back to the cache first, so a refreshed result replaces
				 // the cached one.
				 SharedPreferences.Editor editor=getSharedPreferences(DATA,MODE_PRIVATE).edit();
				 editor.putString("service", result);
				 editor.commit();
				 JSONObject _dataObject = new JSONObject(result);
				 JSONArray topics_array = (JSONArray) _dataObject.get("topics");
				 for(int i=0;i<topics_array.length();i++){
					JSONObject json=(JSONObject)topics_array.get(i);
					Server s=new Server();
					s.setName(json.getString("name"));
					s.setAddress(json.getString("ip"));
					s.setId(json.getInt("id"));
					analysis.add(s);
				 }
				 // A new adapter on each parse; lastItem is kept, so that row is still drawn
				 // highlighted.
				 ServerAdapter adapter=new ServerAdapter(provinces);
				 lvProvinces.setAdapter(adapter);
				 List<Server> sel=new ArrayList<Server>();
				 // Same filter as a region click on index 0: "VIP" gives "VI".
				 String selectedProvince=provinces[0].substring(0, 2);/*选中的省*/
				 for(int i=0;i<analysis.size();i++){
						if(analysis.get(i).getName().toUpperCase().contains(selectedProvince.toUpperCase())){
							sel.add(analysis.get(i));
							System.out.println(analysis.get(i).getName());
						}
				}
				lvProvinces.setSelection(0);//设置listview选中项为第一项
				setAdapter(sel);
			 }
		 }catch (JSONException e) {
			 new ToastThread("网络异常",this).start();
		} 
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			ServiceAcitvity.this.finish();
			ServiceAcitvity.this
					.overridePendingTransition(0,
							R.anim.pull_left_in);
			break;
		case R.id.button_refresh:
			refresh();
			break;
		default:
			break;
		}
	}
	/**
	 * 刷新服务器列表
	 */
	private void refresh(){
		// The dialog goes to ProgressThread and comes back as msg.obj so handleMessage can dismiss
		// it.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// handleMessage runs on the thread that created handler, so the request runs
				// there; the response is kept in the result field for runnable.
				result=HttpUtil.queryStringForPost(address);
				System.out.println("刷新后的数据："+result);
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				// Parsing is posted as a separate message, so it runs after the dialog is
				// dismissed.
				handler.post(runnable);
				super.handleMessage(msg);
			}
		};
		new ProgressThread(handler, pd).start();  /*启动进度条线程*/	
	}
	/**
	 * Reads the result field, not load's local variable, so it parses the latest refresh response.
	 */
	private Runnable runnable=new Runnable() {
		public void run() {
			analysis(result);
		}
	};	
	/**
	 * 服务器视图
	 *
	 */
	private class ServerAdapter extends BaseAdapter{
		TextView textView = null;
		LayoutInflater inflater = LayoutInflater.from(ServiceAcitvity.this);
		private String[] list=null;
		public ServerAdapter(String[] list) {
			this.list=list;
		}

		public int getCount() {
			return list.length;
		}

		public Object getItem(int position) {
			return list[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The row is the tvServerName TextView itself, so for a recycled view findViewById returns
		 * that same view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				textView = (TextView) inflater.inflate(
						R.layout.item_server, null)
						.findViewById(R.id.tvServerName);
			} else {
				textView = (TextView) convertView.findViewById(R.id.tvServerName);
			}
			// The highlight is redrawn from lastItem so recycled rows do not keep another row's
			// colour.
			if(lastItem==position)
				textView.setBackgroundColor(Color.BLUE);
			else
				textView.setBackgroundResource(R.drawable.listview_style);
			textView.setText(list[position]);
			return textView;
		}
	}
	/**
	 * Produces {"selectedServer":[{"name","address","id"}, ...]}; a field that fails to be put is
	 * skipped after its stack trace is printed.
	 */
	private static String createProvinceServer(List<Server> data){
		JSONObject allData = new JSONObject();
		JSONArray array = new JSONArray();
		for(int i=0;i<data.size();i++){
			Server server=data.get(i);
			JSONObject obj=new JSONObject();
			try {
				obj.put("name", server.getName());
				obj.put("address",server.getAddress());
				obj.put("id",server.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(obj);
		}
		try {
			allData.put("selectedServer", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return allData.toString();
	}
	/**
	 * 设置服务器区域在listview上的显示
	 */
	private void setAdapter(List<Server> allServer) {
		// 声明List控制
		if (lvSubServerAdapter == null) {
			lvSubServerAdapter = new SimpleAdapter(this, selectServer,
					R.layout.item_sub_server,
					new String[] { "tvServerName", "tvServerIP" },
					new int[] { R.id.tvServerName, R.id.tvServerIP});
			lvSubServer.setAdapter(lvSubServerAdapter);
		}
		if (allServer != null) {
			if (selectServer != null) {
				// Removing the list from itself empties it in place; null servers are skipped
				// while refilling.
				selectServer.removeAll(selectServer);
				Iterator<Server> iter = allServer.iterator();
				if (iter == null) {
					return;
				}
				while (iter.hasNext()) {
					Server server=iter.next();
					if (server != null) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("tvServerName",server.getName());
						item.put("tvServerIP", server.getAddress());
						item.put("tvServerID", String.valueOf(server.getId()));
						selectServer.add(item);

					}
				}
			}
			// Runs even when nothing was added, so an empty selection clears the visible list.
			lvSubServerAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:"+requestCode+",resultcode:"+resultCode+"data:"+data);
		if(resultCode==1){
			String name=data.getStringExtra("name");
			String address=data.getStringExtra("address");
			int id=data.getIntExtra("id", 0);
			System.out.println("name : "+name);
			System.out.println("address : "+address);
			System.out.println("serverId : "+id);
			SharedPreferences.Editor editor=getSharedPreferences(DATA, MODE_PRIVATE).edit();
			if(params.equals("business")){
				editor.putString("name_business", name);
				editor.putString("address_business", address);
				editor.putInt("serverId_business", id);
				UtilData.address=address;
			}
			if(params.equals("personal")){
				editor.putString("name_personal", name);
				editor.putString("address_personal", address);
				editor.putInt("serverId_personal", id);
			}
			editor.commit();
			this.finish();
			this.overridePendingTransition(0, R.anim.pull_left_in);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes with the same slide animation as the back button; every key returns
		// false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			ServiceAcitvity.this.finish();
			ServiceAcitvity.this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		return false;
	}
}
