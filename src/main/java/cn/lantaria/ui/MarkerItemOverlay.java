/*
 * Draws a rounded label box beside each map item and shows one shared popup when an item is
 * tapped. Items live in allOverlays, and every add, remove or clear calls populate() so the base
 * ItemizedOverlay re-reads them through size() and createItem(). Item titles carry '&'-separated
 * fields: the first is the drawn label, and the second and third are parsed as integers on tap.
 * The third field also picks the box colour. onTap and draw rely on the activity, map view and
 * popup that only the two-argument constructor sets up.
 */
package cn.lantaria.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.business.DetailedActivity;
import cn.lantaria.util.PhoneEnvUtils;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * 叠加层类。
 */

public class MarkerItemOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * 存储所有Item的列表。
	 */

	private List<OverlayItem> allOverlays = new ArrayList<OverlayItem>();
	/**
	 * One popup view, inflated once, then re-anchored and refilled for whichever item was tapped
	 * last.
	 */
	private View popView;
	private MapView mapView;
	// 车辆id
	private int id = 0;
	/**
	 * Bottom-centre anchoring puts the popup above its point; between taps only the point field of
	 * this object changes.
	 */
	private MapView.LayoutParams params = null;
	/**
	 * Third '&' field of the most recently tapped title.
	 */
	private int type = -1;
	private Activity activity;

	/**
	 * 构造函数。
	 * 
	 * @param marker
	 *            标记显示的图片（必须提供）
	 */

	public MarkerItemOverlay(Drawable marker) {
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

	public MarkerItemOverlay(Drawable marker, Activity activity) {
		super(marker);
		this.activity = activity;
		// Inflated without a parent; it gets its layout parameters when it is added to the map
		// view below.
		popView = LayoutInflater.from(activity).inflate(
				R.layout.layout_marker_click, null);
		this.mapView = (MapView) activity.findViewById(R.id.mapView);
		params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER);

		// The map view is looked up in the activity's layout, so the popup is attached only when
		// that layout contains one.
		if (this.mapView != null) {
			this.mapView.addView(popView, params);
		}

		// Stays hidden until a tap fills it and places it.
		this.popView.setVisibility(View.GONE);

		// An initial populate() with the empty list gives the base class a consistent item count
		// before any add.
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

	/**
	 * List.remove matches by equals(), and populate() runs even when nothing matched.
	 */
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
	 * Returns true for any index, so the tap is always consumed, even when i is out of range and
	 * no popup is shown.
	 */
	@Override
	protected boolean onTap(final int i) {
		if (allOverlays != null && allOverlays.size() > 0 && i < allOverlays.size()
				&& allOverlays.get(i) != null) {
			// 自定义设置弹出窗口

			System.out.println("传入的 args _ params : "
					+ allOverlays.get(i).getTitle());
			System.out.println("传入的 args _ params : "
					+ allOverlays.get(i).getSnippet());

			final GeoPoint point = allOverlays.get(i).getPoint();
			if (params == null) {
				params = new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT,
						MapView.LayoutParams.WRAP_CONTENT, point,
						MapView.LayoutParams.BOTTOM_CENTER);
			}

			// Reusing one params object with updateViewLayout moves the existing popup instead of
			// adding another view.
			params.point = point;
			mapView.updateViewLayout(popView, params);

			final String msg = allOverlays.get(i).getSnippet();
			TextView text = (TextView) popView.findViewById(R.id.marker_message);
			// 图标点击
			ImageView imgMore = (ImageView) popView.findViewById(R.id.markerMore);
			// The listeners are rebound on every tap because one popup serves all items.
			ImageView closeImg = (ImageView) popView.findViewById(R.id.markerClose);
			// 绑定关闭窗口事件
			closeImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					popView.setVisibility(View.GONE);
				}
			});

			// 车辆id
			String[] args = allOverlays.get(i).getTitle().split("&");
			// A title "name&42&1" gives id 42 and type 1. A title with fewer than three fields, or
			// with non-numeric ones, throws here after the popup has already moved.
			this.id = Integer.parseInt(args[1]);
			this.type = Integer.parseInt(args[2]);
			System.out.println(type);
			// When the snippet contains all five labels (time, speed, direction, status, address),
			// the detail button opens with type 0. Any other snippet opens it with type 1.
			if (msg.indexOf("时间") > -1 && msg.indexOf("速度") > -1
					&& msg.indexOf("方向") > -1 && msg.indexOf("状态") > -1
					&& msg.indexOf("地址") > -1) {
				imgMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 显示自定义页面

						popView.setVisibility(View.GONE);

						System.out.println("显示的内容");
						Intent intent = new Intent(activity,
								DetailedActivity.class);
						intent.putExtra("type", 0);
						// The id is read from the field when the button is clicked, so it belongs
						// to the most recently tapped item.
						intent.putExtra("id", MarkerItemOverlay.this.id);
						System.out.println("id :" + MarkerItemOverlay.this.id);
						// Started for a result with request code 0 through the hosting activity.
						activity.startActivityForResult(intent, 0);
						activity.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			} else {
				imgMore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 显示自定义页面

						popView.setVisibility(View.GONE);
						Intent intent = new Intent(activity,
								DetailedActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("id", MarkerItemOverlay.this.id);
						activity.startActivityForResult(intent, 0);
						activity.overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			}

			text.setText(allOverlays.get(i).getSnippet());
			// Shown only after its position, text and listeners are all set.
			popView.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (allOverlays != null && allOverlays.size() > 0) {
			for (int x = 0; x < allOverlays.size(); x++) {
				OverlayItem overlayItem = allOverlays.get(x);
				String name = overlayItem.getTitle();

				// Each item's geographic point is projected to pixels on every frame, so the
				// labels follow the map as it moves.
				Projection projection = mapView.getProjection();
				Point point = projection.toPixels(overlayItem.getPoint(), null);
				Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
				Rect rect = new Rect();
				// Stays empty when the title has no "&", so args[2] below throws and the
				// box stays yellow.
				String[] args = new String[0];
				boolean hasSeparator = false;
				if (name.indexOf("&") > -1) {
					args = name.split("&");
					hasSeparator = true;
				}
				if (hasSeparator) {
					// The label is measured first, and only the measured width is used to size the
					// box.
					paintText.getTextBounds(args[0], 0,
							args[0].length(), rect);
				} else {
					paintText.getTextBounds(overlayItem.getTitle(), 0,
							overlayItem.getTitle().length(), rect);
				}
				// The box runs horizontally from 9dp right of the point to dpTopx(measured width +
				// 16) right of it, and vertically from 5dp above the point to 11dp below. For
				// example, a measured width of 40 ends the box at point.x + dpTopx(56).
				rect.set(point.x
						+ PhoneEnvUtils.dpTopx(activity, 9),
						point.y
								- PhoneEnvUtils.dpTopx(activity, 5),
						point.x
								+ PhoneEnvUtils.dpTopx(activity,
										(rect.width() + 16)),
						point.y
								+ PhoneEnvUtils.dpTopx(activity, 11));
				RectF rectF = new RectF(rect);
				// 圆角半径
				final float round = PhoneEnvUtils.dpTopx(
						activity, 10);
				paintText.setColor(Color.YELLOW);
				try {
					// A third field of 1 gives a white box. A missing or non-numeric third field
					// is caught and leaves the box yellow.
					if (Integer.parseInt(args[2]) == 1) {
						paintText.setColor(Color.WHITE);
					}
				} catch (Exception e) {
				}
				paintText.setAntiAlias(true);
				canvas.drawRoundRect(rectF, round, round, paintText);
				paintText.setColor(Color.BLACK);
				// The text is drawn in 12dp black, 13dp right of and 7dp below the point, so it
				// sits inside the box.
				paintText.setTextSize(PhoneEnvUtils.dpTopx(activity, 12));
				if (hasSeparator) {
					canvas.drawText(args[0], point.x
							+ PhoneEnvUtils.dpTopx(activity,
									13), point.y
							+ PhoneEnvUtils.dpTopx(activity, 7), paintText);
				} else {
					canvas.drawText(overlayItem.getTitle(), point.x
							+ PhoneEnvUtils.dpTopx(activity,
									13), point.y
							+ PhoneEnvUtils.dpTopx(activity, 7), paintText);
				}

			}
			// Markers are drawn after the loop so they sit over the label boxes, and shadow is
			// always passed as false. With an empty list neither labels nor markers are drawn.
			super.draw(canvas, mapView, false);
		}
	}

	/**
	 * populate() runs only when the list actually had items to remove.
	 */
	public void clear() {
		if (allOverlays.size() > 0) {
			allOverlays.clear();
			populate();
		}

	}
}
