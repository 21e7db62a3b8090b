/*
 * Lets the user pick a vehicle colour and returns it to the caller. The list is requested on every
 * open with no cache, using GpsEvent.getVhcColor as the request. A Handler decodes the Base64
 * "data" field as UTF-8 XML, parses it with XMLClolorHandler and fills the list. It shows a
 * ToastThread message when the reply reports failure or never arrives. A tap returns the colour id
 * and trimmed name.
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
import cn.lantaria.analysis.XMLClolorHandler;
import cn.lantaria.pojo.Color;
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

public class VhcColorActivity extends Activity {

	/**
	 * Set only after a successful load; the click listener that reads it is installed in that same
	 * branch.
	 */
	private List<Color> colors;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		((TextView) findViewById(R.id.tv_listview_title)).setText("颜色");
		
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Unlike the client and group screens, the request carries no extra "&"
				// parameters.
				String result = UtilData.search(
						GpsEvent.getVhcColor.toString(), UtilData.address);

				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						int suc = json.getInt("success");
						if (suc == 1) {
							String data = new String(Base64.decode(json
									.getString("data")), "UTF-8");
							XMLClolorHandler hd = new XMLClolorHandler();
							UtilData.parseXML(data, hd);
							colors = hd.getColors();
							final ListView lv = (ListView) findViewById(R.id.listView);
							lv.setCacheColorHint(0);
							List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
							HashMap<String, Object> map;
							for(int i = 0; i < colors.size(); i++){
								map = new HashMap<String, Object>();
								// Rows show the colour text untrimmed; only the returned name is
								// trimmed.
								map.put("tv_item", colors.get(i).getEcolor());
								list.add(map);
							}
							final SimpleAdapter adapter = new SimpleAdapter(VhcColorActivity.this, list, R.layout.layout_tv_item, 
									new String[]{"tv_item"}, new int[]{R.id.tv_item});
							// Queued on this handler, so the adapter is attached after
							// handleMessage returns.
							post(new Runnable() {
								@Override
								public void run() {
									lv.setAdapter(adapter);
								}
							});
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int which, long id) {
									if (which < colors.size()) {
										Intent intent = new Intent();
										intent.putExtra("colorId", colors.get(which).getId());
										intent.putExtra("colorName", colors.get(which).getEcolor().trim());
										// The code is RESULT_CANCELED, the same code a plain
										// finish gives, so only the extras tell a pick apart from
										// pressing back.
										VhcColorActivity.this.setResult(RESULT_CANCELED, intent);
										VhcColorActivity.this.finish();
										VhcColorActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
									}
								}
							});
						}else{
							// A reply arrived but its success field was not 1.
							new ToastThread("访问失败", VhcColorActivity.this).start();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}else{
					// No reply at all from UtilData.search.
					new ToastThread("请求超时", VhcColorActivity.this).start();
				}
				
				// Reached on every path, including the caught exceptions, so the spinner is always
				// closed.
				ProgressDialog pd = (ProgressDialog)msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			}
		};
		new ProgressThread(handler, pd).start();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VhcColorActivity.this.finish();
				VhcColorActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
	}

	/**
	 * Finishes without a result and returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
		return false;
	}
}
