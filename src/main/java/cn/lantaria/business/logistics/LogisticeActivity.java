/*
 * Shows a paged list of logistics postings fetched from the server, and opens either a detail
 * screen or the posting screen from it. onCreate shows a spinner dialog and starts a
 * ProgressThread with the handler. The handler loads page 1 through getLogistices, installs
 * ItemAdapter and the scroll listener, then dismisses the dialog carried in the message. A footer
 * row with a spinner and text triggers further pages: when scrolling stops with the footer in
 * view, a background thread fetches the next page and posts the append back to the main thread.
 * nowpage and total are shared by these paths, and every response refreshes total.
 */
package cn.lantaria.business.logistics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Logistice;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.MD5;
import cn.lantaria.util.Path;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogisticeActivity extends Activity implements AbsListView.OnScrollListener{
	private LayoutInflater inflater;
	private ListView lv;
	private List<Logistice> logistices;
	private ItemAdapter adapter;
	private int id;
	private int lastItem = 0;
	private ProgressBar progressBar;
	private TextView textView;
	private int nowpage = 1;//当前页
	private int total = 0;//总页数
	private int PAGE_SIZE = 20;//每一页条目数
	/**
	 * Created on the main thread during field initialization, so its messages and posts run there.
	 * msg.obj must be the ProgressDialog handed to ProgressThread, or the cast before dismiss
	 * fails.
	 */
	private Handler handler = new Handler() {  
		@Override
		public void handleMessage(Message msg) {  
			logistices = getLogistices();
			adapter = new ItemAdapter();
			// Both the message and this post are handled after onCreate returns, so load() has
			// already added the footer by the time the adapter is set.
			post(new Runnable() {
				@Override
				public void run() {
					lv.setAdapter(adapter);
					lv.setOnScrollListener(LogisticeActivity.this);
				}
			});
			ProgressDialog pd = (ProgressDialog) msg.obj;
			pd.dismiss();
			super.handleMessage(msg);
		}  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_logistics);
		
		lv = (ListView) this.findViewById(R.id.listView);
		// A transparent cache hint stops the list from painting a solid background over its layout
		// while it scrolls.
		lv.setCacheColorHint(0);
		
		inflater = LayoutInflater.from(this);
		
		// id is captured once here and goes into the checksum in getLogistices, while the userID
		// parameter reads UtilData.id again on each request.
		id = UtilData.id;
		
		//加载进度条
		ProgressDialog pd = new ProgressDialog(LogisticeActivity.this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		new ProgressThread(handler,pd).start();
		
		//返回按钮事件
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
	  //发布
        findViewById(R.id.btnadd).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LogisticeActivity.this,LogisticsIssuedActivity.class);
				startActivity(intent);
			}
		});
		
		//ListView Item 点击事件
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				Logistice logistice = null;
				int size = logistices.size();
				// The footer row occupies position size, so a tap on it is filtered out here and
				// opens nothing.
				if(which < size){
					logistice = logistices.get(which);
				}
				if(logistice!=null){
					// These extra keys must match the ones LogisticeInfoActivity reads.
					Intent intent = new Intent(LogisticeActivity.this,LogisticeInfoActivity.class);
					intent.putExtra("addTime", logistice.getAddtime());
					intent.putExtra("startCity", logistice.getStartCity());
					intent.putExtra("stopCity", logistice.getStopCity());
					intent.putExtra("content", logistice.getContent());
					intent.putExtra("tel", logistice.getTel());
					startActivity(intent);
				}
			}
		});
		
		load();
	}
	
	//加载进度条
	private void load(){
		// Builds a centered row holding a spinner and text and adds it as the list footer. It
		// stays visible until onScrollStateChanged reaches the last page and hides both views.
		LinearLayout searchLayout = new LinearLayout(this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		//加载进度条图标
		progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		searchLayout.addView(progressBar,progressParams);
		//加载文本框
		textView = new TextView(this);
		textView.setText("加载中...");
		textView.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		searchLayout.addView(textView, textViewParams);
		searchLayout.setGravity(Gravity.CENTER);
		LinearLayout layout = new LinearLayout(this);
		layout.addView(searchLayout,new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER);
		lv.addFooterView(layout);
		registerForContextMenu(lv);
	}
	
	//获取物流信息
	private List<Logistice> getLogistices(){
		// Blocks on the HTTP call and builds a fresh list for page nowpage, and it never returns
		// null. A null body, a missing wlinfo key or any JSON error yields an empty or partial
		// list, and the error is only printed.
		MD5 md5=new MD5();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", UtilData.id+""));
		params.add(new BasicNameValuePair("pageSize", PAGE_SIZE+""));
		params.add(new BasicNameValuePair("currPage", nowpage+""));
		// The checksum input is the fixed prefix, id and PAGE_SIZE joined with no separators, so
		// it is the same for every page number.
		params.add(new BasicNameValuePair("md5", md5.md5String("exlivewlinfo"+id+PAGE_SIZE)));
		List<Logistice> logistices = new ArrayList<Logistice>();
		try {
			String json = HttpUtil.post(Path.LOGISTICE, params);
			if(json!=null){
				JSONObject temp = new JSONObject(json);
				String wlinfo = temp.getString("wlinfo");
				if(wlinfo!=null&&!"".equals(wlinfo)){
					JSONObject jsonobject =  temp.getJSONObject("wlinfo");
					// Every response overwrites total, and total is compared with nowpage to
					// detect the last page.
					total = jsonobject.getInt("total");
					JSONArray array = (JSONArray)jsonobject.get("info");
					if(array!=null){
						int len = array.length();
						for(int i = 0;i<len;i++){
							JSONObject obj = array.getJSONObject(i);
							Logistice logistice = new Logistice();
							logistice.setAddtime(obj.getString("addTime"));
							logistice.setStartCity(obj.getString("startCity"));
							logistice.setStopCity(obj.getString("stopCity"));
							logistice.setContent(obj.getString("content"));
							logistice.setTel(obj.getString("tel"));
							logistices.add(logistice);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return logistices;
	}

	/**
	 * Reads the activity's logistices list directly, so any change to the list must be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private class ItemAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			if(logistices!=null){
				return logistices.size();
			}else{
				return 0;
			}
		}
		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record, and the click handler indexes
			// logistices itself.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			// Recycled rows are reused and overwritten below, and only a null view is inflated
			// fresh.
			if(view == null){
				view = inflater.inflate(R.layout.layout_logistics_item, null);
			}
			TextView title = (TextView)view.findViewById(R.id.title);
			TextView info = (TextView)view.findViewById(R.id.info);
			if(logistices!=null&&logistices.size()>position){
				Logistice logistice = logistices.get(position);
				String stopCity = logistice.getStopCity();
				// An empty destination city is shown as a placeholder text instead of a blank
				// after the arrow.
				if("".equals(stopCity)){
					stopCity = "无";
				}
				title.setText(logistice.getStartCity()+"--->"+stopCity);
				info.setText(logistice.getContent());
			}
			return view;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Gives the index of the last visible row, counting the footer. With 20 records plus the
		// footer, rows run from 0 to 20, so lastItem reaches 20 exactly when the footer shows.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// lastItem equals getCount only when the footer is the last visible row. Only an idle stop
		// triggers a load, so a fling does not start one per scroll callback.
		if(lastItem == adapter.getCount() && scrollState ==SCROLL_STATE_IDLE){
			// Created on the main thread, so the runnables posted below touch views there.
			final Handler handler = new Handler();
			new Thread(){
				public void run(){
					//每次停止滚动都开一个线程：一次只让一个线程读写页码，页按顺序加载
					synchronized(LogisticeActivity.this){
						// On the last page the footer's spinner and text are hidden instead of
						// fetching more.
						if(nowpage == total){
							//视图只能在主线程中修改
							handler.post(new Runnable(){
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
									textView.setVisibility(View.GONE);
								}
							});
						}else{
							// nowpage is advanced before the fetch, so getLogistices requests the
							// following page.
							nowpage++;
							final List<Logistice> nextPage = getLogistices();
							if(nextPage!=null){
								handler.post(new Runnable(){
									@Override
									public void run() {
										// The append runs on the main thread, where the adapter
										// reads the list, and then the adapter is told to redraw.
										logistices.addAll(nextPage);
										adapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
			}.start();
		}
	}
}
