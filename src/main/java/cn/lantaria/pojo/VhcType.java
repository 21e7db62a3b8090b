/*
 * Serializable pair of a numeric id and a vehicle type name; both start null, and the
 * serialVersionUID is fixed at 1.
 */
package cn.lantaria.pojo;

import java.io.Serializable;

public class VhcType implements Serializable{
	
	
	private static final long serialVersionUID = 1L;
	private Integer id;
	private String vhcType;
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getVhcType() {
		return vhcType;
	}
	public void setVhcType(String vhcType) {
		this.vhcType = vhcType;
	}
	

}
