/*
 * Screen for editing an existing vehicle: it opens with the vehicle's current values passed as
 * Intent extras and fills the form from them. The user changes color, type, use, groups and the
 * two photos by starting picker or camera activities for a result. onActivityResult tells the
 * replies apart only by resultCode and stores the returned ids, names, bitmaps and person/police
 * lists in fields. Pressing the finish button validates the form, shows a progress dialog and
 * passes a Handler and the dialog to ProgressThread. The Handler's handleMessage builds form
 * parameters from those fields and posts them, and on success returns RESULT_OK with a vhcUpdate
 * extra.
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
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lantaria.R;
import cn.lantaria.camera.VhcCameraActivity;
import cn.lantaria.ui.ToastThread;
import cn.lantaria.util.Base64;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.ImageUtil;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VhcUpdateActivity extends Activity implements OnClickListener {

	private EditText etVhcNumber, etSIMNumber, etFacilityID, etDriverName;
	private Button btnVhcColor, btnVhcType, btnVhcUse, btnVhcGroup;
	/**
	 * Vehicle id from the "vhcId" extra, 0 when absent; it is sent unchanged as the vehicel.id
	 * parameter.
	 */
	private int vid;
	private String vname;
	private String sim;
	private String gprs;
	/**
	 * Color, type and use ids are kept as Strings because they go straight into form values. They
	 * start from the Intent extras, are replaced by picker results, and a null one blocks
	 * submission.
	 */
	private String colorId;// 颜色ID
	private String colorName;
	private String mobileId;
	private String mobileName;
	private String vhctypeId;
	private String vhctypeName;
	private String vhcImg;
	private String driverImg;
	private String driverName;
	/**
	 * Selected group ids, first from the "groupIds" extra, then from a resultCode 3 reply. Each id
	 * becomes one goupListPage parameter, and an empty array blocks submission.
	 */
	private int[] groupIds;
	private Handler handler = new Handler();
	private ImageView btnVhcImage, btnDriverImage;
	/**
	 * Set to 1 only when the camera returns a new bitmap. Photos downloaded in loadImage leave
	 * these at 0, so an unchanged photo is not uploaded again.
	 */
	private int driverUpdate = 0;// 标识驾驶员是否有改动
	private int vhcUpdate = 0;// 标识车辆图片是否有改动
	/**
	 * Current photos, either downloaded in loadImage or returned by the camera; each is also
	 * handed to the camera activity as its "bitmap" extra.
	 */
	private Bitmap mpDriver, mpVhc;
	/**
	 * Filled only by a resultCode 50 reply (keys ws1, ws2, bj1, bj2). Every entry is sent as its
	 * own parameter, and a list that is still null is skipped.
	 */
	private ArrayList<String> personList1, personList2, policeList1, policeList2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.setContentView(R.layout.layout_vhc_manager);
		super.setContentView(R.layout.layout_vhc_add);

		Intent intent = getIntent();
		vid = intent.getIntExtra("vhcId", 0);
		vname = intent.getStringExtra("vname");
		sim = intent.getStringExtra("sim");
		gprs = intent.getStringExtra("gprs");
		colorId = intent.getStringExtra("colorId");
		colorName = intent.getStringExtra("colorName");
		mobileId = intent.getStringExtra("mobileId");
		mobileName = intent.getStringExtra("mobileName");
		vhctypeId = intent.getStringExtra("vhctypeId");
		vhctypeName = intent.getStringExtra("vhctypeName");
		driverName = intent.getStringExtra("driverName");
		System.out.println("司机姓名：" + driverName);
		driverImg = intent.getStringExtra("driverImg");
		vhcImg = intent.getStringExtra("vhcImg");

		// Final so that the color button's anonymous listener can forward them to DeviceActivity.
		final String acc, acc2;
		acc = intent.getStringExtra("acc");
		acc2 = intent.getStringExtra("acc2");

		groupIds = intent.getIntArrayExtra("groupIds");

		TextView tvVhc = (TextView) findViewById(R.id.tv_vhc_add);
		tvVhc.setText(getResources().getString(R.string.tv_vhc_update));
		etVhcNumber = (EditText) findViewById(R.id.etVhcNumber);
		etVhcNumber.setText(vname);
		etSIMNumber = (EditText) findViewById(R.id.etSIMNumber);
		etSIMNumber.setText(sim);
		etFacilityID = (EditText) findViewById(R.id.etFacilityID);
		etFacilityID.setText(gprs);
		etDriverName = (EditText) findViewById(R.id.etDriverName);
		etDriverName.setText(driverName);
		btnVhcColor = (Button) findViewById(R.id.btnVhcColor);
		btnVhcColor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VhcUpdateActivity.this,
						DeviceActivity.class);
				intent.putExtra("acc", acc);
				intent.putExtra("acc2", acc2);
				// Every picker is started with request code 0; onActivityResult tells the replies
				// apart by resultCode instead, so the request code is never checked.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		btnVhcType = (Button) findViewById(R.id.btnVhcType);
		btnVhcType.setText(vhctypeName);
		btnVhcType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(VhcUpdateActivity.this,
						VhcTypeActivity.class), 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		btnVhcUse = (Button) findViewById(R.id.btnVhcUse);
		btnVhcUse.setText(mobileName);
		btnVhcUse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(VhcUpdateActivity.this,
						VhcCJTypeActivity.class), 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		btnVhcGroup = (Button) findViewById(R.id.btnVhcGroup);
		btnVhcGroup.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VhcUpdateActivity.this,
						VhcGroupActivity.class);
				intent.putExtra("groupIds", groupIds);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		findViewById(R.id.btnVhcAdd_finish).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		btnVhcImage = (ImageView) findViewById(R.id.btnVhcImage);
		btnVhcImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(VhcUpdateActivity.this,
						VhcCameraActivity.class);
				// type 1 asks for the vehicle photo and type 2 for the driver photo; the replies
				// are handled as resultCode 11 and 12.
				i.putExtra("type", 1);
				i.putExtra("bitmap", mpVhc);
				startActivityForResult(i, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		btnDriverImage = (ImageView) findViewById(R.id.btnDriverImage);
		btnDriverImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent di = new Intent(VhcUpdateActivity.this,
						VhcCameraActivity.class);
				di.putExtra("type", 2);
				di.putExtra("bitmap", mpDriver);
				startActivityForResult(di, 0);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
		loadImage();
	}

	/**
	 * Builds each image address by appending the stored file name to the upload path, and skips a
	 * photo whose name is null or empty. The work is posted to handler, so both the download and
	 * setImageBitmap run on the thread that created handler. Any exception shows one toast, and a
	 * photo already set before the failure stays shown.
	 */
	private void loadImage() {
		new Thread() {

			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							System.out.println(" driverImg : "
									+ "http://server.fleet.example"
									+ "/synthReports/imageUpload/" + driverImg);
							if (driverImg != null && (!"".equals(driverImg))) {
								mpDriver = ImageUtil
										.getBitmapFromUrl("http://server.fleet.example"
												+ "/synthReports/imageUpload/"
												+ driverImg);
								btnDriverImage.setImageBitmap(mpDriver);
							}
							System.out.println(" vhcImg : "
									+ "http://server.fleet.example"
									+ "/synthReports/imageUpload/" + vhcImg);
							if (vhcImg != null && (!"".equals(vhcImg))) {
								mpVhc = ImageUtil
										.getBitmapFromUrl("http://server.fleet.example"
												+ "/synthReports/imageUpload/"
												+ vhcImg);
								btnVhcImage.setImageBitmap(mpVhc);
							}
						} catch (Exception e) {
							new ToastThread("你的照片路径存在问题",
									VhcUpdateActivity.this, Toast.LENGTH_LONG)
									.start();
						}
					}
				});
				super.run();
			}

		}.start();
	}

	/**
	 * Handles only the back and finish buttons; every other button has its own anonymous listener.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			finish();
			overridePendingTransition(0, R.anim.pull_left_in);
			break;

		case R.id.btnVhcAdd_finish:
			final String name = etVhcNumber.getText().toString().trim();
			// Checks run in form order, and each failure shows one toast and breaks out of the
			// switch. Only the first problem is reported and nothing is sent.
			if (name.equals("")) {
				new ToastThread("车牌号码不能为空", this, Toast.LENGTH_LONG).start();
				break;
			}
			final String SIM = etSIMNumber.getText().toString().trim();
			if (SIM.equals("")) {
				new ToastThread("SIM卡不能为空", this, Toast.LENGTH_LONG).start();
				break;
			}
			final String fid = etFacilityID.getText().toString().trim();
			if (fid.equals("")) {
				new ToastThread("设备ID不能为空", this, Toast.LENGTH_LONG).start();
				break;
			}
			// The picked ids only need to be non-null; they come from the extras or from a picker
			// reply.
			if (colorId == null) {
				new ToastThread("请选择车辆颜色", this, Toast.LENGTH_LONG).start();
				break;
			}
			if (vhctypeId == null) {
				new ToastThread("请选择车辆类型", this, Toast.LENGTH_LONG).start();
				break;
			}
			if (mobileId == null) {
				new ToastThread("请选择车辆用途", this, Toast.LENGTH_LONG).start();
				break;
			}
			if (groupIds.length == 0) {
				new ToastThread("请选择所属分组", this, Toast.LENGTH_LONG).start();
				break;
			}
			final String driverName = etDriverName.getText().toString().trim();
			if ("".equals(driverName)) {
				new ToastThread("驾驶员名不能为空", this, Toast.LENGTH_LONG).start();
				break;
			} else {
				// The limit applies after trimming, so an 11-character name stops here while a
				// 10-character one passes.
				if (driverName.length() > 10) {
					new ToastThread("输入的驾驶员名过长", this, Toast.LENGTH_LONG)
							.start();
					break;
				}
			}
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getResources().getString(R.string.SUBMIT));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			// This local Handler shadows the field. handleMessage expects msg.obj to be the
			// ProgressDialog and dismisses it after the request, whatever the outcome.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					List<NameValuePair> paras = new ArrayList<NameValuePair>();
					// Keys are sent exactly as written, including the vehicel spelling; clientID
					// is always "0" and tableName always "vehicle".
					paras.add(new BasicNameValuePair("vehicel.id", vid + ""));
					paras.add(new BasicNameValuePair("vehicel.carName", name));// 车牌号码
					paras.add(new BasicNameValuePair("vehicel.sim", SIM));// SIM
					paras.add(new BasicNameValuePair("tableName", "vehicle"));
					paras.add(new BasicNameValuePair("vehicel.gprs", fid));// 设备ID
					paras.add(new BasicNameValuePair("vehicel.colorId", colorId));// 颜色类型
					paras.add(new BasicNameValuePair("vehicel.clientID", "0"));
					paras.add(new BasicNameValuePair("vehicel.mobileId", mobileId
							+ ""));// 用途
					paras.add(new BasicNameValuePair("vehicel.vehicleTypeId",
							vhctypeId + ""));// 车辆类型
					paras.add(new BasicNameValuePair("driver.name", driverName));// 驾驶员名

					// A photo is added only when the user took a new one (flag 1), as a Base64
					// string of the bitmap bytes together with a png file type.
					if (mpVhc != null && vhcUpdate == 1) {
						paras.add(new BasicNameValuePair("vhcfilebase64", Base64
								.encode(ImageUtil.Bitmap2Bytes(mpVhc))));
						paras.add(new BasicNameValuePair("vhcfiletype", "png"));
					}
					if (mpDriver != null && driverUpdate == 1) {
						paras.add(new BasicNameValuePair("drifilebase64", Base64
								.encode(ImageUtil.Bitmap2Bytes(mpDriver))));
						paras.add(new BasicNameValuePair("drifiletype", "png"));
					}

					// goupListPage is repeated once per id; for example, ids {3, 7} add two pairs
					// with the values "3" and "7".
					int size = groupIds.length;
					for (int i = 0; i < size; i++) {
						paras.add(new BasicNameValuePair("goupListPage",
								String.valueOf(groupIds[i])));
					}
					int length;
					if (personList1 != null) {
						length = personList1.size();
						for (int i = 0; i < length; i++) {
							System.out.println("perListPage : "
									+ personList1.get(i));
							paras.add(new BasicNameValuePair("perListPage",
									personList1.get(i)));
						}
					}
					if (personList2 != null) {
						length = personList2.size();
						for (int i = 0; i < length; i++) {
							System.out.println("perListPage2 : "
									+ personList2.get(i));
							paras.add(new BasicNameValuePair("perListPage2",
									personList2.get(i)));
						}
					}
					if (policeList1 != null) {
						length = policeList1.size();
						for (int i = 0; i < length; i++) {
							System.out.println("policeListPage: "
									+ policeList1.get(i));
							paras.add(new BasicNameValuePair("policeListPage",
									policeList1.get(i)));
						}
					}
					if (policeList2 != null) {
						length = policeList2.size();
						for (int i = 0; i < length; i++) {
							System.out.println("policeListPage2: "
									+ policeList2.get(i));
							paras.add(new BasicNameValuePair("policeListPage2",
									policeList2.get(i)));
						}
					}

					String result;
					try {
						result = HttpUtil
								.post("http://server.fleet.example/synthReports/mobile_to_synth/mobileTosynthAction_update.action",
										paras);
						// A null result gives a network toast. A JSON parse failure instead
						// re-runs UtilData.login() and stores its result in loginResult, with no
						// toast.
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								System.out.println("json:" + result);
								boolean flag = json.getBoolean("flag");
								// On true the screen returns RESULT_OK with vhcUpdate=true and
								// closes; on false the msg field of the reply is shown as a toast.
								if (flag) {
									new ToastThread("修改车辆成功",
											VhcUpdateActivity.this,
											Toast.LENGTH_LONG).start();
									Intent intent = new Intent();
									intent.putExtra("vhcUpdate", flag);
									setResult(RESULT_OK, intent);
									finish();
									overridePendingTransition(0,
											R.anim.pull_left_in);
								} else {
									String resultMsg = json.getString("msg");
									new ToastThread(resultMsg,
											VhcUpdateActivity.this,
											Toast.LENGTH_LONG).start();
								}
							} catch (JSONException e) {
								UtilData.loginResult = UtilData.login();
							}
						} else {
							new ToastThread("请确保您的网络是否正常",
									VhcUpdateActivity.this, Toast.LENGTH_LONG)
									.start();
						}
					} catch (Exception e) {
						// Reached when HttpUtil.post throws; the JSON errors are caught above.
						new ToastThread("修改车辆失败", VhcUpdateActivity.this,
								Toast.LENGTH_LONG).start();
					}
					ProgressDialog pd = (ProgressDialog) msg.obj;
					pd.dismiss();
					super.handleMessage(msg);
				}
			};
			new ProgressThread(handler, pd).start();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null Intent leaves every field unchanged.
		if (data != null) {
			Bundle bundle = data.getExtras();

			if (resultCode == 0) {
				// getInt yields 0 when the key is missing, so colorId becomes "0" rather than
				// null; the button text changes only when a name came back.
				colorId = String.valueOf(bundle.getInt("colorId"));
				colorName = bundle.getString("colorName");
				if (colorName != null) {
					btnVhcColor.setText(colorName);
				}
			}
			if (resultCode == 1) {
				vhctypeId = String.valueOf(bundle.getInt("typeId"));
				vhctypeName = bundle.getString("typeName");
				// vhctypeId cannot be null here because String.valueOf of an int always returns
				// text, so only the name decides whether the button changes.
				if (vhctypeId != null && vhctypeName != null) {
					btnVhcType.setText(vhctypeName);
				}
			}
			if (resultCode == 2) {
				mobileId = String.valueOf(bundle.getInt("mobileId"));
				mobileName = bundle.getString("mobileType");
				if (mobileId != null && mobileName != null) {
					btnVhcUse.setText(mobileName);
				}
			}
			if (resultCode == 3) {
				// Replaces the whole group selection with the returned array.
				groupIds = bundle.getIntArray("groupIds");
			}
			if (resultCode == 11) {
				mpVhc = bundle.getParcelable("bitmap");
				btnVhcImage.setImageBitmap(mpVhc);
				// Marking the photo as changed makes the next submit include it.
				vhcUpdate = 1;
			}
			if (resultCode == 12) {
				mpDriver = bundle.getParcelable("bitmap");
				btnDriverImage.setImageBitmap(mpDriver);
				driverUpdate = 1;
			}
			if (resultCode == 50) {
				// All four lists are replaced together; a missing key sets that list to null,
				// which the submit then skips.
				personList1 = bundle.getStringArrayList("ws1");
				personList2 = bundle.getStringArrayList("ws2");
				policeList1 = bundle.getStringArrayList("bj1");
				policeList2 = bundle.getStringArrayList("bj2");
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back closes the screen with the same exit animation as the back button. The method returns
	 * false for every key and never calls super.
	 */
	@Override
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
