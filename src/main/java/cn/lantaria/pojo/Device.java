/*
 * Mutable holder for a device or alarm entry. All numeric fields are primitive ints, so an unset
 * number reads as 0, and an unset id therefore equals the alarm heading id.
 */
package cn.lantaria.pojo;

/**
 * 外设或报警项。id -1 / 0 为“外设”/“报警”标题行；type 0、1 为外设，2、3 为报警；checked 1 为已选。
 */
public class Device {

	private int id;
	private String name;
	private int type;
	private int checked;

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
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getChecked() {
		return checked;
	}
	public void setChecked(int checked) {
		this.checked = checked;
	}

}
