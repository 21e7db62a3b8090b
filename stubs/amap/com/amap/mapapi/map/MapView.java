// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ZoomButtonsController;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图控件。没有地图瓦片：只按顺序绘制叠加层，并把子控件（弹出框）放在其经纬度对应的位置。
 * 点击（抬起时未移动）依次从最上层的叠加层调用 onTap(GeoPoint, MapView)，直到有一层处理。
 */
public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private final int touchSlop;
	private ZoomButtonsController zoomButtonsController;
	private boolean satellite;
	private boolean builtInZoomControls;
	private boolean doubleClickZooming;
	private boolean mapMoveEnable;
	private float downX;
	private float downY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return controller.getZoom();
	}

	/**
	 * Only the flag is stored here: the map never switches to satellite imagery, unlike the SDK's
	 * MapView.
	 */
	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * This setter and the next two only store their flag here: no zoom buttons appear, a double
	 * tap does not zoom and a drag does not pan the map, all of which the SDK's MapView does.
	 */
	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public void setDoubleClickZooming(boolean on) {
		doubleClickZooming = on;
	}

	public void setMapMoveEnable(boolean on) {
		mapMoveEnable = on;
	}

	public ZoomButtonsController getZoomButtonsController() {
		if (zoomButtonsController == null) {
			zoomButtonsController = new ZoomButtonsController(this) {
				private ViewGroup own;

				// The framework's container, or a plain one where the runtime builds none (Robolectric).
				@Override
				public ViewGroup getContainer() {
					ViewGroup c = super.getContainer();
					if (c == null && own == null) {
						own = new FrameLayout(getContext());
					}
					return c != null ? c : own;
				}
			};
		}
		return zoomButtonsController;
	}

	/**
	 * Centre or zoom changed: children move with their points, overlays are drawn again.
	 */
	void moved() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		long when = getDrawingTime();
		for (Overlay overlay : list) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop
					|| Math.abs(event.getY() - downY) > touchSlop) {
				moved = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				GeoPoint point = projection.fromPixels((int) event.getX(),
						(int) event.getY());
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(point, this)) {
						break;
					}
				}
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(
				getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Each child is placed at the pixel of its LayoutParams.point (top left when none), aligned
	 * to it as LayoutParams.alignment says.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			int alignment = Gravity.TOP | Gravity.LEFT;
			ViewGroup.LayoutParams p = child.getLayoutParams();
			if (p instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) p;
				alignment = lp.alignment;
				if (lp.point != null) {
					Point pt = projection.toPixels(lp.point, null);
					x = pt.x;
					y = pt.y;
				}
			}
			int hor = alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int ver = alignment & Gravity.VERTICAL_GRAVITY_MASK;
			if (hor == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			} else if (hor == Gravity.RIGHT) {
				x -= w;
			}
			if (ver == Gravity.CENTER_VERTICAL) {
				y -= h / 2;
			} else if (ver == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	/**
	 * 子控件的位置：经纬度点和对齐方式（取值同 android.view.Gravity）。
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
