/*
 * Holds a vehicle's identity, latest position report and details such as group, color, terminal
 * type and driver. Values are stored exactly as the setters receive them; nothing is validated or
 * derived. The status can arrive through either setCstate or setState, both of which write cstate,
 * so whichever runs last wins. groupsId starts as an empty list and is never null unless
 * setGroupsId(null) is called.
 */
package cn.lantaria.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 车辆及其最近一次位置。数值字段都是包装类型，未设置时为 null。
 */
public class Vehicle {

	private Integer id;
	private String name;
	/**
	 * Raw latitude and longitude are held beside the corrected pair lat_xz and lng_xz. The class
	 * never relates the two pairs, so the caller chooses which one to use.
	 */
	private Float lat;//纬度
	private Float lng;//经度
	private Float lat_xz;//纬度修正值
	private Float lng_xz;//经度修正值
	/**
	 * These are wrapper types: speed, direction, fix validity and the readings below may be null
	 * when a report omits them, and unboxing a null throws NullPointerException.
	 */
	private Float veo;//速度
	private Integer direct;//方向
	private Integer av;//定位是否有效
	/**
	 * Oil is the only Double field; the other readings are Float.
	 */
	private Double oil;//油量
	private Float temperature;//温度
	private Float distance;//里程
	private Float totaldistance;//总里程
	/**
	 * Both times stay as the strings received; no parsing or time-zone handling is done here.
	 */
	private String recvtime;//接收时间
	private String gpsTime;//GPS时间
	private String cstate;//状态
	private String posinfo;//位置描述
	/**
	 * gid and gname describe one group, while groupsId can list several group ids for the same
	 * vehicle.
	 */
	private Integer gid;//分组id
	private String gname;//分组名称
	/**
	 * A new list is created for each instance. setGroupsId replaces the reference rather than
	 * copying entries.
	 */
	private List<Integer> groupsId = new ArrayList<Integer>();//所属分组
	private String sim;
	private String gprs;
	/**
	 * The ids in this block are strings, unlike id and gid, so comparing them with Integer ids
	 * needs a conversion.
	 */
	private String colorId;
	private String colorName;
	private String mobileId;
	private String mobileName;
	private String vhctypeId;
	private String vhctypeName;
	private String driverName;
	/**
	 * The image fields hold strings as given; nothing here loads or checks them.
	 */
	private String driverImg;
	private String vhcImg;
	private String acc;
	private String acc2;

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
	public Float getLat() {
		return lat;
	}
	public void setLat(Float lat) {
		this.lat = lat;
	}
	public Float getLng() {
		return lng;
	}
	public void setLng(Float lng) {
		this.lng = lng;
	}
	public Float getLat_xz() {
		return lat_xz;
	}
	public void setLat_xz(Float lat_xz) {
		this.lat_xz = lat_xz;
	}
	public Float getLng_xz() {
		return lng_xz;
	}
	public void setLng_xz(Float lng_xz) {
		this.lng_xz = lng_xz;
	}
	public Float getVeo() {
		return veo;
	}
	public void setVeo(Float veo) {
		this.veo = veo;
	}
	public Integer getDirect() {
		return direct;
	}
	public void setDirect(Integer direct) {
		this.direct = direct;
	}
	public Integer getAv() {
		return av;
	}
	public void setAv(Integer av) {
		this.av = av;
	}
	public Double getOil() {
		return oil;
	}
	public void setOil(Double oil) {
		this.oil = oil;
	}
	public Float getTemperature() {
		return temperature;
	}
	public void setTemperature(Float temperature) {
		this.temperature = temperature;
	}
	public Float getDistance() {
		return distance;
	}
	public void setDistance(Float distance) {
		this.distance = distance;
	}
	public Float getTotaldistance() {
		return totaldistance;
	}
	public void setTotaldistance(Float totaldistance) {
		this.totaldistance = totaldistance;
	}
	public String getRecvtime() {
		return recvtime;
	}
	public void setRecvtime(String recvtime) {
		this.recvtime = recvtime;
	}
	public String getGpsTime() {
		return gpsTime;
	}
	public void setGpsTime(String gpsTime) {
		this.gpsTime = gpsTime;
	}
	public String getCstate() {
		return cstate;
	}
	public void setCstate(String cstate) {
		this.cstate = cstate;
	}
	/**
	 * 回放数据的状态字段名为 state（实时数据为 cstate），二者是同一个状态，存入 cstate。
	 */
	public void setState(String state) {
		this.cstate = state;
	}
	public String getPosinfo() {
		return posinfo;
	}
	public void setPosinfo(String posinfo) {
		this.posinfo = posinfo;
	}
	public Integer getGid() {
		return gid;
	}
	public void setGid(Integer gid) {
		this.gid = gid;
	}
	public String getGname() {
		return gname;
	}
	public void setGname(String gname) {
		this.gname = gname;
	}
	public List<Integer> getGroupsId() {
		return groupsId;
	}
	/**
	 * Passing null here makes getGroupsId return null.
	 */
	public void setGroupsId(List<Integer> groupsId) {
		this.groupsId = groupsId;
	}
	public String getSim() {
		return sim;
	}
	public void setSim(String sim) {
		this.sim = sim;
	}
	public String getGprs() {
		return gprs;
	}
	public void setGprs(String gprs) {
		this.gprs = gprs;
	}
	public String getColorId() {
		return colorId;
	}
	public void setColorId(String colorId) {
		this.colorId = colorId;
	}
	public String getColorName() {
		return colorName;
	}
	public void setColorName(String colorName) {
		this.colorName = colorName;
	}
	public String getMobileId() {
		return mobileId;
	}
	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}
	public String getMobileName() {
		return mobileName;
	}
	public void setMobileName(String mobileName) {
		this.mobileName = mobileName;
	}
	public String getVhctypeId() {
		return vhctypeId;
	}
	public void setVhctypeId(String vhctypeId) {
		this.vhctypeId = vhctypeId;
	}
	public String getVhctypeName() {
		return vhctypeName;
	}
	public void setVhctypeName(String vhctypeName) {
		this.vhctypeName = vhctypeName;
	}
	public String getDriverName() {
		return driverName;
	}
	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}
	public String getDriverImg() {
		return driverImg;
	}
	public void setDriverImg(String driverImg) {
		this.driverImg = driverImg;
	}
	public String getVhcImg() {
		return vhcImg;
	}
	public void setVhcImg(String vhcImg) {
		this.vhcImg = vhcImg;
	}
	public String getAcc() {
		return acc;
	}
	public void setAcc(String acc) {
		this.acc = acc;
	}
	public String getAcc2() {
		return acc2;
	}
	public void setAcc2(String acc2) {
		this.acc2 = acc2;
	}

}
