/*
 * Holds shared, ready-made LinearLayout size rules for views that fill or wrap in either
 * direction.
 */
package cn.lantaria.params;

import android.widget.LinearLayout;

/**
 * android所用的布局属性类
 *
 */
public class Params {

	/**
	 * Each of these is a single static object, so every view given one shares it, and changing a
	 * field on it affects all of them.
	 */
	public static LinearLayout.LayoutParams FILL_PARENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
	public static LinearLayout.LayoutParams WRAP_CONTENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Fills the width and wraps the height; HEIGHT_FILL_PARENT does the reverse.
	 */
	public static LinearLayout.LayoutParams WIDTH_FILL_PARENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	public static LinearLayout.LayoutParams HEIGHT_FILL_PARENT = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.FILL_PARENT);

}
