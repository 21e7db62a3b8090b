/*
 * Stand-in for the platform's statistics servlet (/stat/statDataServlet, port 89): the OBD values
 * of a vehicle, from PlatformServer's state. The real servers command the terminals in the
 * vehicles; they are not rebuilt here.
 */
package standin;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class StatArea implements PlatformServer.PathHandler {

	static void register() {
		PlatformServer.path("/stat/statDataServlet", new StatArea());
	}

	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		String type = value("type", query, form);
		JSONObject obd = PlatformServer.find("obd", "vehicleid", value("vehicleid", query, form));
		if (!"obd".equals(type) || obd == null) {
			return PlatformServer.Reply.json(new JSONObject().put("success", false).put("msg", "此车辆没有OBD数据"));
		}
		return PlatformServer.Reply.json(new JSONObject().put("success", true).put("data", obd));
	}

	/** A field of the form, else of the query. */
	private String value(String name, Map<String, String> query, List<String[]> form) {
		String v = PlatformServer.field(form, name);
		return v != null ? v : query.get(name);
	}
}
