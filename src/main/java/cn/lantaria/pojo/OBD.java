/*
 * Holds one record of vehicle readings as a serializable bean: terminal number, creation and
 * receive times, vehicle identity and type, several speeds, mileage, fault and engine counts, fuel
 * use, battery voltage and sensor values. Each value is a nullable boxed or reference field with a
 * plain getter and setter, so there is no derived state, no shared logic and no required call
 * order. toString joins every field into one line for logging.
 */
package cn.lantaria.pojo;

import java.io.Serializable;

public class OBD implements Serializable {

	/**
	 * Pinned so serialized instances stay readable while the field list is unchanged; altering it
	 * makes Java deserialization reject data written under the old value with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -3536848249894765937L;

	/**
	 * Every field starts null and nothing fills a default, so a reader must null-check before
	 * unboxing; for example, int v = getFaultcount() on a fresh object throws
	 * NullPointerException.
	 */
	private Integer id = null; //id
	private String jznum = null; //监测终端号
	private java.util.Date createtime = null; //创建时间
	private java.util.Date recvtime = null; //接收时间
	private Integer sldis = null;
	/**
	 * This speed is a whole-number Integer, while alarmveo, veo and vhcveo are Float, so comparing
	 * them needs an explicit conversion.
	 */
	private Integer slveo = null; //车速
	private String vhcfeature = null; //车辆特征
	private Integer vehicleid = null; //车辆ID
	private String vhccode = null; //车辆编号
	private String vhcvin = null; //VIN
	private String vhctype = null; //车辆类型
	private Float alarmveo = null; //报警车速
	private Float distanct = null; //总里程
	private Float veo = null; //当前车速
	private String orderdata = null; //工单号
	private Integer faultcount = null; //故障次数
	private Float enginetemp = null; //发动机温度
	private Integer enginecount = null; //发动机次数
	private Float vhcveo = null; //车辆速度
	private Float faultdis= null; //故障里程
	private Float overoil = null; //当前油耗
	private Float overremoveoil = null; //已使用油耗
	private Float batteryvoltage=null; //电池电压
	private String xsvhccode=null;
	private Float loadvalue=null;//负载
	private Float pressure=null;//压力
	private Float corner=null;//角度
	private Float iairtemp=null;//进气温度
	private Float site=null;//位置
	private String b1s1 = null;
	private String b1s2 = null;

	public Integer getId() {
		return id;
	}
	/**
	 * Setters store the argument as given with no range or null check, so negative, zero or null
	 * values are all accepted and kept.
	 */
	public void setId(Integer id) {
		this.id = id;
	}
	public String getJznum() {
		return jznum;
	}
	public void setJznum(String jznum) {
		this.jznum = jznum;
	}
	/**
	 * Returns the stored java.util.Date itself, which is mutable, so changing the returned object
	 * also changes this record; the same holds for recvtime.
	 */
	public java.util.Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(java.util.Date createtime) {
		this.createtime = createtime;
	}
	public java.util.Date getRecvtime() {
		return recvtime;
	}
	public void setRecvtime(java.util.Date recvtime) {
		this.recvtime = recvtime;
	}
	public Integer getSldis() {
		return sldis;
	}
	public void setSldis(Integer sldis) {
		this.sldis = sldis;
	}
	public Integer getSlveo() {
		return slveo;
	}
	public void setSlveo(Integer slveo) {
		this.slveo = slveo;
	}
	public String getVhcfeature() {
		return vhcfeature;
	}
	public void setVhcfeature(String vhcfeature) {
		this.vhcfeature = vhcfeature;
	}
	public Integer getVehicleid() {
		return vehicleid;
	}
	public void setVehicleid(Integer vehicleid) {
		this.vehicleid = vehicleid;
	}
	public String getVhccode() {
		return vhccode;
	}
	public void setVhccode(String vhccode) {
		this.vhccode = vhccode;
	}
	public String getVhcvin() {
		return vhcvin;
	}
	public void setVhcvin(String vhcvin) {
		this.vhcvin = vhcvin;
	}
	public String getVhctype() {
		return vhctype;
	}
	public void setVhctype(String vhctype) {
		this.vhctype = vhctype;
	}
	public Float getAlarmveo() {
		return alarmveo;
	}
	public void setAlarmveo(Float alarmveo) {
		this.alarmveo = alarmveo;
	}
	public Float getDistanct() {
		return distanct;
	}
	public void setDistanct(Float distanct) {
		this.distanct = distanct;
	}
	public Float getVeo() {
		return veo;
	}
	public void setVeo(Float veo) {
		this.veo = veo;
	}
	public String getOrderdata() {
		return orderdata;
	}
	public void setOrderdata(String orderdata) {
		this.orderdata = orderdata;
	}
	public Integer getFaultcount() {
		return faultcount;
	}
	public void setFaultcount(Integer faultcount) {
		this.faultcount = faultcount;
	}
	public Float getEnginetemp() {
		return enginetemp;
	}
	public void setEnginetemp(Float enginetemp) {
		this.enginetemp = enginetemp;
	}
	public Integer getEnginecount() {
		return enginecount;
	}
	public void setEnginecount(Integer enginecount) {
		this.enginecount = enginecount;
	}
	public Float getVhcveo() {
		return vhcveo;
	}
	public void setVhcveo(Float vhcveo) {
		this.vhcveo = vhcveo;
	}
	public Float getFaultdis() {
		return faultdis;
	}
	public void setFaultdis(Float faultdis) {
		this.faultdis = faultdis;
	}
	public Float getOveroil() {
		return overoil;
	}
	public void setOveroil(Float overoil) {
		this.overoil = overoil;
	}
	public Float getOverremoveoil() {
		return overremoveoil;
	}
	public void setOverremoveoil(Float overremoveoil) {
		this.overremoveoil = overremoveoil;
	}
	public Float getBatteryvoltage() {
		return batteryvoltage;
	}
	public void setBatteryvoltage(Float batteryvoltage) {
		this.batteryvoltage = batteryvoltage;
	}
	public String getXsvhccode() {
		return xsvhccode;
	}
	public void setXsvhccode(String xsvhccode) {
		this.xsvhccode = xsvhccode;
	}
	public Float getLoadvalue() {
		return loadvalue;
	}
	public void setLoadvalue(Float loadvalue) {
		this.loadvalue = loadvalue;
	}
	public Float getPressure() {
		return pressure;
	}
	public void setPressure(Float pressure) {
		this.pressure = pressure;
	}
	public Float getCorner() {
		return corner;
	}
	public void setCorner(Float corner) {
		this.corner = corner;
	}
	public Float getIairtemp() {
		return iairtemp;
	}
	public void setIairtemp(Float iairtemp) {
		this.iairtemp = iairtemp;
	}
	public Float getSite() {
		return site;
	}
	public void setSite(Float site) {
		this.site = site;
	}
	public String getB1s1() {
		return b1s1;
	}
	public void setB1s1(String b1s1) {
		this.b1s1 = b1s1;
	}
	public String getB1s2() {
		return b1s2;
	}
	public void setB1s2(String b1s2) {
		this.b1s2 = b1s2;
	}
	@Override
	public String toString() {
		// String concatenation prints an unset field as the text null and a Date in its default
		// toString form, in declaration order, under the prefix ODB.
		return "ODB [id=" + id + ", jznum=" + jznum + ", createtime=" + createtime + ", recvtime=" + recvtime + ", sldis=" + sldis + ", slveo=" + slveo + ", vhcfeature=" + vhcfeature
				+ ", vehicleid=" + vehicleid + ", vhccode=" + vhccode + ", vhcvin=" + vhcvin + ", vhctype=" + vhctype + ", alarmveo=" + alarmveo + ", distanct=" + distanct + ", veo=" + veo
				+ ", orderdata=" + orderdata + ", faultcount=" + faultcount + ", enginetemp=" + enginetemp + ", enginecount=" + enginecount
				+ ", vhcveo=" + vhcveo + ", faultdis=" + faultdis + ", overoil=" + overoil + ", overremoveoil=" + overremoveoil
				+ ", batteryvoltage=" + batteryvoltage + ", xsvhccode=" + xsvhccode + ", loadvalue=" + loadvalue + ", pressure=" + pressure
				+ ", corner=" + corner + ", iairtemp=" + iairtemp + ", site=" + site + ", b1s1=" + b1s1 + ", b1s2=" + b1s2 + "]";
	}
	
	
}
