/*
 * Screen for composing a maintenance record with text and up to four camera photos. Each ImageView
 * launches the camera with its own index as the request code, and onActivityResult uses that code
 * to store the returned thumbnail in the matching slot of bitmaps and show it. The finish button
 * builds a Maintain from the text, the current time and the filled slots. It inserts that record
 * at the head of the static InfoActivity.maintains list and closes with result 1. The back button
 * closes without setting a result.
 */
package cn.lantaria.business.maintain;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lantaria.R;
import cn.lantaria.pojo.Maintain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 添加一条维修记录: 填写内容, 点图片拍照(最多四张), 完成后以当前时间加到 InfoActivity.maintains
 * 的最前面, 返回结果 1 让 InfoActivity 刷新列表。
 */
public class InfoAddActivity extends Activity 
{
	private EditText etContent;
	private ImageView[] ivs = new ImageView[4];
	private Bitmap[] bitmaps = new Bitmap[4];//与 ivs 一一对应, 未拍为 null
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// The window feature is requested before setContentView, which Android requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_info_add);
		
		etContent = (EditText)this.findViewById(R.id.editText);
		ivs[0] = (ImageView)this.findViewById(R.id.imageView1);
		ivs[1] = (ImageView)this.findViewById(R.id.imageView2);
		ivs[2] = (ImageView)this.findViewById(R.id.imageView3);
		ivs[3] = (ImageView)this.findViewById(R.id.imageView4);
		
		for(int i=0;i<ivs.length;i++)
		{
			// The loop index is copied into a final local so each listener keeps its own slot
			// number.
			final int which = i;
			ivs[i].setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// 调用系统相机, 请求码为图片位置
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					InfoAddActivity.this.startActivityForResult(cameraIntent, which);
				}
			});
		}
		
		this.findViewById(R.id.back).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				InfoAddActivity.this.finish();
			}
		});
		
		this.findViewById(R.id.finish).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Maintain m = new Maintain();
				m.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				m.setContent(etContent.getText().toString().trim());
				
				// 只放已拍的图片, 一张没拍则 bitmaps 仍为 null
				List<Bitmap> list = new ArrayList<Bitmap>();
				// Empty slots are skipped and order is kept, so photos in slots 1 and 3 become a
				// two-item list.
				for(int i=0;i<bitmaps.length;i++)
				{
					if(bitmaps[i] != null)
					{
						list.add(bitmaps[i]);
					}
				}
				if(list.size() > 0)
				{
					m.setBitmaps(list);
				}
				
				InfoActivity.maintains.add(0, m);
				InfoAddActivity.this.setResult(1);
				InfoAddActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 相机返回的缩略图在 extras 的 "data" 中
		if(data != null && requestCode >= 0 && requestCode < ivs.length)
		{
			// This runs only for codes 0 to 3, the ones set by the image listeners, so other
			// requests are ignored. A second photo for one slot overwrites the first.
			Bundle extras = data.getExtras();
			if(extras != null)
			{
				Bitmap bitmap = (Bitmap) extras.getParcelable("data");
				if(bitmap != null)
				{
					bitmaps[requestCode] = bitmap;
					ivs[requestCode].setImageBitmap(bitmap);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
