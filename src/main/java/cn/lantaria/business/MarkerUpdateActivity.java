/*
 * Edit screen for one marker, chosen by the "markerId" extra from UtilData.selected_marker. The
 * text views are filled from that marker. Confirm sends the edited name, lat, lng and remark plus
 * the marker's group id to the server as an '&'-joined updateMarker request. When the reply's
 * success is 1, the marker in the shared list is updated in place and the new values go back to
 * the caller under result code 11. A progress dialog covers the request and is dismissed once the
 * reply is handled.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Marker;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerUpdateActivity extends Activity implements OnClickListener{

	/**
	 * Stays null unless onCreate finds a marker with the requested id.
	 */
	private Marker marker = null;
	private TextView name;
	private TextView lat;
	private TextView lng;
	private TextView info;
	private int id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, which Android enforces by
		// throwing.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_marker_update);
		// If id is 0 or no marker matches, marker stays null and the text views are neither looked
		// up nor filled; confirm then sends nothing. So too without the selected markers (a new
		// process).
		id = super.getIntent().getIntExtra("markerId", 0);
		if(id!=0&&UtilData.selected_marker!=null){
			List<Marker> list = UtilData.selected_marker;
			for(int i=0;i<list.size();i++){
				// There is no break, so if ids repeat, the last match wins.
				if(list.get(i).getId()==id){
					marker = list.get(i);
				}
			}
		}
		if(marker!=null){
			this.name = (TextView)this.findViewById(R.id.update_marker_name);
			name.setText(marker.getName());
			this.lat = (TextView)this.findViewById(R.id.update_marker_lat);
			// The lat shown here is later read back with Float.parseFloat on confirm.
			lat.setText(marker.getLat().toString());
			this.lng = (TextView)this.findViewById(R.id.update_marker_lng);
			lng.setText(marker.getLng().toString());
			this.info = (TextView)this.findViewById(R.id.update_marker_info);
			info.setText(marker.getRemark());
		}
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.confirm:
			// Without a marker there is nothing to send: the fields were never set.
			if(marker==null){
				break;
			}
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getResources().getString(R.string.loading_updateMarker));
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.show();
			// handleMessage performs the request and gets the progress dialog back as msg.obj.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Fixed field order: event, id, name, lat, lng, remark, group id, all taken
					// from the views as edited, with the group id from the marker.
					String params = GpsEvent.updateMarker+"&"+id+"&"+name.getText().toString()+"&"+lat.getText().toString()+"&"+lng.getText().toString()+"&"+info.getText().toString()+"&"+marker.getGroupId();
					// A null result means no reply; the marker is left as is, but the dialog is
					// still dismissed.
					String result = UtilData.search(params,UtilData.address);
					if(result!=null){
						try {
							JSONObject json = new JSONObject(result);
							// Only success 1 changes anything; another value leaves the marker as
							// is, and a missing key throws JSONException, which is caught below.
							if(json.getInt("success")==1){
								List<Marker> list = UtilData.selected_marker;
								for(int i=0;i<list.size();i++){
									// The shared Marker object is changed in place, so later
									// readers of selected_marker see the new values.
									if(list.get(i).getId()==id){
										String newName = name.getText().toString();
										// The lat and lng text must parse as float. Parsing
										// happens only after the server reports success; text
										// that does not parse leaves the marker and the screen
										// as they are.
										Float newLat = Float.parseFloat(lat.getText().toString());
										Float newLng = Float.parseFloat(lng.getText().toString());
										String newInfo = info.getText().toString();
										list.get(i).setName(newName);
										list.get(i).setLat(newLat);
										list.get(i).setLng(newLng);
										list.get(i).setRemark(newInfo);
										// The intent only carries data back through setResult;
										// nothing is started with it.
										Intent intent = new Intent(MarkerUpdateActivity.this,DetailedActivity.class);
										intent.putExtra("name", newName);
										intent.putExtra("lat", newLat);
										intent.putExtra("lng", newLng);
										intent.putExtra("info", newInfo);
										// Code 11 with name, lat and lng as Float, and info.
										MarkerUpdateActivity.this.setResult(11, intent);
										MarkerUpdateActivity.this.finish();
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					// Reached on every path, including the caught exceptions, so the dialog always
					// closes.
					ProgressDialog pd = (ProgressDialog)msg.obj;
					pd.dismiss();
				}
			};
			new ProgressThread(handler,pd).start();
			break;
		default:
			break;
		}
	}

}
