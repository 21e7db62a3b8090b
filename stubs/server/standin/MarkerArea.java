/*
 * Stand-in for the platform's map points (markers) on the GPS interface (/gpsonline/GpsMobileInterface,
 * port 89; the photo upload also on 8080): marker groups, markers, their photos and vehicle photos,
 * and the image files the photo lists name. Answered from PlatformServer's state ("markerGroups",
 * "markers", "markerPhotos", "vhcPhotos"); an upload is kept as a photo of its marker or vehicle.
 * The real servers command the terminals in the vehicles; they are not rebuilt here.
 *
 * 替身：标注、标注分组、标注和车辆的照片，以及照片文件。
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

class MarkerArea implements PlatformServer.GpsHandler, PlatformServer.PathHandler {

	/** Where the photo files are served; the lists name them under this address. */
	private static final String PHOTOS = "/gpsonline/photos/";
	private static final String PHOTO_HOST = "http://127.0.0.1:89";

	static void register() {
		MarkerArea area = new MarkerArea();
		int[] events = { 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
		for (int e : events) {
			PlatformServer.gps(e, area);
		}
		PlatformServer.path(PHOTOS, area);
	}

	/** The login's opMarkerIds (op 1) or unMarkerIds (other op): the markers of the user's groups. */
	static String markerIds(JSONObject user, boolean operable) throws Exception {
		StringBuilder ids = new StringBuilder();
		JSONArray markers = PlatformServer.list("markers");
		for (int i = 0; i < markers.length(); i++) {
			JSONObject m = markers.getJSONObject(i);
			JSONObject g = PlatformServer.find("markerGroups", "id", m.opt("groupId"));
			if (g != null && g.optInt("user") == user.getInt("id") && (m.optInt("op") == 1) == operable) {
				ids.append(ids.length() == 0 ? "" : ",").append(m.get("id"));
			}
		}
		return ids.toString();
	}

	public String reply(String[] p, PlatformServer.Request request) throws Exception {
		switch (Integer.parseInt(p[0])) {
		case 4: // 上传照片: 4&类型(1标注,0车辆)&id&纬度&经度&距离, 请求体为图片
			return upload(p, request.body);
		case 5: // 标注分组: 5&用户id
			return groups(p[1]).toString();
		case 6: // 标注: 6&可操作的id&只读的id, 或 6&id1,id2,...
			return markers(p[1] + "," + (p.length > 2 ? p[2] : "")).toString();
		case 8: // 添加标注分组: 8&用户id&名称
			JSONObject g = new JSONObject().put("id", nextId("markerGroups")).put("name", p[2]).put("type", 0)
					.put("op", 1).put("user", Integer.parseInt(p[1].trim()));
			PlatformServer.list("markerGroups").put(g);
			return success(1);
		case 9: // 添加标注: 9&名称&用户id&纬度&经度&备注&分组id
			if (PlatformServer.find("markerGroups", "id", p[6].trim()) == null) {
				return success(0);
			}
			PlatformServer.list("markers").put(new JSONObject().put("id", nextId("markers")).put("name", p[1])
					.put("lat", Double.parseDouble(p[3])).put("lng", Double.parseDouble(p[4])).put("icon", "")
					.put("remark", p[5]).put("op", 1).put("groupId", Integer.parseInt(p[6].trim())));
			return success(1);
		case 10: // 删除标注及其照片: 10&id
			removeWhere("markerPhotos", "markerId", p[1]);
			return success(removeWhere("markers", "id", p[1]) ? 1 : 0);
		case 11: // 删除空的标注分组: 11&分组id
			if (PlatformServer.find("markers", "groupId", p[1].trim()) != null) {
				return success(0);
			}
			return success(removeWhere("markerGroups", "id", p[1]) ? 1 : 0);
		case 12: // 修改标注: 12&id&名称&纬度&经度&备注&分组id
			JSONObject m = PlatformServer.find("markers", "id", p[1].trim());
			if (m == null) {
				return success(0);
			}
			m.put("name", p[2]).put("lat", Double.parseDouble(p[3])).put("lng", Double.parseDouble(p[4]))
					.put("remark", p[5]);
			return success(1);
		case 13: // 标注的照片: 13&标注id
			return photos("markerPhotos", "markerPhoto", "markerId", p[1]).toString();
		case 14: // 删除标注的照片: 14&照片id
			return success(removeWhere("markerPhotos", "id", p[1]) ? 1 : 0);
		default: // 15: 车辆的照片: 15&车辆id
			return photos("vhcPhotos", "vhcPhoto", "vhcId", p[1]).toString();
		}
	}

	/** The photo files: <kind>/<id>.png, and <kind>/<id>_s.png for the thumbnail. */
	public PlatformServer.Reply reply(String method, String path, Map<String, String> query, List<String[]> form)
			throws Exception {
		String[] kindAndFile = path.substring(PHOTOS.length()).split("/");
		String name = kindAndFile.length == 2 ? kindAndFile[1].replace(".png", "") : "";
		boolean thumb = name.endsWith("_s");
		JSONObject photo = PlatformServer.find(kindAndFile[0] + "Photos", "id", name.replace("_s", ""));
		if (photo == null) {
			return new PlatformServer.Reply(404, "text/plain;charset=UTF-8", new byte[0]);
		}
		byte[] image = photo.has("image") ? Base64.getDecoder().decode(photo.getString("image"))
				: png(photo.getInt("id"), thumb);
		return new PlatformServer.Reply(200, "image/png", image);
	}

	private String upload(String[] p, byte[] body) throws Exception {
		boolean ofMarker = "1".equals(p[1].trim());
		String owner = p[2].trim();
		if (PlatformServer.find(ofMarker ? "markers" : "vehicles", "id", owner) == null) {
			return success(0);
		}
		String list = ofMarker ? "markerPhotos" : "vhcPhotos";
		JSONObject photo = new JSONObject().put("id", nextId(list)).put(ofMarker ? "markerId" : "vhcId",
				Integer.parseInt(owner));
		photo.put("lat", Double.parseDouble(p[3])).put("lng", Double.parseDouble(p[4]));
		photo.put("image", Base64.getEncoder().encodeToString(body));
		PlatformServer.list(list).put(photo);
		return success(1);
	}

	/** The user's groups, each with the markers whose groupId is the group's. */
	private JSONObject groups(String userId) throws Exception {
		StringBuilder xml = new StringBuilder();
		JSONArray groups = PlatformServer.list("markerGroups");
		JSONArray markers = PlatformServer.list("markers");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			if (!String.valueOf(g.opt("user")).equals(userId.trim())) {
				continue;
			}
			StringBuilder inner = new StringBuilder();
			for (int j = 0; j < markers.length(); j++) {
				JSONObject m = markers.getJSONObject(j);
				if (String.valueOf(m.opt("groupId")).equals(String.valueOf(g.get("id")))) {
					inner.append(PlatformServer.element("marker", new JSONObject().put("id", m.get("id"))
							.put("name", m.get("name")).put("type", 0).put("op", m.get("op")), null));
				}
			}
			JSONObject attrs = new JSONObject().put("id", g.get("id")).put("name", g.get("name"))
					.put("type", g.get("type")).put("op", g.get("op"));
			xml.append(PlatformServer.element("markerGroup", attrs, inner.toString()));
		}
		return PlatformServer.ok("<markerGroups>" + xml + "</markerGroups>");
	}

	/** The markers whose ids are in the comma list, in the state's order. */
	private JSONObject markers(String ids) throws Exception {
		List<String> wanted = new ArrayList<String>();
		for (String id : ids.split(",")) {
			wanted.add(id.trim());
		}
		StringBuilder xml = new StringBuilder();
		JSONArray markers = PlatformServer.list("markers");
		for (int i = 0; i < markers.length(); i++) {
			JSONObject m = markers.getJSONObject(i);
			if (wanted.contains(String.valueOf(m.get("id")))) {
				xml.append(PlatformServer.element("marker", m, null));
			}
		}
		return PlatformServer.ok("<markers>" + xml + "</markers>");
	}

	/** The photos of one owner, naming their image files (path, and subpath for the thumbnail). */
	private JSONObject photos(String list, String tag, String ownerKey, String owner) throws Exception {
		String kind = list.replace("Photos", "");
		StringBuilder xml = new StringBuilder();
		JSONArray photos = PlatformServer.list(list);
		for (int i = 0; i < photos.length(); i++) {
			JSONObject ph = photos.getJSONObject(i);
			if (!String.valueOf(ph.get(ownerKey)).equals(owner.trim())) {
				continue;
			}
			String file = PHOTO_HOST + PHOTOS + kind + "/" + ph.get("id");
			JSONObject attrs = new JSONObject().put("id", ph.get("id")).put(ownerKey, ph.get(ownerKey))
					.put("path", file + ".png").put("subpath", file + "_s.png");
			if (ph.has("lat")) {
				attrs.put("lat", ph.get("lat")).put("lng", ph.get("lng"));
			}
			xml.append(PlatformServer.element(tag, attrs, null));
		}
		return PlatformServer.ok("<photos>" + xml + "</photos>");
	}

	/** A plain picture made in memory: the full image is (100 + id) px wide, the thumbnail 20 + id. */
	private static byte[] png(int id, boolean thumb) throws Exception {
		BufferedImage img = new BufferedImage((thumb ? 20 : 100) + id, thumb ? 12 : 60, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(40 * id % 256, 120, 200).getRGB();
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Removes the objects whose key has that value; true when one was there. */
	private static boolean removeWhere(String name, String key, String value) throws Exception {
		JSONArray a = PlatformServer.list(name);
		boolean removed = false;
		for (int i = a.length() - 1; i >= 0; i--) {
			if (String.valueOf(a.getJSONObject(i).opt(key)).equals(value.trim())) {
				a.remove(i);
				removed = true;
			}
		}
		return removed;
	}

	private static int nextId(String name) throws Exception {
		int max = 0;
		JSONArray a = PlatformServer.list(name);
		for (int i = 0; i < a.length(); i++) {
			max = Math.max(max, a.getJSONObject(i).optInt("id"));
		}
		return max + 1;
	}

	private static String success(int value) {
		return "{\"success\":" + value + "}";
	}
}
