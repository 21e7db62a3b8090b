/*
 * Shows the details of either a map marker or a vehicle, chosen by the "type" extra, by finding
 * the entry with the given id in the lists cached in UtilData and filling the matching layout.
 * Clicks are routed through onClick: markers can be edited, deleted or have their photos browsed,
 * vehicles open track playback or OBD diagnosis, and both can take a photo when the user is within
 * rad metres. onActivityResult uploads the camera thumbnail with a Base64-encoded parameter
 * string, and results with code 11 refresh the shown marker fields. Network work runs in Handler
 * callbacks started by ProgressThread, which hands over the spinner dialog as msg.obj so the
 * callback can dismiss it.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.lantaria.OBDActvoty;
import cn.lantaria.R;
import cn.lantaria.SelectTimeActivity;
import cn.lantaria.pojo.Marker;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ImageUtil;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedActivity extends Activity implements View.OnClickListener {
	private int type;// 类型 : 0 车辆 ; 1 标注
	private TextView tvName,tvLat,tvLng,tvInformation;
	/**
	 * Id of the vehicle or marker to show; 0, the default when the extra is missing, skips the
	 * lookup so nothing is filled in.
	 */
	private int id;
	private Vehicle vhc = null;
	private AlertDialog alert;
	/**
	 * Copied once from UtilData in onCreate, so later location updates do not change the distances
	 * computed on this screen.
	 */
	private double locationLat;
	private double locationLng;
	/**
	 * Largest distance in metres allowed before the camera opens; a user 3500 m away from the
	 * target gets a toast instead of the camera.
	 */
	private double rad = 3000;
	/**
	 * Also sent with the photo upload, so it carries whichever value was computed last, in
	 * onCreate for a marker or on the camera click.
	 */
	private double distance;// 你所在的位置和车辆或标注之间的距离
	private Marker marker = null;
	/**
	 * Stays null unless a marker with a non-negative operate value was found.
	 */
	private Integer operate;// 操作权限(0没有权限操作)
	private int whitch = -1;//从哪个Activity启动的此Activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to -1, which matches neither branch below, so no layout is set.
		type = intent.getIntExtra("type", -1);
		id = intent.getIntExtra("id", 0);
		whitch = intent.getIntExtra("whitch", -1);
		System.out.println("接受到的type:"+type);
		System.out.println("接受到的id:"+id);
		System.out.println("接受到的whitch:"+whitch);
		locationLat = UtilData.locationLat;
		locationLng = UtilData.locationLng;
		
		if (type == 1) {
			setContentView(R.layout.layout_marker_detailed);
			//操作标注部分
			Button update = (Button) super.findViewById(R.id.update_marker);
			update.setOnClickListener(this);
			Button del = (Button) super.findViewById(R.id.delete_marker);
			del.setOnClickListener(this);
			Button photo = (Button) super.findViewById(R.id.read_photos);
			photo.setOnClickListener(this);
			if(id!=0){
				List<Marker> list = UtilData.selected_marker;
				if (list != null && list.size() > 0) {
					// There is no break here, unlike the vehicle search, so if several cached
					// markers share the id the last one wins.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getId().intValue() == id) {
							marker = list.get(i);
						}
					}
				}
			}
			if (marker != null) {
				// 名称
				tvName = (TextView) super
						.findViewById(R.id.textView_marker_name);
				tvName.setText(marker.getName());
				// 纬度
				tvLat = (TextView) super
						.findViewById(R.id.textView_marker_lat);
				tvLat.setText(marker.getLat().toString());
				// 经度
				tvLng = (TextView) super
						.findViewById(R.id.textView_marker_lng);
				tvLng.setText(marker.getLng().toString());
				// 备注
				tvInformation = (TextView) super
						.findViewById(R.id.textView_marker_information);
				tvInformation.setText(marker.getRemark());
				
				// 与当前位置的距离
				double lat = Double.parseDouble(marker.getLat().toString());
				double lng = Double.parseDouble(marker.getLng().toString());
				distance = UtilData.GetDistance(locationLat, locationLng, lat, lng);
				TextView tv = (TextView) super
						.findViewById(R.id.textView_marker_mileage);
				tv.setText(distance+" 米");
				//操作权限处理
				if(marker.getOperate()>=0){
					operate = marker.getOperate();
					if(operate == 0){
						update.setVisibility(View.INVISIBLE);
						del.setVisibility(View.INVISIBLE);
						photo.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		
		if (type == 0) {
			setContentView(R.layout.layout_vhc_detailed);
			if(id!=0){
				List<Vehicle> list = UtilData.selected_vehicles;
				if (list != null && list.size() > 0) {
					// Stops at the first vehicle with the id.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getId().intValue() == id) {
							vhc = list.get(i);
							System.out.println("---------->"+vhc.getId()+","+vhc.getName());
							break;
						}
					}
				}
			}
			if (vhc != null) {
				// 名称
				TextView name = (TextView) super
						.findViewById(R.id.textView_vhc_name);
				name.setText(vhc.getName());
				// 车辆信息
				TextView info = (TextView) super
						.findViewById(R.id.textView_vhc_information);
				info.setText(vhc.getPosinfo());
				// 纬度
				TextView lat = (TextView) super
						.findViewById(R.id.textView_vhc_lat);
				// Missing values show as blank text rather than "null".
				lat.setText(vhc.getLat() == null ? "" : vhc.getLat().toString());
				// 经度
				TextView lng = (TextView) super
						.findViewById(R.id.textView_vhc_lng);
				lng.setText(vhc.getLng() == null ? "" : vhc.getLng().toString());
				// 时间
				TextView time = (TextView) super
						.findViewById(R.id.textView_vhc_time);
				time.setText(vhc.getRecvtime() == null ? "" : vhc.getRecvtime());
				// 时速
				TextView veo = (TextView) super
						.findViewById(R.id.textView_vhc_veo);
				veo.setText(vhc.getVeo() == null ? "" : vhc.getVeo().toString());
				// 油量
				TextView oil = (TextView) super
						.findViewById(R.id.textView_vhc_oil);
				oil.setText(vhc.getOil()+"");
				// 里程
				TextView dis = (TextView) super
						.findViewById(R.id.textView_vhc_dis);
				dis.setText(vhc.getDistance()+"km");
				// 方向描述
				TextView dt = (TextView) super
						.findViewById(R.id.textView_vhc_dt);
				// The direction text needs both heading and speed; if either is missing the field
				// is left blank.
				dt.setText(vhc.getDirect() == null || vhc.getVeo() == null ? "" : UtilData.getDiscriptionString(
						vhc.getDirect().intValue(), vhc.getVeo().floatValue()));
			}
			Button btnPlayBack = (Button)super.findViewById(R.id.btnPlayBack);
			btnPlayBack.setOnClickListener(this);
			if(whitch == 3){//whitch为3时隐藏车辆回放按钮
				btnPlayBack.setVisibility(View.INVISIBLE);
				btnPlayBack.setEnabled(false);
			}
			super.findViewById(R.id.tvOBD).setOnClickListener(this);
		}
		// Wired after both type branches so the marker and vehicle screens both get them.
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.camera:// 拍照
			 // Marker users without operate permission are stopped before any distance check.
			 if(type == 1){//标注
				 if(operate == 0){
					 new ToastThread("您没有权限操作", this).start();
					 break;
				 }
			 }
			// Either distance check can clear this flag; if neither a vehicle nor a marker was
			// found, the camera opens with no check.
			boolean isLocation = true;
			if (vhc != null) {
				double lat = Double.parseDouble(vhc.getLat().toString());
				double lng = Double.parseDouble(vhc.getLng().toString());
				distance = UtilData.GetDistance(locationLat, locationLng, lat, lng);
				if(distance>rad){
					new ToastThread("你所在位置距离车辆超过" + rad + "米范围外", this)
							.start();
					isLocation = false;
				}
			}
			if(marker!=null){
				double lat = Double.parseDouble(marker.getLat().toString());
				double lng = Double.parseDouble(marker.getLng().toString());
				distance = UtilData.GetDistance(locationLat, locationLng, lat, lng);
				if(distance>rad){
					new ToastThread("你所在位置距离标注超过" + rad + "米范围外", this)
							.start();
					isLocation = false;
				}
			}
			if(isLocation){
				// Request code 0 is also used for the marker editor; onActivityResult tells the
				// two apart only by result code.
				intent = new Intent("android.media.action.IMAGE_CAPTURE");
				startActivityForResult(intent, 0);
				super.overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.read_photos://查看图片
			intent = new Intent(this,PhotosActivity.class);
			intent.putExtra("pid", id);
			intent.putExtra("type", type);
			super.startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.delete_marker:// 删除标注
			delteMarker();
			break;
		case R.id.update_marker:// 编辑标注
			intent = new Intent(this,MarkerUpdateActivity.class);
			intent.putExtra("markerId", id);
			startActivityForResult(intent, 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.back:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		case R.id.btnPlayBack://车辆回放轨迹
			intent = new Intent(this, SelectTimeActivity.class);
			intent.putExtra("vhcId", id);
			// The name is null when the vehicle was not found in the cache.
			intent.putExtra("vhcName", vhc == null ? null : vhc.getName());
			intent.putExtra("type", type);
			 startActivityForResult(intent, 1);
			 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.tvOBD://OBD车辆诊断
			intent = new Intent(this, OBDActvoty.class);
			intent.putExtra("vhcId", id);
			intent.putExtra("vhcName", vhc == null ? null : vhc.getName());
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}
	/**
	 * Asks for confirmation, then deletes the marker on the server inside the handler's
	 * handleMessage, which ProgressThread triggers with the spinner as msg.obj.
	 */
	private void delteMarker(){
		alert = new AlertDialog.Builder(this)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProgressDialog pd = new ProgressDialog(DetailedActivity.this);
				pd.setMessage(getResources().getString(R.string.delete_data));
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.show();
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only operate 1 may delete; any other value just shows a toast.
						if(operate==1){
							// The request joins the delete event and the marker id with &, so id
							// 12 gives delMarkers followed by "&12".
							String params = GpsEvent.delMarkers + "&" + id;
							String result = UtilData.search(params, UtilData.address);
							if (result != null) {
								try {
									JSONObject json = new JSONObject(result);
									int suc = json.getInt("success");
									// On success the shared listener flag is set to 4 and the
									// screen closes; any other result only dismisses the spinner.
									if (suc == 1) {
										UtilData.listener = 4;
										finish();
										overridePendingTransition(0,
												R.anim.pull_left_in);
									}
								} catch (JSONException e) {
									System.out.println("JSONException LandmarkOverlay "
											+ e.getMessage());
								}
							}
							ProgressDialog pd = (ProgressDialog) msg.obj;
							pd.dismiss();
						}else{
							new ToastThread("您没有权限操作", DetailedActivity.this).start();
						}
						super.handleMessage(msg);
					}
				};
				new ProgressThread(handler, pd).start();
			}
		})
		.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling does nothing else; the marker is kept.
						alert.cancel();
					}
				}).create();
		alert.setMessage(getResources().getString(R.string.isDel_marker));
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera or editor that returns no Intent is ignored entirely.
		if (data != null) {
			Bundle bundle = data.getExtras();
			// Code 11 carries the edited name, coordinates and remark back into the marker text
			// fields.
			if (resultCode == 11) {
				String name = bundle.getString("name");
				Float lat = bundle.getFloat("lat");
				Float lng = bundle.getFloat("lng");
				String info = bundle.getString("info");
				if (name != null) {
					tvName.setText(name);
				}
				if (lat != null) {
					tvLat.setText(lat.toString());
				}
				if (lng != null) {
					tvLng.setText(lng.toString());
				}
				if (info != null) {
					tvInformation.setText(info);
				}
				UtilData.listener = 4;
			}
			// 拍照返回结果
			if (resultCode == -1) {
				Bitmap bitmap = bundle.getParcelable("data");
				if (bitmap != null) {
					// The fields are joined with &, so type 1 and id 12 give
					// uploadPictures&1&12&lat&lng&distance; the string is then Base64-encoded to
					// travel as the sid query value.
					String params = GpsEvent.uploadPictures + "&" + type + "&" + id + "&" + UtilData.locationLat
							+ "&" + UtilData.locationLng + "&"  + distance;
					try {
						params = Base64.encode(params.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e1) {
					}
					// The server comes from UtilData.address on a fixed port and path; the image
					// bytes go in the POST body, not in the URL.
					final String path = "http://" + UtilData.address + ":8080/gpsonline/GpsMobileInterface?sid=" + params;
					Handler handler = new Handler(){
						public void handleMessage(android.os.Message msg) {
							URL  url;
							byte[] by = ImageUtil.Bitmap2Bytes(bitmap);
							try {
								url = new URL(path);
								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								conn.setRequestProperty("Content-length", "" + by.length);
								conn.setRequestMethod("POST");
								conn.setDoOutput(true);
								conn.setRequestProperty("Charset", "UTF-8");
								conn.setRequestProperty("Content-Type", "application/octet-stream");
								conn.setRequestProperty("Connection", "Keep-Alive");
								// Headers and setDoOutput must be set before connect, and the body
								// must be written before getResponseCode, which sends the request
								// and waits for the reply.
								conn.connect();
								OutputStream outs = conn.getOutputStream();
								outs.write(by);
								outs.close();
								int code = conn.getResponseCode();
								// A non-200 response gives no toast; only the spinner is
								// dismissed.
								if (200 == code) {
									BufferedReader reader = null;
									reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
									// Only the first response line is read, and it is parsed as
									// JSON with a success field.
									String line = reader.readLine();
									reader.close();
									JSONObject json;
									try {
										json = new JSONObject(line);
										int success = json.getInt("success");
										if (success == 1) {
											new ToastThread("上传成功", DetailedActivity.this, 1).start();
										} else {
											new ToastThread("上传失败", DetailedActivity.this, 1).start();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (MalformedURLException e) {
								System.out.println(" URL 出现异常信息...");
								new ToastThread("上传失败", DetailedActivity.this, 1).start();
							} catch (ProtocolException e) {
								System.out.println(" 端口 出现异常...");
								new ToastThread("上传失败", DetailedActivity.this, 1).start();
							} catch (IOException e) {
								System.out.println(" IOException...");
								new ToastThread("上传失败", DetailedActivity.this, 1).start();
							}
							// Also reached after each caught failure, so the spinner is closed on
							// those paths too.
							ProgressDialog pd = (ProgressDialog) msg.obj;
							pd.dismiss();
							super.handleMessage(msg);
						}
					};
					ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage("正在上传...");
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();
					new ProgressThread(handler, pd).start();
				}
				// The listener flag is set to 4 whenever the camera returns OK, even if no bitmap
				// came back.
				UtilData.listener = 4;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the screen with the same animation as the back button.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
		// Returning false leaves every key, back included, unconsumed.
		return false;
	}
	
}
