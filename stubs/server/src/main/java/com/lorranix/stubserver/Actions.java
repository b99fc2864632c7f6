package com.lorranix.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The XML "action" server (the app's base_url): {@code <Name>.action;jsessionid=ID?...} requests,
 * answered with a {@code <response>}, plus its images and web pages. A session comes from
 * Register/Login (header "jsessionid"); a request with a missing or lapsed one is answered with
 * status 02001, which makes the app log in again and repeat it.
 */
final class Actions {
	private static final String SESSION_LOST = "02001";
	private static final String PRO_EXPIRED = "03002";

	private final Data data;
	private final Sessions sessions;
	private final Search search;
	private final Store store;
	private final Replies replies;
	private final Pages pages;

	Actions(Data data, Sessions sessions, Search search, Store store, Replies replies) {
		this.data = data;
		this.sessions = sessions;
		this.search = search;
		this.store = store;
		this.replies = replies;
		this.pages = new Pages(data, replies);
	}

	Reply handle(Call c) {
		String action = c.action();
		if (action.endsWith(".jsp")) {
			return pages.page(c, action);
		}
		String name = action.endsWith(".action") ? action.substring(0, action.length() - ".action".length()) : action;
		switch (name) {
		case "PropertyImage":
			return propertyImage(c);
		case "BrandImage":
		case "Wedge":
			return brandImage(c, name);
		case "Swatch":
			return swatch(c);
		case "GetGuid":
			return getGuid(c);
		case "Register":
		case "Login":
			return login(c, name.equals("Register"));
		case "RebrandUser":
		case "GetTextBroker":
			return rebrand(c, name);
		case "RefineSettingsFlex":
			return refineFlex(c);
		default:
		}
		Sessions.Session s = sessions.session(c.jsessionid);
		if (s == null) {
			return Reply.xml(replies.error("Your session has ended. Please wait while we reconnect.", SESSION_LOST));
		}
		Sessions.Ticket ticket = sessions.ticket(c.header("X-LORRANIX-TGT"));
		if (ticket != null) {
			s.user = ticket.user;
		}
		Reply reply = sessionAction(c, s, name, ticket);
		return reply.header("jsessionid", s.id);
	}

	private Reply sessionAction(Call c, Sessions.Session s, String name, Sessions.Ticket ticket) {
		if (name.contains("Authenticate")) {
			return authenticate(c, s);
		}
		switch (name) {
		case "AddressSearch":
		case "CommunitySearch":
		case "ZipSearch":
		case "GpsSearch":
		case "ListingNumberSearch":
		case "PerformSavedSearch":
		case "MapSearch":
		case "RepeatSearchAsBrokerShowcase":
		case "ImmediateSearch":
		case "MainMenuSearch":
		case "MapPointSearch":
		case "MapDrawSearch":
		case "ShapeSearch":
			if (c.header("X-LORRANIX-TGT") != null && ticket == null) {
				return Reply.xml(replies.error("Your professional session has expired. Please log in again.", PRO_EXPIRED));
			}
			return search(c, s, name);
		case "Location":
			if (c.header("X-LORRANIX-TGT") != null && ticket == null) {
				return Reply.xml(replies.error("Your professional session has expired. Please log in again.", PRO_EXPIRED));
			}
			return location(c, s);
		case "GetCompsForProperty":
			return comps(c);
		case "ReverseGeocode":
			return reverseGeocode(c);
		case "StandardizeAddress":
			return standardize(c);
		case "RefineSettings":
			return refineSettings(c);
		case "InternationalLocations":
			return international(c);
		case "LocationSearch":
			return locationSearch(c);
		case "OfficeAgentRefine":
			return officeAgentRefine(c);
		case "OfficeSearch":
		case "AgentSearch":
			return officeAgentSearch(c, name.equals("OfficeSearch"));
		case "TrackLead":
			return track(c, s, "leads");
		case "TrackSupportCall":
		case "TrackPropertyCall":
			return track(c, s, "calls");
		case "TrackAdvertisementView":
			return track(c, s, "ads");
		case "GetEmailBroker":
		case "GetEmailListingBroker":
		case "GetEmailListingBody":
		case "GetEmailListingFriend":
			return email(c, s, name);
		case "GetTextListingBody":
		case "GetSmsBody":
		case "RequestSms":
			return text(c, s, name);
		case "ShareApp":
			return shareApp(c, s);
		case "SaveListing":
			return saveListing(c, s);
		case "SaveSearch":
			return saveSearch(c, s);
		case "SavedFavorites":
			return savedFavorites(c, s);
		case "DeleteListing":
		case "DeleteSearch":
			return deleteFavorite(c, s, name.equals("DeleteSearch") ? Store.SEARCHES : Store.PROPERTIES);
		case "InvalidateTGT":
			return logout(c, s);
		default:
			return Reply.xml(replies.error("Unknown action " + name + ".", "01004"));
		}
	}

	// ---- images --------------------------------------------------------------------------------

	private Reply propertyImage(Call c) {
		Data.Listing l = data.listing(c.param("propId", "id"));
		int w = c.integer(320, "width");
		int h = c.integer(240, "height");
		if (l == null) {
			return Reply.png(Png.solid("B0B0B0", 0, w, h));
		}
		int index = Math.max(0, c.integer(0, "index"));
		double shade = l.photos == 0 ? 0 : (index % l.photos) * 0.12;
		return Reply.png(Png.solid(l.color, shade, w, h));
	}

	/** Swatch/RRGGBB.png: a plain colour for images whose URL takes no query of its own. */
	private Reply swatch(Call c) {
		String file = c.path.substring(c.path.lastIndexOf('/') + 1);
		String color = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
		return Reply.png(Png.solid(color, 0, c.integer(120, "width"), c.integer(30, "height")));
	}

	/** Brand pictures: a colour given, or the brand's own (by code; a brand's id is its code). */
	private Reply brandImage(Call c, String name) {
		int w = c.integer(name.equals("Wedge") ? 640 : 96, "width");
		int h = c.integer(name.equals("Wedge") ? 160 : 96, "height");
		String color = c.param("color");
		if (color == null) {
			Data.Brand b = data.brand(c.param("b")) == null ? data.brand : data.brand(c.param("b"));
			String type = c.param("type");
			color = b.images.getOrDefault(name.equals("Wedge") ? "banner" : type == null ? "header" : type, b.images.get("header"));
		}
		return Reply.png(Png.solid(color, 0, w, h));
	}

	// ---- start-up and login ---------------------------------------------------------------------

	private Reply getGuid(Call c) {
		Sessions.Device d = sessions.newDevice();
		d.deviceId = c.param("deviceId");
		d.clientVersion = c.param("clientVersion");
		d.signatureId = c.param("sigapp");
		String code = c.param("textcode", "textCode", "bcode");
		if (code != null && data.brand(code) != null) {
			d.brandCode = data.brand(code).code;
		}
		return Reply.xml(new Xml().open("response").el("guid", d.guid).done());
	}

	private Data.Brand brandOf(Sessions.Device d) {
		Data.Brand b = data.brand(d.brandCode);
		return b == null ? data.brand : b;
	}

	/**
	 * Register (first start: the reply's message is the terms of use) or Login. Opens a session
	 * (header jsessionid) and answers with brand, menu, app config and who is logged in.
	 */
	private Reply login(Call c, boolean register) {
		Sessions.Device d = sessions.device(c.param("guid"));
		if (d == null) {
			return Reply.xml(replies.error("This device is not known. Please reinstall the app.", "01001"));
		}
		if (register) {
			d.registered = true;
		}
		d.clientVersion = c.param("clientVersion") != null ? c.param("clientVersion") : d.clientVersion;
		d.model = c.param("modelName");
		d.signatureId = c.param("sigapp") != null ? c.param("sigapp") : d.signatureId;
		Sessions.Session s = sessions.open(d);
		Sessions.Ticket ticket = sessions.ticket(c.header("X-LORRANIX-TGT"));
		s.user = ticket == null ? null : ticket.user;
		Map<String, String> r = new LinkedHashMap<>();
		r.put("guid", d.guid);
		r.put("action", register ? "Register" : "Login");
		r.put("session", s.id);
		r.put("user", s.user == null ? null : s.user.userName);
		store.record("logins", r);
		return brandReply(c, s, register ? brandOf(d).terms : null, null, updateDialog(d.clientVersion)).header("jsessionid", s.id)
				.header("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/sa");
	}

	/** The reply of Login, Register, rebranding and authentication: everything the home needs. */
	private Reply brandReply(Call c, Sessions.Session s, String message) {
		return brandReply(c, s, message, null, null);
	}

	private Reply brandReply(Call c, Sessions.Session s, String message, Sessions.Ticket ticket) {
		return brandReply(c, s, message, ticket, null);
	}

	/** The update offer for an app older than the latest version, or null. */
	private String[] updateDialog(String clientVersion) {
		String latest = data.server.latestClientVersion;
		if (clientVersion == null || latest == null || compareVersions(clientVersion, latest) >= 0) {
			return null;
		}
		return new String[] {"Update available", "Version " + latest + " of the app is out.", data.server.storeUrl};
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return Integer.compare(p, q);
			}
		}
		return 0;
	}

	/**
	 * With a ticket (a pro login), its TGT and ST go in the reply too, as "tgt" and "st"; with an
	 * update offer (title, message, store URL), a dialog with Update and Later.
	 */
	private Reply brandReply(Call c, Sessions.Session s, String message, Sessions.Ticket ticket, String[] update) {
		Data.Brand b = brandOf(s.device);
		Xml x = new Xml().open("response");
		x.el("guid", s.device.guid);
		if (ticket != null) {
			x.el("tgt", ticket.tgt).el("st", ticket.st);
		}
		x.el("message", message);
		replies.brinfo(x, b);
		replies.mainMenu(x, b, s.id);
		authenticate(x, s.user);
		replies.appConfig(x);
		if (update != null) {
			x.open("dialog").el("title", update[0]).el("message", update[1]).open("buttons");
			x.open("button").el("type", "UPDATE").el("url", update[2]).el("text", "Update").close();
			x.open("button").el("type", "LATER").el("text", "Later").close();
			x.close().close();
		}
		return Reply.xml(x.done());
	}

	private void authenticate(Xml x, Data.User user) {
		x.open("authenticate").el("authenticated", user != null);
		x.open("authenticationAction").el("authenticated", user != null).el("professional", user != null && user.professional).close();
		x.close();
	}

	/**
	 * RebrandUser (textCode) and GetTextBroker (textcode or bcode, from a link or text message):
	 * the device takes the brand of that agent or office and gets its brand and menu back.
	 */
	private Reply rebrand(Call c, String name) {
		Sessions.Session s = sessions.session(c.jsessionid);
		Sessions.Device d = s != null ? s.device : sessions.device(c.param("guid", "to"));
		if (d == null) {
			return Reply.xml(replies.error("This device is not known. Please reinstall the app.", "01001"));
		}
		String code = c.param("textCode", "textcode", "bcode", "brandCode");
		if (code == null && c.param("propId") != null) {
			// a deep link's own query, passed whole as propId: "textcode=CODE&..."
			code = Rest.queryValue(c.param("propId"), "textCode", "textcode", "bcode");
		}
		Data.Brand b = code == null ? null : data.brand(code);
		if (b == null && s != null && (listingParam(c) != null || code == null && noListing(c))) {
			// a text to the agent about a listing (ProjectUtil.requestTextMessage): its smsMessage; about none, the brand's
			return text(c, s, name);
		}
		if (b == null) {
			return Reply.xml(replies.error(code == null ? "Please enter your agent's code." : "No agent or office uses the code " + code + ".", "05001"));
		}
		d.brandCode = b.code;
		Map<String, String> r = new LinkedHashMap<>();
		r.put("guid", d.guid);
		r.put("brand", b.code);
		r.put("via", name);
		store.record("rebrands", r);
		if (s == null) {
			s = sessions.open(d);
		}
		String message = "You are now connected with " + b.contact.get("name") + ".";
		return brandReply(c, s, message).header("jsessionid", s.id);
	}

	/** A pro login: userName and password, or a TGT (and ST) handed over by a deep link. */
	private Reply authenticate(Call c, Sessions.Session s) {
		Sessions.Ticket t = sessions.ticket(c.param("tgt"));
		if (t == null) {
			String userName = c.param("userName", "username", "email", "a");
			Data.User u = userName == null ? null : data.user(userName);
			// MRISAuthenticate: a = user name, b = SHA-256 hex of "lower(a):password:UPPER(a)",
			// c = a one-time hash
			boolean hashed = c.param("b") != null;
			if (u == null || !(hashed ? credentialsHash(userName, u.password).equals(c.param("b")) : u.password.equals(c.param("password")))) {
				s.user = null;
				return Reply.xml(replies.error("The user name or password is not correct.", "03001"));
			}
			t = sessions.login(u);
		}
		s.user = t.user;
		Reply reply = brandReply(c, s, "Welcome, " + t.user.name + ".", t);
		return reply.header("X-LORRANIX-TGT", t.tgt).header("X-LORRANIX-ST", t.st);
	}

	private static String credentialsHash(String userName, String password) {
		try {
			byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(
					(userName.toLowerCase() + ":" + password + ":" + userName.toUpperCase()).getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private Reply logout(Call c, Sessions.Session s) {
		boolean ended = sessions.invalidate(c.header("X-LORRANIX-TGT"));
		s.user = null;
		return Reply.xml(replies.message(ended ? "You have been logged out." : "You were not logged in."));
	}

	// ---- searches -------------------------------------------------------------------------------

	private Reply search(Call c, Sessions.Session s, String name) {
		store.searched(name, c.rawQuery);
		Search.Query q = search.filters(c);
		q.showcase = brandOf(s.device);
		Call asked = c;
		if (name.equals("PerformSavedSearch")) {
			JsonObject saved = savedSearch(s, c.param("name"));
			if (saved == null) {
				return Reply.xml(replies.error("No saved search named " + c.param("name") + ".", "04004"));
			}
			asked = c.withQuery(saved.has("QueryString") && !saved.get("QueryString").isJsonNull() ? saved.get("QueryString").getAsString() : "");
			q = search.filters(asked);
			q.sort = c.param("sortType") != null ? c.param("sortType") : q.sort;
			q.showcase = brandOf(s.device);
		} else if (name.equals("RepeatSearchAsBrokerShowcase")) {
			Sessions.LastSearch last = sessions.lastSearch(s, c.header("USID"));
			asked = last == null ? c : c.withQuery(last.rawQuery);
			q = search.filters(asked);
			name = last == null ? "ImmediateSearch" : last.action;
			q.applicationType = "SHOWCASE";
			q.showcase = brandOf(s.device);
		}
		String error = search.area(q, asked, name);
		if (error != null) {
			return Reply.xml(error.isEmpty() ? replies.noMatch(asked) : replies.error(error, "01002"));
		}
		if (q.applicationType.equals("RECENTLY_SOLD") && s.user == null) {
			return Reply.xml(replies.error("Sold listings are for logged-in members. Please log in.", PRO_EXPIRED));
		}
		Search.Result result = search.run(q);
		sessions.searched(s, c.header("USID"), result, name, asked.rawQuery);
		int size = c.integer(data.server.pageSize, "resultsPerPage");
		return Reply.xml(replies.results(c, result, Math.max(0, c.integer(0, "page")), size, c.flag("returnAll")));
	}

	private JsonObject savedSearch(Sessions.Session s, String name) {
		for (String owner : owners(s)) {
			JsonObject o = name == null ? null : store.find(owner, Store.SEARCHES, "Name", name);
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	private Reply location(Call c, Sessions.Session s) {
		int index = c.integer(-1, "locationIndex");
		Sessions.LastSearch last = sessions.lastSearch(s, c.header("USID"));
		if (last == null || index < 0 || index >= last.locations.size()) {
			return Reply.xml(replies.error("That location is not in your last search.", "04004"));
		}
		List<Data.Listing> units = last.locations.get(index);
		int page = Math.max(0, c.integer(0, "page"));
		Search.Query q = last.query;
		return Reply.xml(replies.locationUnits(c, units, page, q));
	}

	private Reply comps(Call c) {
		Data.Listing l = data.listing(c.param("propId"));
		if (l == null) {
			l = c.param("propId") == null ? null : data.listingByNumber(c.param("propId"));
		}
		if (l == null) {
			return Reply.xml(replies.error("Unknown property.", "04004"));
		}
		return Reply.xml(replies.comps(c, l, search.comps(l)));
	}

	// ---- places ---------------------------------------------------------------------------------

	/** The city a request is about: city, zip, coordinates (nearest city) or address text. */
	static Data.City placeOf(Data data, Call c) {
		String name = c.param("city", "City");
		if (name != null && data.city(name) != null) {
			return data.city(name);
		}
		String zip = c.param("zip");
		if (zip != null) {
			for (Data.City city : data.cities) {
				if (city.zips.contains(zip.split("-")[0])) {
					return city;
				}
			}
		}
		Double lat = Search.num(c.param("latitude", "lat"));
		Double lon = Search.num(c.param("longitude", "lon"));
		if (lat != null && lon != null) {
			return nearestCity(data, lat, lon);
		}
		String text = Search.norm(c.param("fullAddress", "address"));
		for (Data.City city : data.cities) {
			if (!text.isEmpty() && (" " + text + " ").contains(" " + Search.norm(city.city) + " ")) {
				return city;
			}
		}
		return null;
	}

	static Data.City nearestCity(Data data, double lat, double lon) {
		return data.cities.stream().min(Comparator.comparingDouble(city -> Search.distance(lat, lon, city.lat, city.lon))).orElse(null);
	}

	/** The nearest listed address within a quarter mile, else the nearest city. */
	private Reply reverseGeocode(Call c) {
		Double lat = Search.num(c.param("latitude"));
		Double lon = Search.num(c.param("longitude"));
		if (lat == null || lon == null) {
			return Reply.xml(replies.error("Latitude and longitude are needed.", "01002"));
		}
		Data.Listing nearest = data.listings.stream()
				.min(Comparator.comparingDouble(l -> Search.distance(lat, lon, l.lat, l.lon))).orElse(null);
		Xml x = new Xml().open("response");
		if (nearest != null && Search.distance(lat, lon, nearest.lat, nearest.lon) <= 0.25) {
			String street = "0".equals(nearest.num) ? nearest.street : nearest.num + " " + nearest.street;
			replies.address(x, "address", street + ", " + nearest.city + ", " + nearest.state + " " + nearest.zip, street, nearest.city,
					nearest.state, nearest.county, nearest.zip, lat, lon);
		} else {
			Data.City city = nearestCity(data, lat, lon);
			replies.address(x, "address", city.city + ", " + city.state + " " + city.zips.get(0), null, city.city, city.state, city.county,
					city.zips.get(0), lat, lon);
		}
		return Reply.xml(x.done());
	}

	/** The known addresses (buildings, then cities) that the typed address could mean. */
	private Reply standardize(Call c) {
		String text = c.param("address", "fullAddress");
		if (text == null) {
			return Reply.xml(replies.error("Please enter an address.", "01002"));
		}
		String t = Search.norm(text);
		Xml x = new Xml().open("response").open("addresses");
		int n = 0;
		Map<String, Boolean> seen = new LinkedHashMap<>();
		for (Data.Listing l : data.listings) {
			String street = Search.norm(l.num + " " + l.street);
			String streetOnly = Search.norm(l.street);
			if ((t.contains(street) || t.contains(streetOnly) || street.contains(t)) && seen.put(l.locationKey(), true) == null) {
				String line = "0".equals(l.num) ? l.street : l.num + " " + l.street;
				replies.address(x, "address", line + ", " + l.city + ", " + l.state + " " + l.zip, line, l.city, l.state, l.county, l.zip,
						l.lat, l.lon);
				n++;
			}
		}
		if (n == 0) {
			for (Data.City city : search.candidates(text)) {
				replies.cityAddress(x, "address", city);
				n++;
			}
		}
		x.close();
		if (n == 0) {
			return Reply.xml(replies.error("No address matches " + text + ".", "04004"));
		}
		return Reply.xml(x.done());
	}

	// ---- refine settings ------------------------------------------------------------------------

	private String applicationType(Call c) {
		String type = c.param("applicationType", "ApplicationType", "DATA_TYPE");
		return type != null && data.server.applicationTypes.containsKey(type.toUpperCase(Locale.ROOT)) ? type.toUpperCase(Locale.ROOT)
				: "FOR_SALE";
	}

	private Reply refineSettings(Call c) {
		Xml x = new Xml().open("response");
		replies.refineSettings(x, applicationType(c), true, "Refine Search", c);
		return Reply.xml(x.done());
	}

	private Reply international(Call c) {
		Xml x = new Xml().open("response").open("refineSettings", "title", "International");
		replies.countryList(x, applicationType(c));
		return Reply.xml(x.done());
	}

	/** RefineSettingsFlex.action?showJSON=true: the advanced search form as JSON rows. */
	private Reply refineFlex(Call c) {
		String type = applicationType(c);
		JsonArray rows = new JsonArray();
		for (Data.RefineRow row : data.refine) {
			if (!row.appliesTo(type) || row.displayType == null) {
				continue;
			}
			JsonObject r = new JsonObject();
			r.addProperty("@displayType", row.displayType);
			r.addProperty("@label", row.label);
			r.addProperty("@name", row.name);
			if (row.name2 != null) {
				r.addProperty("@name2", row.name2);
			}
			r.addProperty("@type", row.type);
			r.addProperty("@international", false);
			JsonArray options = new JsonArray();
			if (row.options != null) {
				for (int i = 0; i < row.options.size(); i++) {
					List<Object> o = row.options.get(i);
					JsonObject opt = new JsonObject();
					String key = String.valueOf(o.get(0));
					opt.addProperty("key", key);
					opt.addProperty("value", String.valueOf(o.get(1)));
					if (row.type.equals("DATA_TYPE")) {
						opt.addProperty("@selected", key.equals(type));
					} else if (row.name2 != null) {
						opt.addProperty("@selected", i == 0);
						opt.addProperty("@selected2", i == row.options.size() - 1);
					} else {
						opt.addProperty("@selected", o.size() > 2 ? Boolean.TRUE.equals(o.get(2)) : i == 0 && !row.displayType.equals("TOGGLE_BUTTON"));
					}
					options.add(opt);
				}
			}
			if (row.displayType.equals("TOGGLE_BUTTON") && options.size() == 1) {
				r.add("refineOption", options.get(0));
			} else if (row.options != null) {
				r.add("refineOption", options);
			}
			rows.add(r);
		}
		JsonObject settings = new JsonObject();
		settings.addProperty("@title", data.server.applicationTypes.get(type));
		settings.add("refineOptions", rows);
		JsonObject o = new JsonObject();
		o.add("refineSettings", settings);
		return Reply.json(200, o.toString());
	}

	private Reply locationSearch(Call c) {
		Data.City city = placeOf(data, c);
		if (city == null) {
			return Reply.xml(replies.error("No area information for this place.", "04004"));
		}
		String url = c.base() + "Wiki.jsp?city=" + java.net.URLEncoder.encode(city.city, java.nio.charset.StandardCharsets.UTF_8)
				+ "&state=" + city.state + "&width=" + c.integer(320, "width") + "&height=" + c.integer(480, "height");
		return Reply.xml(new Xml().open("response").open("webView").el("url", url).done());
	}

	// ---- offices and agents ---------------------------------------------------------------------

	private Reply officeAgentRefine(Call c) {
		return Reply.xml(replies.officeAgentForm(c));
	}

	private Reply officeAgentSearch(Call c, boolean offices) {
		Double lat = Search.num(c.param("latitude"));
		Double lon = Search.num(c.param("longitude"));
		String city = c.param("city");
		String state = c.param("state");
		String zip = c.param("zip");
		int start = Math.max(1, c.integer(1, "startindex")) - 1; // the app counts from 1
		int size = Math.max(1, c.integer(data.server.pageSize, "resultsize"));
		int sort = c.integer(lat != null ? 3 : 1, "sortType");
		if (offices) {
			String name = Search.norm(c.param("officename", "officeName"));
			List<Data.Office> found = new ArrayList<>();
			for (Data.Office o : data.offices) {
				if ((name.isEmpty() || Search.norm(o.name).contains(name)) && (city == null || o.city.equalsIgnoreCase(city))
						&& (state == null || o.state.equalsIgnoreCase(state)) && (zip == null || o.zip.equals(zip))) {
					found.add(o);
				}
			}
			Comparator<Data.Office> order = sort == 3 && lat != null ? Comparator.comparingDouble(o -> Search.distance(lat, lon, o.lat, o.lon))
					: Comparator.comparing(o -> o.name);
			found.sort(sort == 2 ? order.reversed() : order);
			return Reply.xml(replies.offices(found, start, size, lat, lon));
		}
		String first = Search.norm(c.param("fName", "firstName"));
		String last = Search.norm(c.param("lName", "lastName"));
		String officeId = c.param("officeId");
		List<Data.Agent> found = new ArrayList<>();
		for (Data.Agent a : data.agents) {
			Data.Office o = data.office(a.office);
			if ((first.isEmpty() || Search.norm(a.first).startsWith(first)) && (last.isEmpty() || Search.norm(a.last).startsWith(last))
					&& (officeId == null || o.id.equalsIgnoreCase(officeId)) && (city == null || o.city.equalsIgnoreCase(city))
					&& (state == null || o.state.equalsIgnoreCase(state)) && (zip == null || o.zip.equals(zip))) {
				found.add(a);
			}
		}
		Comparator<Data.Agent> order = sort == 3 && lat != null ? Comparator.comparingDouble(a -> {
			Data.Office o = data.office(a.office);
			return Search.distance(lat, lon, o.lat, o.lon);
		}) : Comparator.comparing((Data.Agent a) -> a.last).thenComparing(a -> a.first);
		found.sort(sort == 2 ? order.reversed() : order);
		return Reply.xml(replies.agents(found, start, size, lat, lon));
	}

	// ---- leads, tracking, mail and text bodies --------------------------------------------------

	private Reply track(Call c, Sessions.Session s, String kind) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("action", c.action());
		r.put("guid", s.device.guid);
		r.put("user", s.user == null ? null : s.user.userName);
		for (String key : new String[] { "name", "phone", "email", "message", "propId", "origin", "leadBrand", "phoneNumber", "callType",
				"id", "applicationType", "etype" }) {
			if (c.param(key) != null) {
				r.put(key, c.param(key));
			}
		}
		for (String key : c.params.keySet()) {
			if (data.server.applicationTypes.containsKey(key)) {
				r.put("dataType", key);
			}
		}
		if (kind.equals("leads") && c.param("email") != null && !c.param("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Reply.xml(replies.error("Please enter a valid e-mail address.", "01002"));
		}
		if (!noListing(c) && data.listing(c.param("propId")) == null && data.listingByNumber(c.param("propId")) == null
				&& kind.equals("leads") && c.param("name") != null) {
			return Reply.xml(replies.error("Unknown property.", "04004"));
		}
		store.record(kind, r);
		return Reply.xml(replies.message("Successful"));
	}

	/** The brand that receives leads: the one named, else the device's. */
	private Data.Brand leadBrand(Call c, Sessions.Session s) {
		Data.Brand b = data.brand(c.param("leadBrand", "brandCode"));
		return b != null ? b : brandOf(s.device);
	}

	/** No listing named: the app sends propId 0 from a contact sheet that is about none (the home's). */
	private static boolean noListing(Call c) {
		String id = c.param("propId");
		return id == null || id.isEmpty() || id.equals("0");
	}

	private Data.Listing listingParam(Call c) {
		String id = c.param("propId");
		if (id == null) {
			return null;
		}
		Data.Listing l = data.listing(id);
		return l != null ? l : data.listingByNumber(id);
	}

	private Reply email(Call c, Sessions.Session s, String name) {
		Data.Brand b = leadBrand(c, s);
		Data.Listing l = listingParam(c);
		if (name.equals("GetEmailListingBroker") && noListing(c)) {
			name = "GetEmailBroker"; // about no listing: the e-mail to the brand
		}
		if (l == null && !name.equals("GetEmailBroker")) {
			return Reply.xml(replies.error("Unknown property.", "04004"));
		}
		return Reply.xml(replies.email(c, name, b, l, s.user));
	}

	private Reply text(Call c, Sessions.Session s, String name) {
		Data.Listing l = listingParam(c);
		if (l == null && !(name.equals("GetTextBroker") && noListing(c))) {
			return Reply.xml(replies.error("Unknown property.", "04004"));
		}
		Map<String, String> r = new LinkedHashMap<>();
		r.put("action", name);
		r.put("propId", l == null ? "0" : l.id);
		r.put("guid", s.device.guid);
		r.put("to", c.param("toPhone", "phone", "to"));
		r.put("shareType", c.param("shareType"));
		store.record("shares", r);
		return Reply.xml(replies.text(c, leadBrand(c, s), l));
	}

	private Reply shareApp(Call c, Sessions.Session s) {
		String type = c.param("shareType") == null ? "T" : c.param("shareType").toUpperCase(Locale.ROOT);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("action", "ShareApp");
		r.put("guid", s.device.guid);
		r.put("shareType", type);
		store.record("shares", r);
		return Reply.xml(replies.shareApp(c, brandOf(s.device), type));
	}

	// ---- older XML favourites -------------------------------------------------------------------

	/** Where this session's favourites live: the logged-in user's, and the device's own. */
	private List<String> owners(Sessions.Session s) {
		List<String> owners = new ArrayList<>();
		if (s.user != null) {
			owners.add("user:" + s.user.userName);
		}
		owners.add("device:" + s.device.guid);
		return owners;
	}

	private Reply saveListing(Call c, Sessions.Session s) {
		Data.Listing l = listingParam(c);
		String name = c.param("name");
		if (l == null) {
			return Reply.xml(replies.error("Unknown property.", "04004"));
		}
		String owner = owners(s).get(0);
		if (store.find(owner, Store.PROPERTIES, "PropertyId", l.id) != null) {
			return Reply.xml(replies.error("This property is already saved.", "05002"));
		}
		JsonObject fav = new JsonObject();
		fav.addProperty("Name", name == null ? l.streetLine() : name);
		fav.addProperty("PropertyId", l.id);
		fav.addProperty("Active", true);
		fav.addProperty("saveType", "PROPERTY");
		store.add(owner, Store.PROPERTIES, fav);
		return Reply.xml(replies.message("Property saved."));
	}

	/** Saves the session's last search (its parameters) under the name given. */
	private Reply saveSearch(Call c, Sessions.Session s) {
		String name = c.param("name");
		if (name == null) {
			return Reply.xml(replies.error("Please name your search.", "01002"));
		}
		Sessions.LastSearch last = sessions.lastSearch(s, c.header("USID"));
		if (last == null) {
			return Reply.xml(replies.error("Run a search before saving it.", "01002"));
		}
		String owner = owners(s).get(0);
		if (store.find(owner, Store.SEARCHES, "Name", name) != null) {
			return Reply.xml(replies.error("You already have a saved search named " + name + ".", "05002"));
		}
		JsonObject fav = new JsonObject();
		fav.addProperty("Name", name);
		fav.addProperty("Description", last.query.areaName);
		fav.addProperty("QueryString", last.rawQuery);
		fav.addProperty("ApplicationType", last.query.applicationType);
		Rest.alertDefaults(fav); // the alert settings a saved search always has, as the REST save stores them
		fav.addProperty("saveType", "SEARCH");
		store.add(owner, Store.SEARCHES, fav);
		return Reply.xml(replies.message("Search saved."));
	}

	private Reply savedFavorites(Call c, Sessions.Session s) {
		String favType = c.param("favType");
		List<JsonObject> searches = new ArrayList<>();
		List<JsonObject> properties = new ArrayList<>();
		for (String owner : owners(s)) {
			searches.addAll(store.list(owner, Store.SEARCHES));
			properties.addAll(store.list(owner, Store.PROPERTIES));
		}
		if ("S".equalsIgnoreCase(favType)) {
			properties.clear();
		} else if ("P".equalsIgnoreCase(favType)) {
			searches.clear();
		}
		return Reply.xml(replies.savedData(c, searches, properties));
	}

	private Reply deleteFavorite(Call c, Sessions.Session s, String kind) {
		String name = c.param("name");
		for (String owner : owners(s)) {
			JsonObject o = name == null ? null : store.find(owner, kind, "Name", name);
			if (o == null && name != null && kind.equals(Store.PROPERTIES)) {
				o = store.find(owner, kind, "PropertyId", name);
			}
			if (o != null) {
				store.remove(owner, kind, o.get("Id").getAsString());
				return Reply.xml(replies.message(kind.equals(Store.SEARCHES) ? "Saved search deleted." : "Saved property deleted."));
			}
		}
		return Reply.xml(replies.error("Nothing saved under the name " + name + ".", "04004"));
	}
}
