/*
 * Stand-in for the app's two servers, which cannot be had here: the XML "action" server (the
 * app's string base_url, here http://localhost/sa/) and the JSON REST server (api_server_url,
 * here http://localhost/api/), plus the suggester at /suggester. Written from what the app sends
 * and reads; it serves its own data files (src/main/resources/data) and does the real work:
 * GUIDs and sessions are issued and checked, searches filter, sort and page the listings,
 * favourites are kept per user, leads and tracking are recorded. It listens on 127.0.0.1 only.
 */
package com.lorranix.stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the stand-in server: {@code java -cp <classes>:<gson.jar> com.lorranix.stubserver.StubServer [port]}
 * (port 80 by default: the app drops the port of REST URLs), or {@link #start(int)} from a test in
 * the same JVM, which returns the running server for {@link #stop()}.
 */
public final class StubServer {
	private final HttpServer http;
	private final ExecutorService pool;
	private final Data data;
	private final Store store = new Store();
	private final Rest rest;
	private final Actions actions;
	private final boolean log;

	private StubServer(int port, boolean log) throws IOException {
		this.log = log;
		data = new Data();
		Sessions sessions = new Sessions(data);
		Search search = new Search(data);
		Replies replies = new Replies(data, search);
		rest = new Rest(data, sessions, search, store, replies);
		actions = new Actions(data, sessions, search, store, replies);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		pool = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		http.start();
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port). */
	public static StubServer start(int port) throws IOException {
		return new StubServer(port, false);
	}

	/** The port it listens on. */
	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * What the server has recorded so far, by kind: "leads", "calls", "push", "views", "ads",
	 * "shares", "logins".
	 */
	public List<Map<String, String>> records(String kind) {
		return store.records(kind);
	}

	/** Publishes a new app version: older apps are offered the update when they log in. */
	public void setLatestClientVersion(String version) {
		data.server.latestClientVersion = version;
	}

	/** The app config (config.json) the server sends at login; a test may change it. */
	public Map<String, String> config() {
		return data.config;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		StubServer server = new StubServer(port, true);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.port() + "/ (action server /sa/, REST /api/, /suggester)");
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		Call call = null;
		try {
			call = new Call(exchange);
			Replies.answering(call);
			reply = route(call);
		} catch (RuntimeException e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			System.err.println(trace);
			reply = Reply.text(500, "Internal error: " + e);
		}
		if (log) {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		// no kept-alive connections: a client (OkHttp, which here does not retry) must not reuse one
		// this server has since dropped, as it does when idle or when stopped between tests
		exchange.getResponseHeaders().set("Connection", "close");
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
		if (!head && reply.body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		}
		exchange.close();
	}

	private Reply route(Call c) {
		String action = c.action();
		if (action.equals("sessionid") || action.equals("suggester")) {
			return rest.handle(c);
		}
		if (c.path.startsWith("/maps/api/geocode")) { // the geocoding web service the voice search calls
			return rest.geocode(c);
		}
		switch (c.prefix) {
		case "/api":
			return rest.handle(c);
		case "/sa":
			return actions.handle(c);
		default:
			return Reply.text(404, "Nothing here: the action server is under /sa/, the REST server under /api/.");
		}
	}
}
