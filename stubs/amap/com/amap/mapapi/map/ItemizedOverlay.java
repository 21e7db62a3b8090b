// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 标记叠加层。子类通过 size()/createItem() 提供标记，populate() 之后才生效。
 * 每个标记的图标以其底边中点对准标记的点绘制。
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	// Replaced whole by populate(), so a draw on the UI thread never sees a list being changed.
	private volatile List<Item> items = new ArrayList<Item>();
	private int lastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Takes the items anew from size() and createItem().
	 */
	protected final void populate() {
		List<Item> fresh = new ArrayList<Item>();
		int n = size();
		for (int i = 0; i < n; i++) {
			fresh.add(createItem(i));
		}
		items = fresh;
	}

	protected void setLastFocusedIndex(int i) {
		lastFocusedIndex = i;
	}

	/**
	 * A tap on item index; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			marker.setBounds(boundsAt(marker,
					projection.toPixels(item.getPoint(), null)));
			marker.draw(canvas);
		}
	}

	/**
	 * Finds the top-most item whose marker covers the tapped pixel and hands its index to
	 * onTap(int).
	 */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		List<Item> list = items;
		for (int i = list.size() - 1; i >= 0; i--) {
			Item item = list.get(i);
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			Rect r = boundsAt(marker, projection.toPixels(item.getPoint(), null));
			if (r.contains(tap.x, tap.y)) {
				setLastFocusedIndex(i);
				return onTap(i);
			}
		}
		return false;
	}

	private Drawable markerOf(Item item) {
		if (item == null || item.getPoint() == null) {
			return null;
		}
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	private static Rect boundsAt(Drawable marker, Point p) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		return new Rect(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
	}
}
