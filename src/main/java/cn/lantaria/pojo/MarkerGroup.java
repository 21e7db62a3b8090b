/*
 * Holds a marker group and its markers. type and operate can be set but have no getters here. The
 * marker list stays null until setList is called, so callers must check it before iterating.
 */
package cn.lantaria.pojo;

import java.util.List;

/**
 * 标注分组及其中的标注。
 */
public class MarkerGroup {

	private int id;
	private String name;
	private int type;
	private int operate;//操作权限
	private List<Marker> list;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setOperate(int operate) {
		this.operate = operate;
	}
	public List<Marker> getList() {
		return list;
	}
	public void setList(List<Marker> list) {
		this.list = list;
	}

}
