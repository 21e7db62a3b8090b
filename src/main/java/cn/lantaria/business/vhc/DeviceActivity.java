/*
 * Loads a device list from the server, shows it as group headers followed by checkboxes, and
 * returns the ids the user leaves checked. onCreate reads acc and acc2, shows a spinner and starts
 * a ProgressThread with deviceHandler, which fetches and parses the list. Items come from the ws
 * groups (types 0 and 1) and bj groups (types 2 and 3), with entries of id -1 and 0 marking the
 * headers. Ids the server marks as checked seed the ws1, ws2, bj1 and bj2 lists, and checkbox
 * toggles add or remove ids in them. The finish button returns the four lists with result code 50.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Device;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.Path;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceActivity extends Activity {
	private ListView listView;
	/**
	 * Replaced as a whole on the handler's thread by the posted runnable; the adapter reads it on
	 * every call.
	 */
	private List<Device> devices = new ArrayList<Device>();
	/**
	 * These four lists hold device ids as strings, one list per device type 0 to 3, matching the
	 * type set while parsing.
	 */
	private ArrayList<String> ws1 = new ArrayList<String>();
	private ArrayList<String> ws2 = new ArrayList<String>();
	private ArrayList<String> bj1 = new ArrayList<String>();
	private ArrayList<String> bj2 = new ArrayList<String>();
	/**
	 * Either value may be null; together they decide which endpoint is queried.
	 */
	private String acc;
	private String acc2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_device);
		listView = (ListView) findViewById(R.id.listView);
		listView.setCacheColorHint(Color.TRANSPARENT);
		final Intent intent = getIntent();
		acc = intent.getStringExtra("acc");
		acc2 = intent.getStringExtra("acc2");
		ProgressDialog pd = new ProgressDialog(DeviceActivity.this);
		pd.setMessage("正在加载数据...");
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		// deviceHandler reads the dialog back from msg.obj and dismisses it once the request
		// finishes.
		new ProgressThread(deviceHandler, pd).start();

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
                overridePendingTransition(0,R.anim.pull_left_in);
			}
		});
		findViewById(R.id.btnfinish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("ws1", ws1);
				intent.putStringArrayListExtra("ws2", ws2);
				intent.putStringArrayListExtra("bj1", bj1);
				intent.putStringArrayListExtra("bj2", bj2);
				// A custom result code of 50 rather than RESULT_OK, so the caller must test for 50
				// to read the id lists.
				setResult(50, intent);
				finish();
                overridePendingTransition(0,R.anim.pull_left_in);
			}
		});
	}

	/**
	 * Built when the activity object is constructed, before onCreate runs; it reads acc and acc2
	 * only when a message arrives, by which time onCreate has set them.
	 */
	private Handler deviceHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			List<NameValuePair> pairlist = new ArrayList<NameValuePair>();
			pairlist.add(new BasicNameValuePair("acc", acc));
			pairlist.add(new BasicNameValuePair("acc2", acc2));
			final List<Device> list = new ArrayList<Device>();
			String path="";
			// Both accounts present selects UPDATE_WS with both pairs. If either is null, Path.WS
			// is used with a null pair list; for example acc="a" with acc2=null posts to Path.WS
			// without parameters.
			if (acc != null && acc2 != null) {
				path = Path.UPDATE_WS;
			}else {
				path = Path.WS;
			}
			if(acc == null || acc2 == null) {
				pairlist = null;
			}
			String result = HttpUtil.post(path, pairlist);
			// On a null reply no adapter is set and the list stays empty, but the dialog below is
			// still dismissed.
			if(result!=null){	
				try {
					//处理返回的字符串
					JSONObject obj = new JSONObject(result);
					// A missing ws, bj or group key throws JSONException. The items added before
					// the throw are still shown, because the post below runs after the catch.
					JSONObject ws = obj.getJSONObject("ws");
					JSONArray ws1 = ws.getJSONArray("ws1");
					JSONArray ws2 = ws.getJSONArray("ws2");
					JSONObject bj = obj.getJSONObject("bj");
					JSONArray bj1 = bj.getJSONArray("bj1");
					JSONArray bj2 = bj.getJSONArray("bj2");
					if (ws1 != null && ws2 != null) {
						// Header marker: getView draws id -1 as the "外设" header and id 0 as the
						// "报警" header. Headers are told apart by id alone, so real devices need
						// ids other than -1 and 0. A full list looks like [-1, ws1 items, ws2
						// items, 0, bj1 items, bj2 items].
						Device temp = new Device();
						temp.setId(-1);
						list.add(temp);
						int l1 = ws1.length();
						for (int i = 0; i < l1; i++) {
							JSONObject json1 = ws1.getJSONObject(i);
							Device device = new Device();
							int id = json1.getInt("id");
							device.setId(id);
							device.setName(json1.getString("value"));
							device.setType(0);
							int checked = json1.getInt("checked");
							// Only a checked value of exactly 1 counts as selected; the id is
							// recorded in the matching selection list as well as on the item.
							if (checked == 1) {
								DeviceActivity.this.ws1.add(String.valueOf(json1.getInt("id")));
							}
							device.setChecked(checked);
							list.add(device);
						}
						int l2 = ws2.length();
						for (int i = 0; i < l2; i++) {
							JSONObject json2 = ws2.getJSONObject(i);
							Device device = new Device();
							int id = json2.getInt("id");
							device.setId(id);
							device.setName(json2.getString("value"));
							device.setType(1);
							int checked = json2.getInt("checked");
							if (checked == 1) {
								DeviceActivity.this.ws2.add(String.valueOf(id));
							}
							device.setChecked(checked);
							list.add(device);
						}
					}
					if (bj1 != null && bj2 != null) {
						Device temp = new Device();
						temp.setId(0);
						list.add(temp);
						int l1 = bj1.length();
						for (int i = 0; i < l1; i++) {
							JSONObject json1 = bj1.getJSONObject(i);
							Device device = new Device();
							int id = json1.getInt("id");
							device.setId(id);
							device.setName(json1.getString("value"));
							device.setType(2);
							int checked = json1.getInt("checked");
							if (checked == 1) {
								DeviceActivity.this.bj1.add(String.valueOf(id));
							}
							device.setChecked(checked);
							list.add(device);
						}
						int l2 = bj2.length();
						for (int i = 0; i < l2; i++) {
							JSONObject json2 = bj2.getJSONObject(i);
							Device device = new Device();
							int id = json2.getInt("id");
							device.setId(id);
							device.setName(json2.getString("value"));
							device.setType(3);
							int checked = json2.getInt("checked");
							if (checked == 1) {
								DeviceActivity.this.bj2.add(String.valueOf(id));
							}
							device.setChecked(checked);
							list.add(device);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The swap is posted to this handler's looper, so devices and the new adapter
				// change together after parsing ends.
				post(new Runnable() {
					@Override
					public void run() {
						DeviceActivity.this.devices = list;
						listView.setAdapter(new ItemAdapter());
					}
				});
			}
			ProgressDialog progressDialog = (ProgressDialog) msg.obj;
			progressDialog.dismiss();
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				finish();
                overridePendingTransition(0,R.anim.pull_left_in);
				break;
            default:
                break;
		}
		return false;
	}

	private class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Device, and neither this method nor
			// getItemId is used elsewhere in this class.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused; every call builds a new row. An out-of-range position
			// or a null device returns the incoming convertView unchanged.
			if (devices != null && devices.size() > position) {
				final Device device = devices.get(position);
				if (device != null) {
					int devId = device.getId();
					if (devId == -1) {
						TextView textView = getTextView();
						textView.setTextColor(Color.WHITE);
						textView.setText("外设");
						convertView = textView;
					} else if (devId == 0) {
						TextView textView = getTextView();
						textView.setTextColor(DeviceActivity.this.getResources().getColor(R.color.list_item_textcolor));
						textView.setText("报警");
						convertView = textView;
					} else {
						final CheckBox checkBox = getCheckBox();
						checkBox.setTextColor(Color.BLACK);
						checkBox.setText(device.getName());
						// getCheckBox starts every box unchecked. The saved state is applied
						// before the listener is attached, so restoring it does not fire the
						// listener or add the id a second time.
						if (device.getChecked() == 1) {
							checkBox.setChecked(true);
							checkBox.setButtonDrawable(R.drawable.checked);
						}
						// The listener keeps device.checked in step with the box, so rows rebuilt
						// after scrolling show the user's latest choice.
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								System.out.println("device.id: " + device.getId());
								System.out.println("device.Name: " + device.getName());
								if (isChecked) {
									int type = device.getType();
									switch (type) {
										case 0:
											ws1.add(String.valueOf(device.getId()));
											break;
										case 1:
											ws2.add(String.valueOf(device.getId()));
											break;
										case 2:
											bj1.add(String.valueOf(device.getId()));
											break;
										case 3:
											bj2.add(String.valueOf(device.getId()));
											break;
									}
									// Drawables are swapped by hand because getCheckBox replaces
									// the default button with R.drawable.check.
									device.setChecked(1);
									buttonView.setButtonDrawable(R.drawable.checked);
								} else {
									int type = device.getType();
									switch (type) {
										case 0:
											// Passing a String calls remove(Object), which deletes
											// the first equal id rather than treating the value as
											// an index.
											ws1.remove(String.valueOf(device.getId()));
											break;
										case 1:
											ws2.remove(String.valueOf(device.getId()));
											break;
										case 2:
											bj1.remove(String.valueOf(device.getId()));
											break;
										case 3:
											bj2.remove(String.valueOf(device.getId()));
											break;
									}
									device.setChecked(0);
									buttonView.setButtonDrawable(R.drawable.check);
								}
								buttonView.setChecked(isChecked);
							}
						});
						convertView = checkBox;
					}
				}
			}
			return convertView;
		}

		private TextView getTextView() {
			// Header rows are 30dp tall with 8dp horizontal padding on a gray background; callers
			// override the text color afterwards.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, PhoneEnvUtils.dpTopx(DeviceActivity.this, 30));
			int p = PhoneEnvUtils.dpTopx(DeviceActivity.this, 8);
			TextView textView = new TextView(DeviceActivity.this);
			textView.setTextColor(Color.WHITE);
			textView.setPadding(p,0,p,0);
			textView.setBackgroundColor(Color.GRAY);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			return textView;
		}

		private CheckBox getCheckBox() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PhoneEnvUtils.dpTopx(DeviceActivity.this, 35));
			CheckBox checkBox = new CheckBox(DeviceActivity.this);
			checkBox.setLayoutParams(lp);
			// The 45dp left padding leaves room for the custom check drawable, since the default
			// button is replaced.
			checkBox.setPadding(PhoneEnvUtils.dpTopx(DeviceActivity.this, 45), PhoneEnvUtils.dpTopx(DeviceActivity.this, 0), PhoneEnvUtils.dpTopx(DeviceActivity.this, 5), PhoneEnvUtils.dpTopx(DeviceActivity.this, 0));
			checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			checkBox.setTextColor(Color.BLACK);
			checkBox.setButtonDrawable(R.drawable.check);
			return checkBox;
		}
	}
}
