/*
 * Parses markerGroup elements and the marker elements nested in them into MarkerGroup objects,
 * each holding its own Marker list. A markerGroup start tag opens a group and resets the marker
 * list, and marker start tags append to that list. The closing markerGroup tag attaches the list
 * and adds the finished group, so groups appear in the order they close.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Marker;
import cn.lantaria.pojo.MarkerGroup;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 标注分组信息
 */
public class XMLMarkerGroupHandler extends DefaultHandler {

	private MarkerGroup markerGroup;

	private List<Marker> markers;

	private List<MarkerGroup> groups;

	public List<MarkerGroup> getGroups() {
		return groups;
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("markerGroup".equals(localName)) {
			// Groups are added only here, at the end tag, so a group with no marker children still
			// gets an empty list rather than null.
			markerGroup.setList(markers);
			groups.add(markerGroup);
		}
		super.endElement(uri, localName, qName);
	}

	public void startDocument() throws SAXException {
		groups = new ArrayList<MarkerGroup>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("markerGroup".equals(localName)) {
			markerGroup = new MarkerGroup();
			// 解析属性
			String id = attributes.getValue("id");
			if (id != null)
				markerGroup.setId(Integer.parseInt(id));
			if (attributes.getValue("name") != null)
				markerGroup.setName(attributes.getValue("name"));
			// type and op are parsed as integers on both groups and markers, with op stored as
			// operate; a non-numeric value throws NumberFormatException.
			if (attributes.getValue("type") != null)
				markerGroup.setType(Integer.parseInt(attributes.getValue("type")));
			String operate = attributes.getValue("op");
			if (operate != null)
				markerGroup.setOperate(Integer.parseInt(operate));
			markers = new ArrayList<Marker>();
		}
		if ("marker".equals(localName)) {
			Marker marker = new Marker();
			if (attributes.getValue("id") != null)
				marker.setId(Integer.parseInt(attributes.getValue("id")));
			if (attributes.getValue("name") != null)
				marker.setName(attributes.getValue("name"));
			if (attributes.getValue("type") != null)
				marker.setType(Integer.parseInt(attributes.getValue("type")));
			String operate = attributes.getValue("op");
			if (operate != null)
				marker.setOperate(Integer.parseInt(operate));
			markers.add(marker);
		}
		super.startElement(uri, localName, qName, attributes);

	}

}
