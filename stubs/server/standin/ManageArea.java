/*
 * Stand-in for the platform's vehicle management: GPS event 17 (the vehicles, groups and clients a
 * user manages) and the report server's add, update and delete actions for clients and groups and
 * the delete of a vehicle (/synthReports/mobile_to_synth/mobileTosynthAction_*.action, on every host
 * name). The real servers command the terminals in the vehicles; they are not rebuilt here.
 *
 * 替身：车辆管理。事件17按用户的分组列出车辆、分组、客户；报表服务器的增、改、删改变内存中的状态。
 */
package standin;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ManageArea implements PlatformServer.PathHandler, PlatformServer.GpsHandler {

	static final String ACTION = "/synthReports/mobile_to_synth/mobileTosynthAction_";
	static final String ADD = ACTION + "add.action";
	static final String UPDATE = ACTION + "update.action";
	static final String DEL = ACTION + "del.action";

	static void register() {
		ManageArea area = new ManageArea();
		PlatformServer.gps(17, area);
		PlatformServer.path(ADD, area);
		PlatformServer.path(UPDATE, area);
		PlatformServer.path(DEL, area);
	}

	// ------------------------------------------------------------ event 17: 17&类型&用户id

	public String reply(String[] p, PlatformServer.Request request) throws Exception {
		JSONObject user = PlatformServer.find("users", "id", p[2].trim());
		if (user == null) {
			return new JSONObject().put("success", 0).toString();
		}
		StringBuilder xml = new StringBuilder();
		int type = Integer.parseInt(p[1].trim());
		if (type == 0) {
			// 车辆：一辆车在几个分组里就有几条记录，各带 gid、gname
			JSONArray vehicles = PlatformServer.list("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				JSONObject v = vehicles.getJSONObject(i);
				JSONArray vg = v.optJSONArray("groups");
				for (int j = 0; vg != null && j < vg.length(); j++) {
					JSONObject g = managed(user, vg.get(j));
					if (g != null) {
						JSONObject attrs = new JSONObject(v.toString());
						attrs.put("gid", g.get("id")).put("gname", g.optString("name"));
						xml.append(PlatformServer.element("vhc", attrs, null));
					}
				}
			}
		} else if (type == 1) {
			JSONArray groups = PlatformServer.list("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = managed(user, groups.getJSONObject(i).get("id"));
				if (g != null) {
					JSONObject attrs = new JSONObject(g.toString());
					JSONObject client = PlatformServer.find("clients", "id", g.opt("cid"));
					if (client != null) {
						attrs.put("cname", client.optString("compyname"));
					}
					xml.append(PlatformServer.element("vhcGroup", attrs, null));
				}
			}
		} else {
			JSONArray clients = PlatformServer.list("clients");
			for (int i = 0; i < clients.length(); i++) {
				JSONObject c = clients.getJSONObject(i);
				JSONObject attrs = new JSONObject().put("id", c.get("id")).put("name", c.optString("compyname"))
						.put("phone", c.optString("phone")).put("officeAddr", c.optString("officeaddrs"));
				xml.append(PlatformServer.element("vhcClient", attrs, null));
			}
		}
		return PlatformServer.ok("<root>" + xml + "</root>").toString();
	}

	/** The group of that id when it is one of the user's groups, else null. */
	private JSONObject managed(JSONObject user, Object groupId) throws Exception {
		if (!PlatformServer.has(user.optJSONArray("groups"), groupId)) {
			return null;
		}
		return PlatformServer.find("groups", "id", groupId);
	}

	// ------------------------------------------------------------ report server: tableName decides

	/** Null for what is not a client or group (add, update) or a client, group or vehicle (delete). */
	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		String table = PlatformServer.field(form, "tableName");
		boolean del = path.equals(DEL);
		if (!"client".equals(table) && !"group".equals(table) && !(del && "vehicle".equals(table))) {
			return null;
		}
		String prefix = "vehicle".equals(table) ? "vehicel." : table + ".";
		String list = "client".equals(table) ? "clients" : table + "s";
		if (path.equals(ADD)) {
			JSONObject o = new JSONObject().put("id", nextId(list));
			fill(table, o, form);
			PlatformServer.list(list).put(o);
			if ("group".equals(table)) {
				// 没有会话：新分组交给每个管理用户
				JSONArray users = PlatformServer.list("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject u = users.getJSONObject(i);
					if (u.optInt("userType") > 0) {
						if (u.optJSONArray("groups") == null) {
							u.put("groups", new JSONArray());
						}
						u.getJSONArray("groups").put(o.get("id"));
					}
				}
			}
			return done("添加成功");
		}
		String id = PlatformServer.field(form, prefix + "id");
		JSONObject o = PlatformServer.find(list, "id", id == null ? "" : id.trim());
		if (o == null) {
			return PlatformServer.Reply.json(new JSONObject().put("flag", false).put("msg", "记录不存在"));
		}
		if (!del) {
			fill(table, o, form);
			return done("修改成功");
		}
		remove(list, o.get("id"));
		if ("group".equals(table)) {
			dropFrom("users", "groups", o.get("id"));
			dropFrom("vehicles", "groups", o.get("id"));
		} else if ("vehicle".equals(table)) {
			dropFrom("users", "vehicles", o.get("id"));
		}
		return done("删除成功");
	}

	/** The fields as the app posts them, kept under the names the lists read. */
	private void fill(String table, JSONObject o, List<String[]> form) throws Exception {
		if ("client".equals(table)) {
			o.put("compyname", PlatformServer.field(form, "client.compyname"));
			o.put("phone", PlatformServer.field(form, "client.phone"));
			o.put("officeaddrs", PlatformServer.field(form, "client.officeaddrs"));
		} else {
			o.put("name", PlatformServer.field(form, "group.groupName"));
			o.put("cid", Integer.parseInt(PlatformServer.field(form, "userId").trim()));
			o.put("userCount", PlatformServer.field(form, "group.userCount"));
			o.put("vhcCount", PlatformServer.field(form, "group.vhcCount"));
		}
	}

	private PlatformServer.Reply done(String msg) throws Exception {
		return PlatformServer.Reply.json(new JSONObject().put("flag", true).put("msg", msg));
	}

	private int nextId(String list) throws Exception {
		int max = 0;
		JSONArray a = PlatformServer.list(list);
		for (int i = 0; i < a.length(); i++) {
			max = Math.max(max, a.getJSONObject(i).getInt("id"));
		}
		return max + 1;
	}

	private void remove(String list, Object id) throws Exception {
		JSONArray a = PlatformServer.list(list);
		for (int i = a.length() - 1; i >= 0; i--) {
			if (String.valueOf(a.getJSONObject(i).get("id")).equals(String.valueOf(id))) {
				a.remove(i);
			}
		}
	}

	/** Takes the id out of the named array of every record of the list. */
	private void dropFrom(String list, String key, Object id) throws Exception {
		JSONArray a = PlatformServer.list(list);
		for (int i = 0; i < a.length(); i++) {
			JSONArray ids = a.getJSONObject(i).optJSONArray(key);
			for (int j = ids == null ? -1 : ids.length() - 1; j >= 0; j--) {
				if (String.valueOf(ids.get(j)).equals(String.valueOf(id))) {
					ids.remove(j);
				}
			}
		}
	}
}
