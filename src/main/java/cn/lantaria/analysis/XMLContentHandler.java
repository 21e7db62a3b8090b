/*
 * Parses vhcGroup elements, and the vhc elements nested under them, into Group objects, and the
 * mode passed to the constructor decides how groups are stored. With type 1, each group is added
 * as soon as its start tag is seen, and no vehicle list is attached. With any other type, the
 * group is added at its end tag, carrying the Vehicle list built from its vhc children. The group
 * and vehicles fields carry the open group between callbacks.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Group;
import cn.lantaria.pojo.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX的解析
 */
public class XMLContentHandler extends DefaultHandler {

	public List<Group> getGroups() {
		return groups;
	}

	private List<Group> groups;

	private Group group;

	private List<Vehicle> vehicles;

	private int type = -1;

	public XMLContentHandler(int type) {
		this.type = type;
	}

	public void startDocument() throws SAXException {
		groups = new ArrayList<Group>();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("vhcGroup".equals(localName)) {
			group = new Group();
			// 解析属性
			String id = attributes.getValue("id");
			if (id != null)
				group.setId(Integer.parseInt(id));
			String name = attributes.getValue("name");
			if (name != null)
				group.setName(name);
			
			String offline = attributes.getValue("offline");
			if (offline != null)
				group.setOffline(Integer.parseInt(offline));
			String online = attributes.getValue("online");
			if (online != null)
				group.setOnline(Integer.parseInt(online));
			String count = attributes.getValue("count");
			if (count != null)
				group.setCount(Integer.parseInt(count));
			String cid = attributes.getValue("cid");
			if (cid != null)
				group.setCid(Integer.parseInt(cid));
			String cname = attributes.getValue("cname");
			if (cname != null)
				group.setCname(cname);
			String userCount = attributes.getValue("userCount");
			if (userCount != null)
				group.setUserCount(userCount);
			String vhcCount = attributes.getValue("vhcCount");
			if (vhcCount != null)
				group.setVhcCount(vhcCount);
			if (this.type == 1)
			 this.groups.add(group);

			// A new list per group keeps vehicles of one group out of the next; each vhc element
			// appends to whichever list was created last.
			vehicles = new ArrayList<Vehicle>();
		}
		if ("vhc".equals(localName)) {
			Vehicle vehicle = new Vehicle();
			if (attributes.getValue("id") != null)
				vehicle.setId(Integer.parseInt(attributes.getValue("id")));
			if (attributes.getValue("name") != null)
				vehicle.setName(attributes.getValue("name"));
			vehicles.add(vehicle);
			
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Example: with type 0, <vhcGroup id="3"><vhc id="7"/></vhcGroup> yields one Group with id
		// 3 whose list holds one Vehicle with id 7.
		if (this.type != 1) {
			if ("vhcGroup".equals(localName)) {
				group.setList(vehicles);
				groups.add(group);
			}
		}

	}
}
