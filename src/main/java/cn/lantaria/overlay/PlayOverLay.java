/*
 * Keeps an ordered list of map items, draws them as markers joined by a green line in list order,
 * and opens an info popup over a tapped item. The list is the only store the base class reads,
 * through size() and createItem(), so each change to it is followed by populate() so that the base
 * class picks up the new items. The two-argument constructor inflates the popup and attaches it to
 * the activity's MapView, hidden and aligned BOTTOM_CENTER. onTap later moves, fills and shows
 * that popup.
 */
package cn.lantaria.overlay;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.lantaria.R;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import java.util.ArrayList;
import java.util.List;

public class PlayOverLay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Order matters here: draw() links consecutive entries, and the tap indexes given by the base
	 * class are positions in this list.
	 */
	private List<OverlayItem> overLayItems = new ArrayList<OverlayItem>();

	private MapView mapView;
	/**
	 * Stays null with the one-argument constructor; onTap dereferences it and mapView, so taps
	 * need the two-argument form.
	 */
	private View popView;
	
	public PlayOverLay(Drawable defaultMarker) {
		super(defaultMarker);
	}
	public PlayOverLay(Drawable defaultMarker, Activity activity) {
		super(defaultMarker);

		popView = LayoutInflater.from(activity).inflate(R.layout.layout_popu,
				null);
		mapView = (MapView) activity.findViewById(R.id.mapView);

		// The anchor point is null until the first tap sets it, and the view starts GONE, so
		// nothing shows before then.
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));

		popView.setVisibility(View.GONE);

		// Lets the base class read the still-empty list before any item is added.
		populate();
	}

	/**
	 * Appends in the given order, so the new items extend the drawn line at its end.
	 */
	public void addAllOverlay(List<OverlayItem> overlayItem) {
		overLayItems.addAll(overlayItem);
		populate();
	}

	public void removeOverlay(OverlayItem overlayItem) {
		overLayItems.remove(overlayItem);
		// Focus is reset and the base class repopulated even when the list is now empty, which
		// clear() would skip.
		this.setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return overLayItems.get(i);
	}

	@Override
	public int size() {
		return overLayItems.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The whole body, including the markers drawn by super.draw, runs only in the non-shadow
		// pass.
		if (!shadow) {
		try{	
			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			paint.setDither(true); // 获取更清晰的图像采样
			paint.setStyle(Paint.Style.STROKE); // 设置空心
			paint.setStrokeJoin(Paint.Join.ROUND); // 设置描边样式
			paint.setStrokeCap(Paint.Cap.ROUND); // 设置轨迹等为圆形
			paint.setStrokeWidth(4); // 设置空心边框宽度

			Path path = new Path();

			int arrSize = overLayItems.size();

			// Each pair i, i+1 adds one segment, so n items give n-1 segments: 3 items draw 0-1
			// and 1-2, while 0 or 1 item leaves the path empty. A pair with a null item or null
			// point is skipped, leaving a gap in the line.
			for (int i = 0; i < arrSize - 1; i++) {
				OverlayItem item = overLayItems.get(i);
				if(item!=null){
				Projection projection = mapView.getProjection();
				GeoPoint geoPoint = item.getPoint();
				if(geoPoint!=null){
				OverlayItem itemNext = overLayItems.get(i + 1);
				if(itemNext!=null){
				GeoPoint geoPointNext = itemNext.getPoint();
				if(geoPointNext!=null){
				Point point = new Point();
				projection.toPixels(geoPoint, point);
				// Each segment starts with its own moveTo, so the path is separate segments that
				// meet end to end rather than one continuous stroke.
				path.moveTo(point.x, point.y);
				Point pointNext = new Point();
				projection.toPixels(geoPointNext, pointNext);
				path.lineTo(pointNext.x, pointNext.y);}}}}
			}

			canvas.drawPath(path, paint);
			// Called after the path so the markers are painted over the line.
			super.draw(canvas, mapView, shadow);
		} catch (Exception e) {
			// An exception anywhere in drawing is caught here after super.draw was skipped, so
			// that frame shows no markers.
			System.out.println("--------------------");
		}
		}
	}

	@Override
	protected boolean onTap(final int index) {
		// 显示popupwindows

		MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
				.getLayoutParams();
		// The index matches this list because createItem hands the base class the list's own
		// entries in order.
		OverlayItem item = overLayItems.get(index);
		// Re-anchoring the popup's layout params to the item's point and pushing them back with
		// updateViewLayout moves the popup over that item.
		geoLP.point = item.getPoint();
		// 更新布局
		mapView.updateViewLayout(popView, geoLP);

		// The listener is set again on each tap; it only hides the popup and leaves the item list
		// untouched.
		popView.findViewById(R.id.marker_close).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						popView.setVisibility(View.GONE);
					}
				});

		TextView msg = (TextView) popView.findViewById(R.id.marker_message);
        msg.setText(item.getSnippet());

		popView.setVisibility(View.VISIBLE);

		return super.onTap(index);
	}
		
		public void removeAllOverlay() {
		   // Does nothing on an empty list; otherwise it empties the list, drops a focused index
		   // that would now point past the end, and repopulates.
		   if (overLayItems.size() > 0) {
			   overLayItems.clear();
			   this.setLastFocusedIndex(-1);
			   populate();
		    }
		}

		 /**
		  * Unlike removeAllOverlay, this keeps the items; it only resets focus and repopulates,
		  * and only when there is at least one item.
		  */
		 public void clear(){
			 if (overLayItems.size() > 0) {
				 this.setLastFocusedIndex(-1);
				 populate();
			 }
		 }

}
