/*
 * Lists vehicles by group in an expandable tree and lets the user filter them by name. onCreate
 * shows a spinner and starts ProgressThread with the handler; the handler fetches the vehicle
 * data, decodes and parses it into groups, then posts load to build the tree. Each edit of the
 * search box reaches afterTextChanged, which either rebuilds the tree or runs search. search swaps
 * the tree for a flat ListView of matching vehicles kept in vs. Both a tree child and a flat-list
 * row open InfoActivity with the chosen vehicle's name.
 */
package cn.lantaria.business.maintain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.lantaria.R;
import cn.lantaria.adapter.TreeVhcAdapter;
import cn.lantaria.analysis.XMLContentHandler;
import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修信息
 */

public class MaintainActivity extends Activity implements TextWatcher
{
	private ExpandableListView view;
	/**
	 * Filled by analysisGroups from the parsed XML; while it is null, search and load return
	 * without changing the views.
	 */
	private List<Group> groups;
	private LinearLayout layout;
	private EditText etContent;
	/**
	 * Matches from the latest search, in display order; the flat list's click positions index into
	 * it.
	 */
	private List<Vehicle> vs;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		// Keeps the keyboard hidden when the screen opens, even though a search box is present.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_vhc_all);
		view = (ExpandableListView)this.findViewById(R.id.expandableListView_group_vehicle);
		layout = (LinearLayout)this.findViewById(R.id.layout);
		view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) 
			{
				Intent intent = new Intent(MaintainActivity.this, InfoActivity.class);
				intent.putExtra("name", ((Vehicle) parent.getExpandableListAdapter().getChild(group, child)).getName());
				MaintainActivity.this.startActivity(intent);
				// Returning true marks the child click as handled.
				return true;
			}
		});
		init();
		
		etContent = (EditText)this.findViewById(R.id.editText_search);
		
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				MaintainActivity.this.finish();
			}
		});
		
		etContent.addTextChangedListener(this);
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there, and
	 * the request, Base64 decode and XML parse all happen inside it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			String params = GpsEvent.getVhcData+"&"+UtilData.id;
			
			try {
				String result = UtilData.search(params, UtilData.address);//获取车辆数据
				
				if(result != null)
				{
					JSONObject json = new JSONObject(result);
					// Only success 1 is handled; any other value leaves the views as they are, and
					// the dialog is still dismissed below.
					int suc = json.getInt("success");
					
					if(suc == 1)
					{
						String temp = json.getString("data");
						// The "data" field is Base64 text whose decoded bytes are read as UTF-8
						// XML describing the groups.
						String xml = new String(Base64.decode(temp), "UTF-8");
						
						analysisGroups(xml);
						
						// load changes views, so it is posted to run after this message has been
						// handled.
						this.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								load();//创建树形目录
							}
						});
					}
				}
				else
				{
					new ToastThread("请查看您的网络是否连接", MaintainActivity.this, 1).start();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Reached after either branch or a caught JSON or encoding exception; msg.obj must be
			// the ProgressDialog from init.
			ProgressDialog pd = (ProgressDialog)msg.obj;
			pd.dismiss();
			
			super.handleMessage(msg);
		};
	};
	
	private void search(String content)
	{
		// vs is replaced on every call, so matches from an earlier query never reach the click
		// handler.
		vs = new ArrayList<Vehicle>();
		if(groups == null)
		{
			return;
		}
		int size = groups.size();
		Group g;
		List<Vehicle> vehicles;
		List<Map<String, Object>> maps;
		String name;
		
		for(int i=0;i<size;i++)
		{
			g = groups.get(i);
			vehicles = g.getList();
			int vsize = vehicles.size();
			Vehicle vehicle;
			
			for(int j=0;j<vsize;j++)
			{
				vehicle = vehicles.get(j);
				name = vehicle.getName();
				
				// Case-insensitive substring match: "ab" matches "XAB1" because both sides are
				// upper-cased before indexOf.
				if(name.toUpperCase().indexOf(content.toUpperCase()) > -1)
				{
					vs.add(vehicle);
				}
			}
			
			// Runs once per group inside the loop, so the list view is rebuilt after each group,
			// and the last pass shows every match from all groups. With an empty groups list no
			// flat list is built and the tree stays.
			maps = getData(vs);
			adapter(maps);
		}
	}
	
	private ListView listview;
	
	private void adapter(List<Map<String, Object>> list)
	{
		// A new ListView replaces whatever the layout held, including the expandable tree, which
		// load puts back.
		listview = new ListView(this);
		listview.setCacheColorHint(Color.TRANSPARENT);
		layout.removeAllViews();
		layout.addView(listview, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// Binds each map's "tv_item" value to the tv_item TextView of a row.
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.layout_tv_item,
				new String[] {"tv_item"}, new int[] {R.id.tv_item}); 
		
		listview.setAdapter(adapter);
		
		listview.setOnItemClickListener(new OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which,
					long arg3) 
			{
				// Row positions match vs because getData keeps the order of vs.
				if(vs != null)
				{
					int size = vs.size();
					if(size > which)
					{
						Intent intent = new Intent(MaintainActivity.this, InfoActivity.class);
						intent.putExtra("name", vs.get(which).getName());
						MaintainActivity.this.startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * Turns each vehicle into a one-entry map keyed "tv_item" holding its name; a null list gives
	 * an empty result.
	 */
	private List<Map<String, Object>> getData(List<Vehicle> list)
	{
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		Vehicle v;
		
		if(list != null)
		{
			int size = list.size();
			
			for(int i=0;i<size;i++)
			{
				v = list.get(i);

				map = new HashMap<String, Object>();
				map.put("tv_item", v.getName());
				maps.add(map);
			}
			
			return maps;
		}
		
		return maps;
	}
	
	private void init()
	{
		final ProgressDialog pd = new ProgressDialog(MaintainActivity.this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));//加载中
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		new ProgressThread(handler,pd).start();//发送请求，加载车辆数据
	}
	
	private void analysisGroups(String xml)
	{
		if(xml != null)
		{
			XMLContentHandler analysis = new XMLContentHandler(0);
			UtilData.parseXML(xml, analysis);
			// Groups are read from the handler after UtilData.parseXML has run over the XML.
			groups = analysis.getGroups();
		}
	}
	
	private void load()
	{
		if(groups != null)
		{
			// Puts the expandable view back in place of any search list before a fresh adapter is
			// attached.
			layout.removeAllViews();
			layout.addView(view);
			
			TreeVhcAdapter adapter = new TreeVhcAdapter(this);
			
			List<TreeVhcAdapter.Node> nodeList = new ArrayList<TreeVhcAdapter.Node>();
			int size = groups.size();
			TreeVhcAdapter.Node node;
			Group g;
			
			for(int i=0;i<size;i++)
			{
				// One node per group, titled with the group name, with that group's vehicles as
				// children in the same order.
				node = new TreeVhcAdapter.Node();
				g = groups.get(i);
				node.setTitle(g.getName());//设置节点
				List<Vehicle> vehicles = g.getList();
				int vsize = vehicles.size();
				
				for(int ii=0;ii<vsize;ii++)
				{
					node.getList().add(vehicles.get(ii));//设置子节点
				}
				
				nodeList.add(node);
			}
			
			adapter.setNode(nodeList);
			
			view.setAdapter(adapter);
		}
	} 

	@Override
	public void afterTextChanged(Editable s) 
	{
		// The text is trimmed, so input of only spaces restores the full tree instead of
		// searching.
		String content = etContent.getText().toString().trim();
		
		if("".equals(content))
		{
			load();
		}
		else
		{
			search(content);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	
	}
}
