// Stand-in for the game platform's server (the real one cannot be had): a small HTTP server on
// loopback (127.0.0.1) serving the platform API (POST /_api: people, leaderboard, app, badge and
// balance methods), the analytics endpoint POST /pipes/r.2/bulk_record_stats and the pages'
// POST /_sdk_casual_game_xpromo_analytics. Its data (users, current user, leaderboard scores,
// badge, balance, xpromo status) comes from a JSON file, stubs/server/platform-data.json by default;
// every answer is computed from that data and the request. Tests start it; main() starts it by hand.
package com.ralnevan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlatformServer {

	public static final int DEFAULT_PORT = 18480;
	public static final String DEFAULT_DATA_FILE = "stubs/server/platform-data.json";

	static final String API_PATH = "/_api";
	static final String PIPES_PATH = "/pipes/r.2/bulk_record_stats";
	static final String XPROMO_PATH = "/_sdk_casual_game_xpromo_analytics";

	/** Largest request body read; a larger one is answered 413. */
	private static final int MAX_BODY_BYTES = 1 << 20;
	/** How many bodies, method names and events are kept (the oldest are dropped past it). */
	private static final int MAX_KEPT = 1000;
	/** Largest page getTopScoresList answers. */
	private static final int MAX_PAGE = 100;
	private static final int THREADS = 4;

	private final int requestedPort;
	private final Path dataFile;
	private final Data data;

	private final Map<String, List<String>> bodies = new HashMap<>();
	private final List<String> apiMethods = new ArrayList<>();
	private final List<String> customEvents = new ArrayList<>();

	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean verbose;

	/**
	 * Reads the data file now (an unreadable file throws UncheckedIOException, bad data
	 * IllegalArgumentException). Port 0 takes any free port; see getPort() after start().
	 */
	public PlatformServer(int port, Path dataFile) {
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("port out of range: " + port);
		}
		this.requestedPort = port;
		this.dataFile = dataFile;
		String text;
		try {
			text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read platform data " + dataFile, e);
		}
		this.data = Data.parse(text, dataFile);
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			throw new IllegalStateException("already started");
		}
		HttpServer s = HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
		AtomicInteger n = new AtomicInteger();
		ExecutorService ex = Executors.newFixedThreadPool(THREADS, r -> {
			Thread t = new Thread(r, "platform-server-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(ex);
		s.createContext("/", this::handle);
		s.start();
		server = s;
		executor = ex;
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			try {
				executor.awaitTermination(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			server = null;
			executor = null;
		}
	}

	/** The port listened on once started (the one picked when 0 was asked), else the one asked. */
	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : requestedPort;
	}

	/** The request bodies received on that path (one of the served endpoints), in order. */
	public List<String> getBodies(String path) {
		synchronized (bodies) {
			List<String> kept = bodies.get(path);
			return kept == null ? Collections.emptyList() : new ArrayList<>(kept);
		}
	}

	/** The API method names called on /_api, in order (unknown ones too). */
	public List<String> getApiMethods() {
		synchronized (apiMethods) {
			return new ArrayList<>(apiMethods);
		}
	}

	/** The events app.fireCustomEvent accepted, in order, each as JSON {"appId","duid","eventId"}. */
	public List<String> getCustomEvents() {
		synchronized (customEvents) {
			return new ArrayList<>(customEvents);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean post = "POST".equals(exchange.getRequestMethod());
			boolean served = post && (API_PATH.equals(path) || PIPES_PATH.equals(path) || XPROMO_PATH.equals(path));
			if (!served) {
				drain(exchange.getRequestBody());
				send(exchange, 404, error(404, "not found: " + exchange.getRequestMethod() + " " + path));
				return;
			}
			String body = readBody(exchange.getRequestBody());
			if (body == null) {
				send(exchange, 413, error(413, "request body over " + MAX_BODY_BYTES + " bytes"));
				return;
			}
			keep(bodies, path, body);
			if (API_PATH.equals(path)) {
				Answer a = api(body);
				send(exchange, a.status, a.body);
			} else if (PIPES_PATH.equals(path)) {
				send(exchange, 200, new JSONObject().put("success", true).toString());
			} else {
				int status = data.xpromoStatus;
				send(exchange, status, new JSONObject().put("status", status).toString());
			}
		} catch (Exception e) {
			try {
				send(exchange, 500, errorQuietly(500, String.valueOf(e)));
			} catch (IOException | RuntimeException ignored) {
				// the answer had begun or the client is gone
			}
		} finally {
			exchange.close();
		}
	}

	private void send(HttpExchange exchange, int status, String body) throws IOException {
		if (verbose) {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		}
		boolean noBody = status < 200 || status == 204 || status == 304;
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		if (noBody) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body as UTF-8 text, or null when it is over MAX_BODY_BYTES. */
	private static String readBody(InputStream in) throws IOException {
		byte[] bytes = in.readNBytes(MAX_BODY_BYTES + 1);
		if (bytes.length > MAX_BODY_BYTES) {
			drain(in);
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void drain(InputStream in) throws IOException {
		byte[] buf = new byte[8192];
		while (in.read(buf) != -1) {
			// discard
		}
	}

	private static void keep(Map<String, List<String>> map, String key, String value) {
		synchronized (map) {
			keep(map.computeIfAbsent(key, k -> new ArrayList<>()), value);
		}
	}

	private static void keep(List<String> list, String value) {
		synchronized (list) {
			if (list.size() >= MAX_KEPT) {
				list.remove(0);
			}
			list.add(value);
		}
	}

	// ---------------------------------------------------------------- API

	private static final class Answer {
		final int status;
		final String body;

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/** Thrown by a method to answer an API error: HTTP status = code. */
	private static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private Answer api(String body) throws JSONException {
		try {
			JSONObject request;
			try {
				request = new JSONObject(body);
			} catch (JSONException e) {
				throw new ApiError(400, "body is not a JSON object");
			}
			Object m = request.opt("method");
			if (!(m instanceof String) || ((String) m).isEmpty()) {
				throw new ApiError(400, "no method");
			}
			String method = (String) m;
			keep(apiMethods, method);
			Object p = request.opt("params");
			JSONObject params;
			if (p == null || p == JSONObject.NULL) {
				params = new JSONObject();
			} else if (p instanceof JSONObject) {
				params = (JSONObject) p;
			} else {
				throw new ApiError(400, "params is not a JSON object");
			}
			JSONObject result = call(method, params);
			return new Answer(200, new JSONObject().put("result", result).toString());
		} catch (ApiError e) {
			return new Answer(e.code, error(e.code, e.getMessage()));
		}
	}

	private JSONObject call(String method, JSONObject params) throws ApiError, JSONException {
		switch (method) {
		case "people.getCurrentUser":
			return getCurrentUser();
		case "people.getUsers":
			return getUsers(params);
		case "leaderboard.getScore":
			return getScore(params);
		case "leaderboard.getTopScoresList":
			return getTopScoresList(params);
		case "app.fireCustomEvent":
			return fireCustomEvent(params);
		case "badge.get":
			return new JSONObject().put("count", data.badge);
		case "balance.get":
			return new JSONObject().put("balance", data.balance);
		default:
			throw new ApiError(400, "unknown method: " + method);
		}
	}

	private JSONObject getCurrentUser() throws ApiError, JSONException {
		if (data.currentUser == null) {
			throw new ApiError(404, "no current user in the data");
		}
		User user = data.findUser(data.currentUser);
		if (user == null) {
			throw new ApiError(404, "current user " + data.currentUser + " is not among the users");
		}
		return user.toJson();
	}

	private JSONObject getUsers(JSONObject params) throws ApiError, JSONException {
		Object ids = params.opt("ids");
		if (!(ids instanceof JSONArray)) {
			throw new ApiError(400, "ids must be an array");
		}
		JSONArray wanted = (JSONArray) ids;
		Set<User> found = new LinkedHashSet<>();
		for (int i = 0; i < wanted.length(); i++) {
			Object id = wanted.opt(i);
			if (id == null || id == JSONObject.NULL) {
				continue;
			}
			User user = data.findUser(String.valueOf(id));
			if (user != null) {
				found.add(user);
			}
		}
		JSONArray users = new JSONArray();
		for (User user : found) {
			users.put(user.toJson());
		}
		return new JSONObject().put("users", users).put("start", 0)
				.put("count", found.size()).put("total", found.size());
	}

	private JSONObject getScore(JSONObject params) throws ApiError, JSONException {
		List<Score> ranked = leaderboard(params);
		String userId = requireString(params, "userId");
		String bare = bareId(userId);
		for (Score score : ranked) {
			if (bareId(score.userId).equals(bare)) {
				return score.toJson();
			}
		}
		throw new ApiError(404, "no score for user " + userId + " on leaderboard " + params.optString("leaderboardId"));
	}

	private JSONObject getTopScoresList(JSONObject params) throws ApiError, JSONException {
		List<Score> ranked = leaderboard(params);
		int start = optInt(params, "start", 0);
		int count = optInt(params, "count", MAX_PAGE);
		if (start < 0 || count < 0) {
			throw new ApiError(400, "start and count must not be negative");
		}
		count = Math.min(count, MAX_PAGE);
		int from = Math.min(start, ranked.size());
		int to = Math.min(ranked.size(), from + count);
		JSONArray scores = new JSONArray();
		for (Score score : ranked.subList(from, to)) {
			scores.put(score.toJson());
		}
		return new JSONObject().put("scores", scores).put("start", start)
				.put("count", to - from).put("total", ranked.size());
	}

	private JSONObject fireCustomEvent(JSONObject params) throws ApiError, JSONException {
		String appId = requireString(params, "appId");
		String duid = requireString(params, "duid");
		String eventId = requireString(params, "eventId");
		keep(customEvents, new JSONObject().put("appId", appId).put("duid", duid).put("eventId", eventId).toString());
		return new JSONObject().put("eventId", eventId);
	}

	/** The ranked scores of params' leaderboardId; 400 when it is missing, 404 when unknown. */
	private List<Score> leaderboard(JSONObject params) throws ApiError {
		String id = requireString(params, "leaderboardId");
		List<Score> ranked = data.leaderboards.get(id);
		if (ranked == null) {
			throw new ApiError(404, "no leaderboard " + id);
		}
		return ranked;
	}

	private static String requireString(JSONObject params, String name) throws ApiError {
		Object v = params.opt(name);
		if (v == null || v == JSONObject.NULL || String.valueOf(v).isEmpty()) {
			throw new ApiError(400, name + " is required");
		}
		if (!(v instanceof String) && !(v instanceof Number)) {
			throw new ApiError(400, name + " must be a string");
		}
		return String.valueOf(v);
	}

	private static int optInt(JSONObject params, String name, int fallback) throws ApiError {
		Object v = params.opt(name);
		if (v == null || v == JSONObject.NULL) {
			return fallback;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, name + " must be a number");
		}
	}

	/** The part after the first colon when there is one past position 0 ("sb:1001" -> "1001"). */
	static String bareId(String id) {
		int colon = id.indexOf(':');
		return colon > 0 ? id.substring(colon + 1) : id;
	}

	private static String error(int code, String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
	}

	private static String errorQuietly(int code, String message) {
		try {
			return error(code, message);
		} catch (JSONException e) {
			return "{\"error\":{\"code\":" + code + "}}";
		}
	}

	// ---------------------------------------------------------------- data

	private static final class User {
		final String id;
		final String nickname;

		User(String id, String nickname) {
			this.id = id;
			this.nickname = nickname;
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("id", id).put("nickname", nickname);
		}
	}

	private static final class Score {
		final String userId;
		final long value;
		final int rank;

		Score(String userId, long value, int rank) {
			this.userId = userId;
			this.value = value;
			this.rank = rank;
		}

		JSONObject toJson() throws JSONException {
			return new JSONObject().put("userId", userId).put("rank", rank)
					.put("value", value).put("displayValue", Long.toString(value));
		}
	}

	/** The data file, read once and kept unchanged. */
	private static final class Data {
		String currentUser;
		final List<User> users = new ArrayList<>();
		/** Each leaderboard's scores, value descending (ties in file order), ranked. */
		final Map<String, List<Score>> leaderboards = new LinkedHashMap<>();
		int badge;
		int balance;
		int xpromoStatus = 200;

		/** The user whose id, or whose id after a "prefix:", equals id after its own prefix. */
		User findUser(String id) {
			String bare = bareId(id);
			for (User user : users) {
				if (bareId(user.id).equals(bare)) {
					return user;
				}
			}
			return null;
		}

		static Data parse(String text, Path file) {
			try {
				JSONObject json = new JSONObject(text);
				Data d = new Data();
				d.currentUser = json.isNull("current_user") ? null : json.getString("current_user");
				JSONArray users = json.optJSONArray("users");
				for (int i = 0; users != null && i < users.length(); i++) {
					JSONObject u = users.getJSONObject(i);
					d.users.add(new User(u.getString("id"), u.getString("nickname")));
				}
				JSONObject boards = json.optJSONObject("leaderboards");
				if (boards != null) {
					Iterator<String> names = boards.keys();
					while (names.hasNext()) {
						String name = names.next();
						d.leaderboards.put(name, rank(boards.getJSONArray(name)));
					}
				}
				d.badge = json.optInt("badge", 0);
				d.balance = json.optInt("balance", 0);
				d.xpromoStatus = json.optInt("xpromo_analytics_status", 200);
				if (d.xpromoStatus < 100 || d.xpromoStatus > 599) {
					throw new IllegalArgumentException("xpromo_analytics_status is no HTTP status: " + d.xpromoStatus);
				}
				return d;
			} catch (JSONException e) {
				throw new IllegalArgumentException("bad platform data in " + file + ": " + e.getMessage(), e);
			}
		}

		/** Ranks by value descending, 1-based; equal values share a rank (1, 2, 2, 4). */
		private static List<Score> rank(JSONArray entries) throws JSONException {
			List<JSONObject> inFileOrder = new ArrayList<>();
			List<long[]> order = new ArrayList<>(); // {value, index in file}
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				inFileOrder.add(entry);
				order.add(new long[] {entry.getLong("value"), i});
			}
			order.sort((a, b) -> a[0] != b[0] ? Long.compare(b[0], a[0]) : Long.compare(a[1], b[1]));
			List<Score> ranked = new ArrayList<>();
			for (int i = 0; i < order.size(); i++) {
				long value = order.get(i)[0];
				int rank = i > 0 && ranked.get(i - 1).value == value ? ranked.get(i - 1).rank : i + 1;
				String userId = inFileOrder.get((int) order.get(i)[1]).getString("userId");
				ranked.add(new Score(userId, value, rank));
			}
			return Collections.unmodifiableList(ranked);
		}
	}

	// ---------------------------------------------------------------- by hand

	/** Args: [port (default 18480)] [data file (default stubs/server/platform-data.json)]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path file = Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE);
		PlatformServer server = new PlatformServer(port, file);
		server.verbose = true;
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("PlatformServer listening on http://127.0.0.1:" + server.getPort()
				+ " (data: " + file.toAbsolutePath() + ")");
		new CountDownLatch(1).await();
	}
}
