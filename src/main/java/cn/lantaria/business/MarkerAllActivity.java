/*
 * Lists the user's marker groups in an expandable tree built from the XML held in
 * UtilData.groups_marker_xml, and filters it by marker name as the user types. load parses the XML
 * into groups and calls loadView, which turns each group into a TreeNode holding its markers;
 * search builds the tree the same way but keeps only matching markers and their groups. A dialog
 * adds a new group on the server, fetches the group XML again, stores it back in UtilData and
 * reloads the tree. Leaving the screen always returns result code 77.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import cn.lantaria.R;
import cn.lantaria.adapter.TreeMarkerAdapter;
import cn.lantaria.adapter.TreeMarkerAdapter.TreeNode;
import cn.lantaria.analysis.XMLMarkerGroupHandler;
import cn.lantaria.pojo.Marker;
import cn.lantaria.pojo.MarkerGroup;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 所有标注类
 */
public class MarkerAllActivity extends Activity implements View.OnClickListener,TextWatcher{
	private ExpandableListView expandableListView;
	private List<MarkerGroup> groups;
	private EditText editText_search;
	private AlertDialog dialog;
	/**
	 * Name of the private SharedPreferences file; its "address_business" entry gives the server
	 * address for group requests.
	 */
	private static String DATA = "data";
	private SharedPreferences spf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//键盘隐藏
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
		super.setContentView(R.layout.layout_vhc_manager);
		super.setContentView(R.layout.layout_mark_all);
		expandableListView = (ExpandableListView) super.findViewById(R.id.expandableListView_group_mark);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.addMarkerGroup).setOnClickListener(this);
		editText_search = (EditText) super.findViewById(R.id.editText_search);
		editText_search.addTextChangedListener(this);
		spf = getSharedPreferences(DATA,MODE_PRIVATE);
		load();
		initDialog();
	}
	/**
	 * Must run after expandableListView is found, because loadView sets its adapter; it runs again
	 * after a group is added.
	 */
	private void load(){
		XMLMarkerGroupHandler xmlHandler = new XMLMarkerGroupHandler();
		UtilData.parseXML(UtilData.groups_marker_xml, xmlHandler);
		// groups that were never loaded (a failed request, a new process) leave the tree empty
		this.groups = xmlHandler.getGroups() == null ? new ArrayList<MarkerGroup>() : xmlHandler.getGroups();
		loadView();
	}
	private void loadView(){
		List<Marker> cacheMarkers = UtilData.selected_marker;
		TreeMarkerAdapter treeViewAdapter = new TreeMarkerAdapter(this,
				36, cacheMarkers);
        List<TreeNode> treeNodes = treeViewAdapter.GetTreeNode();
        // One node per group, each holding every marker in that group, so groups without markers
        // still appear.
        for (int i = 0; i < groups.size(); i++) {
        	TreeNode treeNode = new TreeNode();
    		MarkerGroup g = groups.get(i);
    		treeNode.parent = g.getName();
    		treeNode.id = g.getId();
    		List<Marker> markers = g.getList();
    		for (int ii = 0; ii < markers.size(); ii++) {
    			treeNode.childs.add(markers.get(ii));
    		}
    		treeNodes.add(treeNode);
        }
		treeViewAdapter.UpdateTreeNode(treeNodes);
		expandableListView.setAdapter(treeViewAdapter);
		UtilData.selected_marker = cacheMarkers;
	}
	/**
	 * Runs on every text change; blank or whitespace-only input rebuilds the full tree.
	 */
	private void search(){
		String data = editText_search.getText().toString();
    	if(data==null || "".equals(data.trim())){
    		loadView();
    	}else{
    		List<Marker> cacheMarkers = UtilData.selected_marker;
    		TreeMarkerAdapter treeViewAdapter = new TreeMarkerAdapter(this,
    				36, cacheMarkers);
            List<TreeNode> treeNodes = treeViewAdapter.GetTreeNode();
    		for (int i = 0; i < groups.size(); i++) {
    			TreeNode treeNode = new TreeNode();
    			boolean isSelected = false;
    			MarkerGroup g = groups.get(i);
    			List<Marker> markers = g.getList();
    			for (int ii = 0; ii < markers.size(); ii++) {
    				String n = markers.get(ii).getName();
    				// Case-insensitive substring match: typing "ab" keeps a marker named "Lab"
    				// along with its group.
    				if(n.toUpperCase().indexOf(data.toUpperCase())>-1){
    					isSelected = true;
    					treeNode.parent = g.getName();
    					treeNode.id = g.getId();
    					treeNode.childs.add(markers.get(ii));
    				}
    			}
    			// Groups without a matching marker are left out, so a search can produce an empty
    			// tree.
    			if(isSelected){
    				treeNodes.add(treeNode);
    			}
    		}
    		treeViewAdapter.UpdateTreeNode(treeNodes);
    		expandableListView.setAdapter(treeViewAdapter);
    	}
	}
	
	/**
	 * Built once in onCreate; the EditText is final so the OK callback can read the name typed
	 * into it.
	 */
	private void initDialog(){
		final EditText editText = new EditText(this);
		AlertDialog.Builder build = new AlertDialog.Builder(this);
    	build .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				ProgressDialog progress = new ProgressDialog(MarkerAllActivity.this);
				progress.setMessage("数据正在提交...");
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.show();
				//处理消息回调(一个循环消息队列)
				Handler handler = new Handler(Looper.myLooper()){
					@Override
					public void handleMessage(Message msg) {
						String name = editText.getText().toString().trim();
						// The request carries the addMarker event, the user id and the trimmed
						// name; an empty name is sent as it is.
						String params = GpsEvent.addMarker + "&" + UtilData.id + "&" + name;
						String result = UtilData.search(params, spf.getString("address_business", ""));// 提交数据
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								if (json.getInt("success") == 1) {
									// After a successful add, the group list is fetched again,
									// because the tree is rebuilt only from the stored XML.
									String pms = GpsEvent.markerGroup + "&" + UtilData.id;
									String res = UtilData.search(pms, spf.getString("address_business", ""));// 取得标注组
									if (res != null) {
										json = new JSONObject(res);
										if (json.getInt("success") == 1) {
											// The server returns the group XML as Base64 text of
											// UTF-8 bytes.
											UtilData.groups_marker_xml = new String(Base64.decode(json.getString("data")),"UTF-8");
											
											// load is posted rather than called, so the tree is
											// rebuilt after this message has finished.
											post(new Runnable() {
												@Override
												public void run() {
													load();
												}
											});
										}
									} else {
										new ToastThread(
												getResources().getString(R.string.network_error),
												MarkerAllActivity.this).start();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}else{
							new ToastThread(getResources().getString(R.string.network_error)
									, MarkerAllActivity.this).start();
						}
						ProgressDialog pd = (ProgressDialog)msg.obj;
						pd.dismiss();
						super.handleMessage(msg);
					}
				};
				new ProgressThread(handler, progress).start();
			}
		});
		build.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog = build.create();
		dialog.setTitle(R.string.add_markerGroup);
		dialog.setView(editText);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:back();break;
		case R.id.addMarkerGroup:dialog.show();break;
		default:break;
		}
	}
	/**
	 * Sets result 77 before finish so the caller's onActivityResult receives it.
	 */
	private void back(){
		Intent intent = new Intent();
		setResult(77, intent);
		finish();
		overridePendingTransition(0, R.anim.pull_left_in);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		switch(keyCode){
		// The back key goes through back() so the result code is set there too; returning false
		// leaves the key unconsumed.
		case KeyEvent.KEYCODE_BACK :back();
		}return false;
	}
	@Override
	public void afterTextChanged(Editable s) {search();}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
