/*
 * Draws one item as a yellow rounded box holding its bold title, with the item's bitmap placed at
 * the point's x and 5dp below it. Some offsets go through dpTopx, while others are fixed pixel
 * values: corner radius 12, text size 14, and text at +20 and +15.
 */
package cn.lantaria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.lantaria.util.PhoneEnvUtils;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

/**
 * 绘制的图层类
 * 
 * 
 */
public class UnitOverlay extends Overlay {

	private Context context = null;
	private Bitmap bmp;
	private OverlayItem overlayItem;

	public UnitOverlay(Context context, OverlayItem overlayItem, Bitmap bmp) {
		this.context = context;
		this.overlayItem = overlayItem;
		this.bmp = bmp;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		// A null item draws nothing of its own, but the base draw still runs.
		if (overlayItem != null) {
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(overlayItem.getPoint(), null);
			Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
			Rect rect = new Rect();
			// The title is measured with the paint's default text size, before 14 is set, and only
			// the width is used.
			paintText.getTextBounds(overlayItem.getTitle(), 0, overlayItem
					.getTitle().length(), rect);
			// The box runs horizontally from 5dp right of the point to the measured width plus
			// 5dp, and vertically from the point down 5dp.
			rect
					.set(
							point.x
									+ PhoneEnvUtils.dpTopx(context,
											5),
							point.y,
							point.x
									+ rect.width()
									+ PhoneEnvUtils.dpTopx(context,
											5),
							point.y
									+ PhoneEnvUtils.dpTopx(context, 5));
			RectF rectF = new RectF(rect);
			// 角度、弧度都设置为12
			final float round = 12;

			paintText.setColor(Color.YELLOW);
			paintText.setAntiAlias(true);
			canvas.drawRoundRect(rectF, round, round, paintText);
			paintText.setColor(Color.BLACK);
			paintText.setFakeBoldText(true);
			paintText.setTextSize(14);
			canvas.drawText(overlayItem.getTitle(), point.x + 20, point.y + 15,
					paintText);
			// 画图片
			canvas.drawBitmap(bmp, point.x,
					point.y
							+ PhoneEnvUtils.dpTopx(context, 5),
					null);
		}
		// Returns whatever the base overlay's draw returns for this frame.
		return super.draw(canvas, mapView, shadow, when);
	}

}
