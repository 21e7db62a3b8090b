// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/**
 * 地图上的一个标记：点、标题、说明和图标。
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/**
	 * null when none was set; ItemizedOverlay then draws its default marker.
	 */
	public Drawable getMarker() {
		return marker;
	}
}
