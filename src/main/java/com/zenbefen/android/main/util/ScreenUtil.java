/*
 * Copies the display size and density into static Variable fields for other code to read. It must
 * run before those values are used, for example before Util builds image urls from WIDTH.
 */
package com.zenbefen.android.main.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.zenbefen.android.main.constants.Variable;

/**
 * 屏幕属性
 */
public class ScreenUtil {

	/**
	 * Sets Variable.WIDTH, HEIGHT (pixels) and DESITY from the display of the given context.
	 */
	public static void initScreenProperties(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Variable.WIDTH = dm.widthPixels;
		Variable.HEIGHT = dm.heightPixels;
		// density is the dp-to-pixel scale, for example 2.0 on a 320-dpi screen.
		Variable.DESITY = dm.density;
	}
}
