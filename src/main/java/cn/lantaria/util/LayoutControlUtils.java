/*
 * Scrolls a root view by a fixed offset while the soft keyboard appears open, and back to 0,0
 * otherwise. The check runs on every global layout pass.
 */
package cn.lantaria.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 布局控制：软键盘弹出时把布局上移，收起时还原
 */
public class LayoutControlUtils {
	/**
	 * @param activity
	 * @param root 要移动的根布局
	 * @param x 键盘弹出时横向移动的距离(dp)
	 * @param y 键盘弹出时向上移动的距离(dp)
	 */
	public static void ControlLayout(final Activity activity, final View root,
			final int x, final int y) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						root.getWindowVisibleDisplayFrame(rect);
						// 窗口被遮住的高度，超过100dp视为软键盘弹出
						int hidden = root.getRootView().getHeight() - rect.bottom;
						if (hidden > PhoneEnvUtils.dpTopx(activity, 100)) {
							root.scrollTo(PhoneEnvUtils.dpTopx(activity, x),
									PhoneEnvUtils.dpTopx(activity, y));
						} else {
							root.scrollTo(0, 0);
						}
					}
				});
	}
}
