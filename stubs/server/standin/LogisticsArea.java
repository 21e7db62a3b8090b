/*
 * Stand-in for the logistics server (/g_wuliu/interface/..., port 89): the board of freight
 * notices, read page by page (nailFind, signed with md5("exlivewlinfo"+userID+pageSize)) and added
 * to (issuedGoods), kept in PlatformServer's state under "notices", newest first. The real platform
 * commands the terminals in the vehicles; it is not rebuilt here.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class LogisticsArea implements PlatformServer.PathHandler {

	static void register() {
		PlatformServer.path("/g_wuliu/interface/", new LogisticsArea());
	}

	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		if (path.endsWith("interfaceAction_nailFind.action")) {
			return PlatformServer.Reply.json(page(form));
		}
		if (path.endsWith("interfaceAction_issuedGoods.action")) {
			return PlatformServer.Reply.json(new JSONObject().put("result", issue(form)));
		}
		return new PlatformServer.Reply(404, "text/plain;charset=UTF-8", new byte[0]);
	}

	/** {"wlinfo":{"total":pages,"info":[...]}}; a wrong token gets an empty wlinfo. */
	private JSONObject page(List<String[]> form) throws Exception {
		String user = PlatformServer.field(form, "userID");
		String size = PlatformServer.field(form, "pageSize");
		String md5 = PlatformServer.field(form, "md5");
		if (user == null || size == null || md5 == null || !md5.equals(PlatformServer.md5("exlivewlinfo" + user + size))) {
			return new JSONObject().put("wlinfo", "");
		}
		int pageSize = Integer.parseInt(size);
		int page = Integer.parseInt(PlatformServer.field(form, "currPage"));
		JSONArray notices = PlatformServer.list("notices");
		JSONArray info = new JSONArray();
		for (int i = (page - 1) * pageSize; i >= 0 && i < notices.length() && i < page * pageSize; i++) {
			info.put(notices.getJSONObject(i));
		}
		int total = (notices.length() + pageSize - 1) / pageSize;
		return new JSONObject().put("wlinfo", new JSONObject().put("total", total).put("info", info));
	}

	/** Puts the notice first on the board; false when a field is missing. */
	private boolean issue(List<String[]> form) throws Exception {
		String[] names = { "codeCity", "startCity", "endCity", "userName", "company", "telphone", "content" };
		for (String n : names) {
			String v = PlatformServer.field(form, n);
			if (v == null || v.trim().length() == 0) {
				return false;
			}
		}
		JSONObject notice = new JSONObject();
		notice.put("addTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		notice.put("codeCity", PlatformServer.field(form, "codeCity"));
		notice.put("startCity", PlatformServer.field(form, "startCity"));
		notice.put("stopCity", PlatformServer.field(form, "endCity"));
		notice.put("userName", PlatformServer.field(form, "userName"));
		notice.put("company", PlatformServer.field(form, "company"));
		notice.put("tel", PlatformServer.field(form, "telphone"));
		notice.put("content", PlatformServer.field(form, "content"));
		JSONArray notices = PlatformServer.list("notices");
		JSONArray added = new JSONArray().put(notice);
		for (int i = 0; i < notices.length(); i++) {
			added.put(notices.get(i));
		}
		PlatformServer.data().put("notices", added);
		return true;
	}
}
