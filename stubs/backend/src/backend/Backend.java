// Stands in for the app's production backend (the server StampoServer calls): a small HTTP replacement on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The backend replacement: the JDK's HTTP server on a loopback port, the state in one JSON tree
 * (the seed file plus sessions, users' cards and a log), the endpoints in {@link Api}.
 * Tests: {@code Backend b = Backend.start();} before StampoServer is loaded (it sets the system
 * property stampo.base_url), {@code b.reset()} between tests, {@code b.stop()} at the end.
 * Admin paths: GET /_stub/state, GET /_stub/log, POST /_stub/reset, POST /_stub/seed (a JSON
 * object merged into the state, e.g. {"latest_version": 120}).
 */
public final class Backend {

	static final String JSON = "application/json;charset=utf-8";

	private final HttpServer http;
	private final Api api = new Api();
	private final Path seedFile;

	private Backend(int port, Path seedFile) throws IOException {
		this.seedFile = seedFile;
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	private static Backend shared;

	/** One backend for the whole JVM: the app reads stampo.base_url once per class loader. */
	public static synchronized Backend shared() {
		if (shared == null) {
			shared = start();
		}
		return shared;
	}

	/** Starts on a free port and points the app at it (system property stampo.base_url). */
	public static Backend start() {
		return start(0);
	}

	public static Backend start(int port) {
		try {
			Backend b = new Backend(port, Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
			System.setProperty("stampo.base_url", b.url());
			return b;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Back to the seed: users, sessions, cards and the log as the seed file has them. */
	public synchronized void reset() {
		try {
			api.load(JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The whole live state (seed values, sessions, users, log). Read it, don't keep it across a reset. */
	public synchronized JsonObject state() {
		return api.st;
	}

	/** Uploads and reports kept so far: each entry has path, at (seconds) and body. */
	public synchronized JsonArray log() {
		return api.st.getAsJsonArray("log");
	}

	/** The user with this email (profile, password, cards, categories, ...), or null. */
	public synchronized JsonObject user(String email) {
		Map.Entry<String, JsonObject> e = api.userByEmail(email);
		return e == null ? null : e.getValue();
	}

	/** The card state (added, count, stamps, rewards, opened, redeemed_at) of one program for a user, or null. */
	public synchronized JsonObject card(String email, long programId) {
		JsonObject u = user(email);
		return u == null || !u.has("cards") ? null : u.getAsJsonObject("cards").getAsJsonObject(String.valueOf(programId));
	}

	/** Merges a JSON object into the state, e.g. {"latest_version": 120} or {"users": {"9": {...}}}. */
	public synchronized void patch(String json) {
		Api.merge(api.st, JsonParser.parseString(json).getAsJsonObject());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		JsonElement out;
		try {
			Api.Req r = new Api.Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(),
					ex.getRequestHeaders().getFirst("Authorization"), ex.getRequestHeaders().getFirst("Content-Type"),
					ex.getRequestBody().readAllBytes());
			synchronized (this) {
				out = r.path.startsWith("/_stub/") ? admin(r) : api.call(r);
			}
		} catch (Api.Fail f) {
			status = f.status;
			out = Api.obj("error", f.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			out = Api.obj("error", String.valueOf(e));
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		if (!api.st.has("no_content_type")) { // set by a patch: answers as a proxy that drops the header
			ex.getResponseHeaders().set("Content-Type", JSON);
		}
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private JsonElement admin(Api.Req r) {
		switch (r.method + " " + r.path) {
		case "GET /_stub/state":
			return api.st;
		case "GET /_stub/log":
			return api.st.get("log");
		case "POST /_stub/reset":
			reset();
			return Api.obj("reset", true);
		case "POST /_stub/seed":
			Api.merge(api.st, r.body);
			return Api.obj("merged", r.body.keySet().size());
		default:
			throw new Api.Fail(404, "No admin path " + r.path);
		}
	}

	/** Runs it by hand: {@code java -cp target/test-classes:<class path> backend.Backend [port]}. */
	public static void main(String[] args) throws InterruptedException {
		Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Backend replacement at " + b.url() + " (seed " + b.seedFile.toAbsolutePath() + ")");
		Thread.currentThread().join();
	}
}
