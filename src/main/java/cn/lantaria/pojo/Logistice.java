/*
 * Holds one freight notice: publish time, start and end city, text and contact phone. All are
 * strings that stay null until set. The time is kept unparsed, so any sorting or formatting is
 * left to the caller.
 */
package cn.lantaria.pojo;

/**
 * 物流信息（货源通知）。
 */
public class Logistice {

	private String addtime;//发布时间
	private String startCity;//起点城市
	private String stopCity;//终点城市
	private String content;//内容
	private String tel;//联系电话

	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}
	public String getStartCity() {
		return startCity;
	}
	public void setStartCity(String startCity) {
		this.startCity = startCity;
	}
	public String getStopCity() {
		return stopCity;
	}
	public void setStopCity(String stopCity) {
		this.stopCity = stopCity;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}

}
