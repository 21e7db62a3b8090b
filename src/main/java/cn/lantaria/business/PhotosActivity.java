/*
 * Shows thumbnails for one entity named by the "pid" and "type" extras: type 1 loads marker
 * photos, any other type loads vehicle photos, and pid 0 loads nothing. Each loader shows a
 * progress dialog and queries the server. It then Base64-decodes the reply's "data" field into
 * XML, parses it into photo records, downloads each thumbnail from its sub path into bitlist, and
 * sets a GridView adapter. Tapping a tile opens ImageVfActivity with the id, tile index and type.
 * In marker mode a long press offers to delete that photo, which on success removes it from both
 * list and bitlist. list and vhcList are static, so they outlive this activity and can be read
 * from other classes.
 */
package cn.lantaria.business;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;

import cn.lantaria.R;
import cn.lantaria.adapter.ImageAdapter;
import cn.lantaria.analysis.MarkerPhotoHandler;
import cn.lantaria.analysis.VhcPhotoHandler;
import cn.lantaria.image.ImageVfActivity;
import cn.lantaria.pojo.MarkerPhoto;
import cn.lantaria.pojo.VhcPhoto;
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

public class PhotosActivity extends Activity implements android.view.View.OnClickListener {
	
	/**
	 * One Bitmap per photo, in the same order as list or vhcList; deletion removes the same index
	 * from both and depends on this alignment.
	 */
	private List<Bitmap> bitlist;
	private GridView gridview;
	/**
	 * Replaced on every marker-photo load.
	 */
	public static List<MarkerPhoto> list;
	public static List<VhcPhoto> vhcList;

	private int id;
	private Integer type;
	@SuppressLint({ "NewApi" })
	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gridview);
		Intent intent = super.getIntent();
		id = intent.getIntExtra("pid", 0);
		// Autoboxed to Integer; the comparison with 1 below unboxes it.
		type = intent.getIntExtra("type", 0);
		gridview = (GridView)this.findViewById(R.id.gridView_photos);
		bitlist = new ArrayList<Bitmap>();
		super.findViewById(R.id.back).setOnClickListener(this);
		// With no pid no request is made and the grid stays empty.
		if(id!=0){
			if(type==1){
				markerPhotos();
			}else{
				vhcPhotos();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private void vhcPhotos(){
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				// Request is the event and the entity id joined by '&'.
				String params = GpsEvent.getVhcPhotos+"&"+id;
				String result = UtilData.search(params, UtilData.address);
				if(result!=null){
					 try {
						 JSONObject json = new JSONObject(result);
						 if(json.getInt("success")==1){
							 // The "data" field holds Base64 of UTF-8 XML.
							 String xml = new String(Base64.decode(json.getString("data")),"UTF-8");
							 VhcPhotoHandler handler = new VhcPhotoHandler();
						 	 UtilData.parseXML(xml, handler);
						 	 vhcList = handler.getPhotos();
							 int size = vhcList.size();
							 for (int i = 0; i < size; i++) {
								 //请求数据
								 System.out.println("vhcList.get(i).getPath():"+vhcList.get(i).getPath());
								 		// The placeholder bitmap stands in when a download throws,
								 		// so every photo still gets exactly one tile and indexes
								 		// stay aligned.
								 		BitmapDrawable bd=(BitmapDrawable)getResources().getDrawable(R.drawable.picture);
							        	Bitmap bitmap = bd.getBitmap();
							        	try{
							        		bitmap = UtilData.getBitmapFromUrl(vhcList.get(i).getSubPath());
							        	}catch(Exception e){
							        		bitmap = bd.getBitmap();
							        	}
							        	bitlist.add(bitmap);
							 }
						 }
						 
					 } catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Set even when loading failed; an empty grid simply never calls it.
				gridview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int which, long id) {
						Intent intent = new Intent(PhotosActivity.this,ImageVfActivity.class);
						// The outer field is named explicitly because the callback's own id
						// parameter shadows it.
						intent.putExtra("id", PhotosActivity.this.id);
						intent.putExtra("which", which);
						intent.putExtra("type", type);
						startActivity(intent);
					}
				});
				final ImageAdapter adapter = new ImageAdapter(PhotosActivity.this,bitlist);
				// post puts setAdapter on this handler's queue, so it runs after the current
				// message has been handled.
				post(new Runnable() {
					@Override
					public void run() {
						gridview.setAdapter(adapter);
					}
				});
				// The progress dialog arrives as msg.obj and is closed whatever the outcome.
				ProgressDialog pd = (ProgressDialog)msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			};
		};
		new ProgressThread(handler,pd).start();
	}
	
	@SuppressLint("HandlerLeak")
	private void markerPhotos(){
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(this.getResources().getString(R.string.LOADING_DATA));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				String params = GpsEvent.getMarkerPhotos+"&"+id;
				String result = UtilData.search(params, UtilData.address);
				if(result!=null){
					 try {
						 JSONObject json = new JSONObject(result);
						 if(json.getInt("success")==1){
							 String xml = new String(Base64.decode(json.getString("data")),"UTF-8");
							 MarkerPhotoHandler handler = new MarkerPhotoHandler();
						 	 UtilData.parseXML(xml, handler);
						 	 list = handler.getPhotos();
						 	// Same per-photo loop as for vehicles, with the placeholder taking the
						 	// place of any thumbnail that fails to load.
						 	for (int i = 0; i < list.size(); i++) {
							 //请求数据
						         	BitmapDrawable bd=(BitmapDrawable)getResources().getDrawable(R.drawable.picture);
						        	Bitmap bitmap = bd.getBitmap();
						        	try{
						        		bitmap = UtilData.getBitmapFromUrl(list.get(i).getSubpath());
						        	}catch(Exception e){
						        		bitmap = bd.getBitmap();
						        	}
						        	bitlist.add(bitmap);
							}
						 }
						 
					 } catch (JSONException e) {
					} catch (UnsupportedEncodingException e) {
					}
				}
				gridview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int which, long id) {
						Intent intent = new Intent(PhotosActivity.this,ImageVfActivity.class);
						intent.putExtra("id", PhotosActivity.this.id);
						intent.putExtra("which", which);
						intent.putExtra("type", type);
						startActivity(intent);
					}
				});
				
				// The long-press delete exists only in marker mode.
				gridview.setOnItemLongClickListener(new OnItemLongClickListener() {
					// Position saved at long press so the OK callback, which runs later, knows
					// which photo to delete.
					private int choose;
					@SuppressLint("HandlerLeak")
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v,
							int which, long id) {
						choose = which;
						Builder builder = new AlertDialog.Builder(PhotosActivity.this);
						builder.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int clickedButton) {
								final ProgressDialog pdialog = new ProgressDialog(PhotosActivity.this);
								pdialog.setMessage("数据正在删除...");
								pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pdialog.show();
								Handler hd = new Handler(){
									public void handleMessage(Message msg) {
										// Deletes by the photo's server id, taken from the static
										// list at the saved position.
										String params = GpsEvent.delMarkersPhoto+"&"+list.get(choose).getId();
										String delResult = UtilData.search(params, UtilData.address);
											// Only this exact reply string counts as success; any
											// other text, including null, takes the failure
											// branch.
											if("{\"success\":1}".equals(delResult)){
												// choose is an int, so both calls remove by index,
												// keeping list and bitlist aligned.
												list.remove(choose);
												bitlist.remove(choose);
												new ToastThread("删除成功...",PhotosActivity.this).start();
												// A new adapter over the shortened bitmap list
												// refreshes the grid.
												final ImageAdapter adapter = new ImageAdapter(PhotosActivity.this,bitlist);
												post(new Runnable() {
													@Override
													public void run() {
														gridview.setAdapter(adapter);
													}
												});
											}else{
											
												new ToastThread("删除失败...",PhotosActivity.this).start();
											}
										ProgressDialog pd = (ProgressDialog)msg.obj;
										pd.dismiss();
										super.handleMessage(msg);
									};
								};
								new ProgressThread(hd,pdialog).start();
							}
						})
						.setNegativeButton(R.string.CANCEL,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
									// Cancel closes the dialog without sending a request.
									dialog.cancel();
							}
						});
						AlertDialog dialog = builder.create();
				  		dialog.setMessage("是否要删除照片");
				  		dialog.show();
						return true;
					}
				});
				final ImageAdapter adapter = new ImageAdapter(PhotosActivity.this,bitlist);
				post(new Runnable() {
					@Override
					public void run() {
						gridview.setAdapter(adapter);
					}
				});
				ProgressDialog pd = (ProgressDialog)msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
			};
		};
		new ProgressThread(handler,pd).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
}
