// Stand-in for the AMap map SDK (com.amap.mapapi), a renderer that can't be had here; written from the app's calls.
package com.amap.mapapi.map;

import android.app.Activity;

/**
 * 显示 MapView 的 Activity 的基类。
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
