package com.lorranix.stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The XML replies, element by element as the app's xml.* classes (Simple XML) and model/XmlParser
 * (DOM) read them. Every reply is a {@code <response>}.
 */
final class Replies {
	private static final String STARTED = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);

	private final Data data;
	private final Search search;

	Replies(Data data, Search search) {
		this.data = data;
		this.search = search;
	}

	// ---- shared pieces -------------------------------------------------------------------

	static String money(long value) {
		return "$" + String.format(Locale.US, "%,d", value);
	}

	/** $549K, $1.5M */
	static String shortMoney(long value) {
		if (value >= 1_000_000) {
			double m = value / 1_000_000.0;
			return "$" + (m == Math.rint(m) ? String.valueOf((long) m) : String.format(Locale.US, "%.2f", m).replaceAll("0+$", "")) + "M";
		}
		if (value >= 10_000) {
			return "$" + Math.round(value / 1000.0) + "K";
		}
		return money(value);
	}

	static String baths(Data.Listing l) {
		return l.half > 0 ? l.baths + ".5" : String.valueOf(l.baths);
	}

	String price(Data.Listing l) {
		return money(l.price) + (l.isRental() ? "/mo" : "");
	}

	String photoUrl(Data.Listing l, int index) {
		return BASE.get() + "PropertyImage.action?propId=" + l.id + "&index=" + index;
	}

	/** A plain colour image of the brand (type splash, master, header, banner, agent, office, icon). */
	String brandImageUrl(String brand, String type, String color) {
		return BASE.get() + "BrandImage.action?b=" + brand + "&type=" + type + (color == null ? "" : "&color=" + color);
	}

	/** The action server's base URL of the request being answered (from its Host header). */
	private static final ThreadLocal<String> BASE = ThreadLocal.withInitial(() -> "http://localhost/sa/");

	static void answering(Call c) {
		BASE.set(c.base());
	}

	private void image(Xml x, String name, String url) {
		x.open(name).el("imageUrl", url).el("lastModified", STARTED).close();
	}

	String error(String message, String code) {
		return new Xml().open("response").open("error").el("errorMessage", message).el("statusCode", code).done();
	}

	String message(String message) {
		return new Xml().open("response").el("message", message).done();
	}

	// ---- start-up: brand, menu, config ----------------------------------------------------

	void brinfo(Xml x, Data.Brand b) {
		Map<String, String> col = b.colors;
		Map<String, String> ct = b.contact;
		x.open("brinfo");
		x.el("name", b.name).el("brandCode", b.code).el("brandId", b.brandId).el("agentType", b.agentType);
		x.el("email", ct.get("email")).el("phone", ct.get("phone"));
		contact(x, "contactInfo", b, ct);
		contact(x, "brokerInfo", b, b.broker);
		image(x, "image", brandImageUrl(b.code, "header", b.images.get("header")));
		image(x, "masterImage", brandImageUrl(b.code, "master", b.images.get("master")));
		x.el("headerColor", col.get("header")).el("headerTextColor", col.get("headerText")).el("backgroundColor", col.get("background"))
				.el("textColor", col.get("text")).el("highlightedColor", col.get("highlighted")).el("menuBackgroundColor", col.get("menuBackground")).el("menuTextColor", col.get("menuText"))
				.el("gridBackgroundColor", col.get("gridBackground")).el("gridBorderColor", col.get("gridBorder"))
				.el("splashBackgroundColor", col.get("splashBackground"));
		x.close();
	}

	private void contact(Xml x, String name, Data.Brand b, Map<String, String> ct) {
		x.open(name);
		if (b.agent != null && name.equals("contactInfo")) {
			image(x, "agentPhoto", brandImageUrl(b.code, "agent", b.agent.color));
		}
		x.el("companyName", ct.getOrDefault("company", ct.get("name"))).el("email", ct.get("email")).el("leadFormType", ct.get("leadFormType"))
				.el("message", ct.get("message")).el("name", ct.get("name")).el("phone", ct.get("phone"));
		x.close();
	}

	void appConfig(Xml x) {
		x.open("appConfig").open("properties");
		for (Map.Entry<String, String> e : data.config.entrySet()) {
			x.elAttr("property", e.getValue(), "key", e.getKey());
		}
		x.close().close();
	}

	/** mainMenu: the splash image and the menu; items needing a login are kept, marked authenticate. */
	void mainMenu(Xml x, Data.Brand b, String jsessionid) {
		x.open("mainMenu");
		image(x, "loginSplashImage", brandImageUrl(b.code, "splash", b.images.get("splash")));
		menu(x, data.menu, b, jsessionid);
		x.close();
	}

	private void menu(Xml x, List<Data.MenuItem> items, Data.Brand b, String jsessionid) {
		x.open("menu");
		for (Data.MenuItem m : items) {
			x.open("menuItem");
			x.el("menuId", m.id).el("name", m.name).el("shortName", m.shortName).el("type", m.type).el("dataType", m.dataType)
					.el("parameters", m.parameters);
			if (m.webView != null) {
				// {jsessionid} and the app's other placeholders are left for the app to fill
				x.el("webView", m.webView.replace("{base}", BASE.get()).replace("{brand}", b.code));
			}
			x.el("authenticate", m.authenticate).el("segment", m.segment);
			image(x, "icon", BASE.get() + "BrandImage.action?b=" + b.code + "&type=icon&color=" + m.icon);
			image(x, "image", BASE.get() + "BrandImage.action?b=" + b.code + "&type=icon&color=" + m.icon);
			if (m.menu != null) {
				menu(x, m.menu, b, jsessionid);
			}
			if (m.refine != null) {
				menuRefine(x, m.name);
			}
			x.close();
		}
		x.close();
	}

	// ---- refine settings -------------------------------------------------------------------

	/**
	 * refineSettings for one application type: a refineOptions per row (price as MIN_PRICE and
	 * MAX_PRICE; the toggles are left to the forms' own check boxes), and with countries the
	 * countryList built from the cities.
	 */
	void refineSettings(Xml x, String applicationType, boolean countries, String title) {
		refineSettings(x, applicationType, countries, title, null);
	}

	/** With a request: also COUNTRY, STATE and CITY lists, chosen from its params or position. */
	void refineSettings(Xml x, String applicationType, boolean countries, String title, Call c) {
		x.open("refineSettings", "title", title);
		if (c != null) {
			placeLists(x, c);
		}
		for (Data.RefineRow row : data.refine) {
			if (!row.appliesTo(applicationType)) {
				continue;
			}
			if (row.type.equals("MIN_PRICE")) {
				refineOptions(x, row, "MIN_PRICE", row.label + " from", applicationType);
				refineOptions(x, row, "MAX_PRICE", row.label + " to", applicationType);
			} else if (!row.type.equals("ADDRESS") && !"TOGGLE_BUTTON".equals(row.displayType)) {
				refineOptions(x, row, row.type.equals("LISTING_STATUS") ? "STATUS" : row.type, row.label, applicationType);
			}
		}
		if (countries) {
			countryList(x, applicationType);
		}
		x.close();
	}

	/**
	 * A menu item's refine popup (PopupRefineActivity reads input LOCATION for its address bar and
	 * MULTI-SELECT or SINGLE-SELECT for its one list): the address and the property types.
	 */
	private void menuRefine(Xml x, String title) {
		x.open("refineSettings", "title", title);
		for (Data.RefineRow row : data.refine) {
			if (row.type.equals("ADDRESS")) {
				x.open("refineOptions", "input", "LOCATION", "label", row.label, "name", row.name, "type", row.type).close();
			} else if (row.type.equals("PROPERTY_TYPE")) {
				x.open("refineOptions", "input", "MULTI-SELECT", "label", row.label, "name", row.name, "type", row.type);
				for (List<Object> o : row.options) {
					x.open("refineOption", "selected", false).el("key", String.valueOf(o.get(0))).el("value", o.get(1)).close();
				}
				x.close();
			}
		}
		x.close();
	}

	/** One filter: its id (what the app looks it up by and sends the chosen key under) and options. */
	private void refineOptions(Xml x, Data.RefineRow row, String type, String label, String applicationType) {
		x.open("refineOptions", "input", row.input, "label", label, "name", type, "type", type);
		if (row.options != null) {
			boolean max = type.equals("MAX_PRICE");
			// the maximum's "no limit" (99999999, which the forms send as no bound) comes first,
			// where a form's seek bar starts
			if (max) {
				List<Object> any = row.options.get(row.options.size() - 1);
				x.open("refineOption", "selected", true).el("key", "99999999").el("value", any.get(1)).close();
			}
			for (int i = 0; i < row.options.size(); i++) {
				List<Object> o = row.options.get(i);
				String key = String.valueOf(o.get(0));
				if (max && i == row.options.size() - 1) {
					continue;
				}
				if (!max && i == row.options.size() - 1 && type.equals("MIN_PRICE")) {
					continue;
				}
				if (max && i == 0) {
					continue;
				}
				boolean selected = type.equals("DATA_TYPE") ? key.equals(applicationType)
						: max ? false : o.size() > 2 ? Boolean.TRUE.equals(o.get(2)) : i == 0;
				x.open("refineOption", "selected", selected).el("key", key).el("value", o.get(1)).close();
			}
		}
		x.close();
	}

	private void placeLists(Xml x, Call c) {
		Data.City near = Actions.placeOf(data, c);
		String country = c.param("country", "COUNTRY");
		if (country == null) {
			country = near != null ? near.country : "US";
		}
		String state = c.param("state", "STATE", "province");
		if (state == null && near != null && near.country.equalsIgnoreCase(country)) {
			state = near.state;
		}
		java.util.Map<String, String> states = new java.util.LinkedHashMap<>();
		for (Data.City city : data.cities) {
			if (city.country.equalsIgnoreCase(country)) {
				states.putIfAbsent(city.state, city.stateName);
			}
		}
		if (state == null || !states.containsKey(state.toUpperCase(Locale.ROOT))) {
			state = states.isEmpty() ? null : states.keySet().iterator().next();
		}
		x.open("refineOptions", "input", "country", "label", "Country", "name", "COUNTRY", "type", "COUNTRY");
		for (String code : new String[] { "US", "CA" }) {
			x.open("refineOption", "selected", code.equalsIgnoreCase(country)).el("key", code).el("value", code.equals("US") ? "United States" : "Canada").close();
		}
		x.close();
		x.open("refineOptions", "input", "state", "label", "State", "name", "STATE", "type", "STATE");
		for (Map.Entry<String, String> e : states.entrySet()) {
			x.open("refineOption", "selected", e.getKey().equalsIgnoreCase(state)).el("key", e.getKey()).el("value", e.getValue()).close();
		}
		x.close();
		String city = c.param("city", "CITY");
		if (city == null && near != null) {
			city = near.city;
		}
		x.open("refineOptions", "input", "city", "label", "City", "name", "CITY", "type", "CITY");
		boolean any = false;
		for (Data.City ci : data.cities) {
			if (ci.state.equalsIgnoreCase(state)) {
				boolean selected = ci.city.equalsIgnoreCase(city) && !any;
				any |= selected;
				x.open("refineOption", "selected", selected).el("key", ci.city).el("value", ci.city).close();
			}
		}
		x.close();
	}

	void countryList(Xml x, String applicationType) {
		x.open("countryList", "application", applicationType, "label", "Country", "name", "country");
		Map<String, String> countryNames = Map.of("US", "United States", "CA", "Canada");
		for (String code : new String[] { "US", "CA" }) {
			x.open("country", "code", code, "name", countryNames.get(code), "default", code.equals("US"));
			x.open("provinceStateList", "label", code.equals("US") ? "State" : "Province", "name", code.equals("US") ? "state" : "province");
			java.util.Map<String, java.util.List<Data.City>> byState = new java.util.LinkedHashMap<>();
			for (Data.City c : data.cities) {
				if (c.country.equals(code)) {
					byState.computeIfAbsent(c.state, k -> new java.util.ArrayList<>()).add(c);
				}
			}
			for (Map.Entry<String, java.util.List<Data.City>> e : byState.entrySet()) {
				x.open("provinceState", "code", e.getKey(), "name", e.getValue().get(0).stateName);
				for (Data.City c : e.getValue()) {
					x.el("city", c.city);
				}
				x.close();
			}
			x.close();
			for (Data.City c : data.cities) {
				if (c.country.equals(code)) {
					x.el("city", c.city);
				}
			}
			x.close();
		}
		x.close();
	}

	// ---- addresses, offices, agents ----------------------------------------------------------

	void address(Xml x, String name, String full, String street, String city, String state, String county, String zip, double lat, double lon) {
		x.open(name).el("fullAddress", full).el("state", state).el("city", city).el("county", county).el("zip", zip).el("street", street)
				.el("latitude", lat).el("longitude", lon).close();
	}

	void listingAddress(Xml x, String name, Data.Listing l) {
		address(x, name, l.fullAddress(), l.streetLine(), l.city, l.state, l.county, l.zip, l.lat, l.lon);
	}

	void cityAddress(Xml x, String name, Data.City c) {
		address(x, name, c.city + ", " + c.state, null, c.city, c.state, c.county, c.zips.get(0), c.lat, c.lon);
	}

	void office(Xml x, Data.Office o, Double distance) {
		x.open("office");
		Data.City city = data.city(o.city);
		address(x, "address", o.address(), o.num + " " + o.street, o.city, o.state, city == null ? null : city.county, o.zip, o.lat, o.lon);
		x.el("distance", distance == null ? null : String.format(Locale.US, "%.1f", distance));
		x.el("officeEmail", o.email).el("officeId", o.id);
		x.open("images").el("imageUrl", brandImageUrl(o.brandCode, "office", o.color)).close();
		x.el("officeName", o.name).el("officePhone", o.phone).el("detailView", BASE.get() + "About.jsp?b=" + o.brandCode);
		x.close();
	}

	void agent(Xml x, Data.Agent a, Double distance) {
		Data.Office o = data.office(a.office);
		x.open("agent");
		Data.City city = data.city(o.city);
		address(x, "address", o.address(), o.num + " " + o.street, o.city, o.state, city == null ? null : city.county, o.zip, o.lat, o.lon);
		x.el("agentEmail", a.email).el("agentId", a.id);
		x.open("images").el("imageUrl", brandImageUrl(a.brandCode, "agent", a.color)).close();
		x.el("agentMobilePhone", a.mobile).el("agentName", a.name()).el("agentOfficePhone", a.officePhone)
				.el("distance", distance == null ? null : String.format(Locale.US, "%.1f", distance)).el("officeId", o.id)
				.el("officeName", o.name).el("detailView", BASE.get() + "About.jsp?b=" + a.brandCode);
		x.close();
	}

	// ---- listings ----------------------------------------------------------------------------

	static String date(LocalDate d) {
		return d.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US));
	}

	/** "For Sale - Active", the status text the app colours by. */
	String statusText(Data.Listing l) {
		return (l.isRental() ? "For Rent" : "For Sale") + " - " + data.server.statuses.get(l.status);
	}

	/** Where a listing sits in a search: its distance from the search's centre, if it has one. */
	private static String miles(Double d) {
		return d == null ? null : String.format(Locale.US, "%.1f", d);
	}

	/**
	 * One property: the summary every list shows and, for a detail reply, its facts and the
	 * sections of the detail screen.
	 */
	void property(Xml x, Data.Listing l, Search.Query q, boolean detail, String nextPropId) {
		property(x, l, q, detail, nextPropId, detail);
	}

	/** A property; with facts, its facts (propertyDetail) too, as a comparable sale lists them. */
	void property(Xml x, Data.Listing l, Search.Query q, boolean detail, String nextPropId, boolean facts) {
		Data.Agent agent = data.agent(l.agent);
		Data.Office office = agent == null ? null : data.office(agent.office);
		Double distance = q == null ? null : search.distanceFrom(q, l);
		x.open("property");
		x.el("propId", l.id);
		x.open("propertyInfo").el("LivingArea", l.sqft).el("BathroomsFull", l.baths).el("BathroomsTotal", baths(l))
				.el("BedroomsTotal", l.beds).el("City", l.city).el("CountyOrParish", l.county).el("ListPrice", price(l))
				.el("ListPriceShort", shortMoney(l.price)).el("ListingId", l.mls).el("ListingStatus", data.server.statuses.get(l.status))
				.el("PhotosCount", l.photos).el("PostalCode", l.zip).el("PropertyType", data.server.propertyTypes.get(l.ptype))
				.el("PropertyId", l.id).el("PublicRemarks", l.remarks).el("StateOrProvince", l.state).el("StreetName", l.streetLine())
				.el("ApplicationType", l.type).el("PropertyCount", 1).el("Latitude", l.lat).el("Longitude", l.lon)
				.el("Luxury", l.price >= 1_000_000 && !l.isRental()).close();
		x.el("beds", l.beds).el("fullBaths", l.baths).el("halfBaths", l.half);
		x.el("street", "0".equals(l.num) ? l.street : l.num + " " + l.street).el("unit", l.unit).el("city", l.city).el("state", l.state)
				.el("zip", l.zip).el("county", l.county);
		x.el("housesize", l.sqft > 0 ? l.sqft : null).el("imageCount", l.photos).el("listPrice", price(l)).el("applicationType", l.type);
		x.el("longitude", l.lon).el("latitude", l.lat).el("summary", l.remarks);
		x.el("phoneNumber", agent != null ? agent.mobile : data.brand.contact.get("phone"));
		x.el("distance", miles(distance)).el("distanceDisplay", distance == null ? null : miles(distance) + " mi");
		x.el("nextPropId", nextPropId).el("showWatermark", "BOTTOM_RIGHT");
		if (agent != null) {
			x.open("courtesy").el("listerName", "Courtesy of " + agent.name() + ", " + office.name);
			image(x, "logo", brandImageUrl(office.brandCode, "office", office.color));
			x.close();
		}
		x.open("displayblocks");
		block(x, "Beds", l.beds > 0 ? String.valueOf(l.beds) : "-", "6A7FB5");
		block(x, "Baths", l.baths > 0 ? baths(l) : "-", "4A9BB5");
		block(x, l.sqft > 0 ? "Sq Ft" : "Acres", l.sqft > 0 ? String.format(Locale.US, "%,d", l.sqft) : String.valueOf(l.lot), "8C7A5B");
		block(x, "Status", data.server.statuses.get(l.status), "2E7D32");
		x.close();
		indicators(x, l);
		x.open("displayAttributes").el("displayPrice", price(l)).el("displayPriceShort", shortMoney(l.price)).open("listingid").el("label", "MLS#").el("value", l.mls).close()
				.el("listingstatus", statusText(l)).el("acres", l.lot > 0 ? String.valueOf(l.lot) : null)
				.el("sqft", l.sqft > 0 ? String.format(Locale.US, "%,d", l.sqft) : null)
				.el("priceType", l.isRental() ? "Per Month" : "S".equals(l.status) ? "Sold Price" : "List Price")
				.el("beds", l.beds).el("baths", baths(l)).el("fullbaths", l.baths).el("halfbaths", l.half).close();
		image(x, "mapIcon", BASE.get() + "BrandImage.action?type=icon&color=" + statusColor(l).substring(1));
		x.open("images");
		for (int i = 0; i < l.photos; i++) {
			x.el("imageUrl", photoUrl(l, i));
		}
		x.close();
		if (facts) {
			facts(x, l);
		}
		if (detail) {
			sections(x, l, agent, office);
		}
		x.close();
	}

	private String statusColor(Data.Listing l) {
		String key = ("A".equals(l.status) ? "ACTIVE" : "P".equals(l.status) ? "PENDING" : "SOLD") + "_LISTINGS_" + (l.isRental() ? "RENT" : "SALE") + "_COLOR";
		return data.config.getOrDefault(key, "#808080");
	}

	private void block(Xml x, String label, String value, String color) {
		x.open("displayblock").el("label", label).el("value", value);
		image(x, "icon", BASE.get() + "BrandImage.action?type=icon&color=" + color);
		x.close();
	}

	/** OH (open houses, with schedules), PR (price reduced), NL (new listing). */
	private void indicators(Xml x, Data.Listing l) {
		List<String[]> open = l.openHouses();
		if (open.isEmpty() && !l.isReduced() && !(l.isNew(data.server.newListingDays) && !"S".equals(l.status))) {
			return; // no element without an indicator: the app reads a present one's list as non-empty
		}
		x.open("indicators");
		if (!open.isEmpty()) {
			String[] first = open.get(0);
			x.open("indicator").el("type", "OH").el("message", "Open " + date(LocalDate.parse(first[0])) + " " + first[1] + "-" + first[2]);
			for (String[] o : open) {
				x.open("schedule").el("type", "O").el("startTime", o[0] + " " + o[1]).el("endTime", o[0] + " " + o[2])
						.el("display", date(LocalDate.parse(o[0])) + ", " + o[1] + " - " + o[2]).el("remarks", "Open house, all welcome.").close();
			}
			x.close();
		}
		if (l.isReduced()) {
			double pct = (l.price - l.prev) * 100.0 / l.prev;
			x.open("indicator").el("type", "PR").el("message", "Price reduced " + money(l.prev - l.price));
			x.open("pchange").el("previousPrice", String.valueOf(l.prev)).el("percentChange", String.format(Locale.US, "%.1f", pct))
					.el("changeDirection", "D").close();
			x.close();
		}
		if (l.isNew(data.server.newListingDays) && !"S".equals(l.status)) {
			x.open("indicator").el("type", "NL").el("message", l.dom == 0 ? "New today" : "New " + l.dom + (l.dom == 1 ? " day" : " days") + " ago").close();
		}
		x.close();
	}

	private void facts(Xml x, Data.Listing l) {
		x.open("propertyDetail");
		x.elAttr("feature", l.fullAddress(), "title", "Address");
		x.elAttr("feature", data.server.propertyTypes.get(l.ptype), "title", "Property Type");
		if (l.year > 0) {
			x.elAttr("feature", l.year, "title", "Year Built");
		}
		x.elAttr("feature", l.dom + " days", "title", "Days on Market");
		x.elAttr("detail", l.mls, "name", "Listing #");
		x.elAttr("detail", statusText(l), "name", "Status");
		if (l.lot > 0) {
			x.elAttr("detail", l.lot + " acres", "name", "Lot Size");
		}
		x.elAttr("detail", l.hood, "name", "Neighborhood");
		x.elAttr("detail", l.county, "name", "County");
		x.elAttr("detail", l.listedOn().toString(), "name", "Listed");
		if (l.sold != null) {
			x.elAttr("detail", Data.today().minusDays(l.sold).toString(), "name", "Sold");
		}
		x.close();
	}

	/** headerlist: display sections (description, facts, open houses, agent) and the PA block. */
	private void sections(Xml x, Data.Listing l, Data.Agent agent, Data.Office office) {
		x.open("headerlist");
		x.open("header", "expanded", true).el("code", "DESC").el("type", "display").el("displayName", "Description");
		x.open("subHeader", "expanded", true).el("type", "display");
		x.open("contentHeader").el("displayName", "Description").open("cdata", "displayStyle", "paragraph").el("content", l.remarks).close().close();
		x.close().close();

		x.open("header", "expanded", true).el("code", "FACTS").el("type", "display").el("displayName", "Property Facts");
		x.open("subHeader", "expanded", true).el("type", "display").el("displayName", "Interior");
		x.open("contentHeader").el("displayName", "Interior").open("cdata", "displayStyle", "table");
		x.elAttr("row", l.beds, "name", "Bedrooms").elAttr("row", l.baths, "name", "Full Baths").elAttr("row", l.half, "name", "Half Baths");
		if (l.sqft > 0) {
			x.elAttr("row", String.format(Locale.US, "%,d sq ft", l.sqft), "name", "Living Area");
		}
		x.close().close().close();
		x.open("subHeader", "expanded", false).el("type", "display").el("displayName", "Location");
		x.open("contentHeader").el("displayName", "Location").open("cdata", "displayStyle", "Indented List");
		x.el("content", l.fullAddress()).el("content", l.hood + ", " + l.county + " County");
		x.close().close().close();
		x.close();

		List<String[]> open = l.openHouses();
		if (!open.isEmpty()) {
			x.open("header", "expanded", true).el("code", "OH").el("type", "display").el("displayName", "Open Houses");
			x.open("subHeader", "expanded", true).el("type", "display");
			x.open("contentHeader").el("displayName", "Open Houses").open("cdata", "displayStyle", "Indented List");
			for (String[] o : open) {
				x.el("content", date(LocalDate.parse(o[0])) + ", " + o[1] + " - " + o[2]);
			}
			x.close().close().close().close();
		}

		if (agent != null) {
			x.open("header", "expanded", true).el("code", "AGENT").el("type", "display").el("displayName", "Listing Agent");
			x.open("subHeader", "expanded", true).el("type", "display");
			x.open("contentHeader").el("displayName", "Listing Agent").open("cdata", "displayStyle", "table");
			x.elAttr("row", agent.name(), "name", "Agent").elAttr("row", office.name, "name", "Office").elAttr("row", agent.mobile, "name", "Phone")
					.elAttr("row", agent.email, "name", "E-mail");
			x.close().close().close().close();
		}

		if (!l.isRental() && !"S".equals(l.status)) {
			long payment = Pages.monthlyPayment(l.price);
			String url = BASE.get() + "Mortgage.jsp?price=" + l.price;
			x.open("header", "expanded", false).el("code", "PA").el("type", "action").el("displayName", "Get Pre-Approved");
			x.el("requiredaction", "WEBVIEW");
			x.open("actionItem").el("type", "WEBVIEW").el("actionvalue", url).el("displaytext", "Estimated payment " + money(payment) + "/mo")
					.el("displaytext2", "20% down, 30-year fixed at " + Pages.RATE + "%").el("displaytext3", "Get Pre-Approved");
			image(x, "image", BASE.get() + "Swatch/1F5F8B.png");
			x.close();
			// the text the block unfolds to (an action subheader: not a section of its own)
			x.open("subHeader", "expanded", false).el("type", "action");
			x.open("contentHeader").el("displayName", "Get Pre-Approved").open("cdata", "displayStyle", "paragraph")
					.el("content", "A pre-approval tells sellers what a lender will lend you. The estimate assumes 20% down and a 30-year loan at "
							+ Pages.RATE + "%; taxes and insurance are not included.");
			x.close().close().close().close();
		}
		x.close();
	}

	// ---- search replies ------------------------------------------------------------------------

	private void sortOptions(Xml x, Search.Query q) {
		String current = search.sortValue(q);
		x.open("sortOptions");
		for (Data.SortOption o : data.server.sortOptions) {
			x.open("sortOption").el("label", o.label).el("value", o.value).el("currentSort", o.value.equals(current)).close();
		}
		x.close();
	}

	private void disclaimer(Xml x) {
		x.open("disclaimer").el("text", "Listing information is deemed reliable but not guaranteed. Data from the "
				+ data.brand.broker.get("name") + " listing service, updated " + Data.today() + ".");
		image(x, "logo", brandImageUrl(data.brand.code, "master", data.brand.images.get("master")));
		x.close();
	}

	/**
	 * A page of results: locations (a building of several listings is one location, listed with
	 * its address and first unit), totals and sort options. A search that finds no homes gets an
	 * error message instead (the app shows the reply's error message, or an empty one).
	 */
	String results(Call c, Search.Result r, int page, int size, boolean all) {
		if (r.locations.isEmpty()) {
			return error("No homes match this search. Please change your search and try again.", "04004");
		}
		int total = r.locations.size();
		int per = all ? total : Math.max(1, size);
		int pages = (total + per - 1) / per;
		int from = Math.min(total, page * per);
		int to = Math.min(total, from + per);
		Xml x = new Xml().open("response");
		x.open("locations");
		x.el("count", total).el("totalCount", total).el("totalPages", pages);
		x.el("page", page).el("areaName", r.query.areaName);
		disclaimer(x);
		sortOptions(x, r.query);
		// the brand's splash advertisement, kept by the app for its next splash screen (AdManager)
		x.open("advertisement").el("imageUrl", brandImageUrl(data.brand.code, "banner", data.brand.images.get("banner"))).close();
		for (int i = from; i < to; i++) {
			List<Data.Listing> units = r.locations.get(i);
			Data.Listing first = units.get(0);
			x.open("location");
			x.el("locationIndex", i).el("propertyCount", units.size());
			if (units.size() > 1) {
				Double d = search.distanceFrom(r.query, first);
				String street = first.num + " " + first.street;
				x.open("address").el("fullAddress", street + ", " + first.city + ", " + first.state + " " + first.zip).el("state", first.state)
						.el("city", first.city).el("county", first.county).el("zip", first.zip).el("street", street)
						.el("latitude", first.lat).el("longitude", first.lon).el("propId", first.id).el("distance", miles(d)).close();
			}
			String next = i + 1 < r.locations.size() ? r.locations.get(i + 1).get(0).id : null;
			property(x, first, r.query, false, next);
			x.close();
		}
		return x.done();
	}

	/** Nothing answers to the typed place: no locations, and the places it may have meant. */
	String noMatch(Call c) {
		String text = Search.typed(c);
		List<Data.City> candidates = search.candidates(text == null ? "" : text);
		Xml x = new Xml().open("response");
		if (candidates.isEmpty()) {
			x.open("error").el("errorMessage", "No homes found for " + (text == null ? "this search" : "\"" + text + "\"") + ".")
					.el("statusCode", "04004").close();
			return x.done();
		}
		x.open("addresses");
		for (Data.City city : candidates) {
			cityAddress(x, "address", city);
		}
		x.close();
		x.el("message", "Did you mean one of these places?");
		return x.done();
	}

	/** The units of one location (Location.action), one page of them. */
	String locationUnits(Call c, List<Data.Listing> units, int page, Search.Query q) {
		int per = Math.max(1, c.integer(data.server.pageSize, "resultsPerPage"));
		int from = Math.min(units.size(), page * per);
		int to = Math.min(units.size(), from + per);
		Xml x = new Xml().open("response");
		disclaimer(x);
		for (int i = from; i < to; i++) {
			property(x, units.get(i), q, false, i + 1 < units.size() ? units.get(i + 1).id : null);
		}
		return x.done();
	}

	/** One property in full (the REST properties/{id} reply). */
	String propertyDetail(Call c, Data.Listing l, Search.Query q) {
		Xml x = new Xml().open("response");
		disclaimer(x);
		property(x, l, q, true, null);
		return x.done();
	}

	String comps(Call c, Data.Listing subject, List<Data.Listing> comps) {
		Search.Query q = new Search.Query();
		q.centerLat = subject.lat;
		q.centerLon = subject.lon;
		Xml x = new Xml().open("response");
		disclaimer(x);
		x.open("comparableProperties");
		for (Data.Listing l : comps) {
			property(x, l, q, false, null, true);
		}
		x.close();
		return x.done();
	}

	// ---- offices and agents --------------------------------------------------------------------

	/**
	 * The office/agent search form (what to search, state, city, sort order, countries), as
	 * refineSettings and as agentOfficeRefines (xml.AgentOfficeRefines), which the form screen reads.
	 */
	String officeAgentForm(Call c) {
		List<String> states = new java.util.ArrayList<>(List.of("", "Any State"));
		List<String> cities = new java.util.ArrayList<>(List.of("", "Any City"));
		for (Data.Office o : data.offices) {
			if (!states.contains(o.state)) {
				states.addAll(List.of(o.state, data.cities.stream().filter(ci -> ci.state.equals(o.state)).findFirst().get().stateName));
			}
		}
		for (Data.City ci : data.cities) { // A-Z
			if (data.offices.stream().anyMatch(o -> o.city.equals(ci.city))) {
				cities.addAll(List.of(ci.city, ci.city));
			}
		}
		// The form's lists: each option's name is the search parameter its chosen key is sent as.
		Xml x = new Xml().open("response").open("agentOfficeRefines", "title", "Find an Agent or Office");
		x.open("refineOptionsList");
		choices(x, "state", "State", states.toArray(new String[0]));
		choices(x, "city", "City", cities.toArray(new String[0]));
		x.close();
		countryList(x, "ALL");
		x.close();
		return x.done();
	}

	/** A refineOptions list of key, text pairs, the first selected. */
	private static void choices(Xml x, String id, String label, String... pairs) {
		x.open("refineOptions", "input", "LIST", "label", label, "name", id, "type", id);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			x.open("refineOption", "selected", i == 0).el("key", pairs[i]).el("value", pairs[i + 1]).close();
		}
		x.close();
	}

	private Double distanceTo(Double lat, Double lon, double toLat, double toLon) {
		return lat == null || lon == null ? null : Search.distance(lat, lon, toLat, toLon);
	}

	String offices(List<Data.Office> found, int start, int size, Double lat, Double lon) {
		Xml x = new Xml().open("response").open("offices");
		int to = Math.min(found.size(), start + size);
		x.el("count", Math.max(0, to - start)).el("totalCount", found.size());
		for (int i = start; i < to; i++) {
			Data.Office o = found.get(i);
			office(x, o, distanceTo(lat, lon, o.lat, o.lon));
		}
		return x.done();
	}

	String agents(List<Data.Agent> found, int start, int size, Double lat, Double lon) {
		Xml x = new Xml().open("response").open("agents");
		int to = Math.min(found.size(), start + size);
		x.el("count", Math.max(0, to - start)).el("totalCount", found.size());
		for (int i = start; i < to; i++) {
			Data.Agent a = found.get(i);
			Data.Office o = data.office(a.office);
			agent(x, a, distanceTo(lat, lon, o.lat, o.lon));
		}
		return x.done();
	}

	// ---- mail, text and share bodies --------------------------------------------------------------

	private String listingUrl(Data.Listing l, Data.Brand b) {
		return BASE.get() + "Listing.jsp?propId=" + l.id + "&b=" + b.code;
	}

	private String facts(Data.Listing l) {
		StringBuilder f = new StringBuilder(price(l));
		if (l.beds > 0) {
			f.append(", ").append(l.beds).append(" bd");
		}
		if (l.baths > 0) {
			f.append(", ").append(baths(l)).append(" ba");
		}
		if (l.sqft > 0) {
			f.append(", ").append(String.format(Locale.US, "%,d", l.sqft)).append(" sq ft");
		}
		return f.toString();
	}

	/**
	 * GetEmailBroker (to the brand), GetEmailListingBroker (to the listing's agent, about it),
	 * GetEmailListingBody (a listing or, shareType O, its open house, to send on) and
	 * GetEmailListingFriend (to a friend). Its name, phone and replyTo are the sender's, the
	 * logged-in user (null: none), which the lead forms fill in as the user's own.
	 */
	String email(Call c, String action, Data.Brand b, Data.Listing l, Data.User user) {
		Xml x = new Xml().open("response").open("email");
		String brandMail = b.contact.get("email");
		String tracking = "leadBrand=" + b.code + (l == null ? "" : "&propId=" + l.id);
		switch (action) {
		case "GetEmailBroker":
			x.el("to", brandMail).el("cc", b.broker.get("email")).el("subject", "Question for " + b.contact.get("name"))
					.el("body", "Hello " + b.contact.get("name") + ",\n\nI found you in the " + data.brand.name
							+ " app and have a question about homes in the area.\n\n");
			break;
		case "GetEmailListingBroker":
			Data.Agent agent = data.agent(l.agent);
			String to = b.agent != null || agent == null ? brandMail : agent.email;
			x.el("to", to).el("cc", b.agent != null || agent == null ? null : brandMail)
					.el("subject", "Inquiry about " + l.streetLine() + " (" + l.mls + ")")
					.el("body", "Hello,\n\nI would like more information about " + l.fullAddress() + ", listed at " + price(l)
							+ " (listing " + l.mls + ").\n\n" + listingUrl(l, b) + "\n");
			break;
		case "GetEmailListingBody":
			boolean openHouse = "O".equalsIgnoreCase(c.param("shareType"));
			List<String[]> open = l.openHouses();
			StringBuilder body = new StringBuilder();
			if (openHouse && !open.isEmpty()) {
				body.append("Open house at ").append(l.fullAddress()).append(":\n");
				for (String[] o : open) {
					body.append(date(LocalDate.parse(o[0]))).append(", ").append(o[1]).append(" - ").append(o[2]).append('\n');
				}
			} else {
				body.append("Take a look at this home: ").append(l.fullAddress()).append('\n');
			}
			body.append(facts(l)).append("\n\n").append(l.remarks).append("\n\n").append(listingUrl(l, b)).append('\n');
			x.el("subject", (openHouse && !open.isEmpty() ? "Open house: " : "Home for you: ") + l.streetLine() + ", " + l.city)
					.el("body", body.toString());
			break;
		default:
			x.el("subject", "Check out " + l.streetLine() + ", " + l.city)
					.el("body", "I found this home in the " + data.brand.name + " app and thought of you:\n\n" + l.fullAddress() + "\n"
							+ facts(l) + "\n\n" + listingUrl(l, b) + "\n");
		}
		if (user != null) {
			x.el("name", user.name).el("phone", user.phone).el("replyTo", user.email);
		}
		x.el("trackingParams", tracking);
		x.close();
		if (action.equals("GetEmailListingBody")) {
			x.open("share").el("message", facts(l) + " at " + l.fullAddress()).el("url", listingUrl(l, b)).close();
		}
		return x.done();
	}

	/** GetTextListingBody: the text message about a listing (message, share and smsMessage); about none (l null) to the brand. */
	String text(Call c, Data.Brand b, Data.Listing l) {
		if (l == null) {
			String text = "Hello " + b.contact.get("name") + ", I found you in the " + data.brand.name
					+ " app and have a question about homes in the area.";
			return new Xml().open("response").el("message", text).open("smsMessage").el("body", text).close().done();
		}
		boolean openHouse = "O".equalsIgnoreCase(c.param("shareType"));
		List<String[]> open = l.openHouses();
		String text;
		if (openHouse && !open.isEmpty()) {
			String[] o = open.get(0);
			text = "Open house " + date(LocalDate.parse(o[0])) + " " + o[1] + "-" + o[2] + " at " + l.fullAddress() + ", " + facts(l) + ". "
					+ listingUrl(l, b);
		} else {
			text = l.fullAddress() + ": " + facts(l) + ". " + listingUrl(l, b);
		}
		Xml x = new Xml().open("response");
		x.el("message", text);
		x.open("share").el("message", text).el("url", listingUrl(l, b)).close();
		x.open("smsMessage").el("body", text).close();
		return x.done();
	}

	/** ShareApp: E gives an e-mail; T (text), F (Facebook), W (Twitter) a message and link. */
	String shareApp(Call c, Data.Brand b, String type) {
		String url = BASE.get() + "About.jsp?b=" + b.code;
		String text = "I use the " + data.brand.name + " app to find homes" + (b.agent != null ? " with " + b.contact.get("name") : "")
				+ ". Get it here: " + url;
		Xml x = new Xml().open("response");
		if (type.equals("E")) {
			x.open("email").el("subject", "Try the " + data.brand.name + " app").el("body", text + "\n\n" + b.about).el("replyTo",
					b.contact.get("email")).close();
		}
		x.open("share").el("message", type.equals("W") ? "Finding homes with " + data.brand.name : text).el("url", url).close();
		return x.done();
	}

	/** SavedFavorites (older XML): the saved properties and saved searches of this device or user. */
	String savedData(Call c, List<com.google.gson.JsonObject> searches, List<com.google.gson.JsonObject> properties) {
		Xml x = new Xml().open("response").open("saveddata");
		for (com.google.gson.JsonObject p : properties) {
			Data.Listing l = data.listing(p.get("PropertyId").getAsString());
			if (l == null) {
				continue;
			}
			x.open("savedProperty").el("Id", p.get("Id").getAsString()).el("Name", p.get("Name").getAsString()).el("PropertyId", l.id)
					.el("CreatedAt", p.get("CreatedAt").getAsString()).el("saveType", "PROPERTY");
			property(x, l, null, false, null);
			x.close();
		}
		for (com.google.gson.JsonObject q : searches) {
			x.open("savedSearch").el("Id", q.get("Id").getAsString()).el("Name", q.get("Name").getAsString())
					.el("Description", q.has("Description") && !q.get("Description").isJsonNull() ? q.get("Description").getAsString() : null)
					.el("QueryString", q.has("QueryString") && !q.get("QueryString").isJsonNull() ? q.get("QueryString").getAsString() : null)
					.el("ApplicationType", q.has("ApplicationType") ? q.get("ApplicationType").getAsString() : null)
					.el("CreatedAt", q.get("CreatedAt").getAsString()).el("saveType", "SEARCH").close();
		}
		return x.done();
	}
}
