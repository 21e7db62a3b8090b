/*
 * Converts each vhc element of a parsed document into a Vehicle carrying position, state,
 * grouping, colour, device, driver, image, ACC, fuel and distance data, and collects them in
 * document order. startDocument creates the list, startElement fills it, and getVehicles returns
 * it after parsing. setVehicles can swap the list, but the next parse replaces it again at
 * startDocument. While parsing, each vhc element also writes one line of its id, name, cstate,
 * sim, gprs, distance and totalDistance values to standard output.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 车辆信息
 *
 */
public class XMLVHCHandler extends DefaultHandler {
	public XMLVHCHandler() {
		super();
	}
	
	public List<Vehicle> getVehicles() {
		return vehicles;
	}

	/**
	 * Null until a parse starts or setVehicles is called.
	 */
	private List<Vehicle> vehicles;

	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}

	public void startDocument() throws SAXException {
		 vehicles = new ArrayList<Vehicle>();
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("vhc".equals(localName)) {
			Vehicle vehicle = new Vehicle();
			// 解析属性
			String id = attributes.getValue("id");
			// new Integer parses the same way as Integer.parseInt, so a non-numeric id throws
			// NumberFormatException and stops the parse.
			if (id != null) vehicle.setId(new Integer(id));
			// The console output uses raw attribute values, so missing attributes print as null;
			// the println after totalDistance ends each vehicle's line.
			System.out.print("id:"+attributes.getValue("id"));
			if(attributes.getValue("name") != null) vehicle.setName(attributes.getValue("name"));
			System.out.print(",name:"+attributes.getValue("name"));
			if(attributes.getValue("recvtime") != null ) vehicle.setRecvtime(attributes.getValue("recvtime"));
			// Coordinates come in two pairs, lat/lng and lat_xz/lng_xz, each stored separately.
			// All are parsed as float, and a malformed value throws NumberFormatException.
			if(attributes.getValue("lat") != null) vehicle.setLat(Float.parseFloat(attributes.getValue("lat")));
			if(attributes.getValue("lat_xz") != null) vehicle.setLat_xz(Float.parseFloat(attributes.getValue("lat_xz")));
			if(attributes.getValue("lng") != null) vehicle.setLng(Float.parseFloat(attributes.getValue("lng")));
			if(attributes.getValue("lng_xz") != null) vehicle.setLng_xz(Float.parseFloat(attributes.getValue("lng_xz")));
			if(attributes.getValue("cstate") != null) vehicle.setCstate(attributes.getValue("cstate"));
			System.out.print(",cstate:"+attributes.getValue("cstate"));
			if(attributes.getValue("veo") != null) vehicle.setVeo(Float.parseFloat(attributes.getValue("veo")));
			if(attributes.getValue("direct") != null) vehicle.setDirect(Integer.parseInt(attributes.getValue("direct")));
			if(attributes.getValue("temperature") != null) vehicle.setTemperature(Float.parseFloat(attributes.getValue("temperature")));
			if(attributes.getValue("av") != null) vehicle.setAv(Integer.parseInt(attributes.getValue("av")));
			if(attributes.getValue("posinfo") != null) vehicle.setPosinfo(attributes.getValue("posinfo"));
			if(attributes.getValue("gid") != null) vehicle.setGid(Integer.parseInt(attributes.getValue("gid")));
			
			String gname = attributes.getValue("gname");
			if (gname != null)
				vehicle.setGname(gname);
			String sim = attributes.getValue("sim");
			System.out.print(",sim:"+attributes.getValue("sim"));
			if (sim != null)
				vehicle.setSim(sim);
			String gprs = attributes.getValue("gprs");
			System.out.print(",gprs:"+attributes.getValue("gprs"));
			if (gprs != null)
				vehicle.setGprs(gprs);
			// Colour, mobile and vehicle-type ids are stored as strings, unlike gid, so
			// non-numeric values pass through unchanged.
			String colorId = attributes.getValue("colorId");
			if (colorId != null)
				vehicle.setColorId(colorId);
			String colorName = attributes.getValue("colorName");
			if (colorName != null)
				vehicle.setColorName(colorName);
			String mobileId = attributes.getValue("mobileId");
			if (mobileId != null)
				vehicle.setMobileId(mobileId);
			String mobileName = attributes.getValue("mobileName");
			if (mobileName != null)
				vehicle.setMobileName(mobileName);
			String vhctypeId = attributes.getValue("vhctypeId");
			if (vhctypeId != null)
				vehicle.setVhctypeId(vhctypeId);
			String vhctypeName = attributes.getValue("vhctypeName");
			if (vhctypeName != null)
				vehicle.setVhctypeName(vhctypeName);
			
			String driverName = attributes.getValue("driverName");
			if (driverName != null)
				vehicle.setDriverName(driverName);
			
			String vhcImg = attributes.getValue("vhcImg");
			if (vhcImg != null)
				vehicle.setVhcImg(vhcImg);
			
			String driverImg = attributes.getValue("driverImg");
			if (driverImg != null)
				vehicle.setDriverImg(driverImg);
			String acc = attributes.getValue("acc");
			if (acc!= null)
				vehicle.setAcc(acc);
			
			String acc2 = attributes.getValue("acc2");
			if (acc2!= null)
				vehicle.setAcc2(acc2);
			
			// Double.valueOf throws NumberFormatException for an empty or non-numeric oil value,
			// unlike the distance fields below.
			String oil = attributes.getValue("oil");
			if (oil!= null)
				vehicle.setOil(Double.valueOf(oil));
			
			// distance is handled leniently. An empty or blank value gives 0.0, and "12.5" gives
			// 12.5. For "abc" the NumberFormatException is caught, its stack trace printed, and
			// 0.0 stored.
			if(attributes.getValue("distance") != null ) {
				Float dis = 0.0f;
				String distance = attributes.getValue("distance");
				if(distance != null && !"".equals(distance.trim())){
					try {
						dis = Float.parseFloat(distance);
					} catch (NumberFormatException e) {
						dis = 0.0f;
						e.printStackTrace();
					}
				}
				vehicle.setDistance(dis);
			}
			System.out.print(",distance:"+attributes.getValue("distance"));
			// totalDistance follows the same rules as distance and is stored through
			// setTotaldistance; when the attribute is absent the setter is not called at all.
			if(attributes.getValue("totalDistance") != null ) {
				Float totalDis = 0.0f;
				String totalDistance = attributes.getValue("totalDistance");
				if(totalDistance != null && !"".equals(totalDistance.trim())){
					try {
						totalDis = Float.parseFloat(totalDistance);
					} catch (NumberFormatException e) {
						totalDis = 0.0f;
						e.printStackTrace();
					}
				}
				vehicle.setTotaldistance(totalDis);
			}
			System.out.println(",totalDistance:"+attributes.getValue("totalDistance"));
			// startElement does not call the superclass method, which in DefaultHandler does
			// nothing.
			vehicles.add(vehicle);
		}
	}
}
