/*
 * Builds a list of Color entries, one per color element, taking its numeric id and ecolor text.
 * The list is created at startDocument and read back through getColors.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Color;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 颜色解析
 */
public class XMLClolorHandler extends DefaultHandler {

	public XMLClolorHandler() {
		super();
	}

	private List<Color> colors;

	private Color color;

	public List<Color> getColors() {
		return colors;
	}

	public void startDocument() throws SAXException {
		colors = new ArrayList<Color>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("color".equals(localName)) {
			color = new Color();
			// 解析属性
			String cid = attributes.getValue("id");
			// A missing id leaves the Color's default id; a non-integer one throws
			// NumberFormatException.
			if (cid != null)
				color.setId(Integer.parseInt(cid));
			String ecolor = attributes.getValue("ecolor");
			if (ecolor != null)
				color.setEcolor(ecolor);
			colors.add(color);
		}
		super.startElement(uri, localName, qName, attributes);

	}
}
