package com.lorranix.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The listing search: a query (area, filters, sort) read from the request's parameters, run over
 * the data's listings, grouped into locations (one per building) and cut into pages.
 */
final class Search {

	/** What to look for. Area fields are set by the search type; filters come from the params. */
	static final class Query {
		String applicationType = "FOR_SALE";
		Double lat;
		Double lon;
		double radiusMiles;
		/** north, east, south, west */
		double[] bounds;
		/** [lat, lon] points */
		List<double[]> polygon;
		boolean nearest;
		String city;
		String state;
		String zip;
		String hood;
		String street;
		String number;
		String listingNumber;
		String country;
		Data.Brand showcase;
		long minPrice;
		long maxPrice;
		int beds;
		int baths;
		int sqft;
		double lot;
		Set<String> propertyTypes;
		Set<String> statuses;
		boolean openHouses;
		boolean reduced;
		boolean newOnly;
		String sort;
		/** Distances and the DISTANCE sort are measured from here. */
		Double centerLat;
		Double centerLon;
		/** A readable name of the area, for titles and messages. */
		String areaName;
	}

	/** A finished search: matching listings in order, and the same grouped by building. */
	static final class Result {
		final Query query;
		final List<Data.Listing> listings;
		final List<List<Data.Listing>> locations;

		Result(Query query, List<Data.Listing> listings) {
			this.query = query;
			this.listings = listings;
			Map<String, List<Data.Listing>> byBuilding = new LinkedHashMap<>();
			for (Data.Listing l : listings) {
				byBuilding.computeIfAbsent(l.locationKey(), k -> new ArrayList<>()).add(l);
			}
			locations = new ArrayList<>(byBuilding.values());
		}
	}

	private final Data data;

	Search(Data data) {
		this.data = data;
	}

	/** Reads the filter parameters the app's search screens send (both spellings of each). */
	Query filters(Call c) {
		Query q = new Query();
		String type = c.param("DATA_TYPE", "applicationType", "ApplicationType");
		if (type != null && data.server.applicationTypes.containsKey(type.toUpperCase(Locale.ROOT))) {
			q.applicationType = type.toUpperCase(Locale.ROOT);
		}
		q.minPrice = (long) c.number(0, "minPrice", "MIN_PRICE", "ListPriceMin");
		q.maxPrice = (long) c.number(0, "maxPrice", "MAX_PRICE", "ListPriceMax");
		q.beds = c.integer(0, "beds", "BEDS", "BedroomsTotal");
		q.baths = c.integer(0, "baths", "BATHS", "BathroomsTotal");
		q.sqft = c.integer(0, "sqft", "HOME_SIZE", "LivingArea");
		q.lot = c.number(0, "lot", "LOT_SIZE", "LotSizeAcres");
		q.radiusMiles = c.number(data.server.radiusMiles, "distance", "SEARCH_DISTANCE", "radius");
		q.propertyTypes = codes(c.param("PropertyType", "propertyType", "PROPERTY_TYPE"), data.server.propertyTypes);
		q.statuses = codes(c.param("ListingStatus", "statuses", "STATUS"), data.server.statuses);
		q.openHouses = c.flag("OpenHouses", "openHouses", "OPEN_HOUSES");
		q.reduced = c.flag("RecentPriceChange", "priceChanges", "PRICE_CHANGE");
		q.newOnly = c.flag("NewListing", "newListings", "NEW_LISTING");
		q.sort = c.param("sortType", "Sort");
		Double dLat = num(c.param("deviceLat", "CoverageLat"));
		Double dLon = num(c.param("deviceLon", "CoverageLon"));
		if (dLat != null && dLon != null) {
			q.centerLat = dLat;
			q.centerLon = dLon;
		}
		return q;
	}

	/** "SF,CO" or names; "ALL" (or nothing) means no restriction. */
	private static Set<String> codes(String value, Map<String, String> known) {
		if (value == null) {
			return null;
		}
		Set<String> result = new HashSet<>();
		for (String part : value.split(",")) {
			String p = part.trim();
			if (p.equalsIgnoreCase("ALL") || p.equalsIgnoreCase("Any")) {
				return null;
			}
			for (Map.Entry<String, String> e : known.entrySet()) {
				if (e.getKey().equalsIgnoreCase(p) || e.getValue().equalsIgnoreCase(p)) {
					result.add(e.getKey());
				}
			}
		}
		return result.isEmpty() ? null : result;
	}

	static Double num(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	void circle(Query q, double lat, double lon) {
		q.lat = lat;
		q.lon = lon;
		q.centerLat = lat;
		q.centerLon = lon;
		q.areaName = String.format(Locale.US, "within %s of %.4f, %.4f", miles(q.radiusMiles), lat, lon);
	}

	static String miles(double m) {
		return (m == Math.rint(m) ? String.valueOf((long) m) : String.valueOf(m)) + (m == 1 ? " mile" : " miles");
	}

	void polygon(Query q, List<double[]> points) {
		q.polygon = points;
		double la = 0, lo = 0;
		for (double[] p : points) {
			la += p[0];
			lo += p[1];
		}
		if (!points.isEmpty()) {
			q.centerLat = la / points.size();
			q.centerLon = lo / points.size();
		}
		q.areaName = "the drawn area";
	}

	void bounds(Query q, double north, double east, double south, double west) {
		q.bounds = new double[] { Math.max(north, south), east, Math.min(north, south), west };
		q.centerLat = (north + south) / 2;
		q.centerLon = (east + west) / 2;
		q.areaName = "the map area";
	}

	/** "lat,lon,lat,lon,..." as points. */
	static List<double[]> ordinates(String text) {
		List<double[]> points = new ArrayList<>();
		if (text != null) {
			String[] parts = text.split(",");
			for (int i = 0; i + 1 < parts.length; i += 2) {
				Double a = num(parts[i]);
				Double b = num(parts[i + 1]);
				if (a != null && b != null) {
					points.add(new double[] { a, b });
				}
			}
		}
		return points;
	}

	/**
	 * A GeoJSON FeatureCollection with one Point or Polygon (coordinates longitude first), as the
	 * app's REST search sends it. Returns false when the text is no such thing.
	 */
	boolean geoJson(Query q, String text) {
		try {
			JsonObject fc = JsonParser.parseString(text).getAsJsonObject();
			JsonObject geometry = fc.getAsJsonArray("features").get(0).getAsJsonObject().getAsJsonObject("geometry");
			String type = geometry.get("type").getAsString();
			JsonArray coords = geometry.getAsJsonArray("coordinates");
			if ("Point".equalsIgnoreCase(type)) {
				circle(q, coords.get(1).getAsDouble(), coords.get(0).getAsDouble());
				return true;
			}
			if ("Polygon".equalsIgnoreCase(type)) {
				List<double[]> points = new ArrayList<>();
				for (JsonElement p : coords.get(0).getAsJsonArray()) {
					JsonArray a = p.getAsJsonArray();
					points.add(new double[] { a.get(1).getAsDouble(), a.get(0).getAsDouble() });
				}
				polygon(q, points);
				return points.size() >= 3;
			}
		} catch (RuntimeException e) {
			return false;
		}
		return false;
	}

	/**
	 * Free text as typed in a search box: a listing number, a zip, a city, a neighbourhood, a
	 * street address or a street. Returns false when nothing in the data answers to it.
	 */
	boolean text(Query q, String text) {
		String t = norm(text);
		if (t.isEmpty()) {
			return false;
		}
		Data.Listing byNumber = data.listingByNumber(text);
		if (byNumber != null) {
			q.listingNumber = byNumber.mls;
			q.applicationType = "ALL";
			q.areaName = "listing " + byNumber.mls;
			return true;
		}
		for (Data.City c : data.cities) {
			for (String z : c.zips) {
				if (t.equals(norm(z)) || t.startsWith(norm(z) + " ")) {
					zip(q, z);
					return true;
				}
			}
		}
		Data.City city = null;
		for (Data.City c : data.cities) {
			if ((" " + t + " ").contains(" " + norm(c.city) + " ")) {
				city = c;
			}
		}
		for (Data.Listing l : data.listings) {
			String street = norm(l.num + " " + l.street);
			if ((" " + t + " ").contains(" " + street + " ") && (city == null || city.city.equals(l.city))) {
				q.number = l.num;
				q.street = l.street;
				q.city = l.city;
				q.areaName = l.num + " " + l.street + ", " + l.city;
				return true;
			}
		}
		for (Data.City c : data.cities) {
			for (String h : c.hoods) {
				if ((" " + t + " ").contains(" " + norm(h) + " ")) {
					q.hood = h;
					q.city = c.city;
					q.areaName = h + ", " + c.city;
					return true;
				}
			}
		}
		for (Data.Listing l : data.listings) {
			String streetName = norm(l.street);
			if ((" " + t + " ").contains(" " + streetName + " ") && (city == null || city.city.equals(l.city))) {
				q.street = l.street;
				q.city = l.city;
				q.areaName = l.street + ", " + l.city;
				return true;
			}
		}
		if (city != null) {
			city(q, city);
			return true;
		}
		return false;
	}

	void city(Query q, Data.City c) {
		q.city = c.city;
		q.state = c.state;
		q.centerLat = c.lat;
		q.centerLon = c.lon;
		q.areaName = c.city + ", " + c.state;
	}

	void zip(Query q, String zip) {
		q.zip = zip;
		for (Data.City c : data.cities) {
			if (c.zips.contains(zip)) {
				q.centerLat = c.lat;
				q.centerLon = c.lon;
			}
		}
		q.areaName = zip;
	}

	/** The place typed or picked in the request, for messages and suggestions. */
	static String typed(Call c) {
		return c.param("SearchParameter", "address", "fullAddress", "city", "zip", "neighborhood");
	}

	/**
	 * Sets the query's area from the request of this search action (or "properties", the REST
	 * search). Returns null when done, an error text when a needed value is missing, or "" when
	 * the typed place matches nothing.
	 */
	String area(Query q, Call c, String action) {
		Double lat = num(c.param("latitude"));
		Double lon = num(c.param("longitude"));
		switch (action) {
		case "GpsSearch":
		case "MapPointSearch":
			if (lat == null || lon == null) {
				return "Your location is not known yet.";
			}
			circle(q, lat, lon);
			return null;
		case "MainMenuSearch":
		case "ImmediateSearch":
			if (lat != null && lon != null) {
				q.centerLat = lat;
				q.centerLon = lon;
			}
			q.nearest = action.equals("MainMenuSearch");
			q.areaName = q.nearest ? "near you" : "all areas";
			return null;
		case "MapSearch":
			if (c.param("northEastLatitude") == null || c.param("southWestLongitude") == null) {
				return "The map area is missing.";
			}
			break;
		case "MapDrawSearch":
			if (ordinates(c.param("ordinates")).size() < 3) {
				return "Draw an area with at least three points.";
			}
			break;
		case "ListingNumberSearch":
			if (c.param("listingNumber") == null) {
				return "Please enter a listing number.";
			}
			break;
		default:
		}
		String type = c.param("SearchType");
		String parameter = c.param("SearchParameter");
		if (type != null && parameter != null) {
			switch (type.toLowerCase(Locale.ROOT)) {
			case "map":
			case "menu":
				if (!geoJson(q, parameter)) {
					return "The map area is missing.";
				}
				if (type.equalsIgnoreCase("menu")) {
					q.lat = null;
					q.nearest = true;
				}
				return null;
			case "listingid":
				q.listingNumber = parameter;
				q.applicationType = "ALL";
				return null;
			case "city":
				Data.City city = data.city(parameter.split(",")[0].trim());
				if (city != null) {
					city(q, city);
					return null;
				}
				return text(q, parameter) ? null : "";
			case "neighborhood":
				return text(q, parameter) && q.hood != null ? null : "";
			default: // the parts of a picked candidate address win over the term typed
				return c.param("street", "city", "zip") != null && place(q, c) || text(q, parameter) ? null : "";
			}
		}
		List<double[]> points = ordinates(c.param("ordinates", "shape"));
		if (points.size() >= 3) {
			polygon(q, points);
		} else if (c.param("northEastLatitude") != null && c.param("southWestLongitude") != null) {
			bounds(q, c.number(0, "northEastLatitude"), c.number(0, "northEastLongitude"), c.number(0, "southWestLatitude"),
					c.number(0, "southWestLongitude"));
		} else if (c.param("listingNumber") != null) {
			q.listingNumber = c.param("listingNumber");
			q.applicationType = "ALL";
			q.areaName = "listing " + q.listingNumber;
		} else if (c.param("address", "fullAddress") != null && c.param("street") == null) {
			return text(q, c.param("address", "fullAddress")) ? null : "";
		} else if (!place(q, c)) {
			if (lat != null && lon != null) {
				circle(q, lat, lon);
			} else if (typed(c) != null) {
				return "";
			} else {
				q.areaName = "all areas";
			}
		}
		return null;
	}

	/** The area from city/state/zip/number/street/neighborhood/country (either spelling). */
	boolean place(Query q, Call c) {
		String zip = c.param("zip", "PostalCode");
		String cityName = c.param("city", "CITY");
		String state = c.param("state", "province", "STATE");
		String hood = c.param("neighborhood", "community");
		String country = c.param("country", "COUNTRY");
		boolean any = false;
		if (cityName != null && !cityName.equalsIgnoreCase("Any")) { // the advanced form's "Any" of a country's cities
			Data.City known = data.city(cityName);
			if (known == null) {
				return false;
			}
			city(q, known);
			any = true;
		}
		if (state != null && !state.equals("0")) {
			q.state = state;
			any = true;
		}
		if (zip != null) {
			zip(q, zip.contains("-") ? zip.substring(0, zip.indexOf('-')) : zip);
			any = true;
		}
		if (hood != null) {
			q.hood = hood;
			q.areaName = hood + (q.city == null ? "" : ", " + q.city);
			any = true;
		}
		if (c.param("street") != null) {
			q.street = c.param("street");
			q.number = c.param("number");
			q.areaName = (q.number == null ? "" : q.number + " ") + q.street + (q.city == null ? "" : ", " + q.city);
			any = true;
		}
		if (country != null && !country.equalsIgnoreCase("US")) {
			q.country = country;
			any = true;
		}
		return any;
	}

	/** Cities whose name starts like the text: the choices offered when the text matched nothing. */
	List<Data.City> candidates(String text) {
		String t = norm(text);
		List<Data.City> result = new ArrayList<>();
		if (t.length() >= 3) {
			for (Data.City c : data.cities) {
				String n = norm(c.city);
				String[] words = t.split(" ");
				for (String w : words) {
					if (w.length() >= 3 && (n.startsWith(w) || n.contains(" " + w))) {
						result.add(c);
						break;
					}
				}
			}
		}
		return result;
	}

	static String norm(String s) {
		if (s == null) {
			return "";
		}
		return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
	}

	boolean matches(Query q, Data.Listing l) {
		if (q.listingNumber != null) {
			return l.mls.equalsIgnoreCase(q.listingNumber) || l.id.equalsIgnoreCase(q.listingNumber);
		}
		switch (q.applicationType) {
		case "FOR_SALE":
		case "FOR_RENT":
			if (!l.type.equals(q.applicationType) || (q.statuses == null ? "S".equals(l.status) : !q.statuses.contains(l.status))) {
				return false;
			}
			break;
		case "RECENTLY_SOLD":
			if (!"S".equals(l.status) || l.sold == null || l.sold > data.server.soldWithinDays) {
				return false;
			}
			break;
		case "SHOWCASE":
			if ("S".equals(l.status) || !inShowcase(q.showcase, l)) {
				return false;
			}
			break;
		default:
			if (q.statuses != null && !q.statuses.contains(l.status)) {
				return false;
			}
		}
		if (q.city != null && !q.city.equalsIgnoreCase(l.city)) {
			return false;
		}
		if (q.state != null && !q.state.equalsIgnoreCase(l.state) && !q.state.equalsIgnoreCase(stateName(l))) {
			return false;
		}
		if (q.country != null && !q.country.equalsIgnoreCase(l.country)) {
			return false;
		}
		if (q.zip != null && !l.zip.equalsIgnoreCase(q.zip)) {
			return false;
		}
		if (q.hood != null && !q.hood.equalsIgnoreCase(l.hood)) {
			return false;
		}
		if (q.street != null && !norm(q.street).equals(norm(l.street))) {
			return false;
		}
		if (q.number != null && !q.number.equalsIgnoreCase(l.num)) {
			return false;
		}
		if (q.lat != null && distance(q.lat, q.lon, l.lat, l.lon) > q.radiusMiles) {
			return false;
		}
		if (q.bounds != null && (l.lat > q.bounds[0] || l.lat < q.bounds[2] || !between(l.lon, q.bounds[3], q.bounds[1]))) {
			return false;
		}
		if (q.polygon != null && !inside(q.polygon, l.lat, l.lon)) {
			return false;
		}
		if (q.minPrice > 0 && l.price < q.minPrice) {
			return false;
		}
		if (q.maxPrice > 0 && l.price > q.maxPrice) {
			return false;
		}
		if (l.beds < q.beds || l.baths + (l.half > 0 ? 0.5 : 0) < q.baths || l.sqft < q.sqft || l.lot < q.lot) {
			return false;
		}
		if (q.propertyTypes != null && !q.propertyTypes.contains(l.ptype)) {
			return false;
		}
		if (q.openHouses && l.openHouses().isEmpty()) {
			return false;
		}
		if (q.reduced && !l.isReduced()) {
			return false;
		}
		return !q.newOnly || l.isNew(data.server.newListingDays);
	}

	private String stateName(Data.Listing l) {
		Data.City c = data.city(l.city);
		return c == null ? "" : c.stateName;
	}

	/** The brand's own listings: its agent's, or its office's agents'; all for the app's brand. */
	boolean inShowcase(Data.Brand brand, Data.Listing l) {
		if (brand == null || (brand.agent == null && brand.office == null)) {
			return true;
		}
		if (brand.agent != null) {
			return brand.agent.id.equals(l.agent);
		}
		Data.Agent a = data.agent(l.agent);
		return a != null && a.office.equals(brand.office.id);
	}

	private static boolean between(double lon, double west, double east) {
		return west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
	}

	/** Ray casting over [lat, lon] points. */
	static boolean inside(List<double[]> poly, double lat, double lon) {
		boolean in = false;
		for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
			double[] a = poly.get(i);
			double[] b = poly.get(j);
			if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
				in = !in;
			}
		}
		return in;
	}

	/** Great-circle distance in miles. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	Double distanceFrom(Query q, Data.Listing l) {
		return q.centerLat == null ? null : distance(q.centerLat, q.centerLon, l.lat, l.lon);
	}

	/** Runs the query: filter, sort (the sort param, else distance when there is a centre). */
	Result run(Query q) {
		List<Data.Listing> found = new ArrayList<>();
		for (Data.Listing l : data.listings) {
			if (matches(q, l)) {
				found.add(l);
			}
		}
		found.sort(comparator(q));
		if (q.nearest && found.size() > data.server.pageSize * 2) {
			found = new ArrayList<>(found.subList(0, data.server.pageSize * 2));
		}
		return new Result(q, found);
	}

	String sortValue(Query q) {
		String s = q.sort == null ? null : q.sort.toUpperCase(Locale.ROOT);
		for (Data.SortOption o : data.server.sortOptions) {
			if (o.value.equals(s)) {
				return s;
			}
		}
		if (q.centerLat != null) {
			return "DISTANCE_ASCENDING";
		}
		return "PRICE_DESCENDING";
	}

	private Comparator<Data.Listing> comparator(Query q) {
		Comparator<Data.Listing> byId = Comparator.comparing(l -> l.id);
		switch (sortValue(q)) {
		case "PRICE_ASCENDING":
			return Comparator.<Data.Listing>comparingLong(l -> l.price).thenComparing(byId);
		case "PRICE_DESCENDING":
			return Comparator.<Data.Listing>comparingLong(l -> -l.price).thenComparing(byId);
		case "DATE_DESCENDING":
			return Comparator.<Data.Listing>comparingInt(l -> l.dom).thenComparing(byId);
		case "DATE_ASCENDING":
			return Comparator.<Data.Listing>comparingInt(l -> -l.dom).thenComparing(byId);
		default:
			if (q.centerLat == null) {
				return byId;
			}
			return Comparator.<Data.Listing>comparingDouble(l -> distanceFrom(q, l)).thenComparing(byId);
		}
	}

	/**
	 * Comparable properties: other listings of the same kind within compsRadiusMiles with beds
	 * within one, sold ones first, then nearest, at most five.
	 */
	List<Data.Listing> comps(Data.Listing subject) {
		List<Data.Listing> result = new ArrayList<>();
		for (Data.Listing l : data.listings) {
			if (l != subject && l.ptype.equals(subject.ptype) && l.type.equals(subject.type)
					&& Math.abs(l.beds - subject.beds) <= 1
					&& distance(subject.lat, subject.lon, l.lat, l.lon) <= data.server.compsRadiusMiles) {
				result.add(l);
			}
		}
		result.sort(Comparator.<Data.Listing>comparingInt(l -> "S".equals(l.status) ? 0 : 1)
				.thenComparingDouble(l -> distance(subject.lat, subject.lon, l.lat, l.lon)));
		return result.size() > 5 ? result.subList(0, 5) : result;
	}
}
