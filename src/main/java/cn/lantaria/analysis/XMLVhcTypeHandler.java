/*
 * Reads vhcType elements into VhcType objects, taking the numeric id and the evhcType attribute as
 * the type name. They are collected in a list that startDocument creates and getVhcTypes returns.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.VhcType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 客户车辆类型
 */
public class XMLVhcTypeHandler extends DefaultHandler {

	private VhcType vhcType;

	private List<VhcType> vhcTypes;

	public List<VhcType> getVhcTypes() {
		return vhcTypes;
	}

	public void startDocument() throws SAXException {
		vhcTypes = new ArrayList<VhcType>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("vhcType".equals(localName)) {
			vhcType = new VhcType();
			// 解析属性
			String id = attributes.getValue("id");
			// A missing id or evhcType leaves that field unset; a non-integer id throws
			// NumberFormatException.
			if (id != null)
				vhcType.setId(Integer.parseInt(id));
			String _type = attributes.getValue("evhcType");
			if (_type != null)
				vhcType.setVhcType(_type);
			vhcTypes.add(vhcType);
		}
		super.startElement(uri, localName, qName, attributes);

	}

}
