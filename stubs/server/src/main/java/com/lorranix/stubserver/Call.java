package com.lorranix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * One request as the app sends it. The app glues its URLs together by hand, so the path may hold
 * ";jsessionid=ID" and, when a cached login is replayed, the query after a bare "&" with no "?".
 * Query values come decoded; of a repeated name the last non-empty value counts.
 */
final class Call {
	final String method;
	/** The path with repeated slashes folded, without ";..." and without the prefix. */
	final String path;
	/** "/sa", "/api" or "" (the suggester and session id live at the root too). */
	final String prefix;
	final String jsessionid;
	final Map<String, String> params = new LinkedHashMap<>();
	final String rawQuery;
	final String body;
	private final HttpExchange exchange;

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod().toUpperCase();
		String raw = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		if (raw.indexOf('&') >= 0) {
			String tail = raw.substring(raw.indexOf('&') + 1);
			query = query == null || query.isEmpty() ? tail : tail + "&" + query;
			raw = raw.substring(0, raw.indexOf('&'));
		}
		rawQuery = query == null ? "" : query;
		raw = raw.replaceAll("/{2,}", "/");
		String session = null;
		int semi = raw.indexOf(';');
		if (semi >= 0) {
			for (String part : raw.substring(semi + 1).split(";")) {
				if (part.toLowerCase().startsWith("jsessionid=")) {
					session = decode(part.substring("jsessionid=".length()));
				}
			}
			raw = raw.substring(0, semi);
		}
		jsessionid = session == null || session.isEmpty() || "null".equals(session) ? null : session;
		String p = decode(raw);
		if (p.startsWith("/sa/") || p.equals("/sa")) {
			prefix = "/sa";
		} else if (p.startsWith("/api/") || p.equals("/api")) {
			prefix = "/api";
		} else {
			prefix = "";
		}
		p = p.substring(prefix.length());
		path = p.isEmpty() ? "/" : p;
		parse(rawQuery);
		body = readBody(exchange.getRequestBody());
	}

	/** The same request with another query (a saved search's parameters, say). */
	private Call(Call from, String query) {
		exchange = from.exchange;
		method = from.method;
		path = from.path;
		prefix = from.prefix;
		jsessionid = from.jsessionid;
		rawQuery = query;
		body = "";
		parse(query);
	}

	Call withQuery(String query) {
		return new Call(this, query == null ? "" : query);
	}

	private void parse(String query) {
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (key.isEmpty() || (value.isEmpty() && params.containsKey(key))) {
				continue;
			}
			params.remove(key);
			params.put(key, value);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The first path segment after the prefix, e.g. "GpsSearch.action" or "users". */
	String action() {
		String p = path.startsWith("/") ? path.substring(1) : path;
		int slash = p.indexOf('/');
		return slash < 0 ? p : p.substring(0, slash);
	}

	String header(String name) {
		List<String> values = exchange.getRequestHeaders().get(name);
		String v = values == null || values.isEmpty() ? null : values.get(0);
		return v == null || v.isEmpty() ? null : v;
	}

	/** The value of the first of these names that is present and not empty. */
	String param(String... names) {
		for (String n : names) {
			String v = params.get(n);
			if (v != null && !v.trim().isEmpty() && !"null".equals(v)) {
				return v.trim();
			}
		}
		return null;
	}

	double number(double fallback, String... names) {
		String v = param(names);
		if (v == null) {
			return fallback;
		}
		try {
			return Double.parseDouble(v.replace(",", "").replace("$", ""));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	int integer(int fallback, String... names) {
		return (int) number(fallback, names);
	}

	boolean flag(String... names) {
		String v = param(names);
		return v != null && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("A") || v.equalsIgnoreCase("D")
				|| v.equalsIgnoreCase("Y") || v.equals("1"));
	}

	/** http://host/ as the app addressed us (the Host header keeps the port when it is not 80). */
	String root() {
		String host = header("Host");
		return "http://" + (host == null ? "localhost" : host) + "/";
	}

	/** The action server's base URL, as in the app's string base_url. */
	String base() {
		return root() + "sa/";
	}

	String apiBase() {
		return root() + "api/";
	}
}
