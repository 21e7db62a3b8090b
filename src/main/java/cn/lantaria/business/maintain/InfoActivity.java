/*
 * Shows the maintenance entries for one vehicle, whose name arrives in the "name" extra and goes
 * into the title. onCreate wires the views and buttons, then load shows a spinner and hands a
 * Handler to ProgressThread. When the handler gets its message, it posts a Runnable that fills the
 * static maintains list from analogData and builds the adapter. ItemAdapter and the item click
 * listener both read that shared list, so it has to be assigned before the adapter is attached.
 * Tapping an entry opens InfoUnitActivity with that entry's time, content and any bitmaps, and the
 * add button opens InfoAddActivity for a result.
 */
package cn.lantaria.business.maintain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Maintain;
import cn.lantaria.util.ProgressThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 每辆车具体的维修信息
 */

public class InfoActivity extends Activity 
{
	private ListView lv;
	private LayoutInflater inflater;
	private ItemAdapter adapter;

	/**
	 * Static and shared by the adapter and the click listener; it is null until the posted
	 * Runnable in load assigns it, and the adapter is only created after that assignment.
	 */
	public static List<Maintain> maintains;
	private TextView title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Window features have to be requested before setContentView, which is why this comes
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_maintain_info);
		 inflater = LayoutInflater.from(this);
		 
		lv = (ListView)this.findViewById(R.id.listView);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		Intent intent = this.getIntent();
		 
		title = (TextView)this.findViewById(R.id.info_title);
		title.setText("维修("+intent.getStringExtra("name")+")");
		 
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() 
		{
		 
			@Override
			public void onClick(View v)
			{
				InfoActivity.this.finish();
			}
		});
		
		this.findViewById(R.id.btnadd).setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Uses request code 0; onActivityResult looks only at the result code.
				InfoActivity.this.startActivityForResult(new Intent(InfoActivity.this, InfoAddActivity.class), 0);
			}
		});
		
		load();
	}
	
	/**
	 * Builds 20 entries that all have the same time and content. It sets no bitmaps, so getBitmaps
	 * on these entries returns whatever Maintain defaults to.
	 */
	private List<Maintain> analogData()
	{
		List<Maintain> list = new ArrayList<Maintain>();
		
		for(int i=0;i<20;i++)
		{
			Maintain m = new Maintain();
			m.setTime("2011-12-23 14:23:36");
			m.setContent("这个是测试数据，将所有测试数据都显示,明天将所有东西显示到东成西就");
			list.add(m);
		}
		
		return list;
	}
	
	private void load()
	{
		final ProgressDialog pd = new ProgressDialog(InfoActivity.this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));//加载中
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		// The Handler is created on the main thread, so handleMessage runs there; msg.obj is
		// expected to be the ProgressDialog given to ProgressThread below.
		Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// post queues this Runnable behind the current message, so the dialog is dismissed
				// first and the list is filled and attached afterwards.
				this.post(new Runnable() 
				{
					
					@Override
					public void run() 
					{
						maintains = analogData();
						
						adapter();
					}
				});
				
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			}
		};
		
		new ProgressThread(handler, pd).start();
	}
	
	private class ItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return maintains.size();
		}

		@Override
		public Object getItem(int position) 
		{
			// Returns the position itself, boxed as an Integer, not the Maintain at that index.
			return position;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			// Reuses a recycled row when the ListView passes one in; a new row is inflated only
			// when v is null.
			if(v == null)
			{
				v = inflater.inflate(R.layout.layout_logistics_item, null);
			}
			
			TextView title = (TextView)v.findViewById(R.id.title);
			TextView info = (TextView)v.findViewById(R.id.info);
			
			// A position past the end of the list is skipped, so such a row keeps whatever text
			// its recycled view already had.
			if(maintains != null && maintains.size() > position)
			{
				Maintain m = maintains.get(position);
				title.setText(m.getTime());
				info.setText(m.getContent());
			}
			
			return v;
		}
	}
	
	private void adapter()
	{
		adapter = new ItemAdapter();
		lv.setOnItemClickListener(new OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int which,
					long arg3) 
			{
				Intent intent = new Intent(InfoActivity.this, InfoUnitActivity.class);
				int size = maintains.size();
				Maintain m;
				
				// A position at or beyond the list size starts nothing.
				if(size > which)
				{
					m = maintains.get(which);
					
					if(m != null)
					{
						intent.putExtra("time", m.getTime());
						intent.putExtra("content", m.getContent());
						
						// putParcelableArrayListExtra needs an ArrayList, so the bitmaps are
						// copied into one. The "list" extra is only set when getBitmaps is non-null.
						ArrayList<Bitmap> array = new ArrayList<Bitmap>();
						
						List<Bitmap> bitmaps = m.getBitmaps();
						if(bitmaps != null)
						{
							array.addAll(bitmaps);
							intent.putParcelableArrayListExtra("list", array);
						}
					}
					
					// Started even when the entry is null, in which case the intent carries no
					// extras.
					InfoActivity.this.startActivity(intent);
				}
			}
		});
		
		lv.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Result code 1 only rebuilds the adapter over the same static list, so the list shows
		// maintains as it stands at that moment; nothing is reloaded.
		if(resultCode == 1)
		{
			adapter();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
