// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

/**
 * 地图叠加层。MapView 按 getOverlays() 中的顺序绘制。
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by MapView; returns whether it wants to be drawn again at once (never here).
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * A tap on the map at the given point; true when handled.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
