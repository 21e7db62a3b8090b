/*
 * Adds user-defined markers to a map overlay. Each marker gets an icon loaded from its own icon
 * value (falling back to a bundled drawable), a point from its coordinates, and an info text of
 * name and remark. Each new item is stored on its marker, in the caller's list, and on the overlay
 * in one batch. The static activity must be set before use so the fallback drawable can be loaded.
 */
package cn.lantaria.business.service;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.lantaria.R;
import cn.lantaria.pojo.Marker;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.UtilData;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义标注服务
 *
 */
public class MarkerService {
	/**
	 * Used only to load the fallback drawable, so it must be set before any icon fails to load.
	 */
	public static Activity activity;

	/**
	 * 添加标注服务
	 * @param markers 标注数据
	 * @param overlay 图层
	 */
	public static void addMarker(List<Marker> markers,MarkerItemOverlay overlay,List<OverlayItem> overlayItem){
	    // With null markers nothing happens, and the caller's list is not cleared either.
	    if(markers!=null){
			List<OverlayItem> overlayItems=new ArrayList<OverlayItem>();
			// A list created here is never returned, so new items are then kept only on the
			// markers and the overlay.
			if(overlayItem==null){
				overlayItem=new ArrayList<OverlayItem>();
			}
			// Cleared on every call, then refilled only with items created during this call.
			overlayItem.clear();
			
	    	for(int i=0;i<markers.size();i++){
	    		Marker marker=markers.get(i);
	    		Drawable drawable=null;
	    		try{
	    			// Any exception, including one from a null marker, falls back to the bundled
	    			// drawable.
	    			drawable=UtilData.loadImage(marker.getIcon());
	    			if(drawable==null){
	    					drawable=activity.getResources().getDrawable(R.drawable.biaozhu);
	    			}
	    		}catch(Exception e){
	    			drawable=activity.getResources().getDrawable(R.drawable.biaozhu);
	    		}
	    		
				// Full intrinsic size with no offset, unlike the shifted vehicle icons.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
	    		
				if(marker!=null){
			    		////////////////////////添加标注start/////////////////////////////////////
			    		Double lat =0.00d;
			    		Double lng =0.00d;
			    		if(marker.getLat()!=null){
			    			// Latitude 31.23 becomes about 31,230,000; intValue below drops the
			    			// fraction.
			    			lat =marker.getLat().floatValue() * 1E6d;
			    		}
			    		
			    		if(marker.getLng()!=null){
			    			lng =marker.getLng().floatValue() * 1E6d;
			    		}
			    		
				        GeoPoint point = new GeoPoint(lat.intValue(),lng.intValue());  
				        String msg="";
				        msg+="名称："; 
				        if(marker!=null){
				        	if(marker.getName()!=null){
				        		msg+=marker.getName()+"\n";
				        	}else{
				        		msg+="\n";
				        	}
				        }
				        
				        msg+="标注信息："; 
				        if(marker!=null){
				        	if(marker.getRemark()!=null){
				        		msg+=marker.getRemark();
				        	}
				        }
				        
				        // Markers that already hold an item are skipped: they are not re-added to
				        // the overlay or to the cleared list, so a repeat call with the same
				        // markers adds nothing.
				        if(marker.getOverlayItem()==null){
					        // The title joins name, id and operate with "&"; getId must be
					        // non-null here.
					        OverlayItem overlayitem = new OverlayItem(point,marker.getName()+"&"+marker.getId().toString()+"&"+marker.getOperate(), msg); 
					        overlayitem.setMarker(drawable); 
					        
				        	marker.setOverlayItem(overlayitem);
					        //保存标注信息
					        overlayItems.add(overlayitem);
					        overlayItem.add(overlayitem);
					        //保存标注信息 end
				        }
				        
	    		}
				
				
	    	}
	    	overlay.addOverlay(overlayItems);  
	    	

	    }
	}
}
