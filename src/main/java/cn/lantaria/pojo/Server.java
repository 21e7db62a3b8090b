/*
 * Holds one server entry with id, display name and address. All three stay null until set, and the
 * address is kept as given, without parsing.
 */
package cn.lantaria.pojo;

/**
 * 服务器（名称、地址、id）。
 */
public class Server {

	private Integer id;
	private String name;
	private String address;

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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

}
