/*
 * Holds a vehicle color's id and name; both are null until set.
 */
package cn.lantaria.pojo;

/**
 * 车辆颜色（不是 android.graphics.Color）。
 */
public class Color {

	private Integer id;
	private String ecolor;//颜色名称

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getEcolor() {
		return ecolor;
	}
	public void setEcolor(String ecolor) {
		this.ecolor = ecolor;
	}

}
