/*
 * Stand-in for the platform's vehicle management: the GPS interface's colours (event 18), vehicle
 * types (19) and terminal types (20); the report server's peripheral and alarm lists (ws.jsp and
 * mobileTosynthAction_ws.action), its vehicle add and update actions (tableName=vehicle) and the
 * pictures they upload, served back from /synthReports/imageUpload/. Vehicles are kept in
 * PlatformServer's "vehicles", pictures (Base64) in "images". The real servers command the
 * terminals in the vehicles; they are not rebuilt here. An add of a plate already held is refused.
 *
 * The add and update actions are shared with the client and group forms (ManageArea): this area
 * answers only tableName=vehicle and passes the rest on (null) to the area registered before it.
 */
package standin;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class VehicleArea implements PlatformServer.GpsHandler, PlatformServer.PathHandler {

	static final String ACTION = "/synthReports/mobile_to_synth/mobileTosynthAction_";
	static final String WS = "/synthReports/mobile_to_synth/ws.jsp";
	static final String IMAGES = "/synthReports/imageUpload/";
	/** The add form carries no colour: the app's own default (VhcAddActivity sets 10). */
	static final int DEFAULT_COLOR = 10;

	static void register() throws Exception {
		VehicleArea area = new VehicleArea();
		PlatformServer.gps(18, area);
		PlatformServer.gps(19, area);
		PlatformServer.gps(20, area);
		PlatformServer.path(ACTION + "add.action", area);
		PlatformServer.path(ACTION + "update.action", area);
		PlatformServer.path(ACTION + "ws.action", area);
		PlatformServer.path(WS, area);
		PlatformServer.path(IMAGES, area);
	}

	public String reply(String[] p, PlatformServer.Request request) throws Exception {
		switch (Integer.parseInt(p[0].trim())) {
		case 18: // 颜色: 18
			return list("color", "colors").toString();
		case 19: // 车辆类型: 19
			return list("vhcType", "vhcTypes").toString();
		default: // 20: 车机类型: 20&用户id
			if (PlatformServer.find("users", "id", p[1].trim()) == null) {
				return new JSONObject().put("success", 0).toString();
			}
			return list("mobileType", "mobileTypes").toString();
		}
	}

	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		if (path.startsWith(IMAGES)) {
			String b64 = images().optString(path.substring(IMAGES.length()), null);
			if (b64 == null) {
				return new PlatformServer.Reply(404, "text/plain;charset=UTF-8", new byte[0]);
			}
			return new PlatformServer.Reply(200, "image/png", Base64.getMimeDecoder().decode(b64));
		}
		if (path.equals(WS)) {
			return PlatformServer.Reply.json(devices("", ""));
		}
		if (path.equals(ACTION + "ws.action")) {
			return PlatformServer.Reply.json(devices(PlatformServer.field(form, "acc"), PlatformServer.field(form, "acc2")));
		}
		boolean add = path.equals(ACTION + "add.action");
		if (!"vehicle".equals(PlatformServer.field(form, "tableName"))) {
			return null;
		}
		JSONObject v;
		if (add) {
			if (PlatformServer.find("vehicles", "name", PlatformServer.field(form, "vehicel.carName")) != null) {
				return PlatformServer.Reply.json(new JSONObject().put("flag", false).put("msg", "车牌号码已存在"));
			}
			v = newVehicle();
		} else {
			v = PlatformServer.find("vehicles", "id", PlatformServer.field(form, "vehicel.id"));
			if (v == null) {
				return PlatformServer.Reply.json(new JSONObject().put("flag", false).put("msg", "车辆不存在"));
			}
		}
		fill(v, form);
		if (add) {
			PlatformServer.list("vehicles").put(v);
		}
		return PlatformServer.Reply.json(new JSONObject().put("flag", true).put("msg", add ? "添加成功" : "修改成功")
				.put("data", v.get("id")));
	}

	/** {"success":1,"data":<r><tag .../>...</r>} of the records of that state list. */
	private JSONObject list(String tag, String name) throws Exception {
		StringBuilder xml = new StringBuilder();
		JSONArray a = PlatformServer.list(name);
		for (int i = 0; i < a.length(); i++) {
			xml.append(PlatformServer.element(tag, a.getJSONObject(i), null));
		}
		return PlatformServer.ok("<r>" + xml + "</r>");
	}

	/**
	 * {"ws":{"ws1":[...],"ws2":[...]},"bj":{"bj1":[...],"bj2":[...]}}, items {"id","value","checked"}:
	 * peripherals checked when their id is in acc, alarms when in acc2 (comma lists of ids).
	 */
	private JSONObject devices(String acc, String acc2) throws Exception {
		JSONObject all = PlatformServer.data().getJSONObject("devices");
		JSONObject ws = new JSONObject();
		JSONObject bj = new JSONObject();
		String[] names = { "ws1", "ws2", "bj1", "bj2" };
		for (String name : names) {
			boolean alarm = name.startsWith("bj");
			String ids = "," + (alarm ? acc2 : acc) + ",";
			JSONArray items = new JSONArray();
			JSONArray a = all.getJSONArray(name);
			for (int i = 0; i < a.length(); i++) {
				JSONObject item = new JSONObject(a.getJSONObject(i).toString());
				items.put(item.put("checked", ids.contains("," + item.get("id") + ",") ? 1 : 0));
			}
			(alarm ? bj : ws).put(name, items);
		}
		return new JSONObject().put("ws", ws).put("bj", bj);
	}

	/** A vehicle whose terminal has not reported yet: the position fields of the others, empty. */
	private JSONObject newVehicle() throws Exception {
		int id = 0;
		JSONArray vs = PlatformServer.list("vehicles");
		for (int i = 0; i < vs.length(); i++) {
			id = Math.max(id, vs.getJSONObject(i).getInt("id"));
		}
		return new JSONObject().put("id", id + 1).put("recvtime", "").put("lat", 0).put("lat_xz", 0).put("lng", 0)
				.put("lng_xz", 0).put("cstate", "不在线").put("veo", 0).put("direct", 0).put("temperature", 0)
				.put("av", 0).put("oil", 0).put("distance", 0).put("totalDistance", 0).put("posinfo", "")
				.put("colorId", DEFAULT_COLOR);
	}

	/** The vehicle form's fields (prefix vehicel.) onto the record; what the form leaves out stays. */
	private void fill(JSONObject v, List<String[]> form) throws Exception {
		set(v, "name", PlatformServer.field(form, "vehicel.carName"));
		set(v, "overduetime", PlatformServer.field(form, "vehicel.overduetime"));
		set(v, "sim", PlatformServer.field(form, "vehicel.sim"));
		set(v, "gprs", PlatformServer.field(form, "vehicel.gprs"));
		set(v, "colorId", PlatformServer.field(form, "vehicel.colorId"));
		set(v, "mobileId", PlatformServer.field(form, "vehicel.mobileId"));
		set(v, "vhctypeId", PlatformServer.field(form, "vehicel.vehicleTypeId"));
		set(v, "driverName", PlatformServer.field(form, "driver.name"));
		v.put("colorName", name("colors", v.opt("colorId"), "ecolor"));
		v.put("mobileName", name("mobileTypes", v.opt("mobileId"), "emobileType"));
		v.put("vhctypeName", name("vhcTypes", v.opt("vhctypeId"), "evhcType"));
		picture(v, "vhcImg", "vhc", PlatformServer.field(form, "vhcfilebase64"), PlatformServer.field(form, "vhcfiletype"));
		picture(v, "driverImg", "driver", PlatformServer.field(form, "drifilebase64"), PlatformServer.field(form, "drifiletype"));
		JSONArray groups = new JSONArray();
		StringBuilder acc = new StringBuilder();
		StringBuilder acc2 = new StringBuilder();
		boolean devices = false;
		for (String[] f : form) {
			if (f[0].equals("goupListPage") && !PlatformServer.has(groups, f[1])) {
				groups.put(Integer.parseInt(f[1]));
			} else if (f[0].startsWith("perListPage") || f[0].startsWith("policeListPage")) {
				StringBuilder sb = f[0].startsWith("per") ? acc : acc2;
				sb.append(sb.length() > 0 ? "," : "").append(f[1]);
				devices = true;
			}
		}
		if (groups.length() > 0) {
			v.put("groups", groups);
		}
		if (devices || !v.has("acc")) {
			v.put("acc", acc.toString()).put("acc2", acc2.toString());
		}
	}

	private void set(JSONObject v, String key, String value) throws Exception {
		if (value != null) {
			v.put(key, value);
		}
	}

	/** The text of the record with that id in a state list, or "". */
	private String name(String list, Object id, String key) throws Exception {
		JSONObject o = id == null ? null : PlatformServer.find(list, "id", id);
		return o == null ? "" : o.optString(key);
	}

	/** Keeps an uploaded picture as <prefix><vehicle id>.<type> and names it in the record. */
	private void picture(JSONObject v, String key, String prefix, String b64, String type) throws Exception {
		if (b64 == null || b64.length() == 0) {
			return;
		}
		String file = prefix + v.get("id") + "." + (type == null ? "png" : type);
		images().put(file, b64);
		v.put(key, file);
	}

	private JSONObject images() throws Exception {
		JSONObject images = PlatformServer.data().optJSONObject("images");
		if (images == null) {
			images = new JSONObject();
			PlatformServer.data().put("images", images);
		}
		return images;
	}
}
