/*
 * Stand-in for the app's server, which can't be had here: the SOAP service (R.string.url), the
 * JSON login (R.string.url2 + "/xCord1") and the reverse geocoder (R.string.geocoder_url), all on
 * one port of this machine. Every answer is computed from the request, the clock and the data
 * file (stubs/server/data.txt, read again on each request); ../shared/PROTOCOL.md is its spec.
 * Units drive their route's points in a loop: LEG_MOVE seconds from one point to the next, then
 * a halt of LEG_HALT seconds; a tracker reports every FIX_EVERY seconds while moving.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvavel.busRiderML.v2.ZENVAVELEncrypt;
import com.zenvavel.busRiderML.v2.ZENVAVELTime;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInServer {
	public static final int PORT = 18089;
	static final long EPOCH_2000 = 946684800L;
	static final int LEG_MOVE = 45, LEG_HALT = 75, LEG = LEG_MOVE + LEG_HALT, FIX_EVERY = 15;
	static final String ROW = "\u00bb", ROW2 = "\ufffd";

	private static StandInServer running;
	private final HttpServer server;
	private volatile File dataFile;
	private final Set<Long> sessions = ConcurrentHashMap.newKeySet();
	private final AtomicLong nextSession = new AtomicLong(10000 + System.nanoTime() % 80000);

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/data.txt");
		start(PORT, data);
		System.out.println("Stand-in server on http://localhost:" + PORT + "/ with " + data);
	}

	/** Starts the server once per process; later calls point it at the given data file. */
	public static synchronized StandInServer start(int port, File data) throws IOException {
		if (running == null) {
			running = new StandInServer(port, data);
		}
		running.dataFile = data;
		return running;
	}

	private StandInServer(int port, File data) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
	}

	private final Map<String, Integer> calls = new ConcurrentHashMap<>();

	/** How many times a method was called. */
	public int calls(String method) {
		return calls.getOrDefault(method, 0);
	}

	/** Forgets every session, as a server restart does. */
	public void forgetSessions() {
		sessions.clear();
	}

	static int now() {
		return (int) (System.currentTimeMillis() / 1000 - EPOCH_2000);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			Data data = new Data(dataFile);
			if (path.endsWith("/xCord1")) {
				reply(exchange, 200, "application/json", login(data, new String(body, StandardCharsets.UTF_8)));
			} else if (path.contains("/Locations/")) {
				reply(exchange, 200, "application/json", geocode(data, path.substring(path.lastIndexOf('/') + 1)));
			} else if (path.startsWith("/register")) {
				reply(exchange, 200, "text/html", "<html><body><h1>Register</h1></body></html>");
			} else if ("POST".equals(exchange.getRequestMethod())) {
				soap(exchange, data, body);
			} else {
				reply(exchange, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e));
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String login(Data data, String json) {
		String user = jsonString(json, "u"), password = jsonString(json, "p");
		for (String[] company : data.rows("company")) {
			if (company[2].equals(user) && company[3].equals(password)) {
				long session = nextSession.incrementAndGet();
				sessions.add(session);
				return "{\"d\":\"" + session + "|" + company[1] + "|Logged in|0|\"}";
			}
		}
		return "{\"d\":\"0|0|Not logged in|1|The username or password is not correct.\"}";
	}

	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
	}

	/** The address of the stop nearest to lat,lon. */
	private String geocode(Data data, String latLon) throws IOException {
		String[] point = URLDecoder.decode(latLon, "UTF-8").split(",");
		double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
		String address = "";
		double best = Double.MAX_VALUE;
		for (String[] stop : data.rows("stop")) {
			double d = Math.hypot(Double.parseDouble(stop[5]) - lat, Double.parseDouble(stop[6]) - lon);
			if (d < best) {
				best = d;
				address = stop[7];
			}
		}
		return "{\"resourceSets\":[{\"resources\":[{\"address\":{\"formattedAddress\":\"" + address.replace("\"", "\\\"") + "\"}}]}]}";
	}

	private void soap(HttpExchange exchange, Data data, byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element call = firstElement(firstElement(envelope));
		String method = call.getLocalName();
		Map<String, String> params = new HashMap<>();
		for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				params.put(n.getLocalName(), n.getTextContent());
			}
		}
		calls.merge(method, 1, Integer::sum);
		String result = answer(data, method, params);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + method + "Response xmlns=\"atti.cc\"><" + method + "Result>" + escape(result) + "</" + method + "Result></"
				+ method + "Response></soap:Body></soap:Envelope>";
		reply(exchange, 200, "text/xml", xml);
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element in " + parent.getLocalName());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	String answer(Data data, String method, Map<String, String> p) {
		switch (method) {
		case "BA_gI":
			for (String[] company : data.rows("company")) {
				if (company[1].equals(p.get("iz"))) {
					Map<String, Object> encoded = ZENVAVELEncrypt.encodeUsernameAndPassword(company[2], company[3]);
					return encoded.get("username") + "|" + encoded.get("password") + "|" + encoded.get("key");
				}
			}
			return "";
		case "BA_regLink":
			return "http://localhost:" + server.getAddress().getPort() + "/register?i=" + p.get("i");
		case "uC":
			return sessions.contains(parseLong(p.get("s"))) ? "ok" : "failed";
		case "GetLastModified":
		case "cUList":
			return Integer.toString(data.stamp());
		case "BA_gRt":
			return rows(data.rows("route"), 1, 5, ROW, "-1");
		case "BA_gRtSch":
			return rows(data.rows("schedule"), 1, 7, ROW, "-1");
		case "BA_gRtS":
			return rows(data.rows("stop"), 1, 9, ROW, "-1");
		case "gUList":
			return rows(data.rows("unit"), 1, 6, ROW, "");
		case "gUGrpL":
			return rows(data.rows("group"), 1, 3, ROW2, "");
		case "gULoc":
			return locations(data, p.get("uIDs"));
		case "gUTrk":
			return tracks(data, Integer.parseInt(p.get("uID")), Integer.parseInt(p.get("sDt")), Integer.parseInt(p.get("lastgid")));
		case "gAltHist":
			return alerts(data, p.get("uID"), Integer.parseInt(p.get("sDate")));
		default:
			throw new IllegalArgumentException("unknown method " + method);
		}
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The fields from..to-1 of each row, joined by '|', the rows by the separator; none as given. */
	private static String rows(List<String[]> rows, int from, int to, String separator, String none) {
		if (rows.isEmpty()) {
			return none;
		}
		StringBuilder out = new StringBuilder();
		for (String[] row : rows) {
			out.append(out.length() > 0 ? separator : "").append(String.join("|", java.util.Arrays.copyOfRange(row, from, to)));
		}
		return out.toString();
	}

	private static String locations(Data data, String unitIds) {
		int now = now();
		String[] ids = unitIds.isBlank() ? new String[0] : unitIds.split(",");
		ByteBuffer out = ByteBuffer.allocate(8 + 26 * ids.length).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(now).putInt(ids.length);
		for (String id : ids) {
			Fix fix = data.fixAt(Integer.parseInt(id.trim()), now);
			int halted = fix.speed == 0 ? (now + fix.phase) % LEG - LEG_MOVE : 0;
			out.putInt(fix.unitId).putInt(now).putInt(now - halted).putInt(fix.lon).putInt(fix.lat)
					.putShort((short) fix.speed).put(fix.course).put(new byte[3]);
		}
		return Base64.getEncoder().encodeToString(out.array());
	}

	/** Today's fixes of a unit, taken every FIX_EVERY seconds while it moves and on arrival. */
	private static String tracks(Data data, int unitId, int dayStart, int lastGid) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		String[] unit = data.unit(unitId);
		int phase = unit == null ? 0 : Integer.parseInt(unit[7]);
		for (int t = dayStart - dayStart % FIX_EVERY; unit != null && t <= now(); t += FIX_EVERY) {
			int gid = t / FIX_EVERY;
			if (t < dayStart || gid <= lastGid || (t + phase) % LEG > LEG_MOVE) {
				continue;
			}
			Fix fix = data.fixAt(unitId, t);
			ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
			record.putInt(t).putInt(fix.lon).putInt(fix.lat).putShort((short) fix.speed).put(fix.course).put(new byte[2]).putInt(gid);
			out.write(record.array(), 0, 21);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** Each alert row repeats every <period> seconds from the app's today zero; those from sDate to now. */
	private static String alerts(Data data, String unitId, int since) {
		int now = now();
		int dayStart = ZENVAVELTime.getTodayZero();
		List<String> rows = new ArrayList<>();
		for (String[] alert : data.rows("alert")) {
			int period = Integer.parseInt(alert[2]);
			for (int t = dayStart + period; alert[1].equals(unitId) && t <= now; t += period) {
				if (t >= since) {
					rows.add(t + "|" + alert[4] + "|" + alert[3]);
				}
			}
		}
		return String.join(ROW2, rows);
	}

	static class Fix {
		int unitId, lat, lon, speed, phase;
		byte course;
	}

	/** The data file: one row a line, fields split on '|', the first field naming the row's kind. */
	static class Data {
		private final List<String[]> rows = new ArrayList<>();
		private final long modified;

		Data(File file) throws IOException {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.isBlank() && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
			modified = file.lastModified() / 1000;
		}

		List<String[]> rows(String kind) {
			List<String[]> matched = new ArrayList<>();
			for (String[] row : rows) {
				if (row[0].equals(kind)) {
					matched.add(row);
				}
			}
			return matched;
		}

		/** The data file's last change, in seconds since 2000. */
		int stamp() {
			return (int) (modified - EPOCH_2000);
		}

		String[] unit(int unitId) {
			for (String[] unit : rows("unit")) {
				if (Integer.parseInt(unit[1]) == unitId) {
					return unit;
				}
			}
			return null;
		}

		/** Where the unit is at time t (seconds since 2000) on its route's loop of points. */
		Fix fixAt(int unitId, int t) {
			Fix fix = new Fix();
			fix.unitId = unitId;
			String[] unit = unit(unitId);
			if (unit == null) {
				return fix;
			}
			String[] points = null;
			for (String[] route : rows("route")) {
				if (route[1].equals(unit[6])) {
					points = route[4].split(",");
				}
			}
			fix.phase = Integer.parseInt(unit[7]);
			long time = (long) t + fix.phase;
			int leg = (int) (time / LEG % points.length);
			int into = (int) (time % LEG);
			double[] from = point(points[leg]), to = point(points[(leg + 1) % points.length]);
			double share = Math.min(1.0, into / (double) LEG_MOVE);
			fix.lat = (int) Math.round((from[0] + (to[0] - from[0]) * share) * 1e5);
			fix.lon = (int) Math.round((from[1] + (to[1] - from[1]) * share) * 1e5);
			double dy = (to[0] - from[0]) * 111320, dx = (to[1] - from[1]) * 111320 * Math.cos(Math.toRadians(from[0]));
			double mph = Math.hypot(dx, dy) / LEG_MOVE * 2.23694;
			fix.speed = into < LEG_MOVE ? (int) Math.round(mph * 100) : 0;
			double degrees = (Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360;
			fix.course = (byte) Math.round(degrees * 254 / 360);
			return fix;
		}

		private static double[] point(String latLon) {
			String[] parts = latLon.trim().split(" ");
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
		}
	}
}
