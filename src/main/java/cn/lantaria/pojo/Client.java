/*
 * Plain data holder for a client's id, name, contact phone and office address. All fields start
 * null and are only read and written through the accessors.
 */
package cn.lantaria.pojo;

/**
 * 客户。
 */
public class Client {

	private Integer id;
	private String name;
	private String phone;//联系电话
	private String officeAddr;//办公地址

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
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getOfficeAddr() {
		return officeAddr;
	}
	public void setOfficeAddr(String officeAddr) {
		this.officeAddr = officeAddr;
	}

}
