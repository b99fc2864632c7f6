package com.lorranix.stubserver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonObject;

/**
 * What the server keeps while it runs: each owner's saved searches and saved properties (an owner
 * is a logged-in user, or a device for the older XML favourites), and the records of leads, call
 * tracking, push registrations, views and ad impressions.
 */
final class Store {
	static final String SEARCHES = "searches";
	static final String PROPERTIES = "properties";

	/** owner -> kind -> id -> favourite (fields as the app's json.SavedSearch / SavedProperty). */
	private final Map<String, Map<String, Map<String, JsonObject>>> favorites = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> records = new LinkedHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	synchronized List<JsonObject> list(String owner, String kind) {
		Map<String, JsonObject> m = favorites.getOrDefault(owner, Collections.emptyMap()).get(kind);
		return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
	}

	synchronized JsonObject get(String owner, String kind, String id) {
		Map<String, JsonObject> m = favorites.getOrDefault(owner, Collections.emptyMap()).get(kind);
		return m == null ? null : m.get(id);
	}

	/** The owner's favourite of this kind whose field has this value (ignoring case), or null. */
	synchronized JsonObject find(String owner, String kind, String field, String value) {
		for (JsonObject o : list(owner, kind)) {
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(value)) {
				return o;
			}
		}
		return null;
	}

	synchronized JsonObject add(String owner, String kind, JsonObject fav) {
		long n = ids.incrementAndGet();
		String id = String.valueOf(n);
		fav.addProperty("Id", id);
		fav.addProperty("snowflakeID", String.valueOf((System.currentTimeMillis() << 12) | (n & 0xFFF)));
		fav.addProperty("CreatedAt", now());
		fav.addProperty("ModifiedAt", now());
		favorites.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(id, fav);
		return fav;
	}

	synchronized boolean remove(String owner, String kind, String id) {
		Map<String, JsonObject> m = favorites.getOrDefault(owner, Collections.emptyMap()).get(kind);
		return m != null && m.remove(id) != null;
	}

	synchronized void record(String kind, Map<String, String> fields) {
		Map<String, String> r = new LinkedHashMap<>(fields);
		r.put("at", now());
		records.computeIfAbsent(kind, k -> new ArrayList<>()).add(r);
	}

	/** A search as it reached the server: its action and its query. */
	void searched(String action, String query) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("action", action);
		r.put("query", query);
		record("searches", r);
	}

	synchronized List<Map<String, String>> records(String kind) {
		return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
	}
}
