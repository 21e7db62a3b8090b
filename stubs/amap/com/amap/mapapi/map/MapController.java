// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

/**
 * 保存地图的中心点和缩放级别。
 */
public class MapController {
	private final MapView mapView;
	// 默认中心：北京
	private GeoPoint center = new GeoPoint(39908000, 116397000);
	private int zoom = 12;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}

	/**
	 * Any level is stored and returned exactly as given here, with no clamping to a minimum or
	 * maximum zoom as the SDK's controller does.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.moved();
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.moved();
	}

	/**
	 * No animation here: the centre is set at once.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Zooms in one level, keeping the point under pixel (x, y) where it is.
	 */
	public boolean zoomInFixing(int x, int y) {
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		zoom++;
		double ppd = Projection.pixelsPerDegree(zoom);
		double lat = fixed.getLatitudeE6() / 1e6 + (y - mapView.getHeight() / 2) / ppd;
		double lng = fixed.getLongitudeE6() / 1e6 - (x - mapView.getWidth() / 2) / ppd;
		setCenter(new GeoPoint(lat, lng, true));
		return true;
	}
}
