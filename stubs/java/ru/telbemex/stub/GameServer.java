/*
 * Stands in for the game server (server.example and the other *.example hosts of the code, port 19210;
 * stubs/hosts points them at this machine). A small HTTP server on 127.0.0.1:19210 that speaks the
 * client's protocol (client/WGSClient: /start, /lp/<lpid>/<packet_id>, /cmd/<lpid>; /upic/d, /upic/u/<sid>,
 * /crash_report/1). It keeps what the app sends in memory and answers from it; it does not deal, judge or
 * play card games. Tests and the start drive it through the public methods below.
 */
package ru.telbemex.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
	public static final int PORT = 19210;
	/** A long poll is held this long at most (the client reads for 60 s). */
	static final long POLL_HOLD_MS = 25000;
	static final String HOURS = "abcdefghijklmnopqrstuvwx", DAYS = "abcdefg";

	static class User {
		long id;
		String title, lsid, key, device;
		long balance = 1000, earned, maxAward;
		int gamesAll, gamesWin, upicVersion;
		byte[] pic;
		/** The table (challenge id) the user sits at, null in the lobby. */
		String tid;
		int option = 3;
		String hours = HOURS, days = DAYS;
		JSONArray games = new JSONArray().put("poker");
		final Map<Long, Integer> versus = new HashMap<>();
		/** The session the stand-in's own calls act through. */
		Session agent;
		/** Awards: {achievement_id, type (0-3 medals, 4-6 cups), title, description, receive_date}. */
		final JSONArray achievements = new JSONArray();
	}

	static class Session {
		String lpid, sid, loc = "poker"; // the lobby of this build
		User user;
		boolean virtual;
		final List<JSONObject> out = new ArrayList<>();
	}

	/** An open challenge; once full it is the table with the same id. */
	static class Challenge {
		String id, gameId;
		int gt, till, playersCount, suitable;
		long bet, cash, blind;
		final List<User> seats = new ArrayList<>();
		final Set<Long> invited = new HashSet<>();
		long since; // the last change of its seats
		boolean offered; // since then, the call to offline players (state 2) was offered
		// the ordered command stream, per seat: next cmd_num, waitReady not yet answered, commands held back
		int[] cmdNum, waiting;
		List<List<JSONObject>> held;
	}

	static class Pm {
		long id, from, to;
		String ts, text;
		boolean read;
	}

	static class Quiz {
		String id, title, question, answer, ts;
		int bet;
		long bank;
		boolean open;
		JSONObject winner;
		JSONArray attempts = new JSONArray();
	}

	private HttpServer http;
	private ExecutorService pool;
	private volatile boolean stopped;
	private final Random rnd = new Random();
	private final Map<String, Session> sessions = new LinkedHashMap<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Challenge> challenges = new LinkedHashMap<>(), tables = new LinkedHashMap<>();
	private final Map<String, List<JSONObject>> chats = new HashMap<>();
	private final List<Pm> pms = new ArrayList<>();
	private final Map<String, Long> trainings = new HashMap<>();
	private final Map<String, Quiz> quizzes = new LinkedHashMap<>();
	private final List<String> crashReports = new ArrayList<>(), offlineCalls = new ArrayList<>();
	private ScheduledExecutorService ticker;
	private final SimpleDateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	private String update = "none";
	private long packets, nextId = 1, nextUser = 1, lastAppUser = -1;
	private JSONObject lastLogin;
	/** Pushes made while a command is handled; they go out after its answer. */
	private List<Object[]> later;

	// ---------------------------------------------------------------- API for tests and the start

	public synchronized GameServer start() throws IOException {
		stopped = false;
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "game-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		http.createContext("/", this::serve);
		http.setExecutor(pool);
		http.start();
		ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "game-server-tick");
			t.setDaemon(true);
			return t;
		});
		ticker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
		return this;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		if (http != null)
			http.stop(1); // held polls answer [] first
		if (pool != null)
			pool.shutdown();
		if (ticker != null)
			ticker.shutdownNow();
	}

	/** The auth.login field "update": "none" (the default), "critical" or any other value. */
	public synchronized void setUpdate(String mode) {
		update = mode;
	}

	/** The user the app logged in last, -1 before any login. */
	public synchronized long appUser() {
		return lastAppUser;
	}

	/** Makes a second user with a session of the stand-in's own; the other calls act as this user. */
	public synchronized long addUser(String title, long balance) {
		User u = newUser();
		u.title = title;
		u.balance = balance;
		Session s = new Session();
		s.virtual = true;
		s.user = u;
		sessions.put("agent" + u.id, s);
		u.agent = s;
		try {
			locationInfo(s.loc); // one more online in the lobby
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return u.id;
	}

	/** Posts a line to the lobby chat as that user. */
	public synchronized void chat(long userId, String text) {
		act(userId, "chat.message", "text", text);
	}

	public synchronized void sendPm(long fromUserId, long toUserId, String text) {
		act(fromUserId, "pm.post_message", "user_id", toUserId, "text", text);
	}

	/** Opens a challenge as that user (open to all); returns its id. */
	public synchronized String createChallenge(long userId, String gameId, int playersCount, long bet, long cash, long blind) {
		return createChallenge(userId, gameId, playersCount, bet, cash, blind, true);
	}

	/** The same, open to all or (open false) to invited players only, of whom it names none. */
	public synchronized String createChallenge(long userId, String gameId, int playersCount, long bet, long cash, long blind, boolean open) {
		return act(userId, "challenge.create", "game_id", gameId, "gt", 0, "till", 0, "players_count", playersCount,
				"bet", bet, "cash", cash, "blind", blind, "suitable", open ? 1 : 0).optString("challenge_id");
	}

	/** Gives that user an award (type 0-3 a medal, 4-6 a cup): pushed as "achievement", then listed. */
	public synchronized void achievement(long userId, int type, String title) {
		try {
			JSONObject a = o("achievement_id", nextId++, "type", type, "title", title, "description", title, "receive_date", now());
			users.get(userId).achievements.put(a);
			pushUser(users.get(userId), new JSONObject(a.toString()).put("c", "achievement"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Titles of that user's awards the app reported shown (club.achievement_shown). */
	public synchronized List<String> achievementsShown(long userId) {
		List<String> l = new ArrayList<>();
		JSONArray ja = users.get(userId).achievements;
		for (int i = 0; i < ja.length(); i++)
			if (ja.optJSONObject(i).optBoolean("shown"))
				l.add(ja.optJSONObject(i).optString("title"));
		return l;
	}

	/** Counts games that user played (the stand-in plays none) toward the points and level; tells the user. */
	public synchronized void played(long userId, int games, int wins) {
		User u = users.get(userId);
		u.gamesAll += games;
		u.gamesWin += wins;
		try {
			pushUser(u, userInfo(u, o("c", "auth.user_info")));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Offline players called with challenge.invite, as "<caller's title>:<game>". */
	public synchronized List<String> offlineCalls() {
		return new ArrayList<>(offlineCalls);
	}

	/** Joins a challenge as that user; returns the answer's status (0, 1301-1303). */
	public synchronized int join(long userId, String challengeId) {
		return act(userId, "challenge.join", "challenge_id", challengeId).optInt("status");
	}

	/** Takes that user back to the lobby (auth.location), as the app does when its game screen closes. */
	public synchronized void toLobby(long userId) {
		act(userId, "auth.location", "loc", "poker");
	}

	/** Ids of the open challenges, oldest first. */
	public synchronized List<String> challengeIds() {
		return new ArrayList<>(challenges.keySet());
	}

	/** Adds a quiz, or puts a new question to it; location "quiz" lists it. */
	public synchronized void addQuiz(String quizId, String title, int bet, String question, String answer) {
		Quiz z = quizzes.get(quizId);
		if (z == null) {
			z = new Quiz();
			z.id = quizId;
			quizzes.put(quizId, z);
		}
		z.title = title;
		z.bet = bet;
		z.question = question;
		z.answer = answer;
		z.ts = String.valueOf(System.currentTimeMillis());
		z.open = true;
		z.attempts = new JSONArray();
		try {
			locationInfo("quiz");
			quizUpdate(z);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers a quiz as that user, from inside it. */
	public synchronized void quizSay(long userId, String quizId, String answer) {
		act(userId, "auth.location", "loc", quizId);
		act(userId, "quiz.say", "answer", answer);
	}

	/** Closes a quiz: it leaves the list, and answers sent in it get 3100. */
	public synchronized void closeQuiz(String quizId) {
		quizzes.remove(quizId);
		try {
			locationInfo("quiz");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sends a game sub-command to every seat of a table as its next ordered command. */
	public synchronized void gameCommand(String tid, String sc, Object... params) {
		Challenge t = tables.get(tid);
		if (t == null)
			throw new IllegalArgumentException("no table " + tid);
		try {
			for (int i = 0; i < t.seats.size(); i++) {
				t.held.get(i).add(o(params).put("c", t.gameId + ".game.command").put("sc", sc).put("tid", tid));
				release(t, i);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the last auth.login sent (its fields as the app put them), null before any login. */
	public synchronized JSONObject lastLogin() {
		return lastLogin;
	}

	/** The texts of the crash reports posted so far. */
	public synchronized List<String> crashReports() {
		return new ArrayList<>(crashReports);
	}

	private JSONObject act(long userId, String c, Object... params) {
		try {
			return run(users.get(userId).agent, o(params).put("c", c).put("mid", "0"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String[] p = path.split("/");
			if (path.equals("/start"))
				reply(ex, 200, "text/plain", newSession().getBytes(StandardCharsets.UTF_8));
			else if (path.startsWith("/lp/") && p.length == 4)
				poll(ex, p[2], Long.parseLong(p[3]));
			else if (path.startsWith("/cmd/") && p.length == 3)
				command(ex, p[2]);
			else if (path.equals("/upic/d"))
				userpic(ex);
			else if (path.startsWith("/upic/u/") && p.length == 4)
				upload(ex, p[3]);
			else if (path.startsWith("/crash_report/")) {
				String text = field(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
				synchronized (this) {
					crashReports.add(text);
				}
				reply(ex, 200, "text/plain", "ok".getBytes());
			} else
				reply(ex, 404, "text/plain", "not found".getBytes());
		} catch (Exception e) {
			if (!stopped) {
				e.printStackTrace();
				reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String newSession() {
		Session s = new Session();
		s.lpid = token();
		sessions.put(s.lpid, s);
		return s.lpid;
	}

	/** Drops what the client has acknowledged; answers the rest at once, or [] after the hold. */
	private void poll(HttpExchange ex, String lpid, long ack) throws IOException, InterruptedException {
		JSONArray ja = new JSONArray();
		synchronized (this) {
			Session s = sessions.get(lpid);
			if (s == null || s.virtual) {
				reply(ex, 401, "text/plain", "unknown lpid".getBytes());
				return;
			}
			long end = System.currentTimeMillis() + POLL_HOLD_MS;
			while (true) {
				s.out.removeIf(o -> o.optLong("packet_id") <= ack);
				long left = end - System.currentTimeMillis();
				if (!s.out.isEmpty() || stopped || left <= 0)
					break;
				wait(left);
			}
			for (JSONObject o : s.out)
				ja.put(o);
		}
		reply(ex, 200, "application/json; charset=utf-8", ja.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void command(HttpExchange ex, String lpid) throws IOException, JSONException {
		String data = field(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
		boolean known;
		synchronized (this) {
			Session s = sessions.get(lpid);
			known = s != null && !s.virtual;
			if (known && data != null)
				run(s, new JSONObject(data));
		}
		reply(ex, known ? 200 : 401, "text/plain", "ok".getBytes());
	}

	private void userpic(HttpExchange ex) throws IOException {
		byte[] body = null;
		synchronized (this) {
			try {
				User u = users.get(Long.parseLong(field(ex.getRequestURI().getRawQuery(), "id")));
				if (u != null)
					body = u.pic != null ? u.pic : png(u.id);
			} catch (NumberFormatException e) {
			}
		}
		if (body == null)
			reply(ex, 404, "text/plain", "no userpic".getBytes());
		else
			reply(ex, 200, body[0] == (byte) 0x89 ? "image/png" : "image/jpeg", body);
	}

	/** Keeps the multipart part "image" as the user's picture. */
	private void upload(HttpExchange ex, String sid) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		byte[] pic = null;
		int b = ct.indexOf("boundary=");
		if (b > -1) {
			String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + ct.substring(b + 9).replace("\"", "");
			int part = all.indexOf("name=\"image\"");
			int start = part < 0 ? -1 : all.indexOf("\r\n\r\n", part);
			int end = start < 0 ? -1 : all.indexOf("\r\n" + sep, start);
			if (end > -1)
				pic = all.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
		}
		boolean ok = false;
		synchronized (this) {
			for (Session s : sessions.values())
				if (pic != null && pic.length > 0 && sid.equals(s.sid) && s.user != null) {
					s.user.pic = pic;
					s.user.upicVersion++;
					ok = true;
				}
		}
		reply(ex, 200, "application/json", (ok ? "{\"status\":\"ok\"}" : "{\"status\":\"error\"}").getBytes());
	}

	// ---------------------------------------------------------------- commands

	/** Handles a command, queues its answer (not for the stand-in's own sessions), then the pushes it made. */
	private JSONObject run(Session s, JSONObject q) throws JSONException {
		List<Object[]> pushes = later = new ArrayList<>();
		JSONObject a;
		try {
			a = answer(s, q);
		} finally {
			later = null;
		}
		send(s, a);
		for (Object[] p : pushes)
			send((Session) p[0], (JSONObject) p[1]);
		return a;
	}

	private JSONObject answer(Session s, JSONObject q) throws JSONException {
		String c = q.optString("c");
		JSONObject a = o("m", c, "mid", q.optString("mid"), "status", 0);
		User u = s.user;
		if (u == null && !"auth.login".equals(c))
			return a.put("status", 1); // not logged in
		int first = Math.max(0, q.optInt("first", 0)), count = q.optInt("count", 50);
		switch (c) {
		case "auth.login":
			login(s, q, a);
			break;
		case "auth.location":
			s.loc = q.optString("loc", "poker");
			if (u.tid != null && !s.loc.equals(u.tid))
				leave(u); // back from a game
			locationInfo(s.loc);
			if (quizzes.containsKey(s.loc))
				push(s, quizUpdate(quizzes.get(s.loc), u));
			break;
		case "auth.user_info":
			userInfo(u, a);
			break;
		case "auth.root_info":
			a.put("online_cnt", online().size()).put("club_users_cnt", users.size());
			break;
		case "auth.get_profile_extended": {
			User x = users.get(q.optLong("user_id", u.id));
			if (x == null)
				return a.put("status", 1);
			int xp = xp(x);
			level(x, a).put("games_all", x.gamesAll).put("games_win", x.gamesWin).put("points_earned", x.earned)
					.put("points_remain", 100 - xp % 100).put("tournaments", 0).put("max_award", x.maxAward)
					.put("points_remain_percent", xp % 100).put("user_title", x.title);
			break;
		}
		case "auth.update_profile": {
			String title = q.optString("title").trim();
			if (title.isEmpty() || title.length() > 32)
				return a.put("status", 1);
			u.title = title;
			break;
		}
		case "club.get_achievements_list": {
			User x = users.get(q.optLong("user_id", u.id));
			a.put("list", x == null ? new JSONArray() : x.achievements);
			break;
		}
		case "challenge.list":
			a.put("list", challengeList());
			break;
		case "challenge.create": {
			Challenge ch = new Challenge();
			ch.id = "c" + nextId++;
			ch.gameId = q.optString("game_id", "poker");
			ch.gt = q.optInt("gt");
			ch.till = q.optInt("till");
			ch.playersCount = Math.max(2, q.optInt("players_count", 2));
			ch.bet = q.optLong("bet");
			ch.cash = q.optLong("cash");
			ch.blind = q.optLong("blind");
			ch.suitable = q.optInt("suitable");
			JSONArray inv = q.optJSONArray("invite");
			for (int i = 0; inv != null && i < inv.length(); i++)
				ch.invited.add(inv.optLong(i));
			ch.seats.add(u);
			challenges.put(ch.id, ch);
			a.put("challenge_id", ch.id);
			changed(ch);
			break;
		}
		case "challenge.join": {
			String id = q.optString("challenge_id");
			Challenge ch = challenges.get(id);
			a.put("challenge_id", id);
			if (ch == null)
				return a.put("status", tables.containsKey(id) ? 1302 : 1301); // already playing : gone
			if (ch.suitable == 0 && !ch.invited.contains(u.id) && !ch.seats.contains(u))
				return a.put("status", 1303); // by invitation only
			if (!ch.seats.contains(u)) {
				ch.seats.add(u);
				changed(ch);
			}
			break;
		}
		case "challenge.part": {
			Challenge ch = challenges.get(q.optString("challenge_id"));
			if (ch != null && ch.seats.remove(u)) {
				if (ch.seats.isEmpty()) {
					challenges.remove(ch.id);
					pushAll(o("c", "challenge.list", "list", challengeList()));
				} else
					changed(ch);
			}
			break;
		}
		case "challenge.get_options":
			a.put("option", u.option).put("hours", u.hours).put("days", u.days).put("games", u.games);
			break;
		case "challenge.set_options":
			u.option = q.optInt("option", u.option);
			u.hours = q.optString("hours", u.hours);
			u.days = q.optString("days", u.days);
			if (q.optJSONArray("games") != null)
				u.games = q.optJSONArray("games");
			break;
		case "challenge.get_usercount":
		case "challenge.get_userlist": {
			List<User> l = new ArrayList<>();
			String filter = q.optString("title", "").toLowerCase();
			for (User x : users.values())
				if (x != u && x.title.toLowerCase().contains(filter))
					l.add(x);
			JSONArray ja = new JSONArray();
			for (User x : slice(l, first, count))
				ja.put(o("user_id", x.id, "title", x.title, "rank_title", levelTitle(x)));
			a.put("count", l.size());
			if (c.endsWith("userlist"))
				a.put("list", ja);
			break;
		}
		case "training.open": {
			String id = "t" + nextId++;
			trainings.put(id, q.optLong("bet"));
			a.put("training_id", id);
			break;
		}
		case "training.close": {
			Long bet = trainings.remove(q.optString("training_id"));
			int result = q.optInt("result", -1);
			if (bet != null) {
				u.gamesAll++;
				if (result == 1) { // won: the stake comes back doubled
					u.balance += bet;
					u.gamesWin++;
					u.earned += bet;
					u.maxAward = Math.max(u.maxAward, bet);
				} else if (result == -1)
					u.balance = Math.max(0, u.balance - bet);
				pushUser(u, userInfo(u, o("c", "auth.user_info")));
			}
			break;
		}
		case "chat.get_messages_count":
			a.put("count", chat(s.loc).size());
			break;
		case "chat.get_messages2": {
			List<JSONObject> l = chat(s.loc);
			a.put("messages", new JSONArray(slice(l, first, count))).put("count", l.size());
			break;
		}
		case "chat.message":
			chatMessage(s, u, q.optString("text"));
			break;
		case "pm.get_users":
			pmUsers(u, q, a, first, count);
			break;
		case "pm.get_messages": {
			User x = users.get(q.optLong("user_id"));
			if (x == null)
				return a.put("status", 1);
			List<Pm> l = new ArrayList<>();
			for (Pm p : pms)
				if ((p.from == u.id && p.to == x.id) || (p.from == x.id && p.to == u.id))
					l.add(p);
			a.put("count", l.size()).put("user", o("user_title", x.title, "cup", -2, "medal", -1, "online", online().contains(x)));
			if (!"count".equals(q.optString("option"))) {
				JSONArray ja = new JSONArray();
				for (Pm p : slice(l, first, count))
					ja.put(pm(p));
				a.put("list", ja);
			}
			break;
		}
		case "pm.post_message": {
			User x = users.get(q.optLong("user_id"));
			String text = q.optString("text");
			if (x == null || text.trim().isEmpty())
				return a.put("status", 1);
			Pm p = new Pm();
			p.id = nextId++;
			p.from = u.id;
			p.to = x.id;
			p.ts = now();
			p.text = text;
			pms.add(p);
			a.put("user_message", pm(p));
			pushUser(x, pm(p).put("c", "pm.message").put("user_title", u.title));
			pushUser(x, userInfo(x, o("c", "auth.user_info")));
			break;
		}
		case "pm.mark_read":
			for (Pm p : pms)
				if (p.from == q.optLong("user_id") && p.to == u.id)
					p.read = true;
			pushUser(u, userInfo(u, o("c", "auth.user_info")));
			break;
		case "club.ranks_count":
			a.put("count", users.size()).put("player", o("rank", ranked().indexOf(u) + 1));
			break;
		case "club.ranks": {
			List<User> r = ranked();
			JSONArray ja = new JSONArray();
			for (User x : slice(r, first, count))
				ja.put(o("user_id", x.id, "title", x.title, "rank", r.indexOf(x) + 1, "points", x.balance,
						"level_title", levelTitle(x), "me", x == u, "cup", -2, "medal", -1, "online", online().contains(x)));
			a.put("top", ja).put("count", r.size());
			break;
		}
		case "club.get_versus_list": {
			List<Long> l = new ArrayList<>(u.versus.keySet());
			l.sort((x, y) -> u.versus.get(y) - u.versus.get(x));
			List<User> r = ranked();
			JSONArray ja = new JSONArray();
			for (Long id : slice(l, first, count)) {
				User x = users.get(id);
				ja.put(o("user_id", x.id, "title", x.title, "games_count", u.versus.get(id), "rank", r.indexOf(x) + 1,
						"level_title", levelTitle(x), "cup", -2, "medal", -1, "online", online().contains(x)));
			}
			a.put("list", ja).put("count", l.size());
			break;
		}
		case "iap.products_list": // the shop's catalogue
			a.put("list", new JSONArray().put(o("product_id", "chips_1000", "title", "1000 chips"))
					.put(o("product_id", "chips_5000", "title", "5000 chips"))
					.put(o("product_id", "chips_20000", "title", "20000 chips")));
			break;
		case "iap.purchase": // no purchase is checked or credited here
			return a.put("status", 1);
		case "club.replenish_for_ads": { // 50 for watching an ad, 100 more for a click on it
			boolean click = q.optInt("clicked") == 1;
			u.balance += click ? 100 : 50;
			pushUser(u, o("c", "replenishment", "id", nextId++, "amount", click ? 100 : 50, "when", now(), "src_id", "ads",
					"src_op_code", "replenish_for_ads", "product_code", click ? "ads_award_click" : "ads_award", "subject", "Chips for an ad"));
			pushUser(u, userInfo(u, o("c", "auth.user_info")));
			break;
		}
		case "quiz.say":
		case "quiz.get_answer": {
			Quiz z = quizzes.get(s.loc);
			if (z == null)
				return a.put("status", 3100); // not in a quiz
			if (!z.open)
				return a.put("status", 2); // the question is closed
			if (c.equals("quiz.get_answer")) {
				z.open = false;
				z.winner = null;
			}
			else
				say(z, u, q.optString("answer"));
			if (!z.open)
				quizUpdate(z);
			break;
		}
		case "challenge.invite": // a GCM call to the offline players
			offlineCalls.add(u.title + ":" + q.optString("game"));
			break;
		case "club.achievement_shown":
			for (int i = 0; i < u.achievements.length(); i++)
				if (u.achievements.getJSONObject(i).optLong("achievement_id") == q.optLong("achievement_id"))
					u.achievements.getJSONObject(i).put("shown", true);
			break;
		default:
			if (c.endsWith(".table_info")) {
				Challenge t = tables.get(q.optString("tid"));
				if (t == null)
					return a.put("status", 1);
				JSONArray players = new JSONArray();
				for (int i = 0; i < t.seats.size(); i++) {
					User x = t.seats.get(i);
					players.put(o("place", i, "pid", pid(x), "title", x.title, "uid", x.id, "cup", -2));
				}
				a.put("tid", t.id).put("table", o("players", players));
			} else if (c.endsWith(".game.command")) {
				Challenge t = tables.get(q.optString("tid"));
				int seat = t == null ? -1 : t.seats.indexOf(u);
				if (seat < 0)
					return a.put("status", 13); // not at this table
				if ("clientReady".equals(q.optString("sc")) && t.waiting[seat] > 0) {
					t.waiting[seat]--;
					release(t, seat);
				}
			} else
				System.out.println("GameServer: " + c + " has no handler here, answered with status 0");
		}
		return a;
	}

	private void login(Session s, JSONObject q, JSONObject a) throws JSONException {
		String key = q.optString("key", null), lsid = q.optString("lsid", null), device = q.optString("device_id", null);
		lastLogin = q;
		User u = null;
		for (User x : users.values())
			if (key != null ? key.equals(x.key) : lsid != null ? lsid.equals(x.lsid) : device != null && device.equals(x.device))
				u = x;
		if (u == null && key == null && lsid != null) {
			a.put("status", 1004); // an unknown session key: Google sign-in required
			return;
		}
		if (u == null)
			u = newUser();
		if (key != null)
			u.key = key;
		if (u.device == null)
			u.device = device;
		if (u.lsid == null)
			u.lsid = token();
		s.user = u;
		s.sid = token();
		lastAppUser = u.id;
		userInfo(u, a).put("update", update).put("sid", s.sid).put("pid", pid(u)).put("lsid", u.lsid)
				.put("bets", new JSONArray().put(10).put(25).put(100).put(250).put(500).put(1000))
				.put("cash_values", new JSONArray().put(100).put(500).put(1000).put(5000))
				.put("blinds", new JSONArray().put(new JSONArray().put(1).put(2)).put(new JSONArray().put(5).put(10))
						.put(new JSONArray().put(10).put(20)).put(new JSONArray().put(50).put(100)));
		pushAll(o("c", "online.info", "online", new JSONArray().put(u.id), "offline", new JSONArray()));
	}

	/** A full challenge becomes a table; otherwise its seats are shown to those seated. */
	private void changed(Challenge ch) throws JSONException {
		ch.since = System.currentTimeMillis();
		ch.offered = false;
		if (ch.seats.size() < ch.playersCount)
			for (User x : ch.seats)
				pushUser(x, progress(ch, 0));
		else {
			challenges.remove(ch.id);
			tables.put(ch.id, ch);
			int n = ch.seats.size();
			ch.cmdNum = new int[n];
			ch.waiting = new int[n];
			ch.held = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				User x = ch.seats.get(i);
				ch.held.add(new ArrayList<>());
				x.tid = ch.id;
				x.gamesAll++;
				for (User y : ch.seats)
					if (y != x)
						x.versus.merge(y.id, 1, Integer::sum);
				// state 1 closes the waiting screen; the rest is what a game screen is started with
				pushUser(x, progress(ch, 1).put("tid", ch.id).put("place", i).put("cnt", n).put("game_id", ch.gameId)
						.put("gt", ch.gt).put("till", ch.till).put("bet", "poker".equals(ch.gameId) ? ch.cash : ch.bet)
						.put("cash", ch.cash).put("blind", ch.blind));
			}
		}
		pushAll(o("c", "challenge.list", "list", challengeList()));
	}

	/** A seated user left the table: the others still at it get "<game>.interrupt" (no cmd_num). */
	private void leave(User u) throws JSONException {
		Challenge t = tables.get(u.tid);
		u.tid = null;
		for (User x : t.seats)
			if (t.id.equals(x.tid))
				pushUser(x, o("c", t.gameId + ".interrupt", "tid", t.id));
	}

	/** Each second those waiting at a challenge see its seats again; 3 s after a change it offers once to call offline players. */
	private synchronized void tick() {
		try {
			for (Challenge ch : challenges.values()) {
				boolean offer = !ch.offered && System.currentTimeMillis() - ch.since >= 3000;
				ch.offered |= offer;
				for (User x : ch.seats)
					pushUser(x, progress(ch, offer ? 2 : 0));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private JSONObject progress(Challenge ch, int state) throws JSONException {
		JSONArray players = new JSONArray();
		for (int i = 0; i < ch.playersCount; i++)
			if (i < ch.seats.size()) {
				User x = ch.seats.get(i);
				players.put(o("title", x.title, "status", 2, "uid", x.id));
			} else
				players.put(o("empty", 1));
		return o("c", "challenge.progress", "challenge_id", ch.id, "state", state, "online", online().size(),
				"online_called", ch.seats.size(), "players", players);
	}

	private JSONArray challengeList() throws JSONException {
		JSONArray ja = new JSONArray();
		for (Challenge ch : challenges.values()) {
			JSONArray players = new JSONArray();
			for (User x : ch.seats)
				players.put(o("uid", x.id, "title", x.title, "status", 2));
			User creator = ch.seats.get(0);
			ja.put(o("challenge_id", ch.id, "game_id", ch.gameId, "gt", ch.gt, "till", ch.till, "bet", ch.bet,
					"cash", ch.cash, "blind", ch.blind, "players_count", ch.playersCount, "suitable", ch.suitable,
					"players", players, "creator", o("uid", creator.id, "title", creator.title)));
		}
		return ja;
	}

	/** Sends a seat's held commands in order until one of them waits for clientReady. */
	private void release(Challenge t, int seat) throws JSONException {
		List<JSONObject> h = t.held.get(seat);
		while (t.waiting[seat] == 0 && !h.isEmpty()) {
			JSONObject c = h.remove(0).put("cmd_num", t.cmdNum[seat]++);
			pushUser(t.seats.get(seat), c);
			if ("waitReady".equals(c.optString("sc")))
				t.waiting[seat]++;
		}
	}

	/** A line goes to the table of a seated user, otherwise to the chat of the session's location. */
	private void chatMessage(Session s, User u, String text) throws JSONException {
		Challenge t = u.tid == null ? null : tables.get(u.tid);
		String loc = t != null ? t.id : s.loc;
		List<JSONObject> l = chat(loc);
		JSONObject m = o("num", l.size(), "msgid", loc + "-" + l.size(), "from_title", u.title, "msgtime", now(),
				"text", text, "from_userid", u.id, "cup", -2, "medal", -1, "online", true, "type", "location", "from", pid(u), "loc", loc);
		l.add(m);
		m = new JSONObject(m.toString()).put("c", "message");
		if (t != null)
			for (User x : t.seats)
				pushUser(x, m);
		else
			for (Session x : sessions.values())
				if (x.user != null && loc.equals(x.loc))
					push(x, m);
	}

	private void pmUsers(User u, JSONObject q, JSONObject a, int first, int count) throws JSONException {
		List<Long> partners = new ArrayList<>(); // the latest conversation first
		for (int i = pms.size() - 1; i >= 0; i--) {
			Pm p = pms.get(i);
			long other = p.from == u.id ? p.to : p.to == u.id ? p.from : -1;
			if (other > -1 && !partners.contains(other))
				partners.add(other);
		}
		List<Long> l = q.has("user_id") ? Collections.singletonList(q.optLong("user_id")) : slice(partners, first, count);
		JSONArray ja = new JSONArray();
		for (long id : l) {
			User x = users.get(id);
			if (x == null)
				continue;
			int all = 0, unread = 0;
			Pm last = null;
			for (Pm p : pms)
				if ((p.from == u.id && p.to == id) || (p.from == id && p.to == u.id)) {
					all++;
					last = p;
					if (p.from == id && !p.read)
						unread++;
				}
			JSONObject item = level(x, o("user_id", id, "user_title", x.title, "cup", -2, "medal", -1, "count", all,
					"new", unread, "online", online().contains(x)));
			if (last != null)
				item.put("last", o("user_id", last.from, "text", last.text, "ts", last.ts));
			ja.put(item);
		}
		a.put("list", ja);
		if (!q.has("user_id")) // a single row must not change the list's total
			a.put("count", partners.size());
	}

	private void say(Quiz z, User u, String answer) throws JSONException {
		boolean right = answer.trim().equalsIgnoreCase(z.answer.trim());
		u.balance -= z.bet;
		z.bank += z.bet;
		long change = right ? z.bank - z.bet : -z.bet;
		z.attempts.put(o("pid", pid(u), "title", u.title, "userpic_url", "http://userpics.example:19210/upic/d?id=" + u.id,
				"text", answer, "balance", change, "right", right));
		if (right) {
			u.balance += z.bank;
			z.winner = o("title", u.title, "jackpot", z.bank, "answer", z.answer, "user_id", u.id);
			z.bank = 0;
			z.open = false;
		} else
			quizUpdate(z);
		pushUser(u, userInfo(u, o("c", "auth.user_info")));
	}

	/** Shows a quiz's state to everyone in it. */
	private void quizUpdate(Quiz z) throws JSONException {
		for (Session s : sessions.values())
			if (s.user != null && z.id.equals(s.loc))
				push(s, quizUpdate(z, s.user));
	}

	private JSONObject quizUpdate(Quiz z, User u) throws JSONException {
		JSONObject o = o("c", "quiz.update", "quiz_id", z.id, "bank", z.bank, "bet", z.bet, "player_count", inLocation(z.id),
				"balance", u.balance);
		if (z.open)
			return o.put("status", "question").put("question", z.question).put("question_ts", z.ts)
					.put("answer_len", z.answer.length()).put("timeout", 60000).put("attempts", z.attempts);
		o.put("status", "wait").put("timeout", 30000);
		return z.winner != null ? o.put("last_winner", z.winner) : o.put("answer", z.answer);
	}

	/** Tells everyone in a location how many are there; the quiz room also gets the quiz list. */
	private void locationInfo(String loc) throws JSONException {
		JSONObject o = o("c", "location.info", "loc", loc, "cnt", inLocation(loc), "club_users_cnt", users.size());
		if ("quiz".equals(loc)) {
			JSONArray ja = new JSONArray();
			for (Quiz z : quizzes.values())
				ja.put(o("quiz_id", z.id, "quiz_title", z.title, "cnt", inLocation(z.id), "bet", z.bet, "bank", z.bank));
			o.put("quiz_list", ja);
		}
		for (Session s : sessions.values())
			if (s.user != null && loc.equals(s.loc))
				push(s, o);
	}

	// ---------------------------------------------------------------- helpers

	private User newUser() {
		User u = new User();
		u.id = nextUser++;
		u.title = "Player " + u.id;
		users.put(u.id, u);
		return u;
	}

	private JSONObject userInfo(User u, JSONObject o) throws JSONException {
		int unread = 0;
		for (Pm p : pms)
			if (p.to == u.id && !p.read)
				unread++;
		int cup = -2, medal = -1; // the last of each kind
		for (int i = 0; i < u.achievements.length(); i++)
			if (u.achievements.getJSONObject(i).getInt("type") > 3)
				cup = u.achievements.getJSONObject(i).getInt("type");
			else
				medal = u.achievements.getJSONObject(i).getInt("type");
		return level(u, o).put("user_id", u.id).put("title", u.title).put("balance", u.balance).put("pm_new", unread)
				.put("cup", cup).put("medal", medal).put("userpic_version", u.upicVersion);
	}

	/** Ten points a game played and ten more a game won; a level is 100 points. */
	private static int xp(User u) {
		return u.gamesAll * 10 + u.gamesWin * 10;
	}

	private static String levelTitle(User u) {
		return "Level " + (xp(u) / 100 + 1);
	}

	private static JSONObject level(User u, JSONObject o) throws JSONException {
		return o.put("level_title_en", levelTitle(u)).put("level_title_ru", "Уровень " + (xp(u) / 100 + 1))
				.put("level_title", levelTitle(u)).put("level_points_next", 100 - xp(u) % 100);
	}

	private JSONObject pm(Pm p) throws JSONException {
		return o("id", p.id, "ts", p.ts, "text", p.text, "user_id", p.from);
	}

	private List<User> ranked() {
		List<User> r = new ArrayList<>(users.values());
		r.sort((x, y) -> x.balance != y.balance ? Long.compare(y.balance, x.balance) : Long.compare(x.id, y.id));
		return r;
	}

	private Set<User> online() {
		Set<User> r = new HashSet<>();
		for (Session s : sessions.values())
			if (s.user != null)
				r.add(s.user);
		return r;
	}

	private int inLocation(String loc) {
		Set<User> r = new HashSet<>();
		for (Session s : sessions.values())
			if (s.user != null && loc.equals(s.loc))
				r.add(s.user);
		return r.size();
	}

	private List<JSONObject> chat(String loc) {
		return chats.computeIfAbsent(loc, k -> new ArrayList<>());
	}

	private static <T> List<T> slice(List<T> l, int first, int count) {
		return l.subList(Math.min(first, l.size()), Math.min(first + Math.max(0, count), l.size()));
	}

	private void push(Session s, JSONObject o) throws JSONException {
		if (later != null)
			later.add(new Object[] { s, o });
		else
			send(s, o);
	}

	private void pushUser(User u, JSONObject o) throws JSONException {
		for (Session s : sessions.values())
			if (s.user == u)
				push(s, o);
	}

	private void pushAll(JSONObject o) throws JSONException {
		for (Session s : sessions.values())
			if (s.user != null)
				push(s, o);
	}

	/**
	 * Queues a copy with the next packet_id, counted across all sessions, so that an acknowledgement left over
	 * from a client's earlier session drops nothing of its new one; the stand-in's own sessions get nothing.
	 */
	private void send(Session s, JSONObject o) throws JSONException {
		if (s.virtual)
			return;
		s.out.add(new JSONObject(o.toString()).put("packet_id", ++packets));
		if (s.out.size() > 1000) // a client that went away
			s.out.remove(0);
		notifyAll();
	}

	private String now() {
		return tsFormat.format(new Date());
	}

	private static String pid(User u) {
		return "p" + u.id;
	}

	private String token() {
		return Long.toHexString(rnd.nextLong() & Long.MAX_VALUE);
	}

	private static JSONObject o(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.put((String) kv[i], JSONObject.wrap(kv[i + 1]));
		return o;
	}

	/** A field of a form body or a query string, decoded; null if absent. */
	private static String field(String form, String name) {
		for (String kv : String.valueOf(form).split("&"))
			if (kv.startsWith(name + "="))
				return URLDecoder.decode(kv.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** A 32x32 PNG of one colour that depends on the user id. */
	private static byte[] png(long id) throws IOException {
		int side = 32, rgb = (int) (0x3060A0 + id * 0x2F3B57) & 0xFFFFFF;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < side; y++) {
				z.write(0);
				for (int x = 0; x < side; x++)
					z.write(new byte[] { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb });
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(ihdr);
		d.writeInt(side);
		d.writeInt(side);
		d.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
