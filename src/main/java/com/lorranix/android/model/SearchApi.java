/*
 * Builds query strings for listing searches, listing details, saved favorites, lead tracking,
 * login and branding calls, sends them through the request methods of DataProvider, and turns the
 * XML replies into listing and Response objects. Search state is kept in fields (address parts,
 * map bounds, a drawn polygon, the chosen sort) and in a static params map, which is appended to
 * the search queries and to several lead queries. Callers therefore set those fields and params
 * before calling searchFirstPage, searchPage or searchPageSize. Two query forms exist: json == 1
 * targets a "properties" endpoint with GeoJSON parameters, and other values target
 * "Name.action;jsessionid=..." paths. When statusCode comes back as "02001", the cached Login
 * request is replayed, for later pages the cached Search request too, and then the call is
 * retried.
 */
package com.lorranix.android.model;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerConnector;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SearchApi extends DataProvider {

	/**
	 * Replaced by every getInstance call; peekInstance returns whichever object was built most
	 * recently.
	 */
	private static SearchApi instance = null;
	protected final static String logTag2 = SearchApi.class.getSimpleName();

	/**
	 * Map viewport corners, set together by setMapBounds and read only by search type 8 in both
	 * query forms.
	 */
	protected double southWestLat,southWestLon,northEastLat,northEastLon;
	/**
	 * Search center handed to the results whenever the search did not read a GPS location, which
	 * covers every search type except 0, 1, 4, 10 and 16.
	 */
	protected static double defaultLat;
	protected static double defaultLon;
	/**
	 * resetFields and the setters keep state, city, zipCode, streetName, streetNumber,
	 * neighborhood and listingId non-null, which buildAddressFilter and the neighborhood.length()
	 * checks rely on; city, streetName, neighborhood and county hold URL-encoded text.
	 */
	private String cityName,zipCode,state,city,streetName,streetNumber,savedSearchName,listingId,neighborhood;
	/**
	 * Insertion-ordered options parsed from search replies; a new map is created on page 0 of each
	 * search, and later pages pass the same map to the parser.
	 */
	private Map<String,SortOption> sortOptions;
	/**
	 * Set by login and by checkResponseError, and returned by getLastResponse and getResponse.
	 */
	private Response lastResponse;
	private boolean refreshing = false;
	private String county;
	private Map<String,DetailedListing> propertyCache = new HashMap<String,DetailedListing>();
	/**
	 * Drawn shape in caller order; search type 13 uses only its first vertex, and type 14 sends
	 * every vertex.
	 */
	private List<LatLng> polygon = null;

	/**
	 * Static, so every SearchApi shares one map, and each constructor call replaces it with an
	 * empty one. Each entry is appended as "&key=value" to search queries, trackLead, the text and
	 * email broker requests, and the refine-settings requests.
	 */
	public static Map<String,String> params;

	/**
	 * Creating an instance swaps the shared params for a fresh empty map, so params put before a
	 * getInstance call are dropped.
	 */
	public SearchApi(Context _context) {
		super(_context);
		params = new HashMap<String,String>();
		resetFields();
	}

	/**
	 * Builds a new SearchApi on every call rather than reusing the stored one; base URLs are
	 * loaded only while baseUrl is still null.
	 */
	public static synchronized SearchApi getInstance(Context _context) {
		instance = new SearchApi(_context);
		if(baseUrl == null) {
			loadBaseUrls(_context);
		}
		return instance;
	}

	/**
	 * Wraps the points as one Feature inside a FeatureCollection with empty properties. GeoJSON
	 * order is longitude, latitude, so the point (lat 40.0, lon -75.0) becomes coordinates [-75.0,
	 * 40.0]. A Polygon nests one ring array holding one [lon, lat] pair per point. A null list
	 * leaves coordinates as an empty array, and any type other than Point or Polygon does the
	 * same. A JSONException is printed, and the result is then "".
	 */
	private String toGeoJson(String type, List<LatLng> points) {
		String result = "";
		try {
			JSONObject geoJson = new JSONObject();
			geoJson.put("type", "FeatureCollection");
			JSONArray features = new JSONArray();
			JSONObject feature = new JSONObject();
			feature.put("type", "Feature");
			JSONObject geometry = new JSONObject();
			geometry.put("type", type);
			JSONArray coordinates = new JSONArray();
			if(points != null) {
				// Point reads only the first element, so the list must hold at least one point;
				// callers here pass null or a one-element list.
				if(type.equalsIgnoreCase("Point")) {
					coordinates.put(points.get(0).longitude);
					coordinates.put(points.get(0).latitude);
				} else if(type.equalsIgnoreCase("Polygon")) {
					JSONArray reference = null;
					// The assignment inside put keeps a handle to the ring array so the loop can
					// fill it after it is already nested in coordinates.
					coordinates.put(reference =  new JSONArray());
					for(LatLng p:points) {
						JSONArray point = new JSONArray();
						point.put(p.longitude);
						point.put(p.latitude);
						reference.put(point);
					}
				}
			}
			geometry.put("coordinates", coordinates);
			feature.put("geometry", geometry);
			JSONObject props = new JSONObject();
			feature.put("properties", props);
			features.put(feature);
			geoJson.put("features", features);
			result = geoJson.toString();
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a query in one of the two forms, appends the shared params, and sends it through
	 * requestWithRetry. The reply is parsed into results, along with the page, the sort options,
	 * the search center and the response info, and a fresh AdManager parsed from that reply
	 * becomes the global ad instance. The JSON form numbers pages from 1 (page 0 sends Page=1),
	 * while the action form sends page as given. A search type that matches no case in the chosen
	 * form adds no search fields, only paging, sort and params.
	 */
	private void performSearch(int json,int searchType, int page,SimpleListing results,int pageSize) {
		StringBuilder query = new StringBuilder("");
		// Stays null unless the search type reads GPS, and setSearchCenter then falls back to
		// defaultLat and defaultLon.
		Location location = null;
		if (json == 1) {
			query.append("properties");
			query.append("?");
			query.append("PayloadVersion");
			query.append("=");
			query.append("3");
			String searchParamString = null;
			switch (searchType) {
				case 0:
				case 1:
				case 4:
					// With no last fix, center and point stay null, and toGeoJson returns a Point
					// whose coordinates array is empty.
					location = GpsManager.getLastLocation();
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Map");
					LatLng center = location != null ? new LatLng(location.getLatitude(),
							location.getLongitude()) : null;
					List<LatLng> point = null;
					if (center != null) {
						point = new ArrayList<LatLng>();
						point.add(center);
					}
					searchParamString = toGeoJson("Point", point);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
				case 2:
					// The address search parameters are only added when extraParams hold no search of
					// their own (a suggestion's query); a menu item's filter (Rentals) goes beside them.
					if (extraParams == null || !extraParams.contains("SearchType=")) {
						query.append("&");
						query.append("SearchType");
						query.append("=");
						query.append("Address");
						query.append("&");
						query.append("SearchParameter");
						query.append("=");
						query.append(cityName);
					}
					break;
				case 3:
					// A non-empty neighborhood takes precedence over the city name for this search
					// type.
					if (neighborhood.length() > 0) {
						query.append("&");
						query.append("SearchType");
						query.append("=");
						query.append("Neighborhood");
						query.append("&");
						query.append("SearchParameter");
						query.append("=");
						query.append(neighborhood);
					} else {
						query.append("&");
						query.append("SearchType");
						query.append("=");
						query.append("City");
						query.append("&");
						query.append("SearchParameter");
						query.append("=");
						query.append(cityName);
					}
					// falls through to the saved search name
				case 7:
					query.append("&");
					// savedSearchName is appended raw after "&", so it must already be in
					// key=value form to make a valid parameter.
					query.append(savedSearchName);
					break;
				case 10:
					location = GpsManager.getLastLocation();
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Map");
					center = location != null ? new LatLng(location.getLatitude(),
							location.getLongitude()) : null;
					point = null;
					if (center != null) {
						point = new ArrayList<LatLng>();
						point.add(center);
					}
					searchParamString = toGeoJson("Point", point);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
				case 6:
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("ListingId");
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(listingId);
					break;
				case 8:
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Map");
					// Closed rectangle ring, with the first corner repeated last. With NE (40,
					// -74) and SW (39, -75) the ring is (40,-74), (39,-74), (39,-75), (40,-75),
					// (40,-74), sent as [lon, lat] pairs.
					point = new ArrayList<LatLng>();
					point.add(new LatLng(northEastLat, northEastLon));
					point.add(new LatLng(southWestLat, northEastLon));
					point.add(new LatLng(southWestLat, southWestLon));
					point.add(new LatLng(northEastLat, southWestLon));
					point.add(new LatLng(northEastLat, northEastLon));
					searchParamString = toGeoJson("Polygon", point);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
				case 13:
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Map");
					LatLng latLng = null;
					// Only the first vertex of the drawn shape is sent, as a Point; a null or
					// empty polygon yields empty coordinates.
					if (polygon != null && polygon.size() > 0) {
						latLng = polygon.get(0);
					}
					point = null;
					if (latLng != null) {
						point = new ArrayList<LatLng>();
						point.add(latLng);
					}
					searchParamString = toGeoJson("Point", point);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
				case 14:
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Map");
					// The polygon goes out as stored, so the ring is closed only if the caller's
					// list repeats its first point at the end.
					searchParamString = toGeoJson("Polygon", polygon);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
				case 16:
					location = GpsManager.getLastLocation();
					query.append("&");
					query.append("SearchType");
					query.append("=");
					query.append("Menu");
					center = new LatLng(location.getLatitude(),
							location.getLongitude());
					point = new ArrayList<LatLng>();
					point.add(center);
					searchParamString = toGeoJson("Point", point);
					query.append("&");
					query.append("SearchParameter");
					query.append("=");
					query.append(searchParamString);
					break;
			}
			query.append("&");
			query.append("Page");
			query.append("=");
			query.append(page + 1);
			// A page size carried by results wins over the pageSize argument; 0 or -1 adds nothing
			// in this form.
			if (results != null && results.getPageSize() > 0) {
				query.append("&");
				query.append("PageSize");
				query.append("=");
				query.append(results.getPageSize());
			} else if (pageSize > 0) {
				query.append("&");
				query.append("PageSize");
				query.append("=");
				query.append(pageSize);
			}
			if (sortOption != null) {
				query.append("&");
				query.append("Sort");
				query.append("=");
				query.append(sortOption.getValue());
			}
		} else {
		switch(searchType) {
		case 2:
			query.append("AddressSearch.action;jsessionid=");
			// The session id is placed in the path itself, so requestWithRetry can locate
			// "jsessionid" and swap in a new id after a re-login.
			query.append(sessionId);
			query.append("?");
			break;
		case 3:
			query.append("CommunitySearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			query.append("&featuredListings=");
			query.append(Boolean.toString(searchType == 4));
			if(neighborhood.length() > 0) {
				query.append("&neighborhood=");
				query.append(neighborhood);
			}
			break;
		case 5:
			query.append("ZipSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			// Adds zip alone, or state and city when zip is empty.
			query.append(buildAddressFilter());
			break;
		case 0:
		case 1:
		case 4:
			location = GpsManager.getLastLocation();
			query.append("GpsSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?latitude=");
			// The cast to Object lets the ternary mix a double and "", so a missing fix sends
			// empty latitude and longitude values.
			query.append(location != null ? (Object) location.getLatitude() : "");
			query.append("&longitude=");
			query.append(location != null ? (Object) location.getLongitude() : "");
			break;
		case 10:
			location = GpsManager.getLastLocation();
			query.append("GpsSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?latitude=");
			query.append(location != null ? (Object) location.getLatitude() : "");
			query.append("&longitude=");
			query.append(location != null ? (Object) location.getLongitude() : "");
			break;
		case 11:
			//check GPS
			String latitude = ProjectUtil.searchAddress.getLat();
			String longitude = ProjectUtil.searchAddress.getLon();
			if(latitude == null || latitude.length() <= 0 || longitude == null || longitude.length() <= 0) {
				query.append("AddressSearch.action;jsessionid=");
				query.append(sessionId);
				query.append("?");
			} else {
				query.append("GpsSearch.action;jsessionid=");
				query.append(sessionId);
				query.append("?");
				query.append("latitude=");
				query.append(latitude);
				query.append("&longitude=");
				query.append(longitude);
				// Removing these keys from the shared params both keeps the address out of this
				// GPS query and drops it for every later request that appends params.
				this.removeParam("fullAddress");
				this.removeParam("address");
				this.removeParam("&city");
				this.removeParam("&state");
				this.removeParam("&zip");
			}
			break;
		case 6:
			query.append("ListingNumberSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?listingNumber=");
			query.append(listingId);
			break;
		case 7:
			query.append("PerformSavedSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?name=");
			query.append(savedSearchName);
			break;
		case 8:
			query.append("MapSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?northEastLatitude=");
			query.append(northEastLat);
			query.append("&northEastLongitude=");
			query.append(northEastLon);
			query.append("&southWestLatitude=");
			query.append(southWestLat);
			query.append("&southWestLongitude=");
			query.append(southWestLon);
			break;
		case 9:
			query.append("RepeatSearchAsBrokerShowcase.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			break;
		case 15:
			query.append("ImmediateSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			break;
		case 16:
			location = GpsManager.getLastLocation();
			query.append("MainMenuSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?latitude=");
			query.append(location.getLatitude());
			query.append("&longitude=");
			query.append(location.getLongitude());
			break;
		case 12:
			query.append("AddressSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?number=");
			// Street number and name precede the zip or state/city filter from buildAddressFilter.
			query.append(streetNumber);
			query.append("&street=");
			query.append(streetName);
			query.append(buildAddressFilter());
			break;
		case 13:
			query.append("MapPointSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			LatLng latLng = null;
			if (polygon != null && polygon.size() > 0) {
				latLng = polygon.get(0);
			}
			query.append("latitude=");
			query.append(latLng != null ? (Object) latLng.latitude : "");
			query.append("&");
			query.append("longitude=");
			query.append(latLng != null ? (Object) latLng.longitude : "");
			break;
		case 18:
			query.append("ShapeSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			break;
		case 14:
			query.append("MapDrawSearch.action;jsessionid=");
			query.append(sessionId);
			query.append("?");
			// Coordinates go out as a flat "lat,lon,lat,lon" list, for example
			// "ordinates=40.1,-74.2,40.3,-74.4".
			String poinString = polygonCoordinates();
			query.append("ordinates=");
			query.append(poinString);

			break;
		case 17:
			// Unlike the other cases, this path carries no jsessionid, so a re-login in
			// requestWithRetry resends it unchanged.
			query.append("properties/?");
			break;
		}
		query.append("&page=");
		query.append(page);
		// Page size precedence: results' own size, then a positive pageSize, then pageSize == -1,
		// which asks for returnAll=true. searchFirstPage passes -1, so its first page requests
		// everything unless results already has a size.
		if(results != null && results.getPageSize() > 0) {
			query.append("&resultsPerPage=");
			query.append(results.getPageSize());
		}else if(pageSize > 0){
			query.append("&resultsPerPage=");
			query.append(pageSize);
		}else if(pageSize == -1) {
			query.append("&returnAll=true");
		}
		if(sortOption != null) {
			query.append("&sortType=");
			query.append(sortOption.getValue());
		}
		}
		// The shared params go last in both query forms, after paging and sort.
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			query.append("&");
			query.append(newkey);
			query.append("=");
			query.append(params.get(newkey));
		}
		Document responseDoc = null;
		// Cleared before the request so that codes left by an earlier call do not steer the checks
		// in requestWithRetry.
		errorMessage = "";
		statusCode = "";
		responseDoc = (Document) requestWithRetry(json,page,query.toString());
		// Only the first page's query goes to postSchemaRequest under the name "Search"; a later
		// page recovers its session by replaying ServerConnector's cached "Search" entry.
		if(page < 1) {
			postSchemaRequest(json,"Search", new Object[] { query.toString() });
		}
		// A null document covers both a failed request and the "03002" path in requestWithRetry;
		// results is then marked exhausted and left otherwise unchanged.
		if (responseDoc == null) {
			results.markExhausted();
		} else {
			results.setExhausted(false);
			if(page == 0) {
				// Page 0 starts a new insertion-ordered map so that options from the previous
				// search do not mix with the ones the parser reads now.
				sortOptions = new LinkedHashMap<String,SortOption>();
			}
			XmlParser.parseSearchResults(responseDoc, results,page,searchType,sortOptions);
			results.setCurrentPage(page);
			results.setSearchCenter(location != null ? location.getLatitude() : defaultLat,location != null ? location.getLongitude() : defaultLon);

			results.setResponseInfo(XmlParser.parseResponseInfo(responseDoc));
			// Each successful page builds a new AdManager from the same reply and installs it
			// globally, replacing the ads of the previous page.
			AdManager adManager = new AdManager(context);
			adManager.parseAds(responseDoc);
			AdManager.setInstance(adManager);
		}
	}

	/**
	 * Null-tolerant at each level: response, main menu and splash image are each checked before
	 * use. When a splash image exists, it is preloaded at screen size and its URL is saved to the
	 * "splashimg" preference without the size parameters. For example, an image URL "img?id=1"
	 * modified at 5 on a 1920x1080 screen loads "img?id=1&timestamp=5&height=1920&width=1080", and
	 * "img?id=1&timestamp=5" is stored. The appended text starts with "&", so the image URL must
	 * already carry a query string.
	 */
	private void applyMainMenu(Response response) {
		MainMenu mainMenu = null;
		if (response != null) {
			mainMenu = response.getMainMenu();
		}
		LoginSplashImage image = null;
		if (mainMenu != null) {
			image = mainMenu.getLoginSplashImage();
		}
		if (image != null) {
			// Glide's preload only fetches and caches the image at the given size; it displays
			// nothing.
			Glide.with(context)
				.load((image.getImageURL()
						+ "&timestamp=" + image.getLastModifed()
						+ "&height=" + ProjectUtil.screenHeight
						+ "&width=" + ProjectUtil.screenWidth))
				.preload(ProjectUtil.screenWidth, ProjectUtil.screenHeight);
			ProjectUtil.putStringPref(context, "splashimg", (image.getImageURL()
					+ "&timestamp=" + image.getLastModifed()));
		}
		// Called even when response is null.
		ProjectUtil.markMenuGroups(response);
		// branding is only replaced when the reply carries brinfo.
		if (response != null && response.getBrinfo() != null) {
			branding = new AppConfig2(response.getBrinfo());
		}
	}

	/**
	 * Returns the object from the latest getInstance call, or null before the first one; unlike
	 * getInstance, it never builds one.
	 */
	public static synchronized SearchApi peekInstance() {
		return instance;
	}

	/**
	 * The brand of the last login, rebrand or path reply that carried one.
	 */
	public static AppConfig2 getAppConfig() {
		return branding;
	}

	/**
	 * Same as getAppConfig.
	 */
	public static AppConfig2 getBranding() {
		return branding;
	}

	/**
	 * Same as getAppConfig.
	 */
	public static AppConfig2 getCurrentTheme() {
		return branding;
	}

	/**
	 * Same as getAppConfig.
	 */
	public static AppConfig2 getDefaultTheme() {
		return branding;
	}

	/**
	 * Same as getAppConfig.
	 */
	public static AppConfig2 getDefaultConfig() {
		return branding;
	}

	/**
	 * Builds action + "jsessionid=" + sessionId + query, so action must end with ";" and query
	 * must begin with "?". On "02001" the cached Login request is replayed, then the cached Search
	 * request with "<SESSIONID>" replaced by the new session. If that replay ends with "03002",
	 * the Search text is cached as "lastServerAction" and null is returned; otherwise the call
	 * recurses with the new sessionId.
	 */
	private Document requestDocument(String action, String query) {
		Document responseDoc = super.postDocument(
				0,
				new StringBuilder(action).append("jsessionid=").append(
						sessionId).append(query).toString());
		if (statusCode != null && statusCode.equals("02001")) {
			String loginRequest = ServerConnector.getCachedResponse("Login");
			if(reexecuteRequest(loginRequest)) {
				String response = ServerConnector.getCachedResponse("Search");
				// The cached Search text holds the placeholder "<SESSIONID>", which is swapped for
				// the fresh id before it is resent.
				reexecuteRequest(response.replace("<SESSIONID>", "jsessionid="+sessionId));
				if("03002".equals(statusCode)) {
					ServerConnector.cacheResponse("lastServerAction",response);
					return null;
				}
				return requestDocument(action,query);
			}
		}
		return responseDoc;
	}
	/**
	 * Same path layout as requestDocument, but after a successful re-login it only retries; the
	 * last search is not replayed. A failed re-login returns whatever the first attempt produced.
	 */
	private Response requestResponse(String action, String query) {
		ResponseHolder holder = super.requestServerResult(0,
				new Object[]{new StringBuilder(action).append("jsessionid=").append(
						sessionId).append(query).toString()});
		Response response = null;
		if(holder != null) {
			response = holder.getResponse();
		}
		if (statusCode != null && statusCode.equals("02001")) {
			String loginRequest = ServerConnector.getCachedResponse("Login");
			if(reexecuteRequest(loginRequest)) {
				return requestResponse(action,query);
			}
		}
		return response;
	}

	/**
	 * Document variant of requestResponse: re-login and retry, with no replay of the cached Search
	 * request.
	 */
	private Document requestDocumentRetry(String action, String query) {
		Document responseDoc = super.postDocument(
				0,
				new StringBuilder(action).append("jsessionid=").append(
						sessionId).append(query).toString());
		if (statusCode != null && statusCode.equals("02001")) {
			String loginRequest = ServerConnector.getCachedResponse("Login");
			if(reexecuteRequest(loginRequest)) {
				return requestDocumentRetry(action,query);
			}
		}
		return responseDoc;
	}

	/**
	 * Either "&zip=..." alone or "&state=...&city=..."; for example zip "" with state "TX" and
	 * city "Austin" gives "&state=TX&city=Austin". The fields must be non-null, which resetFields
	 * and setAddress guarantee.
	 */
	private String buildAddressFilter() {
		StringBuilder filter = new StringBuilder("");
		if(zipCode.length() > 0) {
			filter.append("&zip=");
			filter.append(zipCode);
		} else {
			filter.append("&state=");
			filter.append(state);
			filter.append("&city=");
			filter.append(city);
		}
		return filter.toString();
	}

	/**
	 * Writes latitude then longitude for each vertex, separated by commas, then trims the trailing
	 * comma. For example, (40.1, -74.2) and (40.3, -74.4) give "40.1,-74.2,40.3,-74.4". A null or
	 * empty polygon gives "".
	 */
	private String polygonCoordinates() {
		StringBuilder cords = new StringBuilder("");
		if(polygon != null) {
			Iterator<LatLng> iter = polygon.iterator();
			while(iter.hasNext()) {
				LatLng point = (LatLng) iter.next();
				cords.append(point.latitude);
				cords.append(",");
				cords.append(point.longitude);
				cords.append(",");
			}
			return cords.length() > 0 ? cords.subSequence(0, cords.length() - 1).toString() : "";
		}
		return "";
	}

	/**
	 * savedtype 1 asks the JSON endpoint for saved searches and clears the shared extraParams
	 * first so they are not added to that request; any other value asks the action API for all
	 * saved favorites.
	 */
	public ResponseHolder getSavedFavorites(int savedtype) {
		ResponseHolder holder = null;
		if (savedtype == 1) {
			DataProvider.extraParams = null;
			holder = requestServerResultAppended("GET", new Object[] { "/users/favorites/searches" } );
		} else {
		holder = requestServerResult(0,
				new Object[]{"SavedFavorites.action;jsessionid=",
				sessionId,"?applicationType=ALL" });
		}
		return holder;
	}

	/**
	 * Fetches one listing from the JSON endpoint, whatever jsonFeed is, with the application type
	 * cleared. The re-login path mirrors requestDocument: replay Login and the cached Search, then
	 * return null on "03002" or retry. Only the first "property" element is parsed, and the
	 * reply's response info is attached to it.
	 */
	public DetailedListing getPropertyDetail(String listingKey, int jsonFeed,
			String apendedUrl) {
		Document responseDoc = null;
		setApplicationType("");
		responseDoc = (Document) super.getDocument(1, "properties/"
				+ listingKey + "?PayloadVersion=3&" + apendedUrl);
		if (statusCode != null && statusCode.equals("02001")) {
			String loginRequest = ServerConnector.getCachedResponse("Login");
			if(reexecuteRequest(loginRequest)) {
				String response = ServerConnector.getCachedResponse("Search");
				reexecuteRequest(response.replace("<SESSIONID>", "jsessionid="+sessionId));
				if("03002".equals(statusCode)) {
					ServerConnector.cacheResponse("lastServerAction",response);
					return null;
				}
				// The retry passes the same appended URL text as the first attempt.
				return getPropertyDetail(listingKey,jsonFeed,apendedUrl);
			}
		}
		if (responseDoc == null) {
			return null;
		}
		NodeList propertyNode = responseDoc.getElementsByTagName("property");
		DetailedListing detailedPropery = XmlParser
				.parseProperty(propertyNode.item(0),listingKey);

		detailedPropery.setResponseInfo(XmlParser.parseResponseInfo(responseDoc));
		return detailedPropery;
	}
	/**
	 * The query sends longitude before latitude; null is returned when there is no holder or no
	 * response.
	 */
	public Address reverseGeocode(double lat, double lon) {
		String query = "?longitude=" + lon + "&latitude=" + lat;
		ResponseHolder holder = requestServerResult(0, new Object[] {
				"ReverseGeocode.action;jsessionid=", sessionId, query });
		Response response = null;
		if(holder != null) {
			response = holder.getResponse();
		}
		if (response != null) {
			return response.getAddr();
		}
		return null;
	}
	public Response refineOfficeAgent(String guid, int signatureAppId) {
		ResponseHolder holder = requestServerResult(0, new Object[] {
				"OfficeAgentRefine.action;jsessionid=", sessionId, "?guid=", guid, "&sigapp=" + signatureAppId});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	/**
	 * The session id sits in the path, and the device id and screen size go in the query. A
	 * successful reply passes through applyMainMenu, which can preload a new splash image and
	 * replace branding.
	 */
	public Response rebrandUser(String brandCode, String imei, String guid, int signatureAppId) {
		ResponseHolder responseHolder = requestServerResult(0, new Object[] {
				"RebrandUser.action;jsessionid=",
				sessionId,
				"?guid=",guid,"&textCode="+brandCode,"&sigapp="+signatureAppId,"&deviceId="+imei,"&height=" + ProjectUtil.screenHeight,
				"&width=" + ProjectUtil.screenWidth});
		Response response = null;
		if(responseHolder != null) {
			response = responseHolder.getResponse();
		}
		applyMainMenu(response);
		return response;
	}
	/**
	 * Starts a fresh session: sessionId, errorMessage, the server cache and the ads are reset, and
	 * the application type is set to FOR_SALE before the request. Each optional part (guid,
	 * userName, deviceId) is added only when non-empty and ends with "&", so the fixed
	 * "clientVersion=" that follows always joins cleanly. The Login text passed to
	 * postSchemaRequest leaves out the device id, os and deviceType that the live request sends.
	 */
	public Response login(String action, String guid, String userName,
			String clientVersion, String imei, int screenHeight, int screenWidth) {
		sessionId = "";
		errorMessage = "";
		applicationType = "FOR_SALE";
		ServerConnector.clearCache();
		AdManager.reset();
		// A missing fix sends empty latitude and longitude values in both the request and the
		// Login text.
		Location location = GpsManager.getLastLocation();
		StringBuilder query = new StringBuilder("?");
		if (guid != null && guid.length() > 0) {
			query.append("guid=");
			query.append(guid);
			query.append("&");
		}
		if (userName != null && userName.length() > 0) {
			query.append("userName=");
			query.append(userName);
			query.append("&");
		}
		if (imei != null && imei.length() > 0) {
			query.append("deviceId=");
			query.append(imei);
			query.append("&");
		}
		query.append("os=").append(Build.VERSION.RELEASE).append(
				"&");
		query.append("deviceType=Android");
		query.append("&");
		ResponseHolder holder = requestServerResult(0, new Object[] {
				action,query,
				"clientVersion=",clientVersion, "&carrier=",
				URLEncoder.encode(getCarrierName()), "&height=", screenHeight,
				"&width=", screenWidth, "&modelName=", Build.MODEL,
				"&sigapp=", ProjectUtil.getSignatureAppId(null), "&latitude=",
				location != null ? location.getLatitude() : "",
				"&longitude=",
				location != null ? location.getLongitude() : "" });
		// The "02001" recovery paths in this class replay the cached "Login" entry.
		postSchemaRequest(0, "Login", new Object[] { "Login.action",
				"&guid=", guid, "&userName=", userName,
				"&clientVersion=", clientVersion,
				"&carrier=", URLEncoder.encode(getCarrierName()), "&height=",
				screenHeight, "&width=", screenWidth, "&modelName=",
				Build.MODEL, "&sigapp=", ProjectUtil.getSignatureAppId(null),
				"&latitude=",
				location != null ? location.getLatitude() : "",
				"&longitude=",
				location != null ? location.getLongitude() : "" });
		Response response = null;
		if(holder != null) {
			response = holder.getResponse();
		}
		lastResponse = response;
		applyMainMenu(lastResponse);
		ProjectUtil.markMenuGroups(response);
		// Unlike applyMainMenu, this replaces branding whenever a response exists, even if its
		// brinfo is null.
		if(response != null) {
			branding = new AppConfig2(response.getBrinfo());
		}
		return response;
	}
	/**
	 * Builds action;jsessionid=...?actionName and then adds only the pairs whose key and value are
	 * both non-empty. For example, actionName "x=1" with {"a":"2", "b":""} gives "?x=1&a=2". The
	 * params argument is this call's own map, not the shared static one.
	 */
	public Response performAction(String action,String actionName,Map<String,String> params) {
		StringBuilder query = new StringBuilder(action);
		query.append(";jsessionid=");
		query.append(sessionId);
		query.append("?");
		query.append(actionName);
		// Add the params to the query string if there are any.
		for (final Entry<String,String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
            if (key != null && key.length() > 0 && value != null
                    && value.length() > 0) {
            	query.append("&");
            	query.append(key);
            	query.append("=");
            	query.append(value);
            }
		}
		ResponseHolder holder = requestServerResult(0,
				new Object[] { query.toString() });
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}

	/**
	 * Builds a full URL from baseUrl. Each argument pair and each shared param ends with "&", then
	 * extraParams is added when it has text, then schemaVersion. The result is never null: a
	 * missing reply becomes an empty Response, and a non-empty errorMessage is attached as an
	 * Error together with statusCode.
	 */
	public Response performRequest(String action, Map<String,Object> params) {
		StringBuilder query = new StringBuilder(baseUrl);
		query.append(action);
		query.append(";jsessionid=");
		query.append(sessionId);
		query.append("?");
		for(String key:params.keySet()) {
			query.append(key);
			query.append("=");
			query.append(params.get(key));
			query.append("&");
		}
		for(String key: SearchApi.params.keySet()) {
			query.append(key);
			query.append("=");
			query.append(SearchApi.params.get(key));
			query.append("&");
		}
		if(extraParams != null && extraParams.trim().length() > 0) {
			query.append(extraParams);
		}
		query.append("&schemaVersion=").append(ProjectUtil.urlSchema);
		Response response = super.requestOkHttpResponse(query);
		if(response == null) {
			response = new Response();
		}
		if(errorMessage != null && errorMessage.length() > 0) {
			com.lorranix.android.xml.Error error = new com.lorranix.android.xml.Error();
			error.setErrorMessage(errorMessage);
			error.setStatusCode(statusCode);
			response.setError(error);
		}
		return response;
	}

	/**
	 * The shared params go in first, each with a leading "&". The lead parts that are non-null and
	 * non-empty are then joined with "&", and the leading "&" of that joined text is dropped by
	 * substring(1). For example, the parts "a=1", "", "b=2" add "a=1&b=2".
	 */
	public Response trackLead(String...params) {
		StringBuilder query = new StringBuilder("TrackLead.action;jsessionid=");
		query.append(sessionId);
		query.append("?");
		query.append("elasticSearch=true");
		query.append("&");
		StringBuilder searchParams = new StringBuilder("");
		Iterator<String> iter = SearchApi.params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			searchParams.append("&");
			searchParams.append(newkey);
			searchParams.append("=");
			searchParams.append(SearchApi.params.get(newkey));
		}
		query.append(searchParams.toString());
		StringBuilder leadParams = new StringBuilder();
		for(String param : params) {
			if(param != null && param.length() > 0) {
				leadParams.append("&");
				leadParams.append(param);
			}
		}
		if(leadParams.length() > 0) {
			query.append(leadParams.substring(1));
		}
		ResponseHolder holder = requestServerResult(0,
				new Object[] { query.toString() });
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	/**
	 * Index 1 deletes a saved search and index 0 deletes a saved listing. A null thumb or any
	 * other index returns the localized problem_deleting text without a request. The thumb's URL
	 * becomes the application type for this request.
	 */
	public String deleteSavedItem(SavedPropertyThumb thumb) {
		Document responseDoc = null;
		StringBuffer query = new StringBuffer();
		if (thumb == null) {
			return context
					.getString(AppResources.Strings.problem_deleting);
		}else if (thumb.getIndex() == 1) {
			query.append("DeleteSearch.action;");
		} else if (thumb.getIndex() == 0) {
			query.append("DeleteListing.action;");
		} else {
			return context
					.getString(AppResources.Strings.problem_deleting);
		}
		query.append("jsessionid=");
		query.append(sessionId);
		query.append("?");

		query.append("name=");
		query.append(thumb.getTitle());
		setApplicationType(thumb.getUrl());
		responseDoc = (Document) postDocument(0, query);
		return XmlParser.parseStatusMessage(responseDoc);
	}

	public List<LatLng> getPolygon() {
		return polygon;
	}
	/**
	 * Make an API request and re-log in and try again if the session
	 * timed out
	 * @param json
	 *            1 to use the JSON API, otherwise the action API
	 * @param page
	 *            Page being requested; below 1 the last search is not replayed
	 * @param queryParam
	 *            Parts of the request to concatenate
	 * @return The reply document
	 */
	protected Document requestWithRetry(int json,int page, Object... queryParam) {
		StringBuilder query = new StringBuilder();
		for (Object param : queryParam) {
			query.append(param);
		}
		Document doc;
		// JSON queries use GET and the action queries use POST.
		if(json == 1) {
			doc = (Document) super.getDocument(json,query.toString());
		} else {
			doc = (Document) super.postDocument(json,query.toString());
		}
		if("03002".equals(statusCode)) {
			return null;
		}
		if (statusCode != null && statusCode.equals("02001")) {
			if(page < 1) {
				String loginRequest = ServerConnector.getCachedResponse("Login");
				if(reexecuteRequest(loginRequest)) {
					int i = query.indexOf("jsessionid");
					// i > 0 skips queries with no session in the path, such as the JSON
					// "properties" queries, which are resent unchanged.
					if(i > 0) {
						query = new StringBuilder().append(query.substring(0,i)).append("jsessionid=").append(sessionId).append(query.substring(query.indexOf("?", i)));
					}
					return requestWithRetry(json,page,query.toString());
				}
			} else {
				String loginRequest = ServerConnector.getCachedResponse("Login");
				if(reexecuteRequest(loginRequest)) {
					String response = ServerConnector.getCachedResponse("Search");
					reexecuteRequest(response.replace("<SESSIONID>", "jsessionid="+sessionId));
					if("03002".equals(statusCode)) {
						ServerConnector.cacheResponse("lastServerAction",response);
						return null;
					} else {
						int i = query.indexOf("jsessionid");
						if(i > 0) {
							query = new StringBuilder().append(query.substring(0,i)).append("jsessionid=").append(sessionId).append(query.substring(query.indexOf("?", i)));
						}
						return requestWithRetry(json,page,query.toString());
					}
				}
			}
		}
		return doc;
	}

	/**
	 * Stores the viewport used by search type 8; the values are only read when a search runs.
	 */
	public void setMapBounds(double northEastLatitude, double northEastLongitude, double southWestLatitude, double southWestLongitude) {
		northEastLat = northEastLatitude;
		northEastLon = northEastLongitude;
		southWestLat = southWestLatitude;
		southWestLon = southWestLongitude;
	}
	/**
	 * Page 0 with pageSize -1: in the action form this asks for returnAll unless results carries
	 * its own page size.
	 */
	public void searchFirstPage(int json,int searchType,SimpleListing results) {
		performSearch(json, searchType, 0,results,-1);
	}
	/**
	 * Passes pageSize 0, so no size parameter is sent unless results carries one.
	 */
	public void searchPage(int json,int searchType,int pageNumber,SimpleListing results) {
		searchPageSize(json,searchType, pageNumber,results,0);
	}
	public void searchPageSize(int json,int searchType,int pageNumber,SimpleListing results,int size) {
		performSearch(json, searchType,pageNumber,results,size);
	}
	public void checkResponseError(Response response) {
		this.lastResponse = response;
	}
	public void enqueueRequest(BaseActivity2 context, StringBuilder queryString, Callback callbackHandler) {
		 enqueueOkHttp(applicationType, context,queryString, callbackHandler);
	}

	/**
	 * Adds the application type when it is non-blank, the device location when there is a fix, the
	 * platform and the schema version. The logged URL is the result of one escapeUrl pass, and the
	 * request URL is escaped once more. A missing "tgt" or "suid" preference sends an empty
	 * header. The POST has an empty form body, and enqueue returns at once, so the reply reaches
	 * callbackHandler on an OkHttp thread.
	 */
	public void enqueueOkHttp(String applicationCode, BaseActivity2 context, StringBuilder queryString, Callback callbackHandler) {
		if(applicationCode != null && applicationCode.trim().length() > 0) {
			queryString.append("&applicationType=").append(applicationCode);
		}
		Location currentlocation = GpsManager.getLastLocation();
		if(currentlocation != null) {
			queryString.append("&deviceLat=").append(currentlocation.getLatitude())
			.append("&deviceLon=").append(currentlocation.getLongitude());
		}
		queryString.append("&platform=Android");
		queryString.append("&schemaVersion=").append(ProjectUtil.urlSchema);
		String query = ProjectUtil.escapeUrl(queryString.toString());
		Logger.debug("OkHttp Network Activity");
		Logger.debug(query);
		if(ProjectUtil.urlLogEnabled) {
			Log.i("URL",query);
		}
		String tgt = ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt");
		String tokenValue = tgt != null ? tgt : "";
		query = ProjectUtil.escapeUrl(query);
		String suid = ProjectUtil.getPrefString(ProjectUtil.appContext, "suid");
		String userIdentifier = suid != null ? suid : "";
		Request request = new Request.Builder().url(query).post(RequestBody.create(formMediaType, ""))
				.header("Api-Key", context.getString(AppResources.Strings.sa_api_key))
				.header("X-LORRANIX-TGT", tokenValue)
				.header("USID", userIdentifier)
				.header("Accept-Language", ProjectUtil.getLocaleTag()).build();
		Log.d(logTag2, "doOkHttpWithApplicationCode: do okhttp with app code");
		ApiClient.getClient().newCall(request).enqueue(callbackHandler);
	}

	/**
	 * Writes into the static map shared by all instances, so the pair is sent with every later
	 * request that appends params, until it is removed or cleared.
	 */
	public void putParam(String key,String value) {
		SearchApi.params.put(key, value);
	}
	/**
	 * Nulls become "" before encoding. State is stored as given, while city, neighborhood and
	 * county are URL-encoded. The assignments to the neighborhood, county and city parameters only
	 * change local copies before they are encoded into the fields.
	 */
	public void setLocation(String state,String city,String neighborhood,String county) {
		this.state = state != null ? state : "";
		neighborhood = neighborhood != null ? neighborhood : "";
		county = county != null ? county : "";
		city = city != null ? city : "";
		this.city = encodeUrlParam(city);
		this.neighborhood = encodeUrlParam(neighborhood);
		this.county = encodeUrlParam(county);
	}
	/**
	 * State, zip and street number are stored raw; city, street name and county are URL-encoded,
	 * and every null becomes "". Zip decides which filter buildAddressFilter emits.
	 */
	public void setAddress(String state,String city,String streetName,String streetNumber,String zip,String county) {
		county = county != null ? county : "";
		this.county = county;
		state = state != null ? state : "";
		this.state = state;
		zip = zip != null ? zip : "";
		this.zipCode = zip;
		streetNumber = streetNumber != null ? streetNumber : "";
		this.streetNumber = streetNumber;
		streetName = streetName != null ? streetName : "";
		city = city != null ? city : "";
		city = encodeUrlParam(city);
		streetName = encodeUrlParam(streetName);
		this.county = encodeUrlParam(this.county);
		this.streetNumber = streetNumber;
		this.streetName = streetName;
		this.city = city;
	}
	public void setPolygon(List<LatLng> polygon) {
		this.polygon = polygon;
	}
	public void setRefreshing(boolean refresh) {
		refreshing = refresh;
	}
	/**
	 * Posts the location index and page, recovering the session as requestDocument does. When the
	 * reply holds more than one property, each parsed entry is replaced by a full
	 * getPropertyDetail fetch, with size passed as jsonFeed. A single property keeps its summary
	 * parse, and no property nodes give an empty array.
	 */
	public DetailedListing[] getLocationProperties(Listing owner,int index,int page,int size) {
		Document responseDoc;
		responseDoc = (Document) postDocument(0,"Location.action;jsessionid=",sessionId,"?locationIndex=",index,"&page=",page);
		if (statusCode != null && statusCode.equals("02001")) {
			String loginRequest = ServerConnector.getCachedResponse("Login");
			if(reexecuteRequest(loginRequest)) {
				String response = ServerConnector.getCachedResponse("Search");
				reexecuteRequest(response.replace("<SESSIONID>", "jsessionid="+sessionId));
				if("03002".equals(statusCode)) {
					ServerConnector.cacheResponse("lastServerAction",response);
					return null;
				} else {
					return getLocationProperties(owner,index,page,size);
				}
			}
		}
		Log.i("PHONE NUMBER",owner.getFullAddress());
		owner.setResponseInfo(XmlParser.parseResponseInfo(responseDoc));
		NodeList propertyNodes = null;
		if (responseDoc != null) {
			propertyNodes = responseDoc.getElementsByTagName("property");
		}
		int submissionCount = propertyNodes != null ? propertyNodes.getLength() : 0;
		DetailedListing[] listings = new DetailedListing[submissionCount];
		for (int i = 0; i < listings.length; i++) {
			listings[i] = XmlParser.parseProperty(propertyNodes.item(i),"");
			if (propertyNodes.getLength() > 1) {
				listings[i] = getPropertyDetail(listings[i].getListingKey(), size, null);
			}
		}
		return listings;
	}
	/**
	 * Double.parseDouble throws NumberFormatException for text that is not a number and
	 * NullPointerException for null.
	 */
	public Address reverseGeocodeStrings(String latitude,String longitude) {
		double lat = Double.parseDouble(latitude);
		double lon = Double.parseDouble(longitude);
		Address address = reverseGeocode(lat, lon);
		return address;
	}
	public Response getLastResponse() {
		return lastResponse;
	}

	/**
	 * Same as getLastResponse.
	 */
	public Response getResponse() {
		return lastResponse;
	}

	/**
	 * Same as getApplicationType: FOR_SALE, FOR_RENT, RECENTLY_SOLD, SHOWCASE or ALL.
	 */
	public String getCurrentSearchName() {
		return getApplicationType();
	}

	/**
	 * Same as getApplicationType.
	 */
	public String getSearchCode() {
		return getApplicationType();
	}

	/**
	 * Same as setApplicationType.
	 */
	public void setDataType(String dataType) {
		setApplicationType(dataType);
	}
	/**
	 * The searchType argument is sent as the sigId parameter.
	 */
	public Response getInternationalLocations(int searchType) {
		ResponseHolder responseHolder2 = requestServerResult(0,
				new Object[]{"InternationalLocations.action;jsessionid=",sessionId+"?",
				"sigId=" + searchType});
		if(responseHolder2 != null) {
			return responseHolder2.getResponse();
		}
		return null;
	}
	/**
	 * Differs from rebrandUser: the path has no session id, and brandCode is appended raw after
	 * guid and "&", so it must already be a key=value pair. The reply also passes through
	 * applyMainMenu.
	 */
	public Response rebrandUserAlt(String brandCode, String imei, String guid, int signatureAppId) {
		ResponseHolder responseHolder = requestServerResult(0, new Object[] { "RebrandUser.action?",
				"guid=", guid + "&" + brandCode, "&sigapp=" + signatureAppId, "&deviceId=" + imei,
				"&height=" + ProjectUtil.screenHeight, "&width=" + ProjectUtil.screenWidth});
		Response response = null;
		if(responseHolder != null) {
			response = responseHolder.getResponse();
		}
		applyMainMenu(response);
		return response;
	}
	public Response getTextBroker(String id, String leadBrand, String to, int origin) {
		return getTextBroker(id, leadBrand, to, String.valueOf(origin));
	}

	/**
	 * The shared params are appended last. propId is sent only when id is non-null, and origin is
	 * sent as given.
	 */
	public Response getTextBroker(String id, String leadBrand,String to,String origin) {
		StringBuilder theseParams = new StringBuilder();
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			theseParams.append("&");
			theseParams.append(newkey);
			theseParams.append("=");
			theseParams.append(params.get(newkey));
		}
		ResponseHolder responseHolder = requestServerResult(0,
				new Object[] { "GetTextBroker.action;jsessionid=",sessionId,
				"?elasticSearch=true","&leadBrand=",leadBrand,"&to="+to,id != null ? "&propId="+id : "",
						"&origin="+origin,theseParams.toString()});
		if(responseHolder != null) {
			return responseHolder.getResponse();
		}
		return null;
	}
	/**
	 * The origin is fixed to "P", and the server's status message is returned as text.
	 */
	public String saveListing(String id, String title, String brandCode) {
		Document document = postDocument(0, "SaveListing.action;jsessionid=",sessionId,
				"?name=",title,"&propId=",id,"&brandCode="+brandCode,"&origin=P");
		return XmlParser.parseStatusMessage(document);
	}
	public void trackPropertyCall(String customerNumber, String propId,
			String callType, String origin, String brand) {
		postDocument(0, "TrackPropertyCall.action;jsessionid=",sessionId,
				"?elasticSearch=true","&phoneNumber=",customerNumber,
				"&propId=",propId,"&callType=",callType,
				"&origin=",origin,"&leadBrand=",brand);
	}
	public String saveSearch(String name, String brandCode) {
		Document document = postDocument(0, "SaveSearch.action;jsessionid=",sessionId,
				"?name=",name,"&brandCode="+brandCode,"&origin=SR");
		return XmlParser.parseStatusMessage(document);
	}
	/**
	 * A non-empty errorMessage after the post is returned in place of the body. Otherwise the text
	 * of the first "message" element is returned, or "" when there is none.
	 */
	public String getTextListingBody(String propId, String to, String brand) {
		Document document = postDocument(0, "GetTextListingBody.action;jsessionid=",sessionId,
				"?leadBrand=",brand,"&propId=",propId,"&toPhone=",to);
		if(errorMessage != null && errorMessage.length() > 0) {
			return errorMessage;
		}
		NodeList messageNode = document.getElementsByTagName("message");
		if(messageNode.getLength() > 0 && messageNode.item(0) != null) {
			return getNodeText(messageNode.item(0));
		}
		return "";
	}
	/**
	 * The login encodes this value into the carrier parameter, which therefore goes out empty.
	 */
	public String getCarrierName() {
		return "";
	}

	public Response shareApp(String guid, String shareType) {
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"ShareApp.action;jsessionid=",
				sessionId,"?guid=" + guid+"&shareType="+shareType});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}

	/**
	 * Returns the live static map, so changes made through it reach every later request that
	 * appends params.
	 */
	public Map<String,String> getParams() {
		return params;
	}
	public Response getShareListingBody(String propId, String to, String brand) {
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"GetTextListingBody.action;jsessionid=",
				sessionId,"?leadBrand="+brand+"&propId="+propId+"&shareType="+to});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public Response getEmailListingFriend(String propId, String brand) {
		ResponseHolder holder = requestServerResult(0,
				new Object[] { "GetEmailListingFriend.action;jsessionid=",sessionId,
				"?leadBrand=" + brand, "&propId="+propId});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public Response getEmailListingBody(String propId, String shareType,
			String brand) {
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"GetEmailListingBody.action;jsessionid=",
				sessionId,"?leadBrand="+brand+"&propId="+propId+"&shareType="+shareType});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public Response getEmailListingBroker(String propId,String brand) {
		return getEmailListingBrokerWith(propId, brand, null);
	}
	/**
	 * customerNumber is appended raw after "&", so it must be a key=value pair; null adds nothing.
	 * The shared params go last.
	 */
	public Response getEmailListingBrokerWith(String propId,String brand,String customerNumber) {
		StringBuilder theseParams = new StringBuilder();
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			theseParams.append("&");
			theseParams.append(newkey);
			theseParams.append("=");
			theseParams.append(params.get(newkey));
		}
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"GetEmailListingBroker.action;jsessionid=",
				sessionId,"?elasticSearch=true","&leadBrand="+brand +"&propId="+propId,
						customerNumber != null ? "&"+customerNumber : "",theseParams.toString()});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public String removeParam(String key) {
		return params.remove(key);
	}
	public void clearParams() {
		params.clear();
	}
	/**
	 * Any reply passes through applyMainMenu, so a path reply can preload a splash image and
	 * replace branding as a rebrand does.
	 */
	public Response requestPath(String path,String query) {
		ResponseHolder holder = requestServerResult(0, new Object[]{path + ";jsessionid=",sessionId,"?",query});
		Response response = null;
		if(holder != null) {
			response = holder.getResponse();
		}
		applyMainMenu(response);
		return response;
	}
	/**
	 * deviceId and the slug are each added only when non-empty; the slug goes in raw, so it must
	 * already be key=value text. gcmToken is sent as clientVersion.
	 */
	public Response getGuid(String imei, String gcmToken, String slug) {
		StringBuilder query = new StringBuilder("?");
		if(imei != null && imei.length() > 0) {
			query.append("deviceId=").append(imei).append("&");
		}
		if(slug != null && slug.length() > 0) {
			query.append(slug).append("&");
		}
		ResponseHolder holder = requestServerResult(0,new Object[]{"GetGuid.action",query,"clientVersion="+gcmToken,
				"&sigapp="+ProjectUtil.getSignatureAppId(null)});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public String getParam(String key) {
		return params.get(key);
	}
	/**
	 * Final because the constructor calls it. cityName, county, savedSearchName and polygon are
	 * left untouched.
	 */
	public final void resetFields() {
		state = "";
		city = "";
		zipCode = "";
		streetName = "";
		streetNumber = "";
		neighborhood = "";
		listingId = "";
	}
	/**
	 * origin is appended raw after "&", so it must be a key=value pair; null adds nothing.
	 */
	public Response getEmailBroker(String id, String brand,String origin) {
		StringBuilder theseParams = new StringBuilder();
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			theseParams.append("&");
			theseParams.append(newkey);
			theseParams.append("=");
			theseParams.append(params.get(newkey));
		}
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"GetEmailBroker.action;jsessionid=",
				sessionId,"?elasticSearch=true","&leadBrand="+brand +"&propId="+id,
						origin != null ? "&"+origin : "",theseParams.toString()});
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	public Map<String,SortOption> getSortOptions() {
		return sortOptions;
	}
	public void setListingId(String listingId) {
		listingId = listingId != null ? listingId : "";
		this.listingId = listingId;
	}
	/**
	 * The three arguments are sent as the a, b and c parameters, and the reply's menu groups are
	 * marked as login does.
	 */
	public Response authenticateMris(String b, String a, String c) {
		Response response = null;
		ResponseHolder holder = requestServerResult(0,
                new Object[]{"MRISAuthenticate.action;jsessionid=",sessionId,"?","a=" + a,"&b=" + b,"&c=" + c});
        if(holder != null) {
			response = holder.getResponse();
		}
		ProjectUtil.markMenuGroups(response);
        return response;
	}
	public void setSavedSearchName(String searchName) {
		searchName = searchName != null ? searchName : "";
		this.savedSearchName = searchName;
	}
	public void setCityName(String cityName) {
		cityName = (cityName!= null) ? cityName : "";
		this.cityName = cityName;
	}
	/**
	 * A null map (no search yet) or an unknown key leaves the current sortOption in place; the
	 * choice applies from the next query built.
	 */
	public void selectSortOption(String sortType) {
		if (sortOptions != null) {
			if (sortOptions.containsKey(sortType)) {
				sortOption = (SortOption) sortOptions.get(sortType);
			}
		}
	}
	/**
	 * Returns null unless the reply has an addresses element.
	 */
	public List<Address> standardizeAddress(String address) {
		ResponseHolder holder = requestServerResult(0,new Object[]{"StandardizeAddress.action;jsessionid=",sessionId,"?address=",address});
		if(holder != null && holder.getResponse() != null && holder.getResponse().getAddresses() != null) {
			return holder.getResponse().getAddresses().getAddressList();
		}
       return null;
	}
	/**
	 * The query always starts with countryList=INTERNATIONAL; intl is appended raw after "&", and
	 * the shared params follow. requestResponse re-logs in and retries, but does not replay the
	 * search.
	 */
	public Response fetchRefineSettings(String intl) {
		StringBuilder query = new StringBuilder("?countryList=INTERNATIONAL");
		query.append(intl != null ? "&"+intl : "");
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			query.append("&");
			query.append(newkey);
			query.append("=");
			query.append(params.get(newkey));
		}
		return requestResponse("RefineSettings.action;",query.toString());
	}

	/**
	 * errorMessage and statusCode are cleared after the post, so callers cannot read this
	 * request's codes from them. A null document gives an empty SimpleListing, while a parsed one
	 * is set to page 0.
	 */
	public SimpleListing getComps(String propId) {
		Document responseDoc =  postDocument(0,"GetCompsForProperty.action;jsessionid=",sessionId,"?propId=",propId);
		errorMessage = "";
		statusCode = "";
		SimpleListing results;
		if (responseDoc == null) {
			results = new SimpleListing();
		} else {
			results = XmlParser.parseComps(responseDoc);
			results.setCurrentPage(0);
		}
		results.setResponseInfo(XmlParser.parseResponseInfo(responseDoc));
		return results;
	}
	/**
	 * Sends a DELETE to the JSON favorites path with a trailing "/"; a null listing number returns
	 * a fixed message without a request.
	 */
	public String deleteSavedProperty(String listingNumber) {

		Document responseDoc = null;
		StringBuffer query = new StringBuffer();
		if (listingNumber == null) {
			return "Problem in Deleting Saved property";
		}
		query.append("/users/favorites/properties/");
		query.append(listingNumber);
		query.append("/");
		responseDoc = (Document) deleteDocument(1, query.toString());

		return XmlParser.parseStatusMessage(responseDoc);

	}
	/**
	 * Keys come back in the order the parser inserted them on page 0 of the last search; the array
	 * is empty before any search.
	 */
	public String[] getSortKeys() {
		if (sortOptions == null) {
			return new String[0];
		}
		Object[] results = sortOptions.keySet().toArray();
		String keys[] = new String[results.length];
		for(int i=0;i<results.length;i++) {
			keys[i] = (String) results[i];
		}
		return keys;
	}

	/**
	 * Returns the first option flagged as the current sort, or null when none is flagged or no
	 * search has run.
	 */
	public SortOption getSelectedSort() {
		if(sortOptions != null) {
		Iterator<Entry<String,SortOption>> iterator = sortOptions.entrySet().iterator();
		while(iterator.hasNext()) {
			 Entry<String,SortOption> next = iterator.next();
			 SortOption value = (SortOption) next.getValue();
			if (value.isCorrentSort()) {
				return value;
			}
		}
	}
		return null;
	}
	/**
	 * Same layout as deleteSavedProperty, but under the saved-searches path, with a localized
	 * message when url is null.
	 */
	public String deleteSavedSearch(String url) {
		Document responseDoc = null;
		StringBuffer query = new StringBuffer();
		if (url == null) {
			return context.getString(AppResources.Strings.problem_delete_search);
		}
		query.append("/users/favorites/searches/");
		query.append(url);
		query.append("/");
		responseDoc = (Document) deleteDocument(1, query.toString());

		return XmlParser.parseStatusMessage(responseDoc);

	}

	/**
	 * Sends the location when there is a fix, then any non-empty state, city and zip. Without a
	 * fix the query begins "?&state=". requestDocument replays the last search after a re-login.
	 */
	public SelectionGroupList getRefineSettings() {
		StringBuilder query = new StringBuilder("?");
		Location location = GpsManager.getLastLocation();
		if(location != null) {
			query.append("latitude=").append(location.getLatitude()).append("&longitude=").append(location.getLongitude());
		}
		if(state != null && state.length() > 0) {
			query.append("&state=").append(state);
		}
		if(city != null && city.length() > 0) {
			query.append("&city=").append(city);
		}
		if(zipCode != null && zipCode.length() > 0) {
			query.append("&zip=").append(zipCode);
		}
		Document responseDoc = requestDocument("RefineSettings.action;",query.toString());
		return XmlParser.parseRefineSettings(responseDoc);
	}
	public Response getFavorites(String queryParams) {
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"SavedFavorites.action;jsessionid=",
				sessionId,"?favType="+queryParams,"&showJSON=false" });
		if(holder != null) {
			return holder.getResponse();
		}
		return null;
	}
	/**
	 * Sends only the shared params, each with a leading "&". requestDocumentRetry re-logs in
	 * without replaying the last search.
	 */
	public SelectionGroupList getRefineSettingsAll() {
		StringBuilder query = new StringBuilder("?");
		Iterator<String> iter = params.keySet().iterator();
		while(iter.hasNext()) {
			String newkey = iter.next();
			query.append("&");
			query.append(newkey);
			query.append("=");
			query.append(params.get(newkey));
		}
		Document responseDoc = requestDocumentRetry("RefineSettings.action;",query.toString());
		return XmlParser.parseRefineSettings(responseDoc);
	}
	/**
	 * The query comes from ProjectUtil.searchAddress and the screen size; propertyId is not sent.
	 */
	public Response locationSearch(String propertyId) {
		ResponseHolder response = requestServerResult(0,new Object[]{"LocationSearch.action;jsessionid=",
                sessionId,"?" + ProjectUtil.searchAddress.toURLString()+"&width="+ProjectUtil.screenWidth+"&height="+ProjectUtil.screenHeight});
		if(response != null) {
			return response.getResponse();
		}
		return null;
	}
	/**
	 * Clears the shared extraParams before the JSON GET so they are not added to it, as
	 * getSavedFavorites does for saved searches.
	 */
	public ResponseHolder getSavedProperties() {
		DataProvider.extraParams = null;
		return requestServerResultAppended("GET", new Object[] { "/users/favorites/properties" });
	}
	/**
	 * Sends the session id alone, with an empty query.
	 */
	public Response invalidateTgt() {
		ResponseHolder holder = requestServerResult(0,
				new Object[]{"InvalidateTGT.action;jsessionid=",
				sessionId+"?"});
		if(holder != null)
			return holder.getResponse();
		return null;
	}
}
