// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;

/**
 * 我的位置叠加层：从 LocationManager（GPS 和网络）取得定位，在定位点画一个圆点。
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	// 点击定位点时允许的像素距离；圆点半径取其一半
	private static final int TAP_RADIUS = 20;
	private final MapView mapView;
	private final LocationManager locationManager;
	private Location lastFix;
	private Runnable firstFix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Asks for updates from the GPS and network providers that exist, and takes the newest last
	 * known fix at once. False when neither exists.
	 */
	public boolean enableMyLocation() {
		List<String> providers = locationManager.getAllProviders();
		String[] wanted = { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER };
		boolean enabled = false;
		Location known = null;
		for (String provider : wanted) {
			if (!providers.contains(provider)) {
				continue;
			}
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			enabled = true;
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null && (known == null || l.getTime() > known.getTime())) {
				known = l;
			}
		}
		if (known != null) {
			onLocationChanged(known);
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Runs r at once when a fix is there (and returns true), otherwise on the first fix.
	 */
	public boolean runOnFirstFix(Runnable r) {
		if (lastFix != null) {
			r.run();
			return true;
		}
		firstFix = r;
		return false;
	}

	public GeoPoint getMyLocation() {
		if (lastFix == null) {
			return null;
		}
		return new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude(), true);
	}

	/**
	 * A tap on the location dot; true when handled.
	 */
	protected boolean dispatchTap() {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		GeoPoint me = getMyLocation();
		if (me == null) {
			return false;
		}
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point at = projection.toPixels(me, null);
		if (Math.abs(tap.x - at.x) <= TAP_RADIUS
				&& Math.abs(tap.y - at.y) <= TAP_RADIUS) {
			return dispatchTap();
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(me, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(at.x, at.y, TAP_RADIUS / 2, paint);
	}

	public void onLocationChanged(Location location) {
		lastFix = location;
		if (firstFix != null) {
			Runnable r = firstFix;
			firstFix = null;
			r.run();
		}
		mapView.postInvalidate();
	}
}
