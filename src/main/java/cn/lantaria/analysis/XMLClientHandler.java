/*
 * Reads vhcClient elements into Client objects with id, name, phone and office address. They are
 * collected in document order in a list that startDocument recreates on each parse and getClients
 * returns.
 */
package cn.lantaria.analysis;

import cn.lantaria.pojo.Client;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 对xml文件中的客户进行解析
 */
public class XMLClientHandler extends DefaultHandler {
	private List<Client> clients;
	private Client client ;
	@Override
	public void startDocument() throws SAXException {
		clients = new ArrayList<Client>();
		super.startDocument();
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Matches on localName, which a SAX parser fills in when namespace processing is enabled;
		// other elements are passed straight to the default handler.
		if ("vhcClient".equals(localName)) {
			client = new Client();
			
			String id = attributes.getValue("id");
			if (id != null) {
				client.setId(Integer.parseInt(id));
			}
			
			String name = attributes.getValue("name");
			if (name != null) {
				client.setName(name);
			}
			
			String phone = attributes.getValue("phone");
			if (phone != null) {
				client.setPhone(phone);
			}
			
			String officeAddr = attributes.getValue("officeAddr");
			if (officeAddr != null) {
				client.setOfficeAddr(officeAddr);
			}
			
			clients.add(client);
		}
		super.startElement(uri, localName, qName, attributes);
		
	}
	public List<Client> getClients() {
		return clients;
	}
}
