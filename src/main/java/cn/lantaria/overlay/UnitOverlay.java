/*
 * Draws one map item as a yellow rounded label holding its title in bold black, placed to the
 * right of the item's screen point, with a bitmap below that point. This happens on every draw
 * pass, and nothing is drawn when no item was given.
 */
package cn.lantaria.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

public class UnitOverlay extends Overlay {
	
	private Bitmap bmp;
	
	private OverlayItem overlayItem;
	
	public UnitOverlay(OverlayItem unitItem,Bitmap bmp){
		this.overlayItem = unitItem;
		this.bmp = bmp;
	}
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,long when) {
		if(overlayItem!=null){
			Projection projection = mapView.getProjection();
			
			Point point = projection.toPixels(overlayItem.getPoint(), null);
			Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			Rect rect = new Rect();
			paintText.getTextBounds(overlayItem.getTitle(), 0, overlayItem.getTitle().length(), rect);
			
			// The label box runs from 17 px right of the point to 40 px plus the text width, and
			// is 20 px tall. For a point at (100, 200) with 30 px of text, it is (117, 200, 170,
			// 220).
			rect.set(point.x + 17, point.y, point.x + 40 + rect.width(), point.y+20);
			
			RectF rectFText = new RectF(rect);
			
			float roundPw = 12;
			float roundPh = 12;
			
			paintText.setColor(Color.YELLOW);
			paintText.setAntiAlias(true);
			
			canvas.drawRoundRect(rectFText, roundPw, roundPh, paintText);
			
			paintText.setColor(Color.BLACK);
			paintText.setFakeBoldText(true);
			paintText.setTextSize(14);
			
			// The text starts 3 px inside the box's left edge, with its baseline 15 px below the
			// point. The bitmap's top-left corner sits 30 px below the point, under the label.
			canvas.drawText(overlayItem.getTitle(), point.x+20, point.y + 15, paintText);
			canvas.drawBitmap(bmp, point.x, point.y+30, null);
		
		}
		return super.draw(canvas, mapView, shadow, when);
	}
}
