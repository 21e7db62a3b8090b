/*
 * Gives each map annotation an icon by loading its configured image. When loading returns null or
 * throws, the bundled default drawable is used instead, and either way the drawable is then sized
 * to its intrinsic bounds. The static activity must be set first because the fallback reads its
 * resources.
 */
package cn.lantaria.business.service;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.lantaria.R;
import cn.lantaria.pojo.Marker;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.UtilData;

import java.util.List;

/**
 * 标注
 */
public class WebMarkerService {
	public static Activity activity;

	/**
	 * 为标注生成图标和提示信息
	 */
	public static void addMarker(List<Marker> markers,MarkerItemOverlay overlay) {
         if(markers!=null)
         {
        	 for (int i = 0; i < markers.size(); i++) {
     			Marker marker = markers.get(i);
     			Drawable d_marker;
				try
				{
					d_marker= UtilData.loadImage(marker.getIcon());
					if(d_marker==null)
					{
						d_marker=activity.getResources().getDrawable(R.drawable.biaozhu);
					}
				}
				catch(Exception e)
				{
					// Any failure lands here and uses the default icon, including a null list
					// entry, whose getIcon call throws.
					d_marker =  activity.getResources().getDrawable(R.drawable.biaozhu);
				}
				d_marker.setBounds(0, 0, d_marker.getIntrinsicWidth(), d_marker.getIntrinsicHeight());
			   if(marker!=null)
			   {
				   Double lat = 0.0, lng = 0.0;
					if(marker.getLat()!=null)
						lat = marker.getLat()*1E6;
					if(marker.getLng()!=null)
						lng = marker.getLng()*1E6;
					String msg="名称：";
					if(marker!=null&&marker.getName()!=null)
						msg=msg+marker.getName()+"\n";
					else
						msg=msg+"\n";
					msg=msg+"标注信息：";
					if(marker!=null&&marker.getRemark()!=null)
					    msg=msg+marker.getRemark();
					 marker.getOverlayItem();
			   }
			}
         }
	}
}
