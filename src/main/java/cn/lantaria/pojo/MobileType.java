/*
 * Holds one terminal type: an id and its type name, both null until set.
 */
package cn.lantaria.pojo;

/**
 * 车机类型。
 */
public class MobileType {

	private Integer id;
	private String type;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

}
