package com.torrotix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torrotix.network.MCrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's web server (R.string.url_domain and the other addresses in
 * res/values/strings_server.xml), which can't be had. It listens on localhost only and answers each
 * endpoint the app calls, from its own data file (data.txt beside this file) and the placeholder files
 * under www/. Uploads, registered devices and the mail outbox go to a work folder (target/stand-in).
 * Start it by hand: mvn -q -o compile && java -cp target/classes com.torrotix.server.AppServer
 *
 * Requests: ?enc=hex(MCrypt, key = (no + "!@#$%^1234567890")[0..16])&no=n&country=..[&more], as made by
 * SecureNetworkUtil.getURLwithParams; a map of parameters arrives in enc as Common.getEncryptStringFromLinkParams
 * makes it (a URL query string). Replies: {"List":[rows]}, {"Result":{"ret","mesg"}} or '#'-separated text.
 */
public class AppServer {
	public static final int PORT = 18080;
	static final int PAGE = 10;
	static final long DAY = 86400000L;

	final File www, work;
	final long started = System.currentTimeMillis();
	volatile long lastUse = started;
	final Map<String, String> config = new HashMap<>();
	final List<Map<String, String>> emoticons = new ArrayList<>(), curations = new ArrayList<>(), posts = new ArrayList<>();
	final Map<String, String[]> devices = new LinkedHashMap<>(); // imei -> {key, first seen ms, bullets}
	final Map<String, String> members = new LinkedHashMap<>(); // email -> the join line
	final List<String[]> outbox = new ArrayList<>(); // {to, subject, body}

	public AppServer(File dataDir, File workDir) throws IOException {
		www = new File(dataDir, "www");
		work = workDir;
		work.mkdirs();
		for (String line : Files.readAllLines(new File(dataDir, "data.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (line.startsWith("#") || f.length < 2) continue;
			switch (f[0]) {
			case "config": config.put(f[1], f[2]); break;
			case "emoticon": emoticons.add(row(f, "num", "cat", "catname", "code", "file", "descript", "age")); break;
			case "curation": curations.add(row(f, "num", "cat", "title", "link", "bimg", "content", "age")); break;
			case "board": posts.add(row(f, "idx", "no", "subj", "content", "age", "html", "view")); break;
			}
		}
		File saved = new File(work, "devices.txt");
		if (saved.isFile()) {
			for (String line : Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split("\\|");
				if (f.length == 4) devices.put(f[0], new String[] { f[1], f[2], f[3] });
			}
		}
	}

	static Map<String, String> row(String[] f, String... names) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < names.length; i++) m.put(names[i], i + 1 < f.length ? f[i + 1] : "");
		return m;
	}

	/** The data from the folder in torrotix.server.data, what it stores in torrotix.server.work. */
	public AppServer() throws IOException {
		this(new File(System.getProperty("torrotix.server.data", "stubs/com/torrotix/server")),
				new File(System.getProperty("torrotix.server.work", "target/stand-in")));
	}

	/** Binds localhost:port and serves; throws java.net.BindException when the port is taken. */
	public HttpServer serve(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			lastUse = System.currentTimeMillis();
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** When it last had a request (ms). */
	public long lastUse() {
		return lastUse;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new AppServer().serve(port);
		System.out.println("The app's server stand-in listens on http://localhost:" + port + " (Ctrl-C stops it)");
	}

	// ------------------------------------------------------------------ requests

	void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
		String plain = decrypt(q);
		String host = "http://" + ex.getRequestHeaders().getFirst("Host");
		String text;
		switch (path) {
		case "/boardJSON.php": text = board(q, plain); break;
		case "/updateViewCountBoard.php": text = countBoardView(fields(plain)); break;
		case "/getNewBoardCount.php": text = newBoardCount(fields(plain)); break;
		case "/emoticonJSON.php": text = emoticonList(q, host); break;
		case "/getEmoticonByCode.php": text = emoticonByCode(fields(plain), host); break;
		case "/curationJSON.php": text = curationList(q, host); break;
		case "/curation.php": text = curationPage(q); break;
		case "/updateViewCountCuration.php": text = count(fields(plain), "view"); break;
		case "/updateCurationShare.php": text = count(fields(plain), "share"); break;
		case "/register.php": text = register(fields(plain)); break;
		case "/join_member.php": text = join(fields(plain)); break;
		case "/sendMail.php": text = sendMail(q); break;
		case "/outbox.php": text = outboxJson(); break;
		case "/makeEncData.php": text = storeEncData(plain, multipart(type, body)); break;
		case "/share/uploadImage.php": text = storeShareImage(multipart(type, body), host); break;
		case "/share/openUrl.php":
			ex.getResponseHeaders().set("Location", q.getOrDefault("url", "/"));
			reply(ex, 302, "text/plain", new byte[0]);
			return;
		default:
			serveFile(ex, path);
			return;
		}
		reply(ex, 200, text.startsWith("{") ? "application/json; charset=utf-8" : text.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
				text.getBytes(StandardCharsets.UTF_8));
	}

	/** The plaintext of enc, keyed by the no parameter as SecureNetworkUtil.getEncString keys it; "" without enc. */
	public static String decrypt(Map<String, String> q) throws Exception {
		String enc = q.get("enc");
		if (enc == null || enc.isEmpty()) return "";
		String key = (q.getOrDefault("no", "0") + "!@#$%^1234567890").substring(0, 16);
		return new String(new MCrypt(key).decrypt(enc), StandardCharsets.UTF_8);
	}

	/** A Base64 "a#b#c" payload split at '#'. */
	static String[] fields(String base64) {
		try {
			return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8).split("#", -1);
		} catch (IllegalArgumentException e) {
			return new String[] { "" };
		}
	}

	public static Map<String, String> parseQuery(String query) {
		Map<String, String> m = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) return m;
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			try {
				if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			} catch (Exception e) {
				m.put(pair.substring(0, i), pair.substring(i + 1));
			}
		}
		return m;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------ lists

	long rdate(Map<String, String> r) {
		return started - num(r.get("age")) * DAY;
	}

	/** One page of rows (newest first, by number), after the cursor: numbers below no; moredata counts what is left. */
	static String page(List<Map<String, String>> rows, String numKey, int cursor) {
		List<Map<String, String>> after = new ArrayList<>();
		for (Map<String, String> r : rows) if (cursor <= 0 || num(r.get(numKey)) < cursor) after.add(r);
		after.sort((a, b) -> num(b.get(numKey)) - num(a.get(numKey)));
		List<Map<String, String>> out = after.subList(0, Math.min(PAGE, after.size()));
		String more = String.valueOf(after.size() - out.size());
		for (Map<String, String> r : out) r.put("moredata", more);
		return list(out);
	}

	static boolean matches(String search, Map<String, String> r, String... keys) {
		if (search == null || search.isEmpty()) return true;
		for (String k : keys) if (r.get(k).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) return true;
		return false;
	}

	synchronized String board(Map<String, String> q, String imei) {
		if (imei.isEmpty()) return result("FALSE", "no device");
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> p : posts) {
			if (!p.get("idx").equals(q.get("idx"))) continue;
			rows.add(row(new String[] { "", p.get("no"), p.get("subj"), p.get("content"), String.valueOf(rdate(p)), p.get("view"), p.get("html"), "", "" },
					"no", "subj", "content", "rdate", "view", "html", "agent_uid", "agent_ip"));
		}
		return page(rows, "no", num(q.getOrDefault("no", "0")));
	}

	synchronized String emoticonList(Map<String, String> q, String host) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> e : emoticons) {
			if (!matches(q.get("search"), e, "code", "catname", "descript")) continue;
			long ts = rdate(e) + num(e.get("num"));
			rows.add(row(new String[] { "", e.get("num"), e.get("cat"), e.get("catname"), e.get("code"), host + "/images/emoticon/" + e.get("file"),
					e.get("descript"), day(ts), String.valueOf(ts) }, "num", "cat", "catname", "code", "file", "descript", "rdate", "ts"));
		}
		if (rows.isEmpty()) return result("FALSE", "No emoticon found for " + q.get("search"));
		return page(rows, "num", num(q.getOrDefault("no", "0")));
	}

	synchronized String curationList(Map<String, String> q, String host) {
		List<Map<String, String>> rows = new ArrayList<>();
		for (Map<String, String> c : curations) {
			if (!matches(q.get("search"), c, "title", "content")) continue;
			long ts = rdate(c) + num(c.get("num"));
			String link = c.get("link").startsWith("/") ? host + c.get("link") : c.get("link");
			rows.add(row(new String[] { "", c.get("num"), c.get("cat"), day(ts), c.get("title"), link, host + "/images/curation/" + c.get("bimg"),
					c.get("content"), String.valueOf(ts) }, "num", "cat", "rdate", "title", "link", "bimg", "content", "ts"));
		}
		if (rows.isEmpty()) return result("FALSE", "No link found for " + q.get("search"));
		return page(rows, "num", num(q.getOrDefault("no", "0")));
	}

	/** The page a curation link opens. */
	synchronized String curationPage(Map<String, String> q) {
		for (Map<String, String> c : curations) {
			if (c.get("num").equals(q.get("num"))) return "<html><body><h1>" + c.get("title") + "</h1><p>" + c.get("content") + "</p></body></html>";
		}
		return "No such link";
	}

	static String day(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(ms));
	}

	// ------------------------------------------------------------------ counters and look-ups

	Map<String, String> post(String idx, String no) {
		for (Map<String, String> p : posts) if (p.get("idx").equals(idx) && p.get("no").equals(no.trim())) return p;
		return null;
	}

	synchronized String countBoardView(String[] f) {
		Map<String, String> p = f.length < 2 ? null : post(f[0], f[1]);
		if (p == null) return result("FALSE", "No such notice");
		p.put("view", String.valueOf(num(p.get("view")) + 1));
		return result(p.get("view"), "");
	}

	/** ret: how many posts of the board are under 90 days old and not in the read list; mesg: the read list, kept to posts that exist. */
	synchronized String newBoardCount(String[] f) {
		List<String> read = f.length < 2 ? new ArrayList<>() : Arrays.asList(f[1].split(";"));
		List<String> kept = new ArrayList<>();
		int unread = 0;
		for (Map<String, String> p : posts) {
			if (!p.get("idx").equals(f[0])) continue;
			if (read.contains(p.get("no"))) kept.add(p.get("no"));
			else if (rdate(p) >= System.currentTimeMillis() - 90 * DAY) unread++;
		}
		return result(String.valueOf(unread), String.join(";", kept));
	}

	synchronized String emoticonByCode(String[] f, String host) {
		String code = f[f.length - 1].trim();
		for (Map<String, String> e : emoticons) if (e.get("code").equals(code)) return result("TRUE", host + "/images/emoticon/" + e.get("file"));
		return result("FALSE", "");
	}

	synchronized String count(String[] f, String what) {
		for (Map<String, String> c : curations) {
			if (f.length > 1 && c.get("num").equals(f[1].trim())) {
				c.put(what, String.valueOf(num(c.getOrDefault(what, "0")) + 1));
				return result(c.get(what), "");
			}
		}
		return result("FALSE", "No such link");
	}

	// ------------------------------------------------------------------ devices, members, mail

	/** enc: Base64 of email#imei#language#version (Common.addRegisterParams). SUCCESS#key#seconds of the trial left#bullets#max bullets; the device is stored. */
	synchronized String register(String[] f) throws IOException {
		String imei = f.length > 1 ? f[1].trim() : "";
		if (imei.isEmpty() || imei.contains("|")) return "FAIL#no device";
		String[] d = devices.get(imei);
		if (d == null) {
			d = new String[] { UUID.randomUUID().toString().replace("-", "").substring(0, 16), String.valueOf(System.currentTimeMillis()),
					config.getOrDefault("maxbullet", "0") };
			devices.put(imei, d);
			Files.write(new File(work, "devices.txt").toPath(), (imei + "|" + String.join("|", d) + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		long left = (Long.parseLong(d[1]) + num(config.getOrDefault("trialdays", "0")) * DAY - System.currentTimeMillis()) / 1000;
		return "SUCCESS#" + d[0] + "#" + Math.max(0, left) + "#" + d[2] + "#" + config.getOrDefault("maxbullet", "0");
	}

	static boolean isEmail(String s) {
		return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** Queues the mail; the reply starts with "0" when it is accepted. */
	synchronized String sendMail(Map<String, String> q) throws IOException {
		String to = q.getOrDefault("to", "").trim();
		if (!isEmail(to)) return "1 Invalid e-mail address: " + to;
		outbox.add(new String[] { to, q.getOrDefault("subject", ""), q.getOrDefault("body", "") });
		Files.write(new File(work, "outbox.txt").toPath(), ("To: " + to + "\nSubject: " + q.get("subject") + "\n\n" + q.get("body") + "\n\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "0 Mail queued for " + to;
	}

	synchronized String outboxJson() {
		List<Map<String, String>> rows = new ArrayList<>();
		for (String[] m : outbox) rows.add(row(new String[] { "", m[0], m[1], m[2] }, "to", "subject", "body"));
		return list(rows);
	}

	/** imei#phone#email#sex#birth year#auth code#ip#model: saved when the code is the one last mailed to that address. */
	synchronized String join(String[] f) {
		if (f.length < 8) return result("FALSE", "Incomplete member information");
		String email = f[2].trim(), code = f[5].trim();
		if (!isEmail(email)) return result("FALSE", "Invalid e-mail address: " + email);
		String last = null;
		for (String[] m : outbox) if (m[0].equalsIgnoreCase(email)) last = m[2];
		if (last == null || code.isEmpty() || !last.contains(code)) return result("FALSE", "The authentication code does not match");
		members.put(email.toLowerCase(Locale.ROOT), String.join("#", f));
		return result("TRUE", "Welcome, " + email);
	}

	// ------------------------------------------------------------------ uploads and files

	/** enc holds "base64(email)|file name"; the file is kept under encdata/users/ and served back from there. */
	String storeEncData(String plain, Map<String, byte[]> parts) throws IOException {
		String[] f = plain.split("\\|");
		byte[] data = parts.get("userfile");
		if (f.length < 2 || data == null) return "FAIL: no file";
		String user = f[0].isEmpty() ? "guest" : f[0];
		String rel = "encdata/users/" + safe(user) + "/" + safe(f[1]);
		save(rel, data);
		return "SUCCESS:" + rel;
	}

	/** Parts userid and fname (the image): kept under share/images/<userid>/, where R.string.shareImage_url reads it. */
	String storeShareImage(Map<String, byte[]> parts, String host) throws IOException {
		byte[] user = parts.get("userid"), image = parts.get("fname");
		String name = new String(parts.getOrDefault("fname.filename", new byte[0]), StandardCharsets.UTF_8);
		if (user == null || image == null || name.isEmpty()) return "FAIL: no image";
		String rel = "share/images/" + safe(new String(user, StandardCharsets.UTF_8)) + "/" + safe(name);
		save(rel, image);
		return "SUCCESS:" + host + "/" + rel;
	}

	static String safe(String name) {
		return name.trim().replaceAll("[^A-Za-z0-9._=+-]", "_");
	}

	void save(String rel, byte[] data) throws IOException {
		File file = new File(work, rel);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/** Uploaded files first, then the shipped ones under www/. */
	void serveFile(HttpExchange ex, String path) throws IOException {
		if (path.contains("..")) {
			reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		File file = new File(work, path);
		if (!file.isFile()) file = new File(www, path);
		if (!file.isFile()) {
			reply(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String type = path.endsWith(".txt") ? "text/plain; charset=utf-8"
				: data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ? "image/png" : "application/octet-stream";
		reply(ex, 200, type, data);
	}

	/** multipart/form-data parts by name; a file part's name is also given under "<name>.filename". */
	static Map<String, byte[]> multipart(String type, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		int b = type.indexOf("boundary=");
		if (b < 0) return parts;
		byte[] delim = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2;
			int next = indexOf(body, delim, start);
			if (next < 0 || start > body.length) break;
			String part = new String(body, start, next - start, StandardCharsets.ISO_8859_1);
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd > 0) {
				String head = part.substring(0, headEnd);
				byte[] content = Arrays.copyOfRange(body, start + headEnd + 4, Math.max(start + headEnd + 4, next - 2));
				String name = attribute(head, "name");
				if (name != null) {
					parts.put(name, content);
					String file = attribute(head, "filename");
					if (file != null) parts.put(name + ".filename", file.getBytes(StandardCharsets.ISO_8859_1));
				}
			}
			pos = next;
		}
		return parts;
	}

	static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		if (i < 0) i = head.indexOf(";" + key + "=\"");
		if (i < 0) return null;
		int s = i + key.length() + 3;
		return head.substring(s, head.indexOf('"', s));
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ replies

	static String result(String ret, String mesg) {
		return "{\"Result\":{\"ret\":" + quote(ret) + ",\"mesg\":" + quote(mesg) + "}}";
	}

	static String list(List<Map<String, String>> rows) {
		StringBuilder sb = new StringBuilder("{\"List\":[");
		for (Map<String, String> r : rows) {
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "{" : ",{");
			for (Map.Entry<String, String> e : r.entrySet()) {
				if (e.getKey().equals("age")) continue;
				sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
