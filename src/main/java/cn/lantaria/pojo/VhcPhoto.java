/*
 * Holds one vehicle photo with its ids, image paths and capture position. id, vhcId, lat and lng
 * have only setters, so only the two paths can be read back from this class.
 */
package cn.lantaria.pojo;

/**
 * 车辆的照片：path 为原图地址，subPath 为缩略图地址。
 */
public class VhcPhoto {

	private Integer id;
	private Integer vhcId;
	private String path;
	private String subPath;
	private Float lat;
	private Float lng;

	public void setId(Integer id) {
		this.id = id;
	}
	public void setVhcId(Integer vhcId) {
		this.vhcId = vhcId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSubPath() {
		return subPath;
	}
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}
	public void setLat(Float lat) {
		this.lat = lat;
	}
	public void setLng(Float lng) {
		this.lng = lng;
	}

}
