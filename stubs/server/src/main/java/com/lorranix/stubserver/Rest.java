package com.lorranix.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * The JSON REST server (the app's api_server_url): session ids, the property search and detail
 * (answered in the same XML as the action server, which the app reads with DOM), favourites,
 * push registration, and the suggester at /suggester.
 */
final class Rest {
	private static final Gson GSON = new Gson();
	private static final String[] SEARCH_FIELDS = { "Active", "ApplicationType", "Description", "Email", "FrequencyDaily",
			"FrequencyInstant", "FrequencyWeekly", "Name", "NotificationMethod", "Push", "QueryString", "SMS", "leadParam" };
	private static final String[] PROPERTY_FIELDS = { "Active", "Email", "FrequencyDaily", "FrequencyInstant", "FrequencyWeekly",
			"Name", "Notes", "NotificationMethod", "PropertyId", "Push", "SMS", "leadParam" };

	private final Data data;
	private final Sessions sessions;
	private final Search search;
	private final Store store;
	private final Replies replies;

	Rest(Data data, Sessions sessions, Search search, Store store, Replies replies) {
		this.data = data;
		this.sessions = sessions;
		this.search = search;
		this.store = store;
		this.replies = replies;
	}

	Reply handle(Call c) {
		if (c.header("Api-Key") == null || !data.server.apiKeys.contains(c.header("Api-Key"))) {
			return message(403, "Invalid or missing Api-Key.");
		}
		String action = c.action();
		if (action.equals("sessionid")) {
			return sessionId(c);
		}
		if (action.equals("suggester")) {
			return suggester(c);
		}
		if (c.path.replaceAll("/+$", "").equals("/1.0/sso/user/profile") && c.method.equals("GET")) {
			return profile(c); // the SSO API: the tickets name the caller, no REST session is sent
		}
		if (!sessions.validRestSession(c.header("SESSIONID"))) {
			if (action.equals("properties")) {
				return Reply.xml(replies.error("Your session is not valid. Please restart the app.", "02002"));
			}
			return message(401, "Your session is not valid. Please restart the app.");
		}
		String[] parts = c.path.replaceAll("^/+|/+$", "").split("/");
		switch (action) {
		case "properties":
			return parts.length > 1 ? property(c, parts[1]) : properties(c);
		case "users":
			if (parts.length >= 3 && parts[1].equals("favorites")
					&& (parts[2].equals(Store.SEARCHES) || parts[2].equals(Store.PROPERTIES))) {
				return favorites(c, parts[2], parts.length > 3 ? parts[3] : null);
			}
			break;
		case "notifications":
			if (c.path.replaceAll("/+$", "").endsWith("push/register") && c.method.equals("POST")) {
				return pushRegister(c);
			}
			break;
		default:
		}
		return message(404, "No such resource: " + c.path);
	}

	static Reply message(int status, String text) {
		JsonObject o = new JsonObject();
		o.addProperty("message", text);
		return Reply.json(status, o.toString());
	}

	private Reply sessionId(Call c) {
		Sessions.Device device = sessions.device(c.param("guid"));
		if (device == null) {
			return message(400, "Unknown device: fetch a GUID first.");
		}
		JsonObject session = new JsonObject();
		session.addProperty("value", sessions.newRestSession(device));
		session.addProperty("platform", c.param("Platform") == null ? "MOBILE_APP" : c.param("Platform"));
		JsonObject o = new JsonObject();
		o.add("session", session);
		return Reply.json(200, o.toString());
	}

	/** GET properties?SearchType=..&SearchParameter=..&Page=(1-based)&PageSize=&Sort= + filters. */
	private Reply properties(Call c) {
		store.searched("properties", c.rawQuery);
		Search.Query q = search.filters(c);
		String error = search.area(q, c, "properties");
		if (error != null) {
			return Reply.xml(error.isEmpty() ? replies.noMatch(c) : replies.error(error, "01002"));
		}
		Search.Result result = search.run(q);
		sessions.searched(null, c.header("SESSIONID"), result, "properties", c.rawQuery);
		int page = Math.max(1, c.integer(1, "Page")) - 1;
		return Reply.xml(replies.results(c, result, page, c.integer(data.server.pageSize, "PageSize"), false));
	}

	/** GET properties/{id or listing number}: one property in full, and the view recorded. */
	private Reply property(Call c, String key) {
		Data.Listing l = data.listing(key);
		if (l == null) {
			l = data.listingByNumber(key);
		}
		if (l == null) {
			return Reply.xml(replies.error("This property is no longer available.", "04004"));
		}
		Map<String, String> view = new LinkedHashMap<>();
		view.put("propId", l.id);
		view.put("leadBrand", c.param("LeadBrand"));
		view.put("agentId", c.param("AgentId"));
		view.put("officeId", c.param("OfficeId"));
		view.put("companyId", c.param("CompanyId"));
		store.record("views", view);
		Search.Query q = search.filters(c);
		return Reply.xml(replies.propertyDetail(c, l, q));
	}

	/** The user of the request's TGT, or null. */
	private Data.User user(Call c) {
		Sessions.Ticket t = sessions.ticket(c.header("X-LORRANIX-TGT"));
		return t == null ? null : t.user;
	}

	/** GET 1.0/sso/user/profile: the TGT's user as the user-profile client reads it. */
	private Reply profile(Call c) {
		Data.User user = user(c);
		if (user == null) {
			return message(401, "Please log in to see your profile.");
		}
		int space = user.name.indexOf(' ');
		JsonObject o = new JsonObject();
		o.addProperty("last_updated", user.updated);
		o.addProperty("brand_code", data.brand.code);
		o.addProperty("profile_first_name", space < 0 ? user.name : user.name.substring(0, space));
		o.addProperty("profile_last_name", space < 0 ? "" : user.name.substring(space + 1));
		o.addProperty("username", user.userName);
		o.addProperty("email", user.email);
		o.addProperty("profile_phone", user.phone);
		return Reply.json(200, o.toString());
	}

	private Reply favorites(Call c, String kind, String id) {
		Data.User user = user(c);
		if (user == null) {
			JsonObject o = new JsonObject();
			o.addProperty("message", "Please log in to use favorites.");
			o.add("value", new JsonArray());
			return Reply.json(401, o.toString());
		}
		String owner = "user:" + user.userName;
		switch (c.method) {
		case "GET":
			if (id != null) {
				JsonObject one = store.get(owner, kind, id);
				return one == null ? message(404, "No such favorite.") : Reply.json(200, view(kind, one).toString());
			}
			JsonArray list = new JsonArray();
			for (JsonObject o : store.list(owner, kind)) {
				list.add(view(kind, o));
			}
			JsonObject result = new JsonObject();
			result.addProperty("count", list.size());
			result.add("value", list);
			return Reply.json(200, result.toString());
		case "POST":
			return create(c, owner, kind);
		case "PATCH":
		case "PUT":
			return update(c, owner, kind, id);
		case "DELETE":
			if (id == null || !store.remove(owner, kind, id)) {
				return message(404, "No such favorite.");
			}
			return message(200, kind.equals(Store.SEARCHES) ? "Favorite Search Successfully Deleted" : "Favorite Property Successfully Deleted");
		default:
			return message(405, "Method not allowed.");
		}
	}

	private static JsonObject body(Call c) {
		try {
			JsonElement e = JsonParser.parseString(c.body);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static Reply fieldError(String text) {
		JsonObject o = new JsonObject();
		JsonArray errors = new JsonArray();
		errors.add(text);
		o.add("non_field_errors", errors);
		return Reply.json(400, o.toString());
	}

	private Reply create(Call c, String owner, String kind) {
		JsonObject in = body(c);
		if (in == null) {
			return fieldError("The request body is not a JSON object.");
		}
		JsonObject fav = new JsonObject();
		copy(in, fav, kind.equals(Store.SEARCHES) ? SEARCH_FIELDS : PROPERTY_FIELDS);
		String name = string(fav, "Name");
		if (name == null || name.trim().isEmpty()) {
			return fieldError("Name is required.");
		}
		alertDefaults(fav);
		if (kind.equals(Store.SEARCHES)) {
			if (store.find(owner, kind, "Name", name) != null) {
				return fieldError("You already have a saved search named \"" + name + "\".");
			}
			if (!fav.has("ApplicationType")) {
				String q = string(fav, "QueryString");
				String type = q == null ? null : queryValue(q, "applicationType", "ApplicationType");
				fav.addProperty("ApplicationType", type == null ? "FOR_SALE" : type);
			}
			fav.addProperty("saveType", "SEARCH");
			store.add(owner, kind, fav);
			return Reply.json(201, saved("Your search \"" + name + "\" was saved.", view(kind, fav)));
		}
		Data.Listing l = data.listing(string(fav, "PropertyId"));
		if (l == null) {
			l = data.listingByNumber(String.valueOf(string(fav, "PropertyId")));
		}
		if (l == null) {
			return fieldError("Unknown property.");
		}
		fav.addProperty("PropertyId", l.id);
		if (store.find(owner, kind, "PropertyId", l.id) != null) {
			return fieldError("This property is already in your favorites.");
		}
		fav.addProperty("saveType", "PROPERTY");
		store.add(owner, kind, fav);
		return Reply.json(201, saved("\"" + name + "\" was added to your favorites.", view(kind, fav)));
	}

	/** The fields a favourite always has, as the app reads them back (unboxed, leadParam as a string). */
	static void alertDefaults(JsonObject fav) {
		if (!fav.has("Active")) {
			fav.addProperty("Active", true);
		}
		for (String f : new String[] { "FrequencyInstant", "FrequencyDaily", "FrequencyWeekly", "Email", "Push", "SMS" }) {
			if (!fav.has(f)) {
				fav.addProperty(f, false);
			}
		}
		if (!fav.has("leadParam")) {
			fav.addProperty("leadParam", "");
		}
	}

	private Reply update(Call c, String owner, String kind, String id) {
		JsonObject fav = id == null ? null : store.get(owner, kind, id);
		if (fav == null) {
			return message(404, "No such favorite.");
		}
		JsonObject in = body(c);
		if (in == null) {
			return fieldError("The request body is not a JSON object.");
		}
		String[] fields = kind.equals(Store.SEARCHES) ? SEARCH_FIELDS : PROPERTY_FIELDS;
		if (in.has("Name") && (string(in, "Name") == null || string(in, "Name").trim().isEmpty())) {
			return fieldError("Name is required.");
		}
		if (kind.equals(Store.SEARCHES) && in.has("Name")) {
			JsonObject other = store.find(owner, kind, "Name", string(in, "Name"));
			if (other != null && other != fav) {
				return fieldError("You already have a saved search named \"" + string(in, "Name") + "\".");
			}
		}
		synchronized (store) {
			copy(in, fav, fields);
			if (kind.equals(Store.PROPERTIES)) {
				fav.addProperty("PropertyId", fav.get("PropertyId").getAsString());
			}
			fav.addProperty("ModifiedAt", Store.now());
		}
		return Reply.json(200, saved("Your changes were saved.", view(kind, fav)));
	}

	private static String saved(String text, JsonObject value) {
		JsonObject o = new JsonObject();
		o.addProperty("message", text);
		o.add("value", value);
		return o.toString();
	}

	private static void copy(JsonObject from, JsonObject to, String[] fields) {
		for (String f : fields) {
			if (from.has(f)) {
				to.add(f, from.get(f).deepCopy());
			}
		}
	}

	private static String string(JsonObject o, String field) {
		JsonElement e = o.get(field);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static String queryValue(String query, String... names) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				for (String n : names) {
					if (pair.substring(0, eq).equalsIgnoreCase(n)) {
						return Call.decode(pair.substring(eq + 1));
					}
				}
			}
		}
		return null;
	}

	/** A stored favourite as the app reads it; a saved property carries its listing as it is now. */
	private JsonObject view(String kind, JsonObject fav) {
		JsonObject out = fav.deepCopy();
		if (kind.equals(Store.PROPERTIES)) {
			Data.Listing l = data.listing(fav.get("PropertyId").getAsString());
			if (l != null) {
				out.add("Property", propertyInfo(l));
			}
		}
		return out;
	}

	private JsonObject propertyInfo(Data.Listing l) {
		JsonObject p = new JsonObject();
		p.addProperty("PropertyId", l.id);
		p.addProperty("ListingId", l.mls);
		p.addProperty("ListingStatus", data.server.statuses.get(l.status));
		p.addProperty("PropertyType", data.server.propertyTypes.get(l.ptype));
		p.addProperty("ApplicationType", l.type);
		p.addProperty("ListPrice", Replies.money(l.price) + (l.isRental() ? "/mo" : ""));
		p.addProperty("ListPriceShort", Replies.shortMoney(l.price));
		p.addProperty("BedroomsTotal", String.valueOf(l.beds));
		p.addProperty("BathroomsFull", String.valueOf(l.baths));
		p.addProperty("BathroomsTotal", Replies.baths(l));
		p.addProperty("LivingArea", String.valueOf(l.sqft));
		p.addProperty("StreetName", l.streetLine());
		p.addProperty("City", l.city);
		p.addProperty("StateOrProvince", l.state);
		p.addProperty("PostalCode", l.zip);
		p.addProperty("CountyOrParish", l.county);
		p.addProperty("Latitude", String.valueOf(l.lat));
		p.addProperty("Longitude", String.valueOf(l.lon));
		p.addProperty("PublicRemarks", l.remarks);
		p.addProperty("PhotosCount", String.valueOf(l.photos));
		p.addProperty("PropertyCount", "1");
		p.addProperty("Luxury", l.price >= 1_000_000 && !l.isRental());
		JsonArray media = new JsonArray();
		for (int i = 0; i < l.photos; i++) {
			JsonObject m = new JsonObject();
			m.addProperty("MediaURL", replies.photoUrl(l, i));
			media.add(m);
		}
		p.add("Media", media);
		return p;
	}

	/** POST notifications/push/register/ {AppId, DeviceToken, GUID, SignatureId}. */
	private Reply pushRegister(Call c) {
		JsonObject in = body(c);
		if (in == null) {
			return fieldError("The request body is not a JSON object.");
		}
		String token = string(in, "DeviceToken");
		String guid = string(in, "GUID") != null ? string(in, "GUID") : c.header("GUID");
		Sessions.Device device = sessions.device(guid);
		if (token == null || token.trim().isEmpty()) {
			return fieldError("DeviceToken is required.");
		}
		if (device == null) {
			return fieldError("Unknown device.");
		}
		device.pushToken = token;
		device.appId = string(in, "AppId");
		device.signatureId = string(in, "SignatureId");
		Map<String, String> r = new LinkedHashMap<>();
		r.put("guid", device.guid);
		r.put("token", token);
		r.put("appId", device.appId);
		r.put("signatureId", device.signatureId);
		store.record("push", r);
		JsonObject value = new JsonObject();
		value.addProperty("GUID", device.guid);
		value.addProperty("DeviceToken", token);
		value.addProperty("AppId", device.appId);
		value.addProperty("Registered", Store.now());
		return Reply.json(200, saved("Device registered for notifications.", value));
	}

	/**
	 * GET /suggester?Keyword=&Results=&Lat=&Long=: cities, zips, neighbourhoods, addresses and
	 * listing numbers starting with (or, for addresses, containing) the keyword, nearest first
	 * when a position is given. Every search type has its key in Suggestions.
	 */
	private Reply suggester(Call c) {
		String keyword = Search.norm(c.param("Keyword"));
		int max = Math.max(1, c.integer(5, "Results"));
		Double lat = Search.num(c.param("Lat"));
		Double lon = Search.num(c.param("Long"));
		Map<String, List<JsonObject>> found = new LinkedHashMap<>();
		String[][] types = { { "City", "Cities", "1F5F8B" }, { "PostalCode", "Zip Codes", "8C7A5B" },
				{ "Neighborhood", "Neighborhoods", "5F8A5F" }, { "Address", "Addresses", "E08A2E" },
				{ "ListingId", "Listing Numbers", "94A3B8" } };
		for (String[] t : types) {
			found.put(t[0], new ArrayList<>());
		}
		if (!keyword.isEmpty()) {
			for (Data.City city : data.cities) {
				String label = city.city + ", " + city.state;
				if (Search.norm(city.city).startsWith(keyword) || Search.norm(label).startsWith(keyword)) {
					found.get("City").add(suggestion("City", label, city.stateName, "City", label, city, city.lat, city.lon, null, lat, lon));
				}
				for (String z : city.zips) {
					if (Search.norm(z).startsWith(keyword)) {
						found.get("PostalCode").add(suggestion("PostalCode", z, city.city + ", " + city.state, "Address", z, city, city.lat, city.lon, z, lat, lon));
					}
				}
				for (String h : city.hoods) {
					if (Search.norm(h).startsWith(keyword)) {
						found.get("Neighborhood").add(suggestion("Neighborhood", h, city.city + ", " + city.state, "Neighborhood", h, city, city.lat, city.lon, null, lat, lon));
					}
				}
			}
			Map<String, Boolean> seen = new LinkedHashMap<>();
			for (Data.Listing l : data.listings) {
				String street = l.num + " " + l.street;
				Data.City city = data.city(l.city);
				if (Search.norm(street).contains(keyword) && seen.put(l.locationKey(), true) == null) {
					String line2 = l.city + ", " + l.state + " " + l.zip;
					found.get("Address").add(suggestion("Address", street, line2, "Address", street + ", " + line2, city, l.lat, l.lon, l.zip, lat, lon));
				}
				if (Search.norm(l.mls).startsWith(keyword)) {
					found.get("ListingId").add(suggestion("ListingId", l.mls, l.fullAddress(), "ListingId", l.mls, city, l.lat, l.lon, l.zip, lat, lon));
				}
			}
		}
		JsonArray searchTypes = new JsonArray();
		JsonObject suggestions = new JsonObject();
		for (String[] t : types) {
			List<JsonObject> list = found.get(t[0]);
			if (lat != null && lon != null) {
				list.sort((a, b) -> Double.compare(a.get("_d").getAsDouble(), b.get("_d").getAsDouble()));
			}
			JsonArray arr = new JsonArray();
			for (JsonObject o : list.subList(0, Math.min(max, list.size()))) {
				o.remove("_d");
				arr.add(o);
			}
			JsonObject st = new JsonObject();
			st.addProperty("DisplayText", t[1]);
			st.addProperty("Icon", replies.brandImageUrl(data.brand.code, "icon", t[2]));
			st.addProperty("SearchType", t[0]);
			searchTypes.add(st);
			suggestions.add(t[0], arr);
		}
		JsonObject o = new JsonObject();
		o.add("SearchTypes", searchTypes);
		o.add("Suggestions", suggestions);
		return Reply.json(200, o.toString());
	}

	/**
	 * GET /maps/api/geocode/json?address=: the geocoding web service (its JSON shape) that the
	 * voice search calls, answered from the data: listing addresses the text holds, else the
	 * cities it names.
	 */
	Reply geocode(Call c) {
		// The geocoding web service this imitates needs a key parameter and answers REQUEST_DENIED
		// without a valid one. This stub reads only address and answers every request without
		// checking a key.
		String text = c.param("address");
		String t = Search.norm(text);
		JsonArray results = new JsonArray();
		Map<String, Boolean> seen = new LinkedHashMap<>();
		for (Data.Listing l : data.listings) {
			if (!t.isEmpty() && (" " + t + " ").contains(" " + Search.norm(l.num + " " + l.street) + " ") && seen.put(l.locationKey(), true) == null) {
				results.add(geocoded(l.num + " " + l.street + ", " + l.city + ", " + l.state + " " + l.zip, l.num, l.street, l.city, l.state, l.zip));
			}
		}
		if (results.size() == 0) {
			for (Data.City city : search.candidates(text == null ? "" : text)) {
				results.add(geocoded(city.city + ", " + city.state, null, null, city.city, city.state, city.zips.isEmpty() ? null : city.zips.get(0)));
			}
		}
		JsonObject o = new JsonObject();
		o.add("results", results);
		o.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
		return Reply.json(200, o.toString());
	}

	private static JsonObject geocoded(String formatted, String number, String street, String city, String state, String zip) {
		JsonArray components = new JsonArray();
		String[][] parts = { { number, "street_number" }, { street, "route" }, { city, "locality" }, { state, "administrative_area_level_1" },
				{ zip, "postal_code" } };
		for (String[] part : parts) {
			if (part[0] != null) {
				JsonObject component = new JsonObject();
				// Here short_name always repeats long_name. The geocoding web service puts the
				// full name in long_name and any abbreviation in short_name, such as a state's
				// two-letter code for administrative_area_level_1.
				component.addProperty("long_name", part[0]);
				component.addProperty("short_name", part[0]);
				JsonArray types = new JsonArray();
				types.add(part[1]);
				component.add("types", types);
				components.add(component);
			}
		}
		// Each result here carries only address_components and formatted_address. The geocoding
		// web service's results also hold geometry (with the location), place_id and types, so a
		// caller reading those fields finds nothing in this stub's answer.
		JsonObject r = new JsonObject();
		r.add("address_components", components);
		r.addProperty("formatted_address", formatted);
		return r;
	}

	private static JsonObject suggestion(String type, String line1, String line2, String searchType, String parameter,
			Data.City city, double pLat, double pLon, String zip, Double lat, Double lon) {
		JsonObject s = new JsonObject();
		String key = (type + ":" + parameter).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9:]+", "-");
		s.addProperty("CacheKey", key);
		s.addProperty("SuggestionID", Integer.toHexString(key.hashCode()));
		s.addProperty("CoverageCity", city == null ? null : city.city);
		s.addProperty("CoverageState", city == null ? null : city.state);
		s.addProperty("CoverageZipcode", zip);
		s.addProperty("CoverageLat", String.valueOf(pLat));
		s.addProperty("CoverageLon", String.valueOf(pLon));
		s.addProperty("DisplayLine1", line1);
		s.addProperty("DisplayLine2", line2);
		s.addProperty("DisplayText", type.equals("City") ? line1 : line1 + ", " + line2);
		s.addProperty("SearchParameter", parameter);
		s.addProperty("SearchType", searchType);
		s.addProperty("QueryString", "SearchType=" + searchType + "&SearchParameter=" + URLEncoder.encode(parameter, StandardCharsets.UTF_8)
				.replace("+", "%20"));
		s.addProperty("_d", lat == null || lon == null ? 0 : Search.distance(lat, lon, pLat, pLon));
		return s;
	}
}
