/*
 * Loads the list of vehicle usage types from the server, shows their names in a list, and returns
 * the tapped one to VhcAddActivity under result code 2 with the extras "mobileId" and
 * "mobileType". The fetch runs in a Handler that ProgressThread triggers. The reply is JSON whose
 * "success" must be 1 and whose "data" field is Base64 text; that text decodes to UTF-8 XML, which
 * XMLMobileTypeHandler parses into MobileType objects. The dialog handed to ProgressThread comes
 * back as msg.obj and is dismissed on every path.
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
import cn.lantaria.analysis.XMLMobileTypeHandler;
import cn.lantaria.pojo.MobileType;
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

/**
 *选择车辆用途 
 * 
 */
public class VhcCJTypeActivity extends Activity {
	/**
	 * Filled only after a successful fetch. The item-click listener indexes into it, and list
	 * positions match its order because the adapter rows are built from it one to one.
	 */
	private List<MobileType> mobileTypes;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		TextView tv_title = (TextView)findViewById(R.id.tv_listview_title);
		tv_title.setText("车机类型");
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The query joins GpsEvent.getCJType and UtilData.id with "&"; a null result is
				// shown as a timeout.
				String result = UtilData.search(GpsEvent.getCJType + "&" + UtilData.id, UtilData.address);
				if (result != null) {
					try {
						JSONObject obj = new JSONObject(result);
						int success = obj.getInt("success");
						if (success == 1) {
							String strXML = new String(Base64.decode(obj
									.getString("data")), "UTF-8");
							// This local named handler hides the enclosing Handler variable inside
							// this block.
							XMLMobileTypeHandler handler = new XMLMobileTypeHandler();
							UtilData.parseXML(strXML, handler);
							mobileTypes = handler.getTypes();
							//显示列表
							final ListView lv = (ListView)findViewById(R.id.listView);
							// A cache colour hint of 0 is transparent, so the list background
							// shows through while scrolling.
							lv.setCacheColorHint(0);
							List<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
							for (int i = 0,len=mobileTypes.size();i<len;i++) {
								HashMap<String,Object> hm = new HashMap<String,Object>();
								hm.put("tv_item", mobileTypes.get(i).getType());
								data.add(hm);
							}
							final SimpleAdapter adapter = new SimpleAdapter(VhcCJTypeActivity.this, 
									data, R.layout.layout_tv_item, 
									new String[]{"tv_item"},
									new int[]{R.id.tv_item});
							// Handler.post queues the adapter assignment as a later message on the
							// same looper, so it runs after this handleMessage returns.
							post(new Runnable() {	
								public void run() {		
									lv.setAdapter(adapter);	
								}	
							});
							//item被点击
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Positions at or beyond the end of mobileTypes are ignored.
									if(position<mobileTypes.size()){
										Intent intent=new Intent();
										intent.putExtra("mobileId", mobileTypes.get(position).getId());
										intent.putExtra("mobileType", mobileTypes.get(position).getType());
										setResult(2, intent);
										finish();
										overridePendingTransition(0,R.anim.pull_left_in);
									}
								}
								
							});
							
							
						} else {
							// Any success value other than 1 shows a generic failure. JSON or
							// decoding errors are only printed, which leaves the list empty.
							new ToastThread("访问失败", VhcCJTypeActivity.this).start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					new ToastThread("请求超时", VhcCJTypeActivity.this).start();
		
				}
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
		
			}
		};
		new ProgressThread(handler, pd).start();
		
		//返回
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(0,R.anim.pull_left_in);
			}
		});
	}
	
	/**
	 * Back finishes without setting a result, so the caller gets null data and keeps its current
	 * usage choice.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0,R.anim.pull_left_in);
			break;
		}
		return false;
	}
}
