/*
 * Collects markerPhoto elements from a SAX parse into MarkerPhoto objects. startDocument creates a
 * fresh list, and each markerPhoto start tag becomes one object holding id, markerId, path and
 * subpath. getPhotos returns that list, which is null before any parse.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.MarkerPhoto;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 标注信息处理类
 */
public class MarkerPhotoHandler extends DefaultHandler {

	public MarkerPhotoHandler() {
		super();
	}

	/**
	 * Recreated on each startDocument, so a second parse builds a new list instead of appending to
	 * the old one.
	 */
	private List<MarkerPhoto> photos;

	
	private MarkerPhoto photo;

	public List<MarkerPhoto> getPhotos() {
		return photos;
	}

	public void startDocument() throws SAXException {
		photos = new ArrayList<MarkerPhoto>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("markerPhoto".equals(localName)) {
			photo = new MarkerPhoto();
			// 解析属性
			String pid = attributes.getValue("id");
			if (pid != null)
				photo.setId(Integer.parseInt(pid));
			String markerId = attributes.getValue("markerId");
			if (markerId != null)
				photo.setMarkerId(Integer.parseInt(markerId));
			String path = attributes.getValue("path");
			if (path != null)
				photo.setPath(path);
			String subpath = attributes.getValue("subpath");
			if (subpath != null)
				photo.setSubpath(subpath);
			photos.add(photo);
		}
		super.startElement(uri, localName, qName, attributes);

	}
}
