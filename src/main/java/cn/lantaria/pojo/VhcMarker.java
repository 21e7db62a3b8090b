/*
 * Links a vehicle's id and code to the AMap OverlayItem drawn for it and to an int marker id, so a
 * tapped or updated map marker can be traced back to its vehicle.
 */
package cn.lantaria.pojo;

import com.amap.mapapi.core.OverlayItem;

public class VhcMarker {

	private Integer vhcId=null;
	private String vhcCode=null;
	private OverlayItem overlayItem=null;
	/**
	 * A primitive int, so it reads 0 until set, unlike the other fields, which read null.
	 */
	private int markerId;
	
	
	
	public Integer getVhcId() {
		return vhcId;
	}
	public void setVhcId(Integer vhcId) {
		this.vhcId = vhcId;
	}
	public OverlayItem getOverlayItem() {
		return overlayItem;
	}
	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}
	public int getMarkerId() {
		return markerId;
	}
	public void setMarkerId(int markerId) {
		this.markerId = markerId;
	}
	public String getVhcCode() {
		return vhcCode;
	}
	public void setVhcCode(String vhcCode) {
		this.vhcCode = vhcCode;
	}

	
	
	
}
