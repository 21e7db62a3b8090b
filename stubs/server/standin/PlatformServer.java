/*
 * Stand-in for the tracking platform's servers: the GPS interface (port 89, 8080 for the photo
 * upload), the report ("synth") server (80, and 443 for the one https address), the statistics and
 * logistics paths, and the UDP receiver of the phone position reports (6767). The real servers
 * command the terminals in the vehicles; they are not rebuilt here. This is a small stand-in that
 * keeps its state in memory, loaded from platform.json, and answers from that state.
 *
 * 替身：追踪平台的服务器（它们指挥车上的终端）。不重建平台，只按内存里的状态作答。
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {

	/** The areas that register handlers, one line each; each has a static void register(). */
	private static final Class<?>[] AREAS = {
		GpsArea.class,
		SynthArea.class,
		StatArea.class,
		ManageArea.class,
		LogisticsArea.class,
		VehicleArea.class,
		MarkerArea.class,
	};

	/** Password of stubs/server/standin.p12 (key and store); the pom passes it as trustStorePassword. */
	static final String KEYSTORE_PASSWORD = "standin";
	static final String GPS_PATH = "/gpsonline/GpsMobileInterface";
	/** The app posts this form GBK-encoded (HttpUtil.postToGBK). */
	static final String FEEDBACK_PATH = "/synthReports/home/homeAction_questionAddi.action";
	private static final String HOST = "127.0.0.1";
	private static final int[] HTTP_PORTS = { 89, 8080, 80 };
	private static final int HTTPS_PORT = 443;
	private static final int UDP_PORT = 6767;

	/** Handler of one GPS interface event; parts are the decoded sid split on '&', parts[0] the event. */
	public interface GpsHandler {
		String reply(String[] parts, Request request) throws Exception;
	}

	/**
	 * Handler of the HTTP paths that start with its prefix; form is name/value pairs in order. A null
	 * reply leaves the request to the handler registered before it on the same prefix.
	 */
	public interface PathHandler {
		Reply reply(String method, String path, Map<String, String> query, List<String[]> form) throws Exception;
	}

	/** What a GPS handler may need besides the parts (the photo upload's body). */
	public static class Request {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final List<String[]> form;
		public final byte[] body;
		public final int port;

		Request(String method, String path, Map<String, String> query, List<String[]> form, byte[] body, int port) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.form = form;
			this.body = body;
			this.port = port;
		}
	}

	public static class Reply {
		public final int status;
		public final String type;
		public final byte[] body;

		public Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(Object json) {
			return new Reply(200, "application/json;charset=UTF-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean started;
	private static JSONObject data;
	private static final Map<Integer, GpsHandler> gpsHandlers = new HashMap<Integer, GpsHandler>();
	private static final Map<String, PathHandler> pathHandlers = new HashMap<String, PathHandler>();
	private static final Map<String, List<String>> received = new HashMap<String, List<String>>();

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}

	/** Loads the data file and starts every listener; a second call does nothing. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			data = load();
			for (Class<?> area : AREAS) {
				area.getDeclaredMethod("register").invoke(null);
			}
			// Threads made by a daemon thread are daemons: the listeners never keep the JVM alive.
			final Exception[] failed = new Exception[1];
			Thread starter = new Thread("standin-start") {
				public void run() {
					try {
						listen();
					} catch (Exception e) {
						failed[0] = e;
					}
				}
			};
			starter.setDaemon(true);
			starter.start();
			starter.join();
			if (failed[0] != null) {
				throw failed[0];
			}
		} catch (Exception e) {
			throw new RuntimeException("stand-in server did not start: " + e, e);
		}
		started = true;
	}

	/** The live state; handlers read and change it. */
	public static synchronized JSONObject data() {
		return data;
	}

	/** Reloads the data file and forgets what was received. */
	public static synchronized void reset() {
		try {
			data = load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (List<String> list : received.values()) {
			list.clear();
		}
	}

	/** The live list of what was received of this kind ("feedback", "udp", ...). */
	public static synchronized List<String> received(String kind) {
		List<String> list = received.get(kind);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<String>());
			received.put(kind, list);
		}
		return list;
	}

	public static synchronized void gps(int event, GpsHandler h) {
		gpsHandlers.put(event, h);
	}

	public static synchronized void path(String pathPrefix, final PathHandler h) {
		final PathHandler before = pathHandlers.get(pathPrefix);
		pathHandlers.put(pathPrefix, before == null ? h : new PathHandler() {
			public Reply reply(String method, String path, Map<String, String> query, List<String[]> form) throws Exception {
				Reply r = h.reply(method, path, query, form);
				return r != null ? r : before.reply(method, path, query, form);
			}
		});
	}

	// ------------------------------------------------------------ helpers for the areas

	/** Whether the array holds the value, compared as text (ids come as numbers or strings). */
	static boolean has(JSONArray a, Object value) throws Exception {
		for (int i = 0; a != null && i < a.length(); i++) {
			if (String.valueOf(a.get(i)).equals(String.valueOf(value))) {
				return true;
			}
		}
		return false;
	}

	/** The array of that name in the state (made empty when absent). */
	static JSONArray list(String name) throws Exception {
		JSONArray a = data.optJSONArray(name);
		if (a == null) {
			a = new JSONArray();
			data.put(name, a);
		}
		return a;
	}

	/** The first object of the array whose key has that value (compared as text), or null. */
	static JSONObject find(String name, String key, Object value) throws Exception {
		JSONArray a = list(name);
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (o.has(key) && String.valueOf(o.get(key)).equals(String.valueOf(value))) {
				return o;
			}
		}
		return null;
	}

	static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** {"success":1,"data":"<Base64 of the UTF-8 XML>"} */
	static JSONObject ok(String xml) throws Exception {
		JSONObject o = new JSONObject();
		o.put("success", 1);
		o.put("data", b64(xml));
		return o;
	}

	/** An XML element whose attributes are the object's plain fields (arrays and objects left out). */
	static String element(String tag, JSONObject o, String inner) {
		StringBuilder sb = new StringBuilder("<").append(tag);
		Iterator<String> keys = o.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			Object v = o.opt(k);
			if (v instanceof JSONArray || v instanceof JSONObject || v == null || v == JSONObject.NULL) {
				continue;
			}
			sb.append(' ').append(k).append("=\"").append(escape(String.valueOf(v))).append('"');
		}
		return inner == null ? sb.append("/>").toString() : sb.append('>').append(inner).append("</").append(tag).append('>').toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The first value of a form field, or null. */
	static String field(List<String[]> form, String name) {
		for (String[] f : form) {
			if (f[0].equals(name)) {
				return f[1];
			}
		}
		return null;
	}

	// ------------------------------------------------------------ listeners

	private static JSONObject load() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
	}

	private static File dataFile() {
		return new File(System.getProperty("standin.data", "stubs/server/platform.json"));
	}

	private static void listen() throws Exception {
		ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-http");
				t.setDaemon(true);
				return t;
			}
		});
		for (int port : HTTP_PORTS) {
			HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
			s.createContext("/", new Dispatch(port));
			s.setExecutor(pool);
			s.start();
		}
		char[] pw = KEYSTORE_PASSWORD.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(new File(dataFile().getAbsoluteFile().getParentFile(), "standin.p12"));
		try {
			ks.load(in, pw);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", new Dispatch(HTTPS_PORT));
		https.setExecutor(pool);
		https.start();

		final DatagramSocket udp = new DatagramSocket(new InetSocketAddress(HOST, UDP_PORT));
		Thread t = new Thread("standin-udp") {
			public void run() {
				byte[] buf = new byte[4096];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						received("udp").add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static class Dispatch implements HttpHandler {
		private final int port;

		Dispatch(int port) {
			this.port = port;
		}

		public void handle(HttpExchange ex) throws IOException {
			Reply reply;
			try {
				byte[] body = readAll(ex.getRequestBody());
				synchronized (PlatformServer.class) {
					reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
							ex.getRequestHeaders().getFirst("Content-Type"), body, port);
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Reply(500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
			ex.getResponseHeaders().set("Content-Type", reply.type);
			boolean empty = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
			ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
			if (!empty) {
				OutputStream out = ex.getResponseBody();
				out.write(reply.body);
			}
			ex.close();
		}
	}

	private static Reply dispatch(String method, String path, String rawQuery, String contentType, byte[] body, int port)
			throws Exception {
		if (GPS_PATH.equals(path)) {
			// The sid is Base64 put in the URL without URL-encoding: taken raw, '+' stays '+'.
			Map<String, String> query = parse(rawQuery, null);
			String[] parts = new String(Base64.getDecoder().decode(query.get("sid").trim()), StandardCharsets.UTF_8).split("&", -1);
			GpsHandler h = gpsHandlers.get(Integer.valueOf(parts[0].trim()));
			if (h == null) {
				return Reply.json("{\"success\":0}");
			}
			return Reply.json(h.reply(parts, new Request(method, path, query, new ArrayList<String[]>(), body, port)));
		}
		String best = null;
		for (String prefix : pathHandlers.keySet()) {
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
				best = prefix;
			}
		}
		String charset = FEEDBACK_PATH.equals(path) ? "GBK" : "UTF-8";
		List<String[]> form = new ArrayList<String[]>();
		if (body.length > 0 && (contentType == null || contentType.contains("x-www-form-urlencoded"))) {
			form = pairs(new String(body, StandardCharsets.ISO_8859_1), charset);
		}
		Reply reply = best == null ? null : pathHandlers.get(best).reply(method, path, parse(rawQuery, charset), form);
		if (reply == null) {
			return new Reply(404, "text/plain;charset=UTF-8", ("no stand-in for " + path).getBytes(StandardCharsets.UTF_8));
		}
		return reply;
	}

	/** Query text to a map; charset null leaves the values as they came. */
	private static Map<String, String> parse(String raw, String charset) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String[] p : pairs(raw, charset)) {
			if (!map.containsKey(p[0])) {
				map.put(p[0], p[1]);
			}
		}
		return map;
	}

	private static List<String[]> pairs(String raw, String charset) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		if (raw == null) {
			return list;
		}
		for (String pair : raw.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (charset != null) {
				name = URLDecoder.decode(name, charset);
				value = URLDecoder.decode(value, charset);
			}
			list.add(new String[] { name, value });
		}
		return list;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
