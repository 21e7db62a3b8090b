/*
 * Shows all groups with the ones named by the incoming "groupIds" extra handed to GroupAdapter,
 * and returns the user's selection. Groups come from UtilData.groupList when cached. Otherwise
 * they are requested with GpsEvent.getVhc, "1" and the user id, parsed by XMLContentHandler and
 * cached there. Either way the finish button reads the list from adapter.getSelectedGroups(). It
 * returns every selected id and the comma-joined names with result code 3.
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
import android.widget.ListView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.adapter.GroupAdapter;
import cn.lantaria.analysis.XMLContentHandler;
import cn.lantaria.pojo.Group;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VhcGroupActivity extends Activity {

	private List<Group> groups;// 用于接受所有分组

	private List<Group> checked;// 用于装载选中的分组

	/**
	 * May be null when the caller sends no "groupIds" extra; it is passed on to GroupAdapter
	 * unchanged.
	 */
	private int[] groupIds;// 用于接受即将显示的分组的id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview);

		((TextView) findViewById(R.id.tv_listview_title)).setText("分组数据");

		groups = UtilData.groupList;
		groupIds = getIntent().getIntArrayExtra("groupIds");

		// A null cache triggers the network load; any cached list, even an empty one, is shown
		// directly.
		if (groups == null) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.LOADING_DATA));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					try{
						String params = GpsEvent.getVhc + "&" + "1" + "&" + UtilData.id;   
						String result = UtilData.search(params, UtilData.address);
						// Returning here leaves checked null, so the finish button then closes
						// without a result.
						if (result == null) {
							((ProgressDialog) msg.obj).dismiss();
							return;
						}
						JSONObject json = new JSONObject(result);
						int suc = json.getInt("success");
						if(suc == 1){
							String data = new String(Base64.decode(json.getString("data")), "UTF-8");
							XMLContentHandler hd = new XMLContentHandler(1);
							UtilData.parseXML(data, hd);
							groups = hd.getGroups();
							UtilData.groupList = groups;
							final ListView lv = (ListView) findViewById(R.id.listView);
							lv.setCacheColorHint(0);
							final GroupAdapter adapter = new GroupAdapter(
									VhcGroupActivity.this, groups, groupIds);
							// 获取被选中的分组
							checked = adapter.getSelectedGroups();
							// Queued on this handler, so the adapter is attached after
							// handleMessage returns.
							post(new Runnable() {
								@Override
								public void run() {
									lv.setAdapter(adapter);
								}
							});
						}
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}catch(JSONException e){
						e.printStackTrace();
					}
					
					// Also reached when success is not 1 or an exception was caught.
					ProgressDialog pd = (ProgressDialog)msg.obj;
					pd.dismiss();									
					super.handleMessage(msg);
				}
			};
			new ProgressThread(handler, pd).start();
		} else {
			final ListView lv = (ListView) findViewById(R.id.listView);
			lv.setCacheColorHint(0);
			// Fading edges are turned off only when the list comes from the cache.
			lv.setFadingEdgeLength(0);
			final GroupAdapter adapter = new GroupAdapter(VhcGroupActivity.this,
					groups, groupIds);
			// 获取被选中的分组
			checked = adapter.getSelectedGroups();
			lv.setAdapter(adapter);
		}

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VhcGroupActivity.this.finish();
				VhcGroupActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
			}
		});

		findViewById(R.id.btnFinish).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// checked is null while loading or after a failed load; then the screen
						// closes with no result.
						if(checked != null){
							StringBuilder sb = new StringBuilder();
							Intent intent = new Intent();
							// Every selected group contributes its id, even when its name is
							// skipped below.
							int[] cids = new int[checked.size()];
							for (int i = 0; i < checked.size(); i++) {
								cids[i] = checked.get(i).getId();
								// 名称前面加逗号分隔
								if(checked.get(i).getName() != null &&
										!"".equals(checked.get(i).getName().trim()))
								{
									// A comma goes in only before later names, so selected names
									// "A", " ", "B" give "A,B" while cids still holds three ids.
									if(sb.length() > 0)
										{sb.append(",");}
									sb.append(checked.get(i).getName());
								}
							}
							intent.putExtra("groupIds", cids);
							intent.putExtra("groupNames", sb.toString());
							// Result code 3 rather than RESULT_OK; the ids and names go in the
							// extras.
							VhcGroupActivity.this.setResult(3, intent);
						}
						VhcGroupActivity.this.finish();
						VhcGroupActivity.this.overridePendingTransition(0, R.anim.pull_left_in);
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
