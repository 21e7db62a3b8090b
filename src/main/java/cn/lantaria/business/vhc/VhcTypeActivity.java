/*
 * Fetches the list of vehicle types from the server and shows their names in a ListView. When one
 * is tapped, it returns the type's id and name to the caller with result code 1. The request
 * starts through a ProgressThread, whose handler parses the reply, fills the list and dismisses
 * the dialog.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.analysis.XMLVhcTypeHandler;
import cn.lantaria.pojo.VhcType;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VhcTypeActivity extends Activity {
	
	/**
	 * Filled in handleMessage and read by the click listener; list positions index it directly.
	 */
	private List<VhcType> vhcTypes;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		((TextView)findViewById(R.id.tv_listview_title)).setText("车辆类型");
		// Passed to ProgressThread and dismissed at the end of handleMessage on each of its
		// handled paths.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.LOADING_DATA)); // 通过资源中获取
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);  // 设置进度条的形式为圆形转动的进度条  
		pd.show();
		// ProgressThread calls handleMessage on its own thread, so the search request does not hold
		// the UI thread. msg.obj must be the ProgressDialog.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The request carries only the vehicle-type command, with no parameters.
				String search_result = UtilData.search(GpsEvent.getVhcType.toString(), UtilData.address);
				if (search_result != null) {
					try {
						JSONObject jsonObject = new JSONObject(search_result);
						int serverState = jsonObject.getInt("success");
						if(serverState == 1){
							String xml = new String(Base64.decode(jsonObject.getString("data")),"UTF-8"); 
							XMLVhcTypeHandler xmlHandler = new XMLVhcTypeHandler();
							UtilData.parseXML(xml, xmlHandler);
							vhcTypes = xmlHandler.getVhcTypes();
							final ListView lv = (ListView) findViewById(R.id.listView);
							//滚动时的缓存背景色设为透明
							lv.setCacheColorHint(0); 
							List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(); 
							// One row map per type under the key "tv_item", bound to R.id.tv_item.
							// Row order matches vhcTypes, so the click position is a valid index
							// into it.
							for (int i = 0; i < vhcTypes.size(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();

								map.put("tv_item", vhcTypes.get(i).getVhcType());
								list.add(map);
							}
							final SimpleAdapter adapter = new SimpleAdapter(VhcTypeActivity.this, list, R.layout.layout_tv_item,
									new String[]{"tv_item"}, new int[]{R.id.tv_item});
							// setAdapter is posted to this handler's queue instead of being called
							// directly here.
							this.post(new Runnable(){
								@Override
								public void run() {
									lv.setAdapter(adapter);
								}
							});
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Guards against a position past the parsed list.
									if(position<vhcTypes.size()){
										Intent intent = new Intent();
										intent.putExtra("typeId", vhcTypes.get(position).getId());
										intent.putExtra("typeName", vhcTypes.get(position).getVhcType());
										// Result code 1 with "typeId" and "typeName" extras; the
										// screen finishes right after.
										setResult(1, intent);
										finish();
										overridePendingTransition(0, R.anim.pull_left_in);
									}							
								}
				
							});
							
						}else{
							// Reached when success is not 1; a null reply shows "请求超时" instead.
							new ToastThread("访问失败", VhcTypeActivity.this).start();
						}
					}catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
				}else{
					new ToastThread("请求超时", VhcTypeActivity.this).start();
				}
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			}
		};
		new ProgressThread(handler,pd).start();
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
	}
	
	/**
	 * Only the back key finishes. It returns false without calling super for every key, so nothing
	 * is marked handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;

		}
		return false;
	}
	
}
