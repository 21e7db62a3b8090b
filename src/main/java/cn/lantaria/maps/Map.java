/*
 * A map view that treats two touch-downs less than 250 ms apart as a double tap, zooming in around
 * the tapped pixel and centring the map on it. Every event still goes on to MapView.
 */
package cn.lantaria.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

public class Map extends MapView {
	public Map(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private long lastTouchTime = -1;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			if (thisTime - lastTouchTime < 250) {
				// Double tap
				this.getController().zoomInFixing((int) event.getX(),
						(int) event.getY());// 以双击时候鼠标中心放大
				Projection projection = this.getProjection();
				this.getController().setCenter(
						projection.fromPixels((int) event.getX(), (int) event.getY()));
				// Resetting to -1 makes the next touch-down a first tap, so a third quick tap
				// starts a new pair.
				lastTouchTime = -1;
			} else {
				// Too slow
				lastTouchTime = thisTime;
			}
		}
		return super.onInterceptTouchEvent(event);
	}
}
