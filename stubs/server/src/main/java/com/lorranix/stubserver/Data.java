package com.lorranix.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The stand-in server's data: the files under data/ on the class path (brand, menu, app config,
 * refine settings, cities, listings, offices, agents, users), read once with Gson.
 */
public final class Data {

	/** data/server.json: keys, limits and the lists the searches offer. */
	public static final class Server {
		String secret;
		List<String> apiKeys;
		int sessionMinutes;
		int tgtHours;
		String defaultBrand;
		int pageSize;
		double radiusMiles;
		double compsRadiusMiles;
		int newListingDays;
		int soldWithinDays;
		List<SortOption> sortOptions;
		Map<String, String> propertyTypes;
		Map<String, String> statuses;
		Map<String, String> applicationTypes;
		/** Apps older than this are offered the update (a dialog on their home screen). */
		String latestClientVersion;
		String storeUrl;
	}

	public static final class SortOption {
		String value;
		String label;
		boolean isDefault() { return Boolean.TRUE.equals(dflt); }
		@com.google.gson.annotations.SerializedName("default") Boolean dflt;
	}

	public static final class Brand {
		String code;
		String brandId;
		String name;
		String agentType;
		Map<String, String> colors;
		Map<String, String> images;
		Map<String, String> contact;
		Map<String, String> broker;
		String terms;
		String about;
		/** Set on a brand made for an agent or office: whose listings are its showcase. */
		transient Agent agent;
		transient Office office;
	}

	public static final class MenuItem {
		String id;
		String name;
		@com.google.gson.annotations.SerializedName("short") String shortName;
		String type;
		String dataType;
		String parameters;
		String webView;
		boolean authenticate;
		String segment;
		String icon;
		String refine;
		List<MenuItem> menu;
	}

	public static final class RefineRow {
		String type;
		String name;
		String name2;
		String label;
		String input;
		String displayType;
		@com.google.gson.annotations.SerializedName("for") List<String> forTypes;
		/** [key, display value, selected?] */
		List<List<Object>> options;

		boolean appliesTo(String applicationType) {
			return forTypes == null || forTypes.contains(applicationType);
		}
	}

	public static final class City {
		String city;
		String state;
		String stateName;
		String county;
		String country;
		double lat;
		double lon;
		List<String> zips;
		List<String> hoods;
		int population;
		int medianIncome;
		Map<String, Integer> ethnicity;
		Map<String, Integer> education;
		String about;
	}

	public static final class School {
		String name;
		String level;
		String city;
		int rating;
		double lat;
		double lon;
	}

	public static final class Office {
		String id;
		String name;
		String brandCode;
		String phone;
		String email;
		String num;
		String street;
		String city;
		String state;
		String zip;
		double lat;
		double lon;
		String color;

		String address() {
			return num + " " + street + ", " + city + ", " + state + " " + zip;
		}
	}

	public static final class Agent {
		String id;
		String first;
		String last;
		String office;
		String brandCode;
		String mobile;
		String officePhone;
		String email;
		String color;

		String name() {
			return first + " " + last;
		}
	}

	public static final class User {
		String userName;
		String password;
		String name;
		String email;
		String phone;
		boolean professional;
		String agent;
		String updated;
	}

	public static final class Listing {
		String id;
		String mls;
		String type;
		String status;
		String ptype;
		long price;
		Long prev;
		int beds;
		int baths;
		int half;
		int sqft;
		double lot;
		int year;
		String num;
		String street;
		String unit;
		String city;
		String zip;
		String hood;
		double lat;
		double lon;
		int photos;
		String color;
		int dom;
		Integer sold;
		List<List<Object>> open;
		String agent;
		String remarks;
		/** Filled from the city after loading. */
		transient String state;
		transient String county;
		transient String country;

		String streetLine() {
			String line = "0".equals(num) ? street : num + " " + street;
			return unit != null && unit.length() > 0 ? line + " #" + unit : line;
		}

		String fullAddress() {
			return streetLine() + ", " + city + ", " + state + " " + zip;
		}

		/** The building: listings at one street address share it. */
		String locationKey() {
			return (num + " " + street + "|" + city).toLowerCase(Locale.ROOT);
		}

		LocalDate listedOn() {
			return Data.today().minusDays(dom);
		}

		boolean isNew(int days) {
			return dom <= days;
		}

		boolean isReduced() {
			return prev != null && prev > price;
		}

		boolean isRental() {
			return "FOR_RENT".equals(type);
		}

		/** Open houses as [date, from, to], from today on. */
		List<String[]> openHouses() {
			List<String[]> result = new ArrayList<>();
			if (open != null) {
				for (List<Object> o : open) {
					LocalDate date = Data.today().plusDays(((Number) o.get(0)).longValue());
					result.add(new String[] { date.toString(), (String) o.get(1), (String) o.get(2) });
				}
			}
			return result;
		}
	}

	final Server server;
	final Brand brand;
	final List<MenuItem> menu;
	final Map<String, String> config;
	final List<RefineRow> refine;
	final List<City> cities;
	final List<School> schools;
	final List<Listing> listings;
	final List<Office> offices;
	final List<Agent> agents;
	final List<User> users;

	private final Map<String, Listing> byId = new LinkedHashMap<>();

	private static final Gson GSON = new Gson();

	Data() throws IOException {
		server = read("server.json", Server.class);
		brand = read("brand.json", Brand.class);
		menu = read("menu.json", new TypeToken<List<MenuItem>>() {}.getType());
		config = read("config.json", new TypeToken<LinkedHashMap<String, String>>() {}.getType());
		RefineFile rf = read("refine.json", RefineFile.class);
		refine = rf.rows;
		cities = read("cities.json", new TypeToken<List<City>>() {}.getType());
		cities.sort(java.util.Comparator.comparing(c -> c.city)); // city lists go out A-Z, as the app's A-Z picker (SideIndex) expects
		schools = read("schools.json", new TypeToken<List<School>>() {}.getType());
		listings = table(read("listings.json", JsonObject.class), Listing.class);
		offices = read("offices.json", new TypeToken<List<Office>>() {}.getType());
		agents = read("agents.json", new TypeToken<List<Agent>>() {}.getType());
		users = read("users.json", new TypeToken<List<User>>() {}.getType());
		for (Listing l : listings) {
			City c = city(l.city);
			l.state = c.state;
			l.county = c.county;
			l.country = c.country;
			byId.put(l.id, l);
		}
	}

	/** A file of {"columns": [names], "rows": [[values]]}, one object per row. */
	private static <T> List<T> table(JsonObject file, Class<T> type) {
		JsonArray columns = file.getAsJsonArray("columns");
		List<T> result = new ArrayList<>();
		for (JsonElement row : file.getAsJsonArray("rows")) {
			JsonObject o = new JsonObject();
			for (int i = 0; i < columns.size(); i++) {
				o.add(columns.get(i).getAsString(), row.getAsJsonArray().get(i));
			}
			result.add(GSON.fromJson(o, type));
		}
		return result;
	}

	private static final class RefineFile {
		List<RefineRow> rows;
	}

	private static <T> T read(String name, java.lang.reflect.Type type) throws IOException {
		try (InputStream in = Data.class.getResourceAsStream("/data/" + name)) {
			if (in == null) {
				throw new IOException("missing data file data/" + name);
			}
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			return GSON.fromJson(reader, type);
		}
	}

	static LocalDate today() {
		return LocalDate.now();
	}

	Listing listing(String id) {
		return id == null ? null : byId.get(id.trim());
	}

	Listing listingByNumber(String mls) {
		for (Listing l : listings) {
			if (l.mls.equalsIgnoreCase(mls.trim()) || l.id.equalsIgnoreCase(mls.trim())) {
				return l;
			}
		}
		return null;
	}

	City city(String name) {
		for (City c : cities) {
			if (c.city.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	Agent agent(String id) {
		for (Agent a : agents) {
			if (a.id.equalsIgnoreCase(id)) {
				return a;
			}
		}
		return null;
	}

	Office office(String id) {
		for (Office o : offices) {
			if (o.id.equalsIgnoreCase(id)) {
				return o;
			}
		}
		return null;
	}

	User user(String userName) {
		for (User u : users) {
			if (u.userName.equalsIgnoreCase(userName) || u.email.equalsIgnoreCase(userName)) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The brand for a code: the app's own brand, or one made for the agent or office whose
	 * text code it is (contact details become theirs, the showcase their listings). Null for an
	 * unknown code.
	 */
	Brand brand(String code) {
		if (code == null || code.isEmpty() || code.equalsIgnoreCase(brand.code)) {
			return brand;
		}
		for (Agent a : agents) {
			if (a.brandCode.equalsIgnoreCase(code)) {
				Office o = office(a.office);
				Brand b = derive(a.brandCode, o.name, o.color);
				b.agent = a;
				b.office = o;
				b.contact.put("name", a.name());
				b.contact.put("company", o.name);
				b.contact.put("phone", a.mobile);
				b.contact.put("email", a.email);
				b.contact.put("message", "Hi, I'm " + a.first + ". Ask me about any home you see here.");
				b.contact.put("agentId", a.id);
				b.agentType = "4";
				return b;
			}
		}
		for (Office o : offices) {
			if (o.brandCode.equalsIgnoreCase(code)) {
				Brand b = derive(o.brandCode, o.name, o.color);
				b.office = o;
				b.contact.put("name", o.name);
				b.contact.put("company", o.name);
				b.contact.put("phone", o.phone);
				b.contact.put("email", o.email);
				b.agentType = "2";
				return b;
			}
		}
		return null;
	}

	private Brand derive(String code, String company, String color) {
		Brand b = GSON.fromJson(GSON.toJson(brand), Brand.class);
		b.code = code;
		b.brandId = code;
		b.name = company;
		b.colors.put("header", "#" + color);
		b.colors.put("splashBackground", "#" + color);
		b.images.put("splash", color);
		b.images.put("header", color);
		b.broker.put("name", company);
		return b;
	}
}
