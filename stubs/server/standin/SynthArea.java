/*
 * Stand-in for the platform's report ("synth") server, /synthReports/... on every host name the
 * app uses: the server list, the login that gives a user's permission codes, and the feedback form.
 * The real servers command the terminals in the vehicles; they are not rebuilt here.
 */
package standin;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SynthArea implements PlatformServer.PathHandler {

	static final String SERVERS = "/synthReports/xtgl/fwqglAction_json.action";
	static final String LOGIN = "/synthReports/reports_to_synth/zdyloginAction_autologin.action";

	static void register() {
		SynthArea area = new SynthArea();
		PlatformServer.path(SERVERS, area);
		PlatformServer.path(LOGIN, area);
		PlatformServer.path(PlatformServer.FEEDBACK_PATH, area);
	}

	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		if (path.equals(SERVERS)) {
			// {"topics":[{"id","name","ip"},...]}
			return PlatformServer.Reply.json(new JSONObject().put("topics", PlatformServer.list("servers")));
		}
		if (path.equals(LOGIN)) {
			return PlatformServer.Reply.json(login(PlatformServer.field(form, "puser.userName"),
					PlatformServer.field(form, "puser.userPwd")));
		}
		return PlatformServer.Reply.json(feedback(form));
	}

	/** {"flag":true,"ml":"[{\"id\":code},...]"}: ml is the user's permission codes, as JSON text. */
	private JSONObject login(String name, String password) throws Exception {
		JSONObject user = PlatformServer.find("users", "name", name);
		if (user == null || password == null || !PlatformServer.md5(password).equals(user.getString("md5"))) {
			return new JSONObject().put("flag", false).put("msg", "用户名或密码错误");
		}
		JSONArray ml = new JSONArray();
		JSONArray codes = user.optJSONArray("ml");
		for (int i = 0; codes != null && i < codes.length(); i++) {
			ml.put(new JSONObject().put("id", codes.getInt(i)));
		}
		return new JSONObject().put("flag", true).put("ml", ml.toString()).put("msg", "登录成功");
	}

	/** Kept in received("feedback") as a JSON object of the form fields. */
	private JSONObject feedback(List<String[]> form) throws Exception {
		String title = PlatformServer.field(form, "question.title");
		if (title == null || title.trim().length() == 0) {
			return new JSONObject().put("flag", false).put("msg", "标题必须填写！");
		}
		JSONObject kept = new JSONObject();
		for (String[] f : form) {
			kept.put(f[0], f[1]);
		}
		PlatformServer.received("feedback").add(kept.toString());
		return new JSONObject().put("flag", true).put("msg", "提交成功");
	}
}
