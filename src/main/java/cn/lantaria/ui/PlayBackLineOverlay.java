/*
 * Draws a playback track as green line segments that join consecutive items in list order, then
 * draws the base markers on top. Items are held in allOverlays and pushed to the base class with
 * populate() on every change. The line width is converted from dp through the activity, so draw
 * needs the two-argument constructor.
 */
package cn.lantaria.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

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

public class PlayBackLineOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * 存储所有Item的列表。
	 */

	private List<OverlayItem> allOverlays = new ArrayList<OverlayItem>();
	private Activity activity;

	/**
	 * 构造函数。
	 * 
	 * @param marker
	 *            标记显示的图片（必须提供）
	 */

	public PlayBackLineOverlay(Drawable marker) {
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

	public PlayBackLineOverlay(Drawable marker, Activity activity) {
		super(marker);
		this.activity = activity;
		this.populate();
	}

	/**
	 * 向该叠加层中添加坐标信息。
	 * */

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

	@Override
	public int size() {
		return allOverlays.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (allOverlays != null && allOverlays.size() > 0) {
			// One paint and two Point objects are reused for every segment; toPixels writes into
			// p1 and p2 instead of allocating new points.
			Paint paintLiner = new Paint(Paint.ANTI_ALIAS_FLAG);
			Point p1 = new Point(0, 0);
			Point p2 = new Point(0, 0);
			Projection projection = mapView.getProjection();
			for (int x = 0; x < allOverlays.size(); x++) {
				OverlayItem overlayItem1 = allOverlays.get(x);
				GeoPoint point1 = overlayItem1.getPoint();
				// Segment x joins item x to item x+1. At the last index nothing new is projected,
				// so the pair from the previous index is drawn again. With a single item both
				// points stay at (0,0).
				if ((x + 1) < allOverlays.size()) {
					OverlayItem overlayItem2 = allOverlays.get(x + 1);
					if (overlayItem2 != null) {
						GeoPoint point2 = overlayItem2.getPoint();
						if (point2 != null) {
							projection.toPixels(point1, p1);
							projection.toPixels(point2, p2);
						}
					}
				}
				paintLiner.setColor(Color.GREEN);
				paintLiner.setStrokeWidth(PhoneEnvUtils.dpTopx(
						activity, 4));
				// 画轨迹线
				canvas.drawLine(p1.x, p1.y, p2.x,
						p2.y, paintLiner);

			}
			// Markers are drawn after the lines so they sit on top, with shadow always false.
			super.draw(canvas, mapView, false);
		}
	}

	public void clear() {
		if (allOverlays.size() > 0) {
			allOverlays.clear();
			populate();
		}

	}
}
