/*
 * Collects a new vehicle's plate, SIM number, device id and driver name from text fields, plus the
 * choices returned by picker screens, and posts them all as form parameters to the server. Each
 * picker is started with startActivityForResult and reports back through onActivityResult, which
 * stores the choice in a field picked only by the result code the picker sets. add() checks the
 * fields in a fixed order, then shows a progress dialog and hands a Handler to ProgressThread.
 * That Handler builds the request, sends it and parses the reply. On success the screen returns
 * RESULT_OK with the extra "vhcAdd" and closes.
 */
package cn.lantaria.business.vhc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.lantaria.R;
import cn.lantaria.camera.VhcCameraActivity;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.ImageUtil;
import cn.lantaria.util.ProgressThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加车辆界面
 * 
 */
public class VhcAddActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled from the group picker's result (code 3) and sent back to that picker as its
	 * "groupIds" extra; add() requires it non-null and non-empty, and sends one "goupListPage"
	 * parameter per id.
	 */
	private int[] groupIds;//所属分组id
	/**
	 * Stays 0 until the type picker returns, and 0 is what add() treats as not chosen; a missing
	 * "typeId" extra stores -1, which passes that check.
	 */
	private int typeId;//车辆类型：id
	/**
	 * Same rule as typeId, but filled from result code 2, which VhcCJTypeActivity sets.
	 */
	private int mobileId;//车辆用途：id
	private int colorId;//车辆颜色：id
	private String colorName;//车辆颜色
	private String mobileType;//车辆用途
	private String typeName;//车辆类型
	/**
	 * Set from result codes 11 and 12. When non-null it is sent as Base64 text with file type
	 * "png", and it is also passed to the camera screen when that screen is opened again.
	 */
	private Bitmap mpVhc;//车辆图片
	private Bitmap mpDriver;//司机图片
	private Button btnVhcType;//车辆类型按钮
	private Button btnVhcUse;//车辆用途按钮
	private Button btnColor;//车辆颜色按钮
	private Button btnVhcGroup;//车辆分组按钮
	private ImageView btnVhcImage;//上传车辆图片
	private ImageView btnDriverImage;//上传司机图片
	private EditText etVhcNumber;//车牌号码编辑框
	private EditText etSIMNumber;//SIM卡编辑框
	private EditText etFacilityID;//设备id编辑框
	private EditText etDriverName;//司机名称编辑框
	
	/**
	 * The four lists are all filled together from result code 50 (bundle keys ws1, ws2, bj1, bj2).
	 * Any of them may stay null, and every element is sent as a repeated parameter under its own
	 * name.
	 */
	private ArrayList<String> perListPages;
	private ArrayList<String> perListPages2;
	private ArrayList<String> policeListPages;
	private ArrayList<String> policeListPages2;
	
	/**
	 * Set only from result code 4, which VhcAddChooseOverTime sets with a "yyyy-MM-dd HH:mm:ss"
	 * string; add() refuses to submit while it is null.
	 */
	private String overTime =null;
	private Button btnOverTime =null;//到期时间按钮
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the form opens, until the user taps a text field.
		super.getWindow().setSoftInputMode(  
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.setContentView(R.layout.layout_vhc_add);
		Button btnBack = (Button) findViewById(R.id.back);
		btnBack.setOnClickListener(this);
		Button finish = (Button) findViewById(R.id.btnVhcAdd_finish);
		finish.setOnClickListener(this);
		etVhcNumber = (EditText) findViewById(R.id.etVhcNumber);
		etSIMNumber = (EditText) findViewById(R.id.etSIMNumber);
		etFacilityID = (EditText) findViewById(R.id.etFacilityID);
		etDriverName = (EditText) findViewById(R.id.etDriverName);
		btnColor = (Button) findViewById(R.id.btnVhcColor);
		btnColor.setOnClickListener(this);
		btnVhcType = (Button) findViewById(R.id.btnVhcType);
		btnVhcType.setOnClickListener(this);
		btnVhcUse = (Button) findViewById(R.id.btnVhcUse);
		btnVhcUse.setOnClickListener(this);
		btnVhcGroup = (Button) findViewById(R.id.btnVhcGroup);
		btnVhcGroup.setOnClickListener(this);
		btnVhcImage = (ImageView) findViewById(R.id.btnVhcImage);
		btnVhcImage.setOnClickListener(this);
		btnDriverImage = (ImageView) findViewById(R.id.btnDriverImage);
		btnDriverImage.setOnClickListener(this);
		
		btnOverTime = (Button) VhcAddActivity.super.
			findViewById(R.id.btnOverTime);
		btnOverTime.setOnClickListener(this);
	}
	
	/**
	 * Every picker uses request code 0 except the expiry picker, which uses 1. onActivityResult
	 * ignores the request code, so only the result code each picker sets decides which field is
	 * filled.
	 */
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		//返回
		case R.id.back:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		//完成添加车辆
		case R.id.btnVhcAdd_finish:
			add();
			break;
		//上传车辆图片
		case R.id.btnVhcImage:
			// The "type" extra (1 for the vehicle photo, 2 for the driver photo) tells the shared
			// camera screen which photo it is for; the current bitmap, possibly null, goes along
			// with it.
			i = new Intent(this, VhcCameraActivity.class);
			i.putExtra("type", 1);
			i.putExtra("bitmap", mpVhc);
			startActivityForResult(i, 0);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		//上传司机图片
		case R.id.btnDriverImage:
			Intent di = new Intent(this, VhcCameraActivity.class);
			di.putExtra("type", 2);
			di.putExtra("bitmap", mpDriver);
			startActivityForResult(di, 0);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.btnOverTime://选择到期时间
			startActivityForResult(new Intent(this, VhcAddChooseOverTime.class), 1);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		//选择车辆颜色
		case R.id.btnVhcColor:
			startActivityForResult(new Intent(this, DeviceActivity.class), 0);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		//选择车辆类型
		case R.id.btnVhcType:
			startActivityForResult(new Intent(this,VhcTypeActivity.class), 0);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		//选择车辆用途
		case R.id.btnVhcUse:
			startActivityForResult(new Intent(this, VhcCJTypeActivity.class), 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		//选择车辆分组
		case R.id.btnVhcGroup:
			i = new Intent(this, VhcGroupActivity.class);
			i.putExtra("groupIds", groupIds);
			startActivityForResult(i, 0);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}
	/**
	 * 添加车辆
	 */
	private void add() {
		// Validates in a fixed order and stops at the first failure with a toast: expiry time,
		// plate (1–16 chars), SIM (1–30), device id (1–30), driver name (1–10), colour, type,
		// usage, groups. Text is trimmed first, so a plate of only spaces counts as empty. The
		// values are final because the Handler built below reads them later.
		final String vhc = etVhcNumber.getText().toString().trim();
		colorId=10;
		//---------------------------------到期时间----------------------
		if(this.overTime==null){
			new ToastThread("请选择过期时间！", this, 1).start();
			return ;
		}
		//----------------------------------------------------------------------------------------
		//验证车牌号码
		if ("".equals(vhc)) {
			new ToastThread("车牌号码不能为空", this, 1).start();
			return;
		} else if (vhc.length() > 16) {
			new ToastThread("输入的车牌号码过长", this, 1).start();
			return;
		}
		//验证SIM卡
		final String sim = etSIMNumber.getText().toString().trim();
		if ("".equals(sim)) {
			new ToastThread("SIM卡不能为空", this, 1).start();
			return;
		} else if (sim.length() > 30) {
			new ToastThread("输入的SIM卡号码过长", this, 1).start();
			return;
		}
		//验证设备ID
		final String facilityId = etFacilityID.getText().toString().trim();
		if ("".equals(facilityId)) {
			new ToastThread("设备ID不能为空", this, 1).start();
			return;
		} else if (facilityId.length() > 30) {
			new ToastThread("输入的设备ID过长", this, 1).start();
			return;
		}
		//验证司机姓名
		final String driverName = etDriverName.getText().toString().trim();
		if ("".equals(driverName)) {
			new ToastThread("驾驶员名不能为空", this, 1).start();
			return;
		} else if (driverName.length() > 10) {
			new ToastThread("输入的驾驶员名过长", this, 1).start();
			return;
		}
		//选择车辆颜色
		if (colorId == 0) {
			new ToastThread("请选择车辆颜色", this, 1).start();
			return;
		}
		//选择车辆类型
		if(typeId==0){
			new ToastThread("请选择车辆类型", this, 1).start();
			return;
		}
		//选择车辆用途
		if(mobileId==0){
			new ToastThread("请选择车辆用途", this, 1).start();
			return;
		}
		//选择车辆所属分组
		if(groupIds==null||groupIds.length==0){
			new ToastThread("请选择所属分组", this, 1).start();
			return;
		}
		
		// handleMessage reads this dialog back from msg.obj and dismisses it, so it relies on
		// ProgressThread delivering the dialog in that field.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.SUBMIT));
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		Handler handler = new Handler() {
			// Runs on the thread that created the Handler, the UI thread here, once ProgressThread
			// sends its message. Building the request, the HTTP post and handling the reply all
			// happen within this one call.
			public void handleMessage(Message msg) {
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("vehicel.carName", vhc));
				list.add(new BasicNameValuePair("vehicel.overduetime", overTime));
				list.add(new BasicNameValuePair("vehicel.sim", sim));
				list.add(new BasicNameValuePair("tableName", "vehicle"));
				list.add(new BasicNameValuePair("vehicel.gprs",facilityId));
				// The client id is always sent as "0".
				list.add(new BasicNameValuePair("vehicel.clientID","0"));//clientId
				list.add(new BasicNameValuePair("vehicel.mobileId", mobileId+""));
				
				list.add(new BasicNameValuePair("vehicel.vehicleTypeId", typeId+""));
				list.add(new BasicNameValuePair("driver.name", driverName));
				if(mpVhc!=null)
				{	
					list.add(new BasicNameValuePair("vhcfilebase64", Base64.encode(ImageUtil.Bitmap2Bytes(mpVhc))));
					list.add(new BasicNameValuePair("vhcfiletype",	"png"));
				}
				if(mpDriver!=null)
				{	
					list.add(new BasicNameValuePair("drifilebase64", Base64.encode(ImageUtil.Bitmap2Bytes(mpDriver))));
					list.add(new BasicNameValuePair("drifiletype",	"png"));
				}
				
				// Each null list is skipped; a list's pairs repeat the same parameter name once
				// per element.
				if(perListPages!=null){
					for(int i=0,len=perListPages.size();i<len;i++){
						System.out.println(" perListPage : "+perListPages.get(i));
						list.add(new BasicNameValuePair("perListPage",perListPages.get(i)));			
					}
				}
				
				if(perListPages2!=null){
					for(int i=0,len=perListPages2.size();i<len;i++){
						System.out.println(" perListPage2 : "+perListPages2.get(i));
						list.add(new BasicNameValuePair("perListPage2",perListPages2.get(i)));			
					}
				}
		
				
				if(policeListPages!=null){
					for(int i=0,len=policeListPages.size();i<len;i++){
						System.out.println(" policeListPage : "+policeListPages.get(i));
						list.add(new BasicNameValuePair("policeListPage",policeListPages.get(i)));			
					}
				}
				if(policeListPages2!=null){
					for(int i=0,len=policeListPages2.size();i<len;i++){
						System.out.println("policeListPage2 : "+policeListPages2.get(i));
						list.add(new BasicNameValuePair("policeListPage2",policeListPages2.get(i)));			
					}
				}
				
				for (int i = 0,len = groupIds.length; i < len; i++)
					list.add(new BasicNameValuePair("goupListPage",groupIds[i]+""));
				// A null result is treated below as a network error.
				String result = HttpUtil.post("http://server.example/synthReports/mobile_to_synth/mobileTosynthAction_add.action", list);
				System.out.println("add vhc result : "+result);
				// Dismissed before the result is examined, so the dialog closes on every outcome,
				// including the early returns.
				ProgressDialog pd = (ProgressDialog) msg.obj;
				pd.dismiss();
				super.handleMessage(msg);
				if (result == null) {
					new ToastThread("添加失败,网络连接错误！", VhcAddActivity.this, 1).start();
					return;
				}else{
					boolean flag;
					try {
						// A well-formed reply carries a boolean "flag". When it is false, the
						// server's "msg" is shown and the method returns, so the later !flag
						// branch is reached only through the catch.
						JSONObject json = new JSONObject(result.trim());
						flag = json.getBoolean("flag");
						if (!flag) {
							String msgStr = json.getString("msg");
							new ToastThread(msgStr, VhcAddActivity.this, 1).start();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						System.out.println("数据解析异常");
						// Fallback for when the reply is not JSON or lacks "flag": it checks
						// whether "true" follows the first colon. For example, {"flag":true,...}
						// has ':' at index 7, so the check starts at 8 and finds true. With no
						// colon, indexOf gives -1 and the check starts at 0.
						flag=result.trim().startsWith("true", result.trim().indexOf(":")+1);
					}
					
					if (!flag) {
						// Cuts the message out of the raw text between "msg":" and ","data":, so
						// ..."msg":"dup","data":... yields dup. If the start marker is missing,
						// indexOf gives -1 and from becomes 6, which from>=7 detects. to<from
						// catches markers in the wrong order, and both cases fall back to the
						// default text.
						int from=result.trim().indexOf("\"msg\":\"")+7, to=result.trim().indexOf("\",\"data\":");
						String msgStr=from>=7&&to>=from?result.trim().substring(from, to):"添加车辆失败";//不是平台的回复，如错误页
						new ToastThread(msgStr, VhcAddActivity.this, 1).start();
					}else {
						new ToastThread("添加车辆成功", VhcAddActivity.this, 1).start();
						Intent intent = new Intent();
						// The caller gets RESULT_OK with vhcAdd set to true; flag is always true
						// at this point.
						intent.putExtra("vhcAdd", flag);
						setResult(Activity.RESULT_OK, intent);
						finish();
						overridePendingTransition(0,R.anim.pull_left_in);
					}
					
				}
			}
		};
		new ProgressThread(handler, pd).start();
	}
	
	/**
	 * Results are dispatched on resultCode, not requestCode. A null data Intent leaves every field
	 * unchanged, which is what happens when a picker closes with back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (data != null) {
			Bundle bundle = data.getExtras();
			switch (resultCode) {
			
			case 0:// 选择车辆颜色
				// The getIntExtra default of -1 means a missing id is stored as -1; the button
				// label only changes when the id is non-zero and a name came back.
				colorId = data.getIntExtra("colorId", -1);
				colorName = data.getStringExtra("colorName");// 颜色文本
				if (colorId != 0 && colorName != null)
					btnColor.setText(colorName);
				break;
				
			case 2:// 选择车辆用途
				mobileId = data.getIntExtra("mobileId", -1);
				mobileType = data.getStringExtra("mobileType");// 用途类型
				if (mobileId != 0 && mobileType != null)
					btnVhcUse.setText(mobileType);
				break;
				
			case 1:// 选择车辆类型
				typeId = data.getIntExtra("typeId", -1);
				typeName = data.getStringExtra("typeName");// 车辆类型
				if (typeId != 0 && typeName != null)
					btnVhcType.setText(typeName);
				break;
				
			case 3://选择所属分组
				// Cases 3, 11, 12 and 50 read from the getExtras() Bundle, so those pickers must
				// return their values as extras.
				groupIds = bundle.getIntArray("groupIds");
				break;
			case 4:
				// The label shows the chosen time followed by "将过期" (will expire).
				this.overTime = data.getStringExtra("overTime");
				btnOverTime.setText(data.getStringExtra("overTime")+"将过期");
				break;
			case 11:// 上传车辆图片
				mpVhc = (Bitmap) bundle.getParcelable("bitmap");
				btnVhcImage.setImageBitmap(mpVhc);
				break;
			case 12:// 上传司机图片
				mpDriver = (Bitmap) bundle.getParcelable("bitmap");
				btnDriverImage.setImageBitmap(mpDriver);
				break;
				
			case 50:
				perListPages = bundle.getStringArrayList("ws1");
				perListPages2 = bundle.getStringArrayList("ws2");
				policeListPages = bundle .getStringArrayList("bj1");
				policeListPages2 = bundle .getStringArrayList("bj2");
				break;
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back finishes with the same exit animation as the back button; returning false for every key
	 * leaves the event unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;
		}
		return false;
	}

}
