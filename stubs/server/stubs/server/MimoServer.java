/*
 * Stand-in for the app's REST server (the API root and upload host of MimoServiceConnection and
 * RestClient's sign-in URL), used by the tests and by the start command. It answers the calls in
 * API.md from state the calls build, kept in memory for one run, on 127.0.0.1.
 * com.sun's HttpServer sends only standard reason phrases, so codes 471-476 arrive with an empty one.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MimoServer {
	private static final String BOUNDARY = "--MxHOHF2nJ1l563PQml7eF-va4AlOyy";
	private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final double NEAR_KM = 50;

	static class Acct {
		int id, gender;
		String screen, name, email, pass, token, secret, location, bio, dob, avatar, phone, facebook, code;
		boolean verified;
		Double lat, lon;
		long created = System.currentTimeMillis();
		final Set<Acct> follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
		final Map<String, String> push = new LinkedHashMap<>();
	}

	static class Upd {
		int id;
		Acct user, replyUser;
		Upd replyTo;
		String text, file, location, lat, lon;
		long created = System.currentTimeMillis();
		final List<Acct> likers = new ArrayList<>();
	}

	static class Msg {
		int id;
		Acct from, to;
		String text;
		boolean multi, inDel, outDel;
		long created = System.currentTimeMillis();
	}

	/** An error answer: only the status code reaches the client. */
	static class Fail extends RuntimeException {
		final int code;
		final Object body;
		Fail(int code) { this(code, null); }
		Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
	}

	private final HttpServer http;
	private final SecureRandom rnd = new SecureRandom();
	private final List<Acct> accts = new ArrayList<>();
	private final List<Upd> upds = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private int lastUpd, lastMsg, lastFile;
	private long lastCreated;

	private MimoServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "mimo-server"); t.setDaemon(true); return t; }));
		http.start();
	}

	public static MimoServer start(int port) {
		try {
			return new MimoServer(port);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); }

	/** Sets the settings MimoServiceConnection and RestClient read; call before they load. */
	public void pointAppHere() {
		String root = "http://127.0.0.1:" + port() + "/";
		System.setProperty("mimo.api.root", root + "api/");
		System.setProperty("mimo.upload.root", root + "upload/api/");
		System.setProperty("mimo.signin.url", root + "api/oauth/access_token");
	}

	public static void main(String[] args) throws Exception {
		MimoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.pointAppHere();
		System.out.println(s.port());
		Thread.currentThread().join();
	}

	// Test set-up: no call of the API sets these.
	public synchronized void setVerified(String screenName) { acct(screenName).verified = true; }

	public synchronized void setPhone(String screenName, String phone) { acct(screenName).phone = digits(phone); }

	public synchronized void setFacebookId(String screenName, String id) { acct(screenName).facebook = id; }

	/** An SMS reaching the server's number: "?xn CODE" ties the sender's phone to the account given CODE. */
	public synchronized boolean receiveSms(String fromPhone, String text) {
		String code = text.trim().replaceFirst("^\\?xn\\s+", "");
		for (Acct a : accts)
			if (a.code.equals(code)) {
				a.phone = digits(fromPhone);
				return true;
			}
		return false;
	}

	/** The device id the account's last pushupdate sent, or null. */
	public synchronized String deviceId(String screenName) { return acct(screenName).push.get("deviceid"); }

	// ---- HTTP ----

	private final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();
	private volatile long lastSeen;

	/** True when no call is being answered and none came in for the last ms milliseconds. */
	public boolean quiet(long ms) {
		return busy.get() == 0 && System.currentTimeMillis() - lastSeen >= ms;
	}

	private void handle(HttpExchange ex) throws IOException {
		busy.incrementAndGet();
		lastSeen = System.currentTimeMillis();
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			int code = 200;
			String type = "application/json; charset=utf-8";
			byte[] out;
			if (path.startsWith("/files/")) {
				synchronized (this) { out = files.get(path.substring(7)); }
				if (out == null)
					code = 404;
				type = imageType(out);
			} else {
				Map<String, String> p = new HashMap<>();
				form(ex.getRequestURI().getRawQuery(), p);
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				byte[] media = ct != null && ct.startsWith("multipart/") ? multipart(body, p) : form(new String(body, StandardCharsets.UTF_8), p);
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				Matcher m = TOKEN.matcher(auth == null ? "" : auth);
				String rest = path.replaceFirst("^(/upload)?/api/", "").replaceFirst("\\.json$", "");
				Object r;
				try {
					synchronized (this) { r = route(rest, p, media, m.find() ? m.group(1) : ""); }
				} catch (Fail f) {
					code = f.code;
					r = f.body;
				} catch (RuntimeException e) { // an unreadable parameter
					code = 400;
					r = null;
				}
				if (r instanceof String)
					type = "text/plain; charset=utf-8";
				else if (r != null)
					r = GSON.toJson(r);
				out = r == null ? null : r.toString().getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, out == null || out.length == 0 ? -1 : out.length);
			if (out != null && out.length > 0)
				ex.getResponseBody().write(out);
		} finally {
			ex.close();
			lastSeen = System.currentTimeMillis();
			busy.decrementAndGet();
		}
	}

	private static byte[] form(String s, Map<String, String> p) {
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					p.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return null;
	}

	/** Splits on ServiceConnection's boundary: it closes the body after every text part, so parts are taken one by one. */
	private static byte[] multipart(byte[] body, Map<String, String> p) {
		byte[] media = null;
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(BOUNDARY))) {
			int h = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || h < 0)
				continue;
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, h));
			String v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			byte[] bytes = v.getBytes(StandardCharsets.ISO_8859_1);
			if (!n.find())
				continue;
			if (n.group(1).equals("media"))
				media = bytes;
			else
				p.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
		return media;
	}

	private static String imageType(byte[] b) {
		if (b == null || b.length < 4)
			return "application/octet-stream";
		if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			return "image/gif";
		if (b[0] == 'B' && b[1] == 'M')
			return "image/bmp";
		return (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png" : "application/octet-stream";
	}

	/** Stores an uploaded file under a new name; its extension follows the first bytes. */
	private String store(byte[] b, String prefix) {
		if (b == null || b.length == 0)
			throw new Fail(400);
		String t = imageType(b);
		String name = ++lastFile + "." + (t.startsWith("image/") ? t.substring(6).replace("jpeg", "jpg") : "png");
		files.put(name, b);
		files.put(prefix + name, b);
		return "http://127.0.0.1:" + port() + "/files/" + prefix + name;
	}

	// ---- the calls ----

	private Object route(String path, Map<String, String> p, byte[] media, String token) {
		String[] seg = path.split("/");
		String arg = seg[seg.length - 1];
		String key = seg.length == 3 ? seg[0] + "/" + seg[1] + "/*" : seg[0].equals("favorites") ? "favorites/*" : path;
		Acct me = accts.stream().filter(a -> a.token.equals(token)).findFirst().orElse(null);
		switch (key) {
		case "oauth/access_token": {
			String name = p.getOrDefault("x_auth_username", "");
			for (Acct a : accts)
				if ((a.screen.equalsIgnoreCase(name) || a.email.equalsIgnoreCase(name)) && a.pass.equals(p.get("x_auth_password")))
					return "oauth_token=" + a.token + "&oauth_token_secret=" + a.secret;
			throw new Fail(401, Map.of("error", "Invalid user name or password"));
		}
		case "account/register": {
			checkName(p.get("username"), null);
			checkEmail(p.get("email"));
			String pass = p.getOrDefault("password", "");
			if (pass.length() < 6 || pass.length() > 26)
				throw new Fail(471);
			Acct a = new Acct();
			a.id = accts.size() + 1;
			a.screen = p.get("username");
			a.email = p.get("email").toLowerCase(Locale.US);
			a.pass = pass;
			a.name = p.get("fullname");
			a.gender = num(p.get("gender"), 0);
			a.dob = p.get("dob");
			a.location = p.get("location");
			a.token = secret();
			a.secret = secret();
			a.code = String.format("%06d", rnd.nextInt(1000000));
			accts.add(a);
			return "oauth_token=" + a.token + "&oauth_token_secret=" + a.secret;
		}
		case "account/checkusername":
			checkName(p.get("username"), null);
			return "";
		case "account/checkemail":
			checkEmail(p.get("email"));
			return "";
		case "search":
			return Map.of("results", page(newest(u -> has(u.text, p.get("q"))), p, "rpp").stream().map(u -> hit(u, me)).collect(Collectors.toList()));
		case "searchpeople":
			return users(page(accts.stream().filter(a -> has(a.screen, p.get("q")) || has(a.name, p.get("q"))).collect(Collectors.toList()), p, "rpp"), me);
		case "statuses/hotonmimo": {
			List<Upd> l = newest(u -> true);
			l.sort((a, b) -> score(b) - score(a));
			return tl(page(l, p, "count"), me);
		}
		}
		if (me == null)
			throw new Fail(401);
		switch (key) {
		case "users/show/*":
			return user(acct(arg), me);
		case "account/upload_addr_book": {
			Set<String> emails = csv(p.get("email")), fb = csv(p.get("facebook"));
			Set<String> phones = csv(p.get("phone")).stream().map(MimoServer::digits).collect(Collectors.toSet());
			return users(accts.stream().filter(a -> a != me && (emails.contains(a.email) || phones.contains(a.phone) || fb.contains(a.facebook))).collect(Collectors.toList()), me);
		}
		case "account/update_fullname": me.name = p.get("fullname"); return user(me, me);
		case "account/update_bio": me.bio = p.get("bio"); return user(me, me);
		case "account/update_location": me.location = p.get("location"); return user(me, me);
		case "account/update_gender": me.gender = num(p.get("gender"), 0); return user(me, me);
		case "account/update_dob": me.dob = p.get("dob"); return user(me, me);
		case "account/update_avatar": me.avatar = store(media, "avatar-"); return user(me, me);
		case "account/update_nickname":
			checkName(p.get("nickname"), me);
			me.screen = p.get("nickname");
			return user(me, me);
		case "statuses/show_fave_users/*":
			return users(upd(arg).likers, me);
		case "statuses/show/*": {
			Upd u = upd(arg);
			return "1".equals(p.get("show_replies")) ? tl(page(newest(r -> r.replyTo == u), p, "size"), me) : status(u, me);
		}
		case "friendships/create/*": {
			Acct a = acct(arg);
			if (a.blocks.contains(me))
				throw new Fail(403);
			me.follows.add(a);
			return user(a, me);
		}
		case "friendships/destroy/*": {
			Acct a = acct(arg);
			me.follows.remove(a);
			return user(a, me);
		}
		case "friendships/exists":
			return acct(p.get("user_a")).follows.contains(acct(p.get("user_b")));
		case "blocks/create/*": {
			Acct a = acct(arg);
			me.blocks.add(a);
			me.follows.remove(a);
			a.follows.remove(me);
			return user(a, me);
		}
		case "blocks/destroy/*": {
			Acct a = acct(arg);
			me.blocks.remove(a);
			return user(a, me);
		}
		case "statuses/user_timeline/*": {
			Acct a = acct(arg);
			return tl(page(newest(u -> u.user == a), p, "size"), me);
		}
		case "statuses/followers/*":
		case "statuses/friends/*": {
			Acct a = acct(arg);
			if (a.blocks.contains(me))
				throw new Fail(404);
			List<Acct> l = seg[1].equals("friends") ? new ArrayList<>(a.follows) : accts.stream().filter(b -> b.follows.contains(a)).collect(Collectors.toList());
			return users(page(l, p, "size"), me);
		}
		case "users/peopleyoumaylike":
			return users(accts.stream().filter(a -> a != me && !me.follows.contains(a) && !me.blocks.contains(a) && !a.blocks.contains(me))
					.sorted((a, b) -> followers(b) - followers(a)).limit(20).collect(Collectors.toList()), me);
		case "users/peoplenearby": {
			Double lat = p.containsKey("lat") ? Double.valueOf(p.get("lat")) : me.lat, lon = p.containsKey("long") ? Double.valueOf(p.get("long")) : me.lon;
			if (lat == null || lon == null)
				return users(List.of(), me);
			return users(accts.stream().filter(a -> a != me && a.lat != null && km(lat, lon, a.lat, a.lon) <= NEAR_KM)
					.sorted((a, b) -> Double.compare(km(lat, lon, a.lat, a.lon), km(lat, lon, b.lat, b.lon))).collect(Collectors.toList()), me);
		}
		case "statuses/celebs_timeline":
			return tl(since(newest(u -> u.user.verified), p), me);
		case "statuses/friends_timeline":
			return tl(since(newest(u -> u.user == me || me.follows.contains(u.user)), p), me);
		case "statuses/replies":
			return tl(page(newest(u -> u.user != me && (u.replyUser == me || mentions(u.text, me.screen))), p, "size"), me);
		case "favorites/*": {
			Acct a = acct(arg);
			return tl(page(newest(u -> u.likers.contains(a)), p, "size"), me);
		}
		case "statuses/update":
		case "upload/uploadAndPost": {
			Upd u = new Upd();
			u.id = ++lastUpd;
			// Clients page by created_at to the second, so each update gets a second of its own.
			u.created = lastCreated = Math.max(u.created, lastCreated + 1000);
			u.user = me;
			u.text = p.get(key.startsWith("upload") ? "message" : "status");
			if (key.startsWith("upload"))
				u.file = store(media, "thumb_65x65-");
			u.location = p.get("location");
			if (p.get("lat") != null && p.get("long") != null) {
				u.lat = p.get("lat");
				u.lon = p.get("long");
				me.lat = Double.valueOf(u.lat);
				me.lon = Double.valueOf(u.lon);
			}
			if (p.containsKey("in_reply_to_status_id")) {
				u.replyTo = findUpd(p.get("in_reply_to_status_id"));
				u.replyUser = u.replyTo != null ? u.replyTo.user : find(p.get("in_reply_to_user_id"));
			}
			upds.add(u);
			return status(u, me);
		}
		case "favorites/create/*": {
			Upd u = upd(arg);
			if (!u.likers.contains(me))
				u.likers.add(me);
			return status(u, me);
		}
		case "statuses/destroy/*": {
			Upd u = upd(arg);
			if (u.user != me)
				throw new Fail(403);
			upds.remove(u);
			return status(u, me);
		}
		case "notifications/pushupdate":
			for (String k : new String[] { "deviceid", "notif_interval", "notif_status" })
				me.push.put(k, p.get(k));
			return me.push;
		case "notifications/showpush":
			return me.push;
		case "direct_messages/new": {
			List<Acct> to = new ArrayList<>();
			for (String n : csv(p.get("user")))
				to.add(acct(n));
			for (Acct a : to)
				if (!a.follows.contains(me))
					throw new Fail(403);
			if (to.isEmpty())
				throw new Fail(404);
			List<Msg> made = new ArrayList<>();
			for (Acct a : to) {
				Msg m = new Msg();
				m.id = ++lastMsg;
				m.from = me;
				m.to = a;
				m.text = p.get("text");
				m.multi = to.size() > 1;
				msgs.add(m);
				made.add(m);
			}
			return message(made.get(0));
		}
		case "direct_messages":
		case "direct_messages/sent": {
			boolean sent = key.endsWith("sent");
			List<Msg> l = msgs.stream().filter(m -> sent ? m.from == me && !m.outDel : m.to == me && !m.inDel).collect(Collectors.toList());
			java.util.Collections.reverse(l);
			return page(l, p, "size").stream().map(this::message).collect(Collectors.toList());
		}
		case "direct_messages/destroy_inbox/*":
		case "direct_messages/destroy_outbox/*": {
			boolean in = seg[1].endsWith("inbox");
			for (Msg m : msgs)
				if (String.valueOf(m.id).equals(arg) && (in ? m.to == me && !m.inDel : m.from == me && !m.outDel)) {
					if (in)
						m.inDel = true;
					else
						m.outDel = true;
					return message(m);
				}
			throw new Fail(404);
		}
		}
		throw new Fail(404);
	}

	// ---- rules ----

	private void checkName(String name, Acct self) {
		if (name == null || !name.matches("[A-Za-z0-9._-]{3,25}"))
			throw new Fail(473);
		Acct a = find(name);
		if (a != null && a != self && a.screen.equalsIgnoreCase(name))
			throw new Fail(474);
	}

	private void checkEmail(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new Fail(472);
		for (Acct a : accts)
			if (a.email.equalsIgnoreCase(email))
				throw new Fail(475);
	}

	private String secret() { return new BigInteger(160, rnd).toString(36); }

	/** By screen name (any case), else by id. */
	private Acct find(String s) {
		if (s == null)
			return null;
		for (Acct a : accts)
			if (a.screen.equalsIgnoreCase(s))
				return a;
		for (Acct a : accts)
			if (String.valueOf(a.id).equals(s))
				return a;
		return null;
	}

	private Acct acct(String s) {
		Acct a = find(s);
		if (a == null)
			throw new Fail(404);
		return a;
	}

	private Upd findUpd(String id) {
		for (Upd u : upds)
			if (String.valueOf(u.id).equals(id))
				return u;
		return null;
	}

	private Upd upd(String id) {
		Upd u = findUpd(id);
		if (u == null)
			throw new Fail(404);
		return u;
	}

	private List<Upd> newest(Predicate<Upd> f) {
		List<Upd> l = upds.stream().filter(f).collect(Collectors.toList());
		java.util.Collections.reverse(l);
		return l;
	}

	/** previous_timestamp keeps older items, greater_than_timestamp newer ones (GMT, to the second); at most 20. */
	private static List<Upd> since(List<Upd> l, Map<String, String> p) {
		Long before = gmt(p.get("previous_timestamp")), after = gmt(p.get("greater_than_timestamp"));
		return l.stream().filter(u -> (before == null || u.created / 1000 < before) && (after == null || u.created / 1000 > after)).limit(20).collect(Collectors.toList());
	}

	private static Long gmt(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			return f.parse(s).getTime() / 1000;
		} catch (Exception e) {
			return null; // "-1" or absent: no bound
		}
	}

	private static <T> List<T> page(List<T> l, Map<String, String> p, String sizeKey) {
		int size = num(p.get(sizeKey), 0) > 0 ? num(p.get(sizeKey), 0) : 20, from = (Math.max(1, num(p.get("page"), 1)) - 1) * size;
		return from >= l.size() ? List.of() : l.subList(from, Math.min(l.size(), from + size));
	}

	private int score(Upd u) { return u.likers.size() + (int) upds.stream().filter(r -> r.replyTo == u).count(); }

	private int followers(Acct a) { return (int) accts.stream().filter(b -> b.follows.contains(a)).count(); }

	private static boolean has(String s, String q) { return s != null && s.toLowerCase(Locale.ROOT).contains(q == null ? "" : q.toLowerCase(Locale.ROOT)); }

	private static boolean mentions(String text, String name) {
		return text != null && Pattern.compile("(?i)(^|[^A-Za-z0-9._-])@" + Pattern.quote(name) + "(?![A-Za-z0-9_-])").matcher(text).find();
	}

	private static Set<String> csv(String s) {
		Set<String> r = new LinkedHashSet<>();
		if (s != null)
			for (String x : s.split(","))
				if (!x.trim().isEmpty())
					r.add(x.trim().toLowerCase(Locale.ROOT));
		return r;
	}

	private static String digits(String s) { return s == null ? null : s.replaceAll("[^0-9]", ""); }

	private static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static double km(double la1, double lo1, double la2, double lo2) {
		double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
		double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dLo / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}

	// ---- answers, with the field names Gson reads on the client ----

	private static String date(long t) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(t));
	}

	private Map<String, Object> user(Acct a, Acct viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", a.id);
		m.put("screen_name", a.screen);
		m.put("name", a.name);
		m.put("location", a.location);
		m.put("description", a.bio == null ? "" : a.bio);
		m.put("dob", a.dob);
		m.put("gender", a.gender);
		m.put("profile_image_url", a.avatar);
		m.put("verified", a.verified);
		m.put("blocked", viewer != null && viewer.blocks.contains(a));
		m.put("protected", false);
		m.put("followers_count", followers(a));
		m.put("friends_count", a.follows.size());
		m.put("statuses_count", (int) upds.stream().filter(u -> u.user == a).count());
		m.put("favourites_count", (int) upds.stream().filter(u -> u.likers.contains(a)).count());
		m.put("created_at", date(a.created));
		m.put("following", viewer != null && viewer.follows.contains(a));
		if (viewer == a)
			m.put("active_code", a.code);
		return m;
	}

	private List<Map<String, Object>> users(List<Acct> l, Acct viewer) {
		return l.stream().map(a -> user(a, viewer)).collect(Collectors.toList());
	}

	private Map<String, Object> status(Upd u, Acct viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", u.id);
		m.put("text", u.text);
		m.put("user", user(u.user, viewer));
		m.put("created_at", date(u.created));
		m.put("FILE_ATTACHMENT", u.file);
		m.put("favorited", u.likers.contains(viewer));
		if (u.replyUser != null) {
			if (u.replyTo != null)
				m.put("in_reply_to_status_id", u.replyTo.id);
			m.put("in_reply_to_user_id", String.valueOf(u.replyUser.id));
			m.put("in_reply_to_screen_name", u.replyUser.screen);
		}
		m.put("source", "api");
		m.put("location", u.location);
		m.put("latitude", u.lat);
		m.put("longitude", u.lon);
		if (!u.likers.isEmpty())
			m.put("liked_by", u.likers.stream().map(a -> a.screen).collect(Collectors.joining(",")));
		m.put("like_cnt", u.likers.size());
		m.put("comment_cnt", (int) upds.stream().filter(r -> r.replyTo == u).count());
		return m;
	}

	private List<Map<String, Object>> tl(List<Upd> l, Acct viewer) {
		return l.stream().map(u -> status(u, viewer)).collect(Collectors.toList());
	}

	private Map<String, Object> hit(Upd u, Acct viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", u.id);
		m.put("text", u.text);
		m.put("created_at", date(u.created));
		m.put("user", user(u.user, viewer));
		m.put("FILE_ATTACHMENT", u.file);
		m.put("favorited", u.likers.contains(viewer));
		if (u.replyUser != null) {
			m.put("to_user_id", u.replyUser.id);
			m.put("to_user", u.replyUser.screen);
		}
		m.put("source", "api");
		return m;
	}

	private Map<String, Object> message(Msg x) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", x.id);
		m.put("sender_id", x.from.id);
		m.put("recipient_id", String.valueOf(x.to.id));
		m.put("text", x.text);
		m.put("created_at", date(x.created));
		m.put("sender_screen_name", x.from.screen);
		m.put("recipient_screen_name", x.to.screen);
		m.put("sender", user(x.from, x.from));
		m.put("recipient", user(x.to, x.from));
		m.put("isMultipleRecipients", x.multi);
		return m;
	}
}
