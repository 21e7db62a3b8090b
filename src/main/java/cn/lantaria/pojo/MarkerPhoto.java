/*
 * Holds one marker photo's id and its two image paths. markerId can be set but not read back here,
 * and the paths are strings left null until set.
 */
package cn.lantaria.pojo;

/**
 * 标注的照片：path 为原图地址，subpath 为缩略图地址。
 */
public class MarkerPhoto {

	private Integer id;
	private Integer markerId;
	private String path;
	private String subpath;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public void setMarkerId(Integer markerId) {
		this.markerId = markerId;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getSubpath() {
		return subpath;
	}
	public void setSubpath(String subpath) {
		this.subpath = subpath;
	}

}
