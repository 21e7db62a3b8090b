/*
 * Shows a full-screen landscape camera preview and takes a JPEG when the preview is tapped. It
 * then asks whether to upload the picture. If the user agrees, it POSTs the raw bytes to a server,
 * reports the outcome with a toast and closes. The SurfaceHolder callback owns the camera's
 * lifetime: the camera is opened when the surface is created, configured and previewed once the
 * surface size is known, and released when the surface is destroyed. The tap listener is removed
 * while a picture is pending, and only cancelling the upload dialog restores it.
 */
package cn.lantaria.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import cn.lantaria.R;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private PictureCallback pictureCallback;
	
	/**
	 * uploadId and type come from the launching intent's "mid" and "type" extras, with defaults 0
	 * and -1, and both become fields of the upload request.
	 */
	private Integer uploadId;
	private Integer type;
	/**
	 * Read from the "distance" extra, default 0, and appended as the last field of the upload
	 * parameters.
	 */
	private double distance;
	/**
	 * Kept as a field so the cancel button can reattach the same tap handler after takePic and
	 * showPicUpdate detach it.
	 */
	private OnClickListener surfaceViewClick;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The defaults used here decide behaviour later: a missing "type" yields -1, and the OK
		// button then uploads nothing.
		Intent intent = this.getIntent();
		if(intent != null){
			uploadId = intent.getIntExtra("mid", 0);
			type = intent.getIntExtra("type", -1);
			distance = intent.getDoubleExtra("distance", 0);
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		this.setContentView(R.layout.camera);
		this.surfaceView = (SurfaceView) this.findViewById(R.id.surfaceview_camera);
		surfaceViewClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				takePic();				
			}
		};
		this.surfaceView.setOnClickListener(surfaceViewClick);
		this.surfaceHolder = this.surfaceView.getHolder();
		//设置实现Callback接口
		SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
			//surfaceDestroyed 在SurfaceView不可见时执行
			public void surfaceDestroyed(SurfaceHolder holder) {
				camera.stopPreview(); // 停止预览
				camera.release(); // 释放摄像头
				camera = null;
			}
			//surfaceCreated 在SurfaceView创建时执行
			public void surfaceCreated(SurfaceHolder holder) {
				// camera stays null until this runs, so surfaceChanged and takePic depend on the
				// surface having been created first.
				camera = Camera.open(); //打开摄像头
				try {
					camera.setPreviewDisplay(holder); //设置用于显示拍照影像的SurfaceHolder对象
				} catch (IOException e) {
					toast("参数出现异常");
				}
			}
			//surfaceChanged 在SurfaceView尺寸改变时执行
			public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
				//获得摄像头的参数
				Camera.Parameters parameters = camera.getParameters(); 
				// The preview is sized to the surface itself, so an 800x480 surface asks for an
				// 800x480 preview. If the device rejects these parameters, setParameters throws
				// and a toast reports it. The preview still starts with the camera's earlier
				// settings.
				parameters.setPreviewSize(width, height);// 设置预览图像大小
				parameters.setPictureFormat(ImageFormat.JPEG); //设置图片格式
				try {
					//设置摄像头的参数
					camera.setParameters(parameters); 
				} catch (Exception e) {
					new ToastThread("该手机不支持此功能..." + e.getMessage(), CameraActivity.this).start();
				}
				camera.startPreview(); //开始预览
			}
		};
		//为SurfaceHolder添加回调
		this.surfaceHolder.addCallback(surfaceCallback);
		//设置surfaceHolder的类型
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		//当点击拍照时，获取图片
		pictureCallback = new PictureCallback() {
			//捕获图像
			public void onPictureTaken(byte[] data, Camera camera) {
				//询问是否上传
				showPicUpdate(data);
			}
		};
	}
	//显示图片是否上传对话框
	private void showPicUpdate(byte[] data){
		// The bytes are copied into a final local so the anonymous dialog and Handler classes
		// below can read them after this method returns.
		final byte[] img = data;
		// Taps are ignored while the dialog is open; only the negative button turns them back on.
		surfaceView.setOnClickListener(null);
		Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("是否要进行上传...")
		.setCancelable(false)
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//调用图片上传方法
				if(type != -1){
					// The request parameters form one ampersand-joined string. For example, type
					// 2, id 15 and distance 3.5 give "<uploadPictures>&2&15&<lat>&<lng>&3.5". That
					// string is then UTF-8 encoded and Base64'd so it can be sent as the sid query
					// value.
					String params = GpsEvent.uploadPictures + "&" + 
								String.valueOf(type) + "&" + 
								String.valueOf(uploadId) + "&" + 
								UtilData.locationLat + "&" +
								UtilData.locationLng + "&" +
								distance;
					try {
						// If encoding fails, params keeps the plain joined string.
						params = Base64.encode(params.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						
					}
					final String path = "http://" + UtilData.address + ":89" + "/gpsonline/GpsMobileInterface?sid=" + params;
					//handler消息接收器
					Handler handler = new Handler(){
						public void handleMessage(Message msg) {
							try {
								URL url = new URL(path);
								HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
		
								// The body is the JPEG array as-is, so the declared length is
								// simply its size.
								conn.setRequestProperty("Content-length", ""+img.length);
								conn.setRequestMethod("POST");
								conn.setDoOutput(true);
								conn.setRequestProperty("Charset", "UTF-8"); //设置编码
								conn.setRequestProperty("Content-Type", "application/octet-stream");
								conn.setRequestProperty("Connection", "Keep-Alive");
								
								conn.connect();
							
								OutputStream out = conn.getOutputStream();
								
								out.write(img);
								
								out.close();
								// Only the first line of the response is read and parsed as JSON,
								// and "success" equal to 1 counts as accepted. A JSON parse error
								// is only printed, yet the activity still finishes, just as it
								// does for any non-200 status. URL, protocol or IO exceptions show
								// a failure toast and leave the activity open.
								if(HttpURLConnection.HTTP_OK == conn.getResponseCode()){
									BufferedReader read = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
									String jsonString = "";
									jsonString=read.readLine();
									read.close();
									try {
										JSONObject jsonObject = new JSONObject(jsonString);
										if(jsonObject.getInt("success") == 1){
											toast("上传成功");
										}else{
											toast("上传失败");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									CameraActivity.this.finish();
								}else{
									toast("上传失败");
									CameraActivity.this.finish();
								}
							} catch (MalformedURLException e3) {
								System.out.println(" URL 出现异常信息...");
								toast("上传失败");
							} catch (ProtocolException e2) {
								System.out.println(" 端口 出现异常...");
								toast("上传失败");
							} catch (UnsupportedEncodingException e1) {
								System.out.println(" 转码出现异常...");
								toast("上传失败");
							} catch (IOException e) {
								System.out.println(" IOException...");
								toast("上传失败");
							}
							
							//消息传递进来后，取消进度条显示
							ProgressDialog dialog = (ProgressDialog)msg.obj;
							// msg.obj is cast to ProgressDialog, so the message that triggers this
							// handler must carry the dialog created below.
							dialog.dismiss();
						}
					};
					//建立进度对话框
					ProgressDialog progress = new ProgressDialog(CameraActivity.this);
					progress.setMessage("正在上传...");
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					//弹出对话框
					progress.show();
					// The handler and the spinner dialog are passed to ProgressThread. The upload
					// code above runs only when a message reaches the handler, and that code
					// dismisses the dialog itself.
					new ProgressThread(handler, progress).start();
				}
			}
		})
		.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// After takePicture the camera stops its preview, so declining the upload restarts
				// the preview and reattaches the tap listener for another shot.
				camera.startPreview();
				surfaceView.setOnClickListener(surfaceViewClick);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	//拍照
	private void takePic() {
		// no second tap while the picture is being taken; cancel in the upload dialog restores it
		surfaceView.setOnClickListener(null);
		// The two null callbacks skip the shutter and raw-data stages, so only the JPEG callback
		// runs, passing the image to showPicUpdate.
		camera.takePicture(null, null, pictureCallback);
	}
	
	//弹出提示消息
	private void toast(String message) {
		// 上传的handler在ProgressThread中运行，没有Looper：由ToastThread显示
		new ToastThread(message, this).start();
	}

	class SavePictureTask extends AsyncTask<byte[], String, String> {

		@Override
		protected String doInBackground(byte[]... params) {
			return null;
		}

	}

}
