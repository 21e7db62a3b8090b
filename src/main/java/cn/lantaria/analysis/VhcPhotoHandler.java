/*
 * Turns each vhcPhoto element of a parsed XML document into a VhcPhoto, filling id, vhcId, path,
 * subpath and the lat/lng coordinates from its attributes. The parser calls startDocument first,
 * which creates the list. getPhotos then hands back all photos in document order.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.VhcPhoto;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 车辆图片信息
 */
public class VhcPhotoHandler extends DefaultHandler {

	public VhcPhotoHandler() {
		super();
	}

	private VhcPhoto photo;
	private List<VhcPhoto> photos;

	public List<VhcPhoto> getPhotos() {
		return photos;
	}

	public void startDocument() throws SAXException {
		photos = new ArrayList<VhcPhoto>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equals("vhcPhoto")) {
			photo = new VhcPhoto();
			String id = attributes.getValue("id");
			// Numeric attributes go through Integer.parseInt and Float.parseFloat, so a value such
			// as "12a" throws NumberFormatException and aborts parsing; a missing attribute just
			// leaves that field unset.
			if (id != null) {
				photo.setId(Integer.parseInt(id));
			}
			String vhcId = attributes.getValue("vhcId");
			if (vhcId != null) {
				photo.setVhcId(Integer.parseInt(vhcId));
			}
			String path = attributes.getValue("path");
			if (path != null) {
				photo.setPath(path);
			}
			String subpath = attributes.getValue("subpath");
			if (subpath != null) {
				photo.setSubPath(subpath);
			}
			String lat = attributes.getValue("lat");
			if (lat != null) {
				photo.setLat(Float.parseFloat(lat));
			}
			String lng = attributes.getValue("lng");
			if (lng != null) {
				photo.setLng(Float.parseFloat(lng));
			}
			photos.add(photo);
		}
		super.startElement(uri, localName, qName, attributes);
	}
}
