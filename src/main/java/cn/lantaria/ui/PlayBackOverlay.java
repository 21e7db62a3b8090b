/*
 * Shows playback points as markers, plus one shared popup for the tapped point. The popup's button
 * opens the detail screen for that point's vehicle. Items live in allOverlays and reach the base
 * ItemizedOverlay through populate(). Titles carry '&'-separated fields: the first is passed on as
 * vhcName, and the second and third are parsed as integers on tap. onTap needs the popup and map
 * view that only the two-argument constructor creates.
 */
package cn.lantaria.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.business.DetailedActivity;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * 叠加层类。
 */

public class PlayBackOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * 存储所有Item的列表。
	 */

	private List<OverlayItem> allOverlays = new ArrayList<OverlayItem>();
	/**
	 * A single popup, reused for every tapped item.
	 */
	private View popView;
	private MapView mapView;
	// 车辆id
	private int id = 0;
	private MapView.LayoutParams params = null;
	private int type = -1;
	private Activity activity;

	/**
	 * 构造函数。
	 * 
	 * @param marker
	 *            标记显示的图片（必须提供）
	 */

	public PlayBackOverlay(Drawable marker) {
		super(marker);
	}

	/**
	 * 构造函数。
	 * 
	 * @param marker
	 *            标记显示的图片（必须提供）
	 * @param activity
	 *            地图显示所在的activity
	 * */

	public PlayBackOverlay(Drawable marker, Activity activity) {
		super(marker);
		this.activity = activity;
		this.popView = LayoutInflater.from(activity).inflate(
				R.layout.layout_marker_click, null);
		// The activity's layout must already contain the map view, because the popup is added to
		// it straight away.
		this.mapView = (MapView) activity.findViewById(R.id.mapView);
		this.params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER);

		this.mapView.addView(popView, params);
		popView.setVisibility(View.GONE);

		this.populate();

	}

	public void addOverlay(List<OverlayItem> overLayList) {
		if (overLayList != null && allOverlays != null) {
			allOverlays.addAll(overLayList);
			this.populate();
		}
	}

	public void addOverlay(OverlayItem overLay) {
		if (overLay != null && allOverlays != null) {
			allOverlays.add(overLay);
			this.populate();
		}
	}

	public void removeOverlay(OverlayItem overlay) {
		if (this.size() > 0 && overlay != null) {
			allOverlays.remove(overlay);
			this.populate();
		}
	}

	@Override
	protected OverlayItem createItem(int i) {
		return allOverlays.get(i);
	}

	/**
	 * 返回所有Item的数量
	 */

	@Override
	public int size() {
		return allOverlays.size();
	}

	/**
	 * Returns true for every index, so the tap is consumed even when i is out of range.
	 */
	@Override
	protected boolean onTap(final int i) {
		if (allOverlays != null && allOverlays.size() > 0
				&& i < allOverlays.size() && allOverlays.get(i) != null) {
			// 自定义弹出窗口

			System.out.println("传入的 args _ params : "
					+ allOverlays.get(i).getTitle());
			System.out.println("传入的 args _ params : "
					+ allOverlays.get(i).getSnippet());
			// 获得车牌号
			final String vhcName = allOverlays.get(i).getTitle().split("&")[0];

			final GeoPoint point = allOverlays.get(i).getPoint();
			if (params == null) {
				params = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, point,
						MapView.LayoutParams.BOTTOM_CENTER);
			}

			// Moves the existing popup to the tapped point rather than adding another view.
			params.point = point;
			mapView.updateViewLayout(popView, params);

			String msg = allOverlays.get(i).getSnippet();
			TextView text = (TextView) popView.findViewById(R.id.marker_message);
			// 图标点击
			ImageView imgMore = (ImageView) popView.findViewById(R.id.markerMore);
			// 绑定关闭窗口事件
			ImageView closeImg = (ImageView) popView.findViewById(R.id.markerClose);
			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popView.setVisibility(View.GONE);
				}
			});

			// 车辆id
			String[] args = allOverlays.get(i).getTitle().split("&");
			// A title "name&42&1" gives id 42 and type 1. Fewer than three fields, or non-numeric
			// ones, throw here after the popup has already moved.
			this.id = Integer.parseInt(args[1]);
			this.type = Integer.parseInt(args[2]);
			System.out.println(type);
			// If the snippet lacks any of the five labels, imgMore's listener is removed, so it
			// opens no detail of an earlier tapped marker.
			if (msg.indexOf("时间") > -1 && msg.indexOf("速度") > -1
					&& msg.indexOf("方向") > -1 && msg.indexOf("状态") > -1
					&& msg.indexOf("地址") > -1) {
				imgMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 显示自定义页面

						popView.setVisibility(View.GONE);
						Intent intent = new Intent(activity,
								DetailedActivity.class);
						intent.putExtra("type", 0);
						// The id is read from the field at click time, so it holds the value set
						// by the latest tap.
						intent.putExtra("id", PlayBackOverlay.this.id);
						// 轨迹回放界面
						intent.putExtra("whitch", 3);
						intent.putExtra("vhcName", vhcName);
						System.out.println("id :" + PlayBackOverlay.this.id);
						System.out.println("vhcName :" + vhcName);
						activity.startActivity(intent);
						activity.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			} else {
				imgMore.setOnClickListener(null);
			}

			text.setText(allOverlays.get(i).getSnippet());
			// Made visible only after its position, text and listeners are set.
			popView.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Each title is measured into a local Rect. Painting is left to super.draw, which runs
		// whether or not the list has items.
		if (allOverlays != null && allOverlays.size() > 0) {
			for (int x = 0; x < allOverlays.size(); x++) {
				Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
				OverlayItem overlayItem = allOverlays.get(x);
				String name = overlayItem.getTitle();

				Rect rect = new Rect();
				String[] args_params = new String[0];
				boolean sign = false;
				if (name.indexOf("&") > -1) {
					args_params = name.split("&");
					sign = true;
				}
				if (sign) {
					paintText.getTextBounds(args_params[0], 0,
							args_params[0].length(), rect);
				} else {
					paintText.getTextBounds(overlayItem.getTitle(), 0,
							overlayItem.getTitle().length(), rect);
				}
			}
		}
		super.draw(canvas, mapView, false);
	}

	/**
	 * populate() runs only when the list had items.
	 */
	public void clear() {
		if (allOverlays.size() > 0) {
			allOverlays.clear();
			populate();
		}

	}
}
