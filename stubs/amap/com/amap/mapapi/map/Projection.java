// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * 经纬度与屏幕像素的换算：以地图中心为原点线性换算，每度像素数由缩放级别决定
 * （级别 z 时全球经度 360 度宽 256*2^z 像素）。
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Latitude maps to pixels linearly here, whereas the SDK's map tiles use the Mercator
	 * projection, so north–south pixel distances differ from the real map away from the equator.
	 */
	static double pixelsPerDegree(int zoom) {
		return 256.0 * Math.pow(2, zoom) / 360.0;
	}

	public GeoPoint fromPixels(int x, int y) {
		MapController c = mapView.getController();
		double ppd = pixelsPerDegree(c.getZoom());
		double lat = c.getCenter().getLatitudeE6() / 1e6 - (y - mapView.getHeight() / 2) / ppd;
		double lng = c.getCenter().getLongitudeE6() / 1e6 + (x - mapView.getWidth() / 2) / ppd;
		return new GeoPoint(lat, lng, true);
	}

	/**
	 * Fills out (or a new Point when out is null) and returns it.
	 */
	public Point toPixels(GeoPoint point, Point out) {
		MapController c = mapView.getController();
		double ppd = pixelsPerDegree(c.getZoom());
		double dLat = (point.getLatitudeE6() - c.getCenter().getLatitudeE6()) / 1e6;
		double dLng = (point.getLongitudeE6() - c.getCenter().getLongitudeE6()) / 1e6;
		if (out == null) {
			out = new Point();
		}
		out.set(mapView.getWidth() / 2 + (int) Math.round(dLng * ppd),
				mapView.getHeight() / 2 - (int) Math.round(dLat * ppd));
		return out;
	}
}
