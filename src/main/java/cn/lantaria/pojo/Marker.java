/*
 * Holds one map marker's data plus the OverlayItem that represents it on the map. Position and ids
 * are wrapper types that stay null until set, while operate and type are ints that default to 0.
 * type has only a setter.
 */
package cn.lantaria.pojo;

import com.amap.mapapi.core.OverlayItem;

/**
 * 地图标注。operate 为操作权限（0 没有权限操作），未设置时为 0，不会为 null。
 */
public class Marker {

	private Integer id;
	private String name;
	/**
	 * Latitude and longitude are Float and may be null, so unboxing them without a check throws
	 * NullPointerException.
	 */
	private Float lat;
	private Float lng;
	private String icon;//图标地址
	private String remark;//备注
	private int operate;//操作权限
	private Integer groupId;//所属标注分组
	private int type;
	/**
	 * Null until setOverlayItem is called.
	 */
	private OverlayItem overlayItem;//在地图上的图层项

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Float getLat() {
		return lat;
	}
	public void setLat(Float lat) {
		this.lat = lat;
	}
	public Float getLng() {
		return lng;
	}
	public void setLng(Float lng) {
		this.lng = lng;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getOperate() {
		return operate;
	}
	public void setOperate(int operate) {
		this.operate = operate;
	}
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	public void setType(int type) {
		this.type = type;
	}
	public OverlayItem getOverlayItem() {
		return overlayItem;
	}
	public void setOverlayItem(OverlayItem overlayItem) {
		this.overlayItem = overlayItem;
	}

}
