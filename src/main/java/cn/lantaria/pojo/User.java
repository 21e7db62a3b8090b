/*
 * Holds one saved login with its credentials, account type and selected server. The no-argument
 * constructor leaves every field null. The six-argument one fills the fields in declared order, so
 * swapping arguments of the same type, such as serverName and serverId, still compiles.
 */
package cn.lantaria.pojo;

/**
 * 保存的登录账号（UserDB 一行）。userType: 0 企业用户, 1 个人用户。
 */
public class User {

	private String userName;
	private String userPass;
	/**
	 * An Integer, so a user built with the no-argument constructor has a null type rather than 0.
	 */
	private Integer userType;
	private String serverName;
	private String serverId;
	private String serverIp;

	public User() {
	}

	public User(String userName, String userPass, Integer userType,
			String serverName, String serverId, String serverIp) {
		this.userName = userName;
		this.userPass = userPass;
		this.userType = userType;
		this.serverName = serverName;
		this.serverId = serverId;
		this.serverIp = serverIp;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getUserPass() {
		return userPass;
	}
	public void setUserPass(String userPass) {
		this.userPass = userPass;
	}
	public Integer getUserType() {
		return userType;
	}
	public void setUserType(Integer userType) {
		this.userType = userType;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getServerIp() {
		return serverIp;
	}
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

}
