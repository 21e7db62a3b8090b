/*
 * Supplies one ImageView per Bitmap to a list-style view. The adapter keeps the caller's list
 * itself, so later changes to that list appear once the view is told the data changed. A null list
 * counts as empty.
 */
package cn.lantaria.adapter;

import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 照片缩略图适配器：每项一个ImageView显示一张Bitmap（PhotosActivity的GridView、ImageActivity的Gallery共用）
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<Bitmap> bitmaps;

	public ImageAdapter(Context context, List<Bitmap> bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		return bitmaps == null ? 0 : bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iv;
		// A recycled view is reused only when it is an ImageView. A null or other view gets a
		// fresh one, configured once below. Every path then sets the bitmap for this position.
		if (convertView instanceof ImageView) {
			iv = (ImageView) convertView;
		} else {
			// 不设LayoutParams：GridView与Gallery各用自己的默认参数
			iv = new ImageView(context);
			iv.setAdjustViewBounds(true);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setPadding(4, 4, 4, 4);
		}
		iv.setImageBitmap(bitmaps.get(position));
		return iv;
	}
}
