/*
 * Reads mobileType elements into MobileType objects, taking the numeric id and the emobileType
 * attribute as the type text. They are gathered in a list created at startDocument and returned by
 * getTypes.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.MobileType;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 车辆类型
 */
public class XMLMobileTypeHandler extends DefaultHandler {

	public XMLMobileTypeHandler() {
		super();
	}

	/**
	 * Holds the element being built; each object is added to the list at once, so this field only
	 * keeps the last one.
	 */
	private MobileType type;

	private List<MobileType> types;

	public List<MobileType> getTypes() {
		return types;
	}

	public void startDocument() throws SAXException {
		types = new ArrayList<MobileType>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("mobileType".equals(localName)) {
			type = new MobileType();
			// 解析属性
			String id = attributes.getValue("id");
			if (id != null)
				type.setId(Integer.parseInt(id));
			String _type = attributes.getValue("emobileType");
			if (_type != null)
				type.setType(_type);
			types.add(type);
		}
		super.startElement(uri, localName, qName, attributes);

	}
}
