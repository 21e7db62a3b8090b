package cn.lantaria.util;

/**
 * 事件类型常量
 */
public class GpsEvent {
	/**
	 * 登陆事件
	 */
	public static final Integer login = 0;// 登陆
	/**
	 * 更新当前车辆最后一个位置
	 */
	public static final Integer positionlast = 1;// 更新当前车辆最后一个位置
	/**
	 * 当前用户的所有车辆信息登陆事件
	 */
	public static final Integer vhcLogin = 2;// 当前用户的-》》》》所有车辆信息登陆
	/**
	 * 回放事件
	 */
	public static final Integer playback = 3;// 回放
	/**
	 * 上传照片事件
	 */
	public static final Integer uploadPictures = 4;// 上传照片
	/**
	 * 标注组信息事件
	 */
	public static final Integer markerGroup = 5;// 标注组信息
	/**
	 * 标注信息事件
	 */
	public static final Integer marker = 6;// 标注信息
	/**
	 * 车辆在线事件
	 */
	public static final Integer vhcOnLine = 7;// 车辆在线
	/**
	 * 添加标注事件
	 */
	public static final Integer addMarker = 8;// 添加标注
	/**
	 * 添加一组标注事件
	 */
	public static final Integer addMarkers = 9;// 添加一组标注
	/**
	 * 删除标注事件
	 */
	public static final Integer delMarkers = 10;// 删除标注
	/**
	 * 删除标注组事件
	 */
	public static final Integer delMarkersGroup = 11;// 删除标注组
	/**
	 * 更新标注事件
	 */
	public static final Integer updateMarker = 12;// 修改单条标注
	/**
	 * 获取标注的照片事件
	 */
	public static final Integer getMarkerPhotos = 13;// 获取标注的照片
	/**
	 * 删除标注的照片事件
	 */
	public static final Integer delMarkersPhoto = 14;// 删除标注的照片
	/**
	 * 获取车辆的照片
	 */
	public static final Integer getVhcPhotos = 15;// 获取车辆的照片
	/**
	 * 删除车辆的照片
	 */
	public static final Integer delVhcPhoto = 16;// 删除车辆的照片
	
	/**
	 * 获取车牌号
	 */
	public static final Integer getVhc = 17;// 获取 车牌号
	/**
	 * 获取车牌颜色
	 */
	public static final Integer getVhcColor = 18;  //获取车牌颜色
	
	/**
	 * 获取车辆类型
	 */
	public static final Integer  getVhcType=19;// 获取 车辆类型   
	/**
	 * 获取车辆 厂家类型
	 */
	public static final Integer  getCJType=20;// 获取 厂家类型
	
	/**
	 * 获取车辆 厂家之外信息 (IMEI,手机号,终端类型)
	 */
	public static final Integer  getVhcData=21;// 获取 厂家之外信息

}
