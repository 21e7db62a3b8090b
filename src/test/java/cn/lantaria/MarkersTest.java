package cn.lantaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import cn.lantaria.business.VhcMonitorActivity;
import cn.lantaria.business.more.MoreActivity;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

/** Issue 7: markers on the monitor, their groups, choosing, editing and deleting them. */
@RunWith(RobolectricTestRunner.class)
public class MarkersTest {

	@Before
	public void setUp() {
		TestSupport.freshServer();
	}

	@Test
	public void monitorShowsTheUsersMarkers() throws Exception {
		VhcMonitorActivity monitor = monitor();
		assertEquals("[浦东仓库&42&1, 外高桥仓库&43&1, 陆家嘴客户&44&0]", shown().toString());
		assertEquals(3, overlay(monitor).size());
	}

	// ------------------------------------------------------------ steps

	/** Logs in as clerk, whose groups hold markers, beside marker 42; opens the monitor in marker mode. */
	static VhcMonitorActivity monitor() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2310);
		here.setLongitude(121.4740);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Intent more = TestSupport.businessLogin("clerk", "clerk123");
		MoreActivity menu = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
		GridView grid = (GridView) menu.findViewById(R.id.gvmore);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final VhcMonitorActivity monitor = Robolectric
				.buildActivity(VhcMonitorActivity.class, TestSupport.nextStarted(menu)).setup().get();
		TestSupport.waitFor("the markers on the map", new Callable<Boolean>() {
			public Boolean call() {
				return UtilData.groups_marker_xml != null && overlay(monitor).size() > 0;
			}
		});
		monitor.findViewById(R.id.rbMarker).performClick();
		return monitor;
	}

	static MarkerItemOverlay overlay(VhcMonitorActivity monitor) {
		for (Overlay o : ((MapView) monitor.findViewById(R.id.mapView)).getOverlays()) {
			if (o instanceof MarkerItemOverlay) {
				return (MarkerItemOverlay) o;
			}
		}
		return null;
	}

	/** Titles of the marker items the monitor put on its map. */
	static List<String> shown() {
		List<String> titles = new ArrayList<String>();
		for (OverlayItem item : new ArrayList<OverlayItem>(UtilData.overlayItems_marker)) {
			titles.add(item.getTitle());
		}
		return titles;
	}
}
