/*
 * Holds one vehicle group with its totals and owning client. Counts come in two forms: count,
 * online and offline are Integer and may be null, while userCount and vhcCount are strings.
 * Callers reading those two as numbers must parse them and handle null.
 */
package cn.lantaria.pojo;

import java.util.List;

/**
 * 车辆分组。list 只在按组取车辆时设置，否则为 null。
 */
public class Group {

	private Integer id;
	private String name;
	private Integer count;//车辆总数
	private Integer online;//在线数
	private Integer offline;//离线数
	private Integer cid;//客户id
	private String cname;//客户名称
	private String userCount;
	private String vhcCount;
	/**
	 * Stored exactly as passed to setList; the reference is assigned, not copied.
	 */
	private List<Vehicle> list;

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
	public Integer getCount() {
		return count;
	}
	public void setCount(Integer count) {
		this.count = count;
	}
	public Integer getOnline() {
		return online;
	}
	public void setOnline(Integer online) {
		this.online = online;
	}
	public Integer getOffline() {
		return offline;
	}
	public void setOffline(Integer offline) {
		this.offline = offline;
	}
	public Integer getCid() {
		return cid;
	}
	public void setCid(Integer cid) {
		this.cid = cid;
	}
	public String getCname() {
		return cname;
	}
	public void setCname(String cname) {
		this.cname = cname;
	}
	public String getUserCount() {
		return userCount;
	}
	public void setUserCount(String userCount) {
		this.userCount = userCount;
	}
	public String getVhcCount() {
		return vhcCount;
	}
	public void setVhcCount(String vhcCount) {
		this.vhcCount = vhcCount;
	}
	public List<Vehicle> getList() {
		return list;
	}
	public void setList(List<Vehicle> list) {
		this.list = list;
	}

}
