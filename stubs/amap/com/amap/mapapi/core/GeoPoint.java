// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.core;

/**
 * 经纬度点，以百万分之一度保存。
 */
public class GeoPoint {
	private final int latE6;
	private final int lngE6;

	public GeoPoint(int latE6, int lngE6) {
		this.latE6 = latE6;
		this.lngE6 = lngE6;
	}

	/**
	 * lat/lng in degrees.
	 */
	public GeoPoint(double lat, double lng, boolean isDegree) {
		this((int) (lat * 1e6), (int) (lng * 1e6));
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lngE6;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GeoPoint)) {
			return false;
		}
		GeoPoint other = (GeoPoint) o;
		return latE6 == other.latE6 && lngE6 == other.lngE6;
	}

	@Override
	public int hashCode() {
		return 31 * latE6 + lngE6;
	}
}
