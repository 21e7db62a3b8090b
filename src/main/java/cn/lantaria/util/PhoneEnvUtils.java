/*
 * Converts dp to pixels using the screen density.
 */
package cn.lantaria.util;

import android.content.Context;

/**
 * 手机环境工具类
 */
public class PhoneEnvUtils {
	/** dp转为px */
	public static int dpTopx(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10dp at density 1.5 gives 15.
		return (int) (dp * density + 0.5f);
	}
}
