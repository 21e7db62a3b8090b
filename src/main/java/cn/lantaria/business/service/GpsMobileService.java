/*
 * Turns vehicle GPS records into map overlay items, and fetches and parses the latest positions.
 * Both addMarker variants pick an icon name from state, speed, report age and heading using
 * getIconState, getDiscriptionInt and getVhcIcon. They resolve that name to a drawable through the
 * Activity stored by setGpsMobileService, build a multi-line info text, and add all items to the
 * overlay in one batch. query sends an encoded request to the static url, and parseXML feeds a
 * response string to a SAX handler. setGpsMobileService and url must be set before the marker and
 * query methods are used.
 */
package cn.lantaria.business.service;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import cn.lantaria.pojo.Vehicle;
import cn.lantaria.pojo.VhcMarker;
import cn.lantaria.ui.MarkerItemOverlay;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.HttpUtil;
import cn.lantaria.util.UtilData;
import cn.lantaria.util.UtilDate;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 车辆GPS信息服务
 * 
 */
public class GpsMobileService {
	/**
	 * Base address that the request path is appended to; query needs it set so that
	 * "GpsMobileInterface" can follow it directly.
	 */
	public static String url;

	/**
	 * Shared by both addMarker overloads to look up drawables; it is null until
	 * setGpsMobileService runs, so those calls fail before then.
	 */
	private static Activity monitor;

	public static void setGpsMobileService(Activity activity) {
		monitor = activity;

	}

	/**
	 * Builds one item per non-null vehicle and adds them with a single addOverlay call; a null or
	 * empty list leaves the overlay untouched even when isRemoveAll is true.
	 */
	public static void addMarker(List<Vehicle> selectVehicles,
			MarkerItemOverlay overlay, int type, boolean isRemoveAll) {
		if (selectVehicles != null && selectVehicles.size() > 0) {
			ArrayList<OverlayItem> tempOverlay = new ArrayList<OverlayItem>();
			if (isRemoveAll) {
				overlay.clear();
			}

			for (int i = 0; i < selectVehicles.size(); i++) {
				Vehicle vhc = selectVehicles.get(i);
				// Fallback icon, kept when any step below throws, e.g. a null speed or heading
				// failing to unbox, or a time that cannot be parsed.
				String iconName = "red_0";
				try {
					int icon = GpsMobileService.getIconState(vhc.getCstate(),
							vhc.getVeo(),
							UtilDate.yyyy_MM_dd_HH_mm_ss(vhc.getRecvtime()));
					iconName = GpsMobileService.getVhcIcon(icon, GpsMobileService
							.getDiscriptionInt(vhc.getDirect()));

				} catch (Exception e) {

				}

				// getIdentifier yields 0 when no drawable of that name exists in package
				// cn.lantaria.
				int resID = monitor.getResources().getIdentifier(iconName,
						"drawable", "cn.lantaria");
				Drawable marker = monitor.getResources().getDrawable(resID);
				// Keeps the intrinsic size but shifts the image by -15, -10 relative to the item's
				// point.
				marker.setBounds(-15, -10,
						marker.getIntrinsicWidth() - 15, marker
								.getIntrinsicHeight() - 10);

				// A null vehicle still reaches the icon lookup above, where its exception is
				// swallowed, but gets no item.
				if (vhc != null) {
					double lat = 0.0f;
					if (vhc.getLat() != null) {
						lat = vhc.getLat().floatValue();
					}
					double lng = 0.0f;

					if (vhc.getLng() != null) {
						lng = vhc.getLng().floatValue();
					}
					// Converts coordinates to microdegrees: latitude 39.9 becomes about
					// 39,900,000, and a null coordinate places the item at 0.
					GeoPoint point = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));

					String msg = "";
					if (vhc.getRecvtime() != null
							&& !"".equals(vhc.getRecvtime().trim())) {
						msg += "时间：" + vhc.getRecvtime() + "\n";
					} else {
						msg += "时间：" + " 无时间信息 " + "\n";
					}

					if (vhc.getVeo() != null) {
						msg += "速度：" + vhc.getVeo() + "\n";
					} else {
						msg += "速度：无速度信息\n";
					}

					// The heading text needs av, direct and veo all present, even though av itself
					// is not shown.
					if (vhc.getAv() != null && vhc.getDirect() != null && vhc.getVeo() != null) {
						msg += "方向："
								+ UtilData.getDiscriptionString(vhc.getDirect()
										.intValue(), vhc.getVeo().floatValue())
								+ "\n";
					} else {
						msg += "方向：无方向信息\n";
					}

					msg += "油量：";
					if (vhc.getOil() != null) {
						msg += vhc.getOil() + "\n";
					} else {
						msg += "\n";
					}

					msg += "温度：";
					if (vhc.getTemperature() != null) {
						msg += vhc.getTemperature() + "\n";
					} else {
						msg += "\n";
					}

					if (vhc.getCstate() != null
							&& !"".equals(vhc.getCstate().trim())) {
						msg += "状态：" + vhc.getCstate() + "\n";
					} else {
						msg += "状态：无状态信息  \n";
					}

					String posinfo = "地址：";
					posinfo += (vhc.getPosinfo() == null || vhc.getPosinfo().trim().equals("")) ? "无位置信息"
							: vhc.getPosinfo().trim();
					msg += posinfo;

					// The title joins name, id and the caller's type with "&"; the info text is
					// the snippet.
					OverlayItem overlayitem = new OverlayItem(point, vhc
							.getName()
							+ "&" + vhc.getId() + "&" + type, msg);
					overlayitem.setMarker(marker);

					// 保存标注信息
					tempOverlay.add(overlayitem);
					// 保存标注信息 end
				}
			}
			overlay.addOverlay(tempOverlay);

		}
	}

	/**
	 * Builds items the same way as the other overload, plus a VhcMarker record per vehicle;
	 * vhcMarkers must be non-null whenever the vehicle list is non-empty.
	 */
	public static void addMarker(List<Vehicle> selectVehicles,
			List<VhcMarker> vhcMarkers, MarkerItemOverlay overlay, int type,
			boolean isRemoveAll) {
		if (selectVehicles != null && selectVehicles.size() > 0) {
			ArrayList<OverlayItem> tempOverlay = new ArrayList<OverlayItem>();
			if (isRemoveAll) {
				vhcMarkers.removeAll(vhcMarkers);
				vhcMarkers.clear();
				overlay.clear();
			}

			for (int i = 0; i < selectVehicles.size(); i++) {
				Vehicle vhc = selectVehicles.get(i);
				String iconName = "red_0";
				try {
					int icon = GpsMobileService.getIconState(vhc.getCstate(),
							vhc.getVeo(),
							UtilDate.yyyy_MM_dd_HH_mm_ss(vhc.getRecvtime()));
					iconName = GpsMobileService.getVhcIcon(icon, GpsMobileService
							.getDiscriptionInt(vhc.getDirect()));

				} catch (Exception e) {

				}

				int resID = monitor.getResources().getIdentifier(iconName,
						"drawable", "cn.lantaria");
				Drawable marker = monitor.getResources().getDrawable(resID);
				marker.setBounds(-15, -10,
						marker.getIntrinsicWidth() - 15, marker
								.getIntrinsicHeight() - 10);

				if (vhc != null) {
					double lat = 0.0f;
					if (vhc.getLat() != null) {
						lat = vhc.getLat().floatValue();
					}
					double lng = 0.0f;

					if (vhc.getLng() != null) {
						lng = vhc.getLng().floatValue();
					}
					GeoPoint point = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));

					String msg = "";
					if (vhc.getRecvtime() != null
							&& !"".equals(vhc.getRecvtime().trim())) {
						msg += "时间：" + vhc.getRecvtime() + "\n";
					} else {
						msg += "时间：" + " 无时间信息 " + "\n";
					}

					if (vhc.getVeo() != null) {
						msg += "速度：" + vhc.getVeo() + "\n";
					} else {
						msg += "速度：无速度信息\n";
					}

					if (vhc.getAv() != null && vhc.getDirect() != null && vhc.getVeo() != null) {
						msg += "方向："
								+ UtilData.getDiscriptionString(vhc.getDirect()
										.intValue(), vhc.getVeo().floatValue())
								+ "\n";
					} else {
						msg += "方向：无方向信息\n";
					}

					msg += "油量：";
					if (vhc.getOil() != null) {
						msg += vhc.getOil() + "\n";
					} else {
						msg += "\n";
					}

					msg += "温度：";
					if (vhc.getTemperature() != null) {
						msg += vhc.getTemperature() + "\n";
					} else {
						msg += "\n";
					}

					if (vhc.getCstate() != null
							&& !"".equals(vhc.getCstate().trim())) {
						msg += "状态：" + vhc.getCstate() + "\n";
					} else {
						msg += "状态：无状态信息  \n";
					}

					String posinfo = "地址：";
					posinfo += (vhc.getPosinfo() == null || vhc.getPosinfo().trim().equals("")) ? "无位置信息"
							: vhc.getPosinfo().trim();
					msg += posinfo;

					OverlayItem overlayitem = new OverlayItem(point, vhc
							.getName()
							+ "&" + vhc.getId() + "&" + type, msg);
					overlayitem.setMarker(marker);

					// 保存标注信息
					tempOverlay.add(overlayitem);
					VhcMarker vm = new VhcMarker();
					vm.setVhcId(vhc.getId());
					vm.setVhcCode(vhc.getName());
					vm.setOverlayItem(overlayitem);
					vm.setMarkerId(resID);
					// 保存标注信息 end
					if (vhc.getLat() != null && vhc.getLat().floatValue() != 0) {
						if (vhc.getLng() != null
								&& vhc.getLng().floatValue() != 0) {
							vhcMarkers.add(vm);
						}

					}
				}
			}
			overlay.addOverlay(tempOverlay);

		}
	}

	/**
	 * The request string is GpsEvent.positionlast, "&", then the id string, Base64-encoded from
	 * UTF-8 bytes and sent as the sid parameter; the response text from HttpUtil is returned as
	 * is.
	 */
	public static String query(String vhcIds) {

		String queryString = GpsEvent.positionlast + "&" + vhcIds;
		try {
			queryString = Base64.encode(queryString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return HttpUtil.queryStringForPost(url
				+ "GpsMobileInterface?sid=" + queryString);

	}

	/**
	 * Parses synchronously; results exist only in the handler's own state.
	 */
	public static void parseXML(String xml, DefaultHandler handler) {
		StringReader read = new StringReader(xml);
		// 创建新的输入源SAX解析器将使用read读取XML数据
		InputSource source = new InputSource(read);
		// 创建一个新的SAXParserFactory实例并返回对象
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try {
			//使用当前配置的工厂参数创建SAXParser的一个新实例。
	        SAXParser sp = spf.newSAXParser();
			//创建一个XMLReader
	        XMLReader xr = sp.getXMLReader();
			//不解析外部实体
	        try {
	        	// Turns off external general and parameter entities where the parser allows it; a
	        	// reader that rejects these features still goes on to parse.
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	        	// 解析器不支持这些特性
	        }
			//设置XMLReader的内容处理器DocumentHandler
	        xr.setContentHandler(handler);
			//开始解析
	        xr.parse(source);
		} catch (ParserConfigurationException e) {
			// Configuration, parse and read errors are printed, not thrown, so the caller cannot
			// tell a failed parse from an empty one, and the handler may hold partial data.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 10 when the report is older than 600000 ms; otherwise the state text takes priority
	 * over speed. For example, state "停车超时" received 2 minutes ago gives 4, a null state with
	 * speed 0.3 gives 1, and speed 0.6 gives 0.
	 */
	public static int getIconState(String state, float veo, Date d) {
		int s = 10;
		long dif = 0;
		if (d != null) {
			dif = new Date().getTime() - d.getTime();
		}
		// A null date counts as recent.
		if (d == null || dif <= 600000) {
			if (state != null) {
				if (state.indexOf("不在线") >= 0 || state.indexOf("掉线") >= 0) {
					s = 2;
				} else if (state.indexOf("停车超时") >= 0) {
					s = 4;
				} else if (state.indexOf("速报警") >= 0) {
					s = 3;
				} else if (veo > 0.5f) {
					s = 0;
				} else {
					s = 1;
				}
				// Text matching here also matched the branch that sets 4, so s becomes 5 only when
				// the state also contains one of the offline texts and s was 2.
				if (s != 4 && s != 3 && state.indexOf("停车超时") >= 0) {
					s = 5;
				}
			} else {
				if (veo > 0.5f) {
					s = 0;
				} else {
					s = 1;
				}
			}
		}
		return s;
	}

	/**
	 * 
	 * @param runstate
	 *            车辆状态
	 * @return 根据状态获取状态图标
	 */
	public static String getVhcIcon(int runstate, int dir) {
		String pngicon;

		int state = runstate;
		// Values above 200 are lowered by 100, e.g. 205 becomes 105, which matches no case below
		// and gives gray.
		if (state > 200) {
			state = state - 100;
		}

		// Colour prefix plus rounded heading forms the drawable name, e.g. state 0 with heading 90
		// gives "green_90"; 6 ignores the heading, and getIconState's 10 falls through to gray.
		if (state == 0) { // 运行
			pngicon = "green_" + dir;
		} else if (state == 1) {
			pngicon = "red_" + dir;
		} else if (state == 2) { // 不在线
			pngicon = "yellow_" + dir;
		} else if (state == 3) { // 超速
			pngicon = "pink_" + dir;
		} else if (state == 4) {
			pngicon = "blue_" + dir;
		} else if (state == 5) {
			pngicon = "gray_" + dir;
		} else if (state == 6) {
			pngicon = "stopalarm";
		} else {
			pngicon = "gray_" + dir;
		}

		return pngicon;
	}

	/**
	 * Rounds a heading down to a multiple of 45 by integer division: 100 gives 90, 359 gives 315
	 * and 45 gives 45; negatives truncate toward zero, so -10 gives 0.
	 */
	public static int getDiscriptionInt(int dir) {
		int discription = 0;

		// 从0~0/从45~0/从90~90/从135~90/从180~180/从225~180/从270~270/从315~270
		discription = (dir / 45) * 45;

		return discription;

	}

}
