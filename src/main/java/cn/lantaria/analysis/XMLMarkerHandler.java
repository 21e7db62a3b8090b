/*
 * Collects flat marker elements into Marker objects carrying id, name, coordinates, icon, remark,
 * operation code and group id. The list is created in startDocument and filled in document order
 * by startElement; endElement only delegates to the default handler.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Marker;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 车辆标注信息
 */
public class XMLMarkerHandler extends DefaultHandler {

	public XMLMarkerHandler() {
		super();
	}

	private List<Marker> markers;

	public List<Marker> getMarkers() {
		return markers;
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
	}

	public void startDocument() throws SAXException {
		markers = new ArrayList<Marker>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("marker".equals(localName)) {
			Marker m = new Marker();
			// 解析属性
			String id = attributes.getValue("id");
			if (id != null)
				m.setId(Integer.parseInt(id));
			String name = attributes.getValue("name");
			if (name != null)
				m.setName(name);
			// lat and lng are stored as float, which keeps about seven significant decimal digits.
			String lat = attributes.getValue("lat");
			if (lat != null) {
				m.setLat(Float.parseFloat(lat));
			}
			String lng = attributes.getValue("lng");
			if (lng != null) {
				m.setLng(Float.parseFloat(lng));
			}
			String icon = attributes.getValue("icon");
			if (icon != null) {
				m.setIcon(icon);
			}
			String remark = attributes.getValue("remark");
			if (remark != null) {
				m.setRemark(remark);
			}
			// Unlike id, op and groupId also skip empty strings, so op="" leaves operate unset
			// instead of throwing NumberFormatException from Integer.parseInt.
			String op = attributes.getValue("op");
			if (op != null && !"".equals(op))
				m.setOperate(Integer.parseInt(op));
			
			String groupId = attributes.getValue("groupId");
			if (groupId != null && !"".equals(groupId))
				m.setGroupId(Integer.parseInt(groupId));
			markers.add(m);
		}
		super.startElement(uri, localName, qName, attributes);

	}

}
