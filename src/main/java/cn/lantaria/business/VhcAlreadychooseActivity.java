/*
 * Lists the vehicles in UtilData.selected_vehicles, each with an icon, its name, receive time and
 * state, and lets typed text narrow that list. Tapping a row stores the vehicle in vhc and shows
 * the operateMore overlay with its name. The overlay's buttons then act on that vehicle: open
 * details, return its id as a location result, start playback selection, or place a call.
 * loadVehicles and search each build a fresh ListView and swap it into linearLayout_listview. Row
 * taps map positions to UtilData.selected_vehicles or to the filtered search list, depending on
 * which view is shown.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.SelectTimeActivity;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.UtilData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class VhcAlreadychooseActivity extends Activity implements View.OnClickListener,TextWatcher {
	public static List<Vehicle> selectedVhc = new ArrayList<Vehicle>(); //已选车辆
	private EditText editText_search;
	/**
	 * Written by either list's row click listener and read by the overlay's detail, location and
	 * playback buttons.
	 */
	private Vehicle vhc=null;
	// 1.日期格式化器
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private LinearLayout operateMore = null;
	private TextView tvName = null;
	private LinearLayout linearLayout_listview ;
	/**
	 * Holds the filtered vehicles, so row positions in search mode index into this list rather
	 * than the full selection.
	 */
	private List<Vehicle> search =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.layout_vhc_manager);
		this.setContentView(R.layout.layout_vhc_alreadychoose);
		
		this.findViewById(R.id.back).setOnClickListener(this);
			
        this.linearLayout_listview = (LinearLayout) this.findViewById(R.id.linearLayout_listview);
		
        this.editText_search = (EditText) this.findViewById(R.id.editText_search);
        this.operateMore = (LinearLayout) super
				.findViewById(R.id.operateMore);
		// 130 of 255 gives the overlay background about 51% opacity.
		this.operateMore.getBackground().setAlpha(130);// 设置背景透明度0~255
		tvName = (TextView) operateMore.findViewById(R.id.tvName);
		operateMore.findViewById(R.id.btnDetail).setOnClickListener(this);
		operateMore.findViewById(R.id.btnLocation).setOnClickListener(this);
		operateMore.findViewById(R.id.btnPlayBack).setOnClickListener(this);
		this.findViewById(R.id.btnCall).setOnClickListener(this);
		this.findViewById(R.id.btnClose).setOnClickListener(this);
	
		// A failure while building the list is only printed, so the text watcher below is still
		// registered.
		try{
			
	        loadVehicles();
		}catch (Exception e) {
			e.printStackTrace();
		}

		this.editText_search.addTextChangedListener(this);
	}
	
	/**
	 * Builds one row per non-null selected vehicle and replaces whatever list view is currently
	 * shown.
	 */
	private void loadVehicles()throws Exception{
		ListView lv = new ListView(this);
		lv.setCacheColorHint(0);//背景颜色
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> lvVhc, View view, int position,
					long id) {
				// The list is read at click time rather than captured when the rows were built.
				List<Vehicle> list = UtilData.selected_vehicles;
				System.out.println(lvVhc.getAdapter());
				System.out.println(lvVhc.getAdapter().getCount());
				System.out.println(lvVhc.getAdapter().getItem(position));
				if (list == null) {
					return;
				}else{
					
					int size = list.size();
					System.out.println(" ----------list.size()-----------" + size);
					// Positions at or beyond the list size are ignored, so nothing is selected and
					// the overlay stays as it is.
					if(size  > 0 &&  size>position){
						
						Vehicle vhc = list.get(position);
						if(vhc!=null){
							
							VhcAlreadychooseActivity.this.vhc = vhc;
							System.out.println(vhc.getId());
						}
						
						if(operateMore!=null){
							if(operateMore.getVisibility()== View.GONE){
								operateMore.setVisibility(View.VISIBLE);
							}
							tvName.setText(vhc.getName());
						}
					}
				}
			}
		});
		
		List<HashMap<String, Object>>mylist = new ArrayList<HashMap<String, Object>>();
		List<Vehicle> selected  = UtilData.selected_vehicles;
		System.out.println("----------------------- selected  " + selected.size());
		if(selected!=null&&selected.size()>0) {
			for (int i = 0; i < selected.size(); i++) {
				Vehicle vhc = selected.get(i);
				if(vhc!=null){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("imgVhc", getImgID(vhc));
					map.put("tvVhcName", vhc.getName());
					
					sdf.format(new Date());
					
					String time =  vhc.getRecvtime();
					String state = "无状态信息";
					// A null or empty cstate shows the placeholder text, so the row reads as the
					// receive time, a comma, then the placeholder.
					if(vhc.getCstate()==null||"".equals(vhc.getCstate())){
						state = "无状态信息";
					}else{
						state = vhc.getCstate();
					}
					
					map.put("tvVhcTimeAndState", time + "," + state);
					mylist.add(map);
				}
			}
		} 

		// SimpleAdapter binds the keys to the view ids pairwise. The Integer under imgVhc is
		// applied to the ImageView as a drawable resource id.
		SimpleAdapter adapter = new SimpleAdapter(this, mylist,
				R.layout.item_vhc_aready_choose, new String[] { "imgVhc", "tvVhcName",
				"tvVhcTimeAndState" }, new int[] { R.id.imgVhc, R.id.tvVhcName,
				R.id.tvVhcTimeAndState });
		
		lv.setAdapter(adapter);
		linearLayout_listview.removeAllViews();
		linearLayout_listview.addView(lv);
	}
	
	/**
	 * Falls back to the name "red_0" if getDrawableName throws. getIdentifier returns 0 when
	 * package "cn.lantaria" has no drawable of that name.
	 */
	private int getImgID(Vehicle vhc) {
		String iconName = "red_0";
		try {
			iconName = UtilData.getDrawableName(vhc);
		}catch (Exception e) {
			e.printStackTrace();
		}
		 
		int resID = getResources().getIdentifier(iconName, "drawable","cn.lantaria");
		return resID;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back:
				this.finish();
				overridePendingTransition(0, R.anim.pull_left_in);
				break;
			// This case and the location and playback cases read vhc, so a row must have been
			// tapped first.
			case R.id.btnDetail:
				Intent intent = new Intent(this, DetailedActivity.class);
				intent.putExtra("type", 0);
				intent.putExtra("id", vhc.getId());
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.btnLocation:
				// The caller receives result code 99 with the vehicle's id under "vhcId".
				Intent resultIntent = new Intent();
	  	    		resultIntent.putExtra("vhcId", vhc.getId()); 
	  	    		setResult(99, resultIntent);
				this.finish();
				overridePendingTransition(0, R.anim.pull_left_in);
				break;
			case R.id.btnPlayBack:
				
				Intent playBackIntent = new Intent(this, SelectTimeActivity.class);
				playBackIntent.putExtra("vhcId", vhc.getId());
				playBackIntent.putExtra("vhcName", vhc.getName());
				startActivityForResult(playBackIntent, 1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.btnCall:
				// 指定电话号码
				String phoneNumber = "55501000000";
				System.out.println("电话号码：" + phoneNumber);
				// ACTION_CALL dials immediately without a confirmation screen and needs the
				// CALL_PHONE permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+ phoneNumber));
				startActivity(callIntent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.btnClose:
				if(operateMore!=null){
					if(operateMore.getVisibility()== View.VISIBLE){
						operateMore.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs on every text change. Non-empty text keeps the selected vehicles whose upper-cased name
	 * contains the upper-cased text, so "ab" matches "XAB-1". Unlike the tree screen's search, the
	 * text is not trimmed. Empty text rebuilds the full list, and a failure there shows a toast.
	 */
	private void search(String text){
		if(text != null && !"".equals(text)){
			List<Vehicle> vhcSelected  = UtilData.selected_vehicles;// 已选车辆
			
			search =  new ArrayList<Vehicle>();
			List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
			//模糊查询提示框
			if (text !=null && !"".equals(text)) {
				ListView lvVhc = new ListView(this);
				lvVhc.setCacheColorHint(0);
				lvVhc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Positions line up with the rows because rows are built from the same
						// search list in the same order.
						if(search!=null&&search.size()>0){
							Vehicle vhc = search.get(position);
							if(vhc!=null){
								VhcAlreadychooseActivity.this.vhc = vhc;
								if(operateMore!=null){
									if(operateMore.getVisibility()== View.GONE){
										operateMore.setVisibility(View.VISIBLE);
									}
									tvName.setText(vhc.getName());
								}
							}
						}
					}
				});
				for (int i = 0; i < vhcSelected.size(); i++) {
					Vehicle vhc = vhcSelected.get(i);
					if(vhc.getName().toUpperCase().indexOf(text.toUpperCase())>-1){
						search.add(vhc);
					}
				}
				
				if(search!=null&&search.size()>0){
					
					Vehicle vhc = null;
					for (int i = 0; i < search.size(); i++) {
						vhc = search.get(i);
						if(vhc!=null){
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("imgVhc", getImgID(vhc));
							map.put("tvVhcName", vhc.getName());
							
							System.out.println("------------------------------------------");
							sdf.format(new Date());
							String time =  vhc.getRecvtime();
							// The state is shown as is, without the placeholder that loadVehicles
							// substitutes for a missing state.
							String state = vhc.getCstate();
							map.put("tvVhcTimeAndState", time + "," + state);
							System.out.println("------------------------------------------");
							mylist.add(map);
						}
					}
				}
				
				SimpleAdapter adapter = new SimpleAdapter(this, mylist,
						R.layout.item_vhc_aready_choose, new String[] { "imgVhc",
								"tvVhcName", "tvVhcTimeAndState" }, new int[] {
								R.id.imgVhc, R.id.tvVhcName, R.id.tvVhcTimeAndState });
				lvVhc.setAdapter(adapter);
				
				linearLayout_listview.removeAllViews();
				linearLayout_listview.addView(lvVhc);
			}
		}else{
			
			try {
				loadVehicles();
			} catch (Exception e) {
				new ToastThread("数据异常, 请重新选定车辆.", this).start();
			}
		}
	}
	
	/**
	 * The back key closes the overlay first if it is visible. Only a second press, with the
	 * overlay hidden, finishes the activity.
	 */
	private void back() {
		if (operateMore != null) {
			if (operateMore.getVisibility() == View.VISIBLE) {
				operateMore.setVisibility(View.GONE);
			} else{
				this.finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		} else {
			this.finish();
			overridePendingTransition(0, R.anim.pull_left_in);
		}
	}
	@Override
	public void afterTextChanged(Editable editable) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		search(charSequence.toString());
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 判断返回键
			back();
			break;
		default:
			break;
		}
		return false;
	}

}
