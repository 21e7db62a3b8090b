/*
 * Shows a single maintenance entry: the time and content strings from the intent, plus up to four
 * bitmaps from the "list" extra, placed in four image views. Back closes the screen.
 */
package cn.lantaria.business.maintain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantaria.R;

import java.util.List;

/**
 * 维修的单条的信息
 */

public class InfoUnitActivity extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_info_unit);
		
		Intent intent = this.getIntent();
		 
		String time = intent.getStringExtra("time");
		String content = intent.getStringExtra("content");
		
		// Null when the caller set no "list" extra, which InfoActivity leaves out when the entry
		// has no bitmaps; in that case no image view is touched.
		List<Bitmap> list = intent.getParcelableArrayListExtra("list");
		
		if(list != null)
		{
			int size = list.size();
			
			ImageView iv1 = (ImageView)this.findViewById(R.id.imageView1);
			ImageView iv2 = (ImageView)this.findViewById(R.id.imageView2);
			ImageView iv3 = (ImageView)this.findViewById(R.id.imageView3);
			ImageView iv4 = (ImageView)this.findViewById(R.id.imageView4);
			 
			// The bitmap count picks the placement: two bitmaps go to the first and third views,
			// and three fill the first three. For example, size 2 sets iv1 and iv3 and leaves iv2
			// and iv4 empty. An empty list or one with more than four bitmaps falls to default and
			// shows no images.
			switch(size)
			{
				case 1:
				{
					iv1.setImageBitmap(list.get(0));
					break;
				}
				case 2:
				{
					iv1.setImageBitmap(list.get(0));
					iv3.setImageBitmap(list.get(1));
					break;
				}
				case 3:
				{
					iv1.setImageBitmap(list.get(0));
					iv2.setImageBitmap(list.get(1));
					iv3.setImageBitmap(list.get(2));
					break;
				}
				case 4:
				{
					iv1.setImageBitmap(list.get(0));
					iv2.setImageBitmap(list.get(1));
					iv3.setImageBitmap(list.get(2));
					iv4.setImageBitmap(list.get(3));
					break;
				}
				default:
				{
					break;
				}		
			}
		}
		 
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				InfoUnitActivity.this.finish();
			}
		});
		
		TextView tvTime = (TextView)this.findViewById(R.id.time);
		tvTime.setText(time);
		
		TextView tvContent = (TextView)this.findViewById(R.id.content);
		tvContent.setText(content);
	}
}
