// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

/**
 * Only the search area (SearchBound) is used by the app; no search is done here.
 */
public class PoiSearch {

	/**
	 * 地图当前可见的区域。
	 */
	public static class SearchBound {
		private final GeoPoint lowerLeft;
		private final GeoPoint upperRight;

		public SearchBound(MapView mapView) {
			Projection projection = mapView.getProjection();
			lowerLeft = projection.fromPixels(0, mapView.getHeight());
			upperRight = projection.fromPixels(mapView.getWidth(), 0);
		}

		public GeoPoint getLowerLeft() {
			return lowerLeft;
		}

		public GeoPoint getUpperRight() {
			return upperRight;
		}
	}
}
