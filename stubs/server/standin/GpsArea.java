/*
 * Stand-in for the platform's GPS interface (/gpsonline/GpsMobileInterface, port 89): logins,
 * vehicle tree, online vehicles, last positions and playback, answered from PlatformServer's state.
 * The real server commands the terminals in the vehicles; it is not rebuilt here.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class GpsArea implements PlatformServer.GpsHandler {

	static void register() {
		GpsArea area = new GpsArea();
		int[] events = { 0, 1, 2, 3, 7, 21 };
		for (int e : events) {
			PlatformServer.gps(e, area);
		}
	}

	public String reply(String[] p, PlatformServer.Request request) throws Exception {
		switch (Integer.parseInt(p[0])) {
		case 0: // 企业登录: 0&用户名&密码的MD5
			return login(p[1], p[2]).toString();
		case 1: // 最后位置: 1&id1,id2,...
			return positions(p[1]).toString();
		case 2: // 个人登录: 2&用户名&密码
			return personal(p[1], p[2]).toString();
		case 3: // 回放: 3&开始时间&结束时间&车辆id&0
			return playback(p[1], p[2], p[3]).toString();
		case 7: // 在线车辆: 登录回复的 onlineData 原样送回
			return online(p[1]).toString();
		default: // 21: 车辆分组树
			return tree(p[1]).toString();
		}
	}

	private JSONObject login(String name, String md5) throws Exception {
		JSONObject user = PlatformServer.find("users", "name", name);
		if (user == null || !md5.equals(user.getString("md5"))) {
			JSONObject o = new JSONObject();
			o.put("success", 0);
			o.put("msg", PlatformServer.b64("用户名或密码错误"));
			return o;
		}
		JSONObject o = PlatformServer.ok(groupTree(user));
		o.put("userid", user.getInt("id"));
		o.put("userType", user.getInt("userType"));
		// 用户标注分组里的标注：可操作的和只读的
		o.put("opMarkerIds", MarkerArea.markerIds(user, true));
		o.put("unMarkerIds", MarkerArea.markerIds(user, false));
		o.put("onlineData", onlineData(user));
		return o;
	}

	private JSONObject personal(String name, String password) throws Exception {
		JSONObject user = PlatformServer.find("users", "name", name);
		if (user == null || !PlatformServer.md5(password).equals(user.getString("md5"))) {
			return new JSONObject().put("success", 0);
		}
		StringBuilder xml = new StringBuilder();
		for (JSONObject v : vehiclesOf(user)) {
			xml.append(PlatformServer.element("vhc", v, null));
		}
		return PlatformServer.ok("<root>" + xml + "</root>");
	}

	private JSONObject positions(String ids) throws Exception {
		StringBuilder xml = new StringBuilder();
		for (String id : ids.split(",")) {
			JSONObject v = PlatformServer.find("vehicles", "id", id.trim());
			if (v != null) {
				xml.append(PlatformServer.element("vhc", v, null));
			}
		}
		return PlatformServer.ok("<root>" + xml + "</root>");
	}

	private JSONObject tree(String userId) throws Exception {
		JSONObject user = PlatformServer.find("users", "id", userId);
		if (user == null) {
			return new JSONObject().put("success", 0);
		}
		return PlatformServer.ok(groupTree(user)).put("onlineData", onlineData(user));
	}

	/** Per group of the user: online, offline and count, with the online vehicles inside. */
	private JSONObject online(String userId) throws Exception {
		JSONObject user = PlatformServer.find("users", "id", userId);
		if (user == null) {
			return new JSONObject().put("success", 0);
		}
		StringBuilder xml = new StringBuilder();
		for (JSONObject g : groupsOf(user)) {
			StringBuilder inner = new StringBuilder();
			for (JSONObject v : vehiclesIn(g)) {
				if (isOnline(v)) {
					inner.append(vhc(v));
				}
			}
			xml.append(PlatformServer.element("vhcGroup", counts(new JSONObject().put("id", g.get("id")), g), inner.toString()));
		}
		return PlatformServer.ok("<root>" + xml + "</root>");
	}

	private JSONObject playback(String from, String to, String vhcId) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d H:m:s");
		Date begin = f.parse(from.trim());
		Date end = f.parse(to.trim());
		JSONArray topics = new JSONArray();
		JSONArray track = PlatformServer.list("track");
		for (int i = 0; i < track.length(); i++) {
			JSONObject point = track.getJSONObject(i);
			Date t = f.parse(point.getString("gpst"));
			if (point.getString("vehicle").equals(vhcId.trim()) && !t.before(begin) && !t.after(end)) {
				JSONObject copy = new JSONObject(point.toString());
				copy.remove("vehicle");
				topics.put(copy);
			}
		}
		return new JSONObject().put("topics", topics);
	}

	/** The tree XMLContentHandler reads: vhcGroup (with counts and client) holding vhc id/name. */
	private String groupTree(JSONObject user) throws Exception {
		StringBuilder xml = new StringBuilder();
		for (JSONObject g : groupsOf(user)) {
			JSONObject attrs = new JSONObject(g.toString());
			JSONObject client = PlatformServer.find("clients", "id", g.opt("cid"));
			if (client != null) {
				attrs.put("cname", client.getString("compyname"));
			}
			StringBuilder inner = new StringBuilder();
			for (JSONObject v : vehiclesIn(g)) {
				inner.append(vhc(v));
			}
			xml.append(PlatformServer.element("vhcGroup", counts(attrs, g), inner.toString()));
		}
		return "<root>" + xml + "</root>";
	}

	/** The sid that event 7 answers with this user's online vehicles. */
	private String onlineData(JSONObject user) throws Exception {
		return PlatformServer.b64("7&" + user.getInt("id"));
	}

	private JSONObject counts(JSONObject attrs, JSONObject group) throws Exception {
		int online = 0;
		List<JSONObject> vs = vehiclesIn(group);
		for (JSONObject v : vs) {
			if (isOnline(v)) {
				online++;
			}
		}
		return attrs.put("online", online).put("offline", vs.size() - online).put("count", vs.size());
	}

	private String vhc(JSONObject v) throws Exception {
		return PlatformServer.element("vhc", new JSONObject().put("id", v.get("id")).put("name", v.get("name")), null);
	}

	/** Offline as the app reads a state (UtilData.getIconState): 不在线 or 掉线. */
	private boolean isOnline(JSONObject v) {
		String state = v.optString("cstate");
		return !state.contains("不在线") && !state.contains("掉线");
	}

	private List<JSONObject> groupsOf(JSONObject user) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray groups = PlatformServer.list("groups");
		for (int i = 0; i < groups.length(); i++) {
			if (PlatformServer.has(user.optJSONArray("groups"), groups.getJSONObject(i).get("id"))) {
				list.add(groups.getJSONObject(i));
			}
		}
		return list;
	}

	private List<JSONObject> vehiclesIn(JSONObject group) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray vehicles = PlatformServer.list("vehicles");
		for (int i = 0; i < vehicles.length(); i++) {
			if (PlatformServer.has(vehicles.getJSONObject(i).optJSONArray("groups"), group.get("id"))) {
				list.add(vehicles.getJSONObject(i));
			}
		}
		return list;
	}

	/** The vehicles of the user's groups and those named in the user's own "vehicles". */
	private List<JSONObject> vehiclesOf(JSONObject user) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray vehicles = PlatformServer.list("vehicles");
		for (int i = 0; i < vehicles.length(); i++) {
			JSONObject v = vehicles.getJSONObject(i);
			boolean mine = PlatformServer.has(user.optJSONArray("vehicles"), v.get("id"));
			JSONArray vg = v.optJSONArray("groups");
			for (int j = 0; vg != null && j < vg.length(); j++) {
				mine |= PlatformServer.has(user.optJSONArray("groups"), vg.get(j));
			}
			if (mine) {
				list.add(v);
			}
		}
		return list;
	}
}
