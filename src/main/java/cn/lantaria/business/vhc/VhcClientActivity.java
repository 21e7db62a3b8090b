/*
 * Lets the user pick one client from a list and hands the choice back to the activity that started
 * this one. If the shared UtilData.clientList is already filled, rows are built from it at once.
 * Otherwise a spinner is shown and a Handler fetches the data with UtilData.search. It decodes the
 * Base64 "data" field as UTF-8 XML, parses it with XMLClientHandler and stores the clients in
 * UtilData.clientList, so later opens skip the request. A tap finishes with RESULT_OK plus the
 * client id and name; the back button and back key finish without setting a result.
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
import cn.lantaria.analysis.XMLClientHandler;
import cn.lantaria.pojo.Client;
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

public class VhcClientActivity extends Activity {

	/**
	 * Same list the rows are built from, so a row position indexes straight into it.
	 */
	private List<Client> clients;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);
		
		((TextView) findViewById(R.id.tv_listview_title)).setText("客户数据");
		// The finish button is hidden because tapping a row already completes the choice.
		findViewById(R.id.btnFinish).setVisibility(View.INVISIBLE);
		clients = UtilData.clientList;
		if(clients != null){
			final ListView lv = (ListView) findViewById(R.id.listView);
			// A cache colour hint of 0 makes the list draw without a solid cache colour, so its
			// background shows while scrolling.
			lv.setCacheColorHint(0);
			List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> map;
			// One map per client under the key "tv_item", which the adapter binds to R.id.tv_item,
			// so row i shows clients.get(i).getName().
			for(int i = 0; i < clients.size(); i++){
				map = new HashMap<String, Object>();
				map.put("tv_item", clients.get(i).getName());
				list.add(map);
			}
			final SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.layout_tv_item, 
					new String[]{"tv_item"}, new int[]{R.id.tv_item});
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int which, long id) {
							// Keeps a position outside the client list from indexing past its end.
							if (which < clients.size()) {
								Intent intent = new Intent();
								intent.putExtra("clientId", clients.get(which).getId());
								intent.putExtra("clientName", clients.get(which).getName());
								VhcClientActivity.this.setResult(RESULT_OK, intent);
								VhcClientActivity.this.finish();
								// Called after finish so the closing uses no enter animation and
								// pull_left_in as the exit.
								VhcClientActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
							}
						}
					});
			
		}else{
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(
					R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			
			// Created in onCreate, so the Handler is bound to the main thread's looper and
			// handleMessage runs where views may be touched.
			Handler handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					// Request is GpsEvent.getVhc, "2" and the user id joined by "&"; the group
					// screen sends "1" in the middle slot.
					String params = GpsEvent.getVhc
							+ "&" + "2" + "&" + UtilData.id;
					try {
						String result = UtilData.search(params,
								UtilData.address);
						// With no reply the shared list stays null, so the next open of this
						// screen requests again.
						if (result == null) {
							((ProgressDialog) msg.obj).dismiss();
							return;
						}
						JSONObject json = new JSONObject(result);
						int suc = json.getInt("success");
						// Any other success value leaves the list empty and only dismisses the
						// spinner below.
						if (suc == 1) {
							String data = new String(Base64.decode(json
									.getString("data")), "UTF-8");
							XMLClientHandler hd = new XMLClientHandler();
							UtilData.parseXML(data, hd);
							clients = hd.getClients();
							// Cached so later opens take the fast branch above with no request.
							UtilData.clientList = clients;
							final ListView lv = (ListView)findViewById(R.id.listView);
							lv.setCacheColorHint(0);
							List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
							HashMap<String, Object> map;
							for(int i = 0; i < clients.size(); i++){
								map = new HashMap<String, Object>();
								map.put("tv_item", clients.get(i).getName());
								list.add(map);
							}
							final SimpleAdapter adapter = new SimpleAdapter(VhcClientActivity.this, list, R.layout.layout_tv_item, 
									new String[]{"tv_item"}, new int[]{R.id.tv_item});
							// Queued on this handler, so the adapter is set only after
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
									if (which < clients.size()) {
										Intent intent = new Intent();
										intent.putExtra("clientId", clients.get(which).getId());
										intent.putExtra("clientName", clients.get(which).getName());
										VhcClientActivity.this.setResult(RESULT_OK, intent);
										VhcClientActivity.this.finish();
										VhcClientActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
									}
								}
							});
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// msg.obj must be the ProgressDialog. It is cast and dismissed here whether or
					// not the load succeeded; with no reply at all, above.
					ProgressDialog pd = (ProgressDialog)msg.obj;
					pd.dismiss();
					super.handleMessage(msg);
				}
				
			};
			new ProgressThread(handler, pd).start();
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VhcClientActivity.this.finish();
				VhcClientActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
	}

	/**
	 * The back key finishes with the same exit animation as the back button; with no setResult the
	 * caller gets RESULT_CANCELED. Returns false for every key.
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
