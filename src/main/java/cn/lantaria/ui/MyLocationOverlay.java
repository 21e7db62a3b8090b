/*
 * Shows the device location with a popup that opens when the location marker is tapped and closes
 * on any other map tap. onLocationChanged stores each fix in myLocation, in the static accuracy
 * field and in UtilData. getMyLocation returns that stored point, which stays null until the first
 * fix arrives. updatePop fills the popup text from a '#'-separated message.
 */
package cn.lantaria.ui;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

/**
 * 用于显示我的位置信息的自定义MyLocationOverlay 该类继承自MyLocationOverlay
 */
public class MyLocationOverlay extends com.amap.mapapi.map.MyLocationOverlay {
	// 精准度
	public static float accuracy = 0;
	// 自定义显示弹出框
	private View popView = null;
	private MapView mapView = null;
	private TextView tvPopMessage = null;
	// 当前定位全局变量
	private GeoPoint myLocation = null;
	/**
	 * Shared layout params; only the point field changes to move the popup.
	 */
	private MapView.LayoutParams params = null;
	// 动画次数
	private int animateCount = 0;

	/*
	 * constructor
	 * @param context   activity context
	 * @param mapView. activity 中地图控件
	 */

	public MyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		this.mapView = mapView;
		// 初始化地图层参数
		params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER);
		// 初始化pop
		popView = View.inflate(context, R.layout.pop_mylocation, null);
		// 设置 view 参数
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		this.mapView.addView(popView, params);
		popView.setVisibility(View.GONE);
	}

	@Override
	protected boolean dispatchTap() {
		System.out.println();
		if (popView != null) {
			// getMyLocation() is null until onLocationChanged has stored a fix, so this path needs
			// a prior location.
			int lat = getMyLocation().getLatitudeE6();
			int lng = getMyLocation().getLongitudeE6();
			// 获取点对象
			final GeoPoint myPoint = new GeoPoint(lat, lng);
			params.point = myPoint;
			mapView.updateViewLayout(popView, params);
			popView.setVisibility(View.VISIBLE);
			popView.requestFocus();
			// 获取提示信息
			this.tvPopMessage = (TextView) popView
					.findViewById(R.id.mapPopMessage);
			// An empty message is hidden so the popup shows no blank text row.
			if ("".equals(tvPopMessage.getText().toString())) {
				tvPopMessage.setVisibility(View.GONE);
			}

			// Only the first marker tap animates the map to the location. Posting runs the
			// animation later through the map view's message queue.
			if (animateCount == 0) {
				// 保证只有一次动画
				mapView.post(new Runnable() {

					@Override
					public void run() {
						mapView.getController().animateTo(myPoint);
					}
				});
			}
			animateCount++;
			return true;
		}
		return false;
	}

	/*
	 * 更新pop
	 * @param geoPoint 经纬度
	 * @param msg  提示信息
	 * */

	public void updatePop(GeoPoint geoPoint, String msg) {
		if (popView != null && params != null) {
			params.point = geoPoint;
			if (tvPopMessage == null) {
				tvPopMessage = (TextView) popView
						.findViewById(R.id.mapPopMessage);
			}
			mapView.updateViewLayout(popView, params);
			if (msg != null) {
				// The message needs at least three '#' fields. For example, "15#a#b" shows
				// 精确到:15米（a） on the first line and b on the second.
				String[] args = msg.split("#");
				tvPopMessage.setText("精确到:" + args[0] + "米" + "（" + args[1] + "）"
						+ "\n" + args[2]);
				// A tap before any message hid the empty text view.
				tvPopMessage.setVisibility(View.VISIBLE);
			}
		}
	}

	public void closePopView() {
		if (popView != null) {
			popView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		if (this.popView != null) {
			this.popView.setVisibility(View.GONE);
		}
		// Hiding first means any map tap closes the popup before the base overlay handles the tap.
		return super.onTap(geoPoint, mapView);
	}

	@Override
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			UtilData.locationLat = location.getLatitude();
			UtilData.locationLng = location.getLongitude();
			updatePop(myLocation, null);
			myLocation = new GeoPoint((location.getLatitude()), (location
					.getLongitude()), true);
			// Kept in a public static field so that other classes can read the latest accuracy
			// without holding this instance.
			accuracy = location.getAccuracy();
		}
		super.onLocationChanged(location);
	}

}
