/*
 * Builds request URLs from two static base addresses, sends them to the server through okhttp
 * directly or through ServerConnector, and turns the replies into XML Response objects, JSON
 * wrappers or DOM Documents. Most state is static and shared by every instance: the base URLs,
 * cookie, session id, extra query parameters and the last errorMessage and statusCode. Each
 * request clears errorMessage and statusCode at its start and sets them on failure, so callers
 * read them through the getters once a call has returned null. The base URLs must be filled,
 * through loadBaseUrls or direct assignment, before any request is built from them. A serverType
 * of 1 selects the API server's query conventions; any other value selects the base server's,
 * which add schemaVersion.
 */
package com.lorranix.android.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.lorranix.android.Logger;
import com.lorranix.android.json.JsonResponse;
import com.lorranix.android.listing.TextPair;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerConnector;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataProvider {
	protected static final String logTag = DataProvider.class.getSimpleName();
	/**
	 * Appended to request URLs and stamped on each parsed Response as its data type, but only when
	 * it is not blank.
	 */
	public static String applicationType = "FOR_SALE";
	/**
	 * Null until loadBaseUrls or a caller assigns it, like apiBaseUrl below.
	 */
	public static String baseUrl;
	public static String apiBaseUrl;

	/**
	 * Captured from the first response's jsessionid header while empty; reexecuteRequest replaces
	 * it when the server hands out a different one.
	 */
	public static String sessionId;
	/**
	 * Static and shared by all instances, so after a call it describes only the most recent
	 * request; an empty string means no error was recorded.
	 */
	protected static String errorMessage = "";
	protected static String statusCode = "";

	/**
	 * Added as "&" plus its value to URLs built by executeServerRequest, fetchDocument and
	 * reexecuteRequest, and only when it is not blank.
	 */
	public static String extraParams = "";
	/**
	 * Holds the "{jsessionid}" key mapped to "jsessionid=" plus the current session id.
	 */
	public static Map<String, String> sessionParams = new HashMap<String, String>();
	protected SortOption sortOption = null;

	/**
	 * Overwritten by the Set-Cookie header of okhttp responses, so it can become null; a null
	 * cookie is sent as an empty Cookie header.
	 */
	public static String cookie = "";
	public static String launchState = null;
	public static String authenticatedSession = "";
	/**
	 * POST bodies are empty forms of this type; all data travels in the query string.
	 */
	public final static MediaType formMediaType=MediaType.parse("application/x-www-form-urlencoded");
	protected final Context context;
	protected static AppConfig2 branding;
	public static String queryString = "";
	
	/**
	 * Receives every Document that fetchDocument accepts as free of errors.
	 */
	protected DocumentStore documentStore = new DocumentStore();

	public DataProvider(Context context) {
		this.context = context;
	}

	/**
	 * Concatenates the node values of the direct children only, so text inside nested elements is
	 * not collected; a node with no children yields "".
	 */
	protected static String getNodeText(Node argNode) {
		if (argNode == null) {
			return null;
		}
		NodeList nodelist = argNode.getChildNodes();
		StringBuilder textBuf = new StringBuilder();
		for (int i = 0; i < nodelist.getLength(); i++) {
			textBuf.append(nodelist.item(i).getNodeValue());
		}
		return textBuf.toString();
	}

	public static void setBranding(AppConfig2 config) {
		branding = config;
	}



	/**
	 * Reads in 4096-byte chunks until read returns -1; neither stream is closed here, the caller
	 * owns both.
	 */
	private static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[4096];
		int bytesRead = 0;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	// Keeps the non-empty query parameters of the request, except the page number
	private void storeQueryString(URL urlObj) {
		// Reset first so that a URL with no qualifying parameters leaves it empty instead of
		// keeping the previous request's value.
		queryString = "";
		StringBuilder builder = new StringBuilder("");
		String qryString = urlObj.getQuery();
		
		// When the query cannot be parsed into a map nothing is stored and queryString stays
		// empty.
		Map<String,String> params = ProjectUtil.parseQueryString(qryString);
		if(params!=null)
		for(Map.Entry<String,String> paramvalue:params.entrySet())
		if (paramvalue.getValue() != null && paramvalue.getValue().length()>0 && !paramvalue.getKey().equals("Page")) {
			// The "&" goes only between pairs; for example City=Salem, Page=3 and Beds="" yield
			// just "City=Salem", since Page is skipped and empty values are dropped.
			if(!builder.toString().isEmpty())
				builder.append("&");
			builder.append(paramvalue.getKey()).append("=").append(paramvalue.getValue());
		}
		
		if(!builder.toString().isEmpty())
			queryString = builder.toString();
	}

	/**
	 * Drops the ZIP+4 extension from the zip parameter, e.g. "zip=97201-1234" becomes "zip=97201";
	 * the zip may be the last parameter.
	 */
	private static void dropZipExtension(StringBuilder url) {
		int i = url.indexOf("zip=");
		if (i > 0) {
			i += 4;
			int j = url.indexOf("&", i);
			if (j < 0)
				j = url.length();
			// The value runs from after "zip=" to the next "&" or the end; a value without a
			// hyphen, such as "97201", is left alone.
			String str = url.substring(i, j);
			if (str.contains("-"))
				url.replace(i, j, str.substring(0, str.indexOf('-')));
		}
	}

	/**
	 * Skips null entries and only logs an IOException, so one failed close does not stop the rest;
	 * okhttp responses are Closeable and can be passed here too.
	 */
	private static void closeQuietly(Closeable... cls) {
		if (cls != null){
			for (Closeable cl : cls){
				if(cl!=null) {
					try {
						cl.close();
					} catch (IOException ex) {
						Logger.logError("Could not close stream");
					}
				}
		  }
		}
	}

	/**
	 * Copies the message and status code of an Error element into the static fields and returns
	 * false; the callers here ignore the result and rely on those fields.
	 */
	private boolean checkResponseError(Response response) {
		com.lorranix.android.xml.Error errorElement = response.getError();
		if (errorElement != null) {
			errorMessage = errorElement.getErrorMessage();
			statusCode = errorElement.getStatusCode();
			return false;
		}
		return true;
	}

	/**
	 * Runs only while baseUrl is null, so values are loaded once per process; stored preferences
	 * win and each URL falls back to its resource string on its own.
	 */
	protected static void loadBaseUrls(Context context) {
		if (baseUrl == null) {
			baseUrl = ProjectUtil.getPrefString(context, "base_url");
			apiBaseUrl = ProjectUtil.getPrefString(context, "api_base_url");
			if (baseUrl == null)
				baseUrl = context.getString(AppResources.string.base_url);
			if (apiBaseUrl == null)
				apiBaseUrl = context.getString(AppResources.string.api_server_url);
		}
	}

	/**
	 * Returns true when dom is null or has no errorMessage element; otherwise stores the text of
	 * the first errorMessage and, if present, the first statusCode, and returns false.
	 */
	public static boolean checkDocumentError(Document dom) {
		NodeList errorNode = null;
		if (dom != null)
			errorNode = dom.getElementsByTagName("errorMessage");
		if (errorNode != null && errorNode.getLength() > 0) {
			errorMessage = DataProvider.getNodeText(errorNode.item(0));
			NodeList list = dom.getElementsByTagName("statusCode");
			if (list.getLength() > 0) {
				statusCode = getNodeText(list.item(0));
				Log.i("URL", "StatusCode:" + statusCode);
			}
			return false;
		}
		return true;
	}

	/**
	 * Sends a GET carrying the cookie and the stored tgt, st and suid preferences, read through
	 * ProjectUtil.appContext so no Context is needed, and buffers the whole body in memory;
	 * returns null for a null or empty url, any exception, or running out of memory.
	 */
	public static byte[] downloadImageBytes(String url) {
		InputStream in = null;
		BufferedOutputStream out = null;
		byte[] ret = null;
		if (ProjectUtil.urlLogEnabled)
			Log.i("Image Download", "URL: " + url);
		long t = System.currentTimeMillis();

		try {
			if (url != null && url.length() > 0) {
				URL uri = new URL(url);
				Request.Builder request = new Request.Builder().get().url(uri);
				// The Cookie header is always sent, empty when no cookie is held.
				request.header("Cookie", (cookie != null) ? cookie : "");
				
				String tgt = ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt");
				String st = ProjectUtil.getPrefString(ProjectUtil.appContext, "st");
				String suid = ProjectUtil.getPrefString(ProjectUtil.appContext, "suid");

				// Each token header is added only when its preference is present.
				if(tgt != null) {
					request.header("X-LORRANIX-TGT", tgt);
				}
				if(st != null) {
					request.header("X-LORRANIX-ST", st);
				}
				if(suid != null) {
					request.header("USID", suid);
				}
				request.addHeader("Accept-Language", ProjectUtil.getLocaleTag());
				
				request.header("Content-Type", "image/*");
				Request req = request.build();
				Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
				okhttp3.Response response = ApiClient.getClient().newCall(req).execute();
				in = new BufferedInputStream(response.body().byteStream(), 1024 * 4);
				ByteArrayOutputStream byteout=new ByteArrayOutputStream();
				out = new BufferedOutputStream(byteout, 1024 * 4);
				copyStream(in, out);
				// Flushing is needed before toByteArray because the buffered stream can hold up to
				// 4 KB not yet written to byteout; without it the tail of the image would be lost.
				out.flush();
				ret = byteout.toByteArray();
			}
		} catch (final Exception e) {

			String errMsg = Logger.getStackTrace(e);
			Logger.logError("downloading bitmap in common " + errMsg);
		} catch (OutOfMemoryError memoryError) {
			Logger.logError("out of memory downloading bitmap in common");

		} finally {
			closeQuietly(in,out);
		}
		// Timings and size are logged on failure too, with a size of 0 when nothing was read.
		Log.i("Image Download", "Download time: " + (System.currentTimeMillis() - t) + " milliseconds");
		Log.i("Image Download", "Download size: " + (ret != null ? ret.length : 0) + " bytes");
		return ret;
	}

	/**
	 * Tries up to three downloads and treats a body of 10 bytes or fewer as a failure; for example
	 * null, then 5 bytes, then 5 KB decodes the third. Returns null when all attempts fail or the
	 * bytes cannot be decoded.
	 */
	public static Bitmap downloadBitmap(String url) {

		Bitmap bitmap = null;
		byte[] imageArray = null;
		for (int i = 0; i < 3; i++) {
			imageArray = downloadImageBytes(url);
			if (imageArray != null && imageArray.length > 10)
				break;
		}
		if (imageArray != null && imageArray.length > 10)
			bitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);

		return bitmap;
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	public static String getStatusCode() {
		return statusCode;
	}

	public static String getStatusCodeValue() {
		return statusCode;
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static AppConfig2 getCallback() {
		return branding;
	}

	/**
	 * Params are concatenated through toString with no separators, so callers supply "?" and "&";
	 * for example (2, "search?City=", "Salem") gives baseUrl + "search?City=Salem&schemaVersion="
	 * + urlSchema, sent as POST, while serverType 1 uses apiBaseUrl, GET and no schemaVersion.
	 */
	protected ResponseHolder requestServerResult(int serverType, Object... params) {
		StringBuilder url = null;
		String method = "POST";
		if (serverType == 1) {
			url = new StringBuilder(apiBaseUrl);
			for (Object param : params)
				url.append(param);
			method = "GET";
		} else {
			url = new StringBuilder(baseUrl);
			for (Object param : params)
				url.append(param);
			url.append("&schemaVersion=").append(ProjectUtil.urlSchema);
		}
		return executeServerRequest(url, method);
	}

	/**
	 * Always targets apiBaseUrl with the caller's method and adds no schemaVersion.
	 */
	protected ResponseHolder requestServerResultAppended(String method, Object... params) {
		StringBuilder url = new StringBuilder(apiBaseUrl);
		for (Object param : params)
			url.append(param);
		return executeServerRequest(url, method);
	}

	/**
	 * Clears the error fields, trims the zip, adds extraParams, escapes and sends through
	 * ServerConnector. A content type containing "json" wraps the raw body in a JsonResponse;
	 * anything else is parsed as an XML Response. An Error element in the XML still returns a
	 * holder, with the error fields set.
	 */
	protected ResponseHolder executeServerRequest(StringBuilder url, String method) {
		ResponseHolder holder;
		try {

			errorMessage = "";
			statusCode = "";
			dropZipExtension(url);

			if (extraParams != null && extraParams.trim().length() > 0) {
				url.append("&").append(extraParams);
			}

			String urlString = ProjectUtil.escapeUrl(url.toString());
			TextPair pair = ServerConnector.getServerResponse(new URL(urlString), method);

			if (pair != null) {
				Serializer serializer = new Persister();
				holder = new ResponseHolder();
				if (pair.getContentType().contains("json")) {
					JsonResponse jsonResponse = new JsonResponse();
					jsonResponse.setResponse(pair.getBody().toString());
					holder.setJsonResponse(jsonResponse);
				} else
					try {
						Response response = serializer.read(Response.class, pair.getBody().toString());
						// The data type falls back to "" when applicationType is blank.
						response.setDataType((applicationType != null && applicationType.trim().length() > 0) ? applicationType : "");
						checkResponseError(response);
						holder.setResponse(response);
					} catch (Exception e) {
						Log.e("DataProvider", e.getMessage(), e);
						errorMessage = context.getString(AppResources.string.server_communication_error);
						return null;
					}
			} else {
				// A null reply returns null without changing errorMessage here.
				return null;
			}

		} catch (Exception ex) {
			Logger.logError("exception in getServerResponse: " + Logger.getStackTrace(ex));
			Log.e("DataProvider", ex.getMessage(), ex);
			errorMessage = context.getString(AppResources.string.server_communication_error);
			return null;
		}

		return holder;
	}
	
	/**
	 * Sends an empty-body POST up to three times and stops at the first successful status; if
	 * every attempt gets a non-success reply, the last one is still parsed. If every attempt
	 * throws, no response exists and the method returns null with errorMessage left as the network
	 * failure text.
	 */
	protected Response requestOkHttpResponse(StringBuilder url) {
		Log.d(logTag, "getServerResponseNew: starting with okhttp");
		Response response = null;
		try {
			dropZipExtension(url);
			 
			// The device position is appended only when a last location is known.
			Location location = GpsManager.getLastLocation();
			if (location != null) {
				url.append("&deviceLat=").append(location.getLatitude());
				url.append("&deviceLon=").append(location.getLongitude());
			}
			// Only a malformed URL is caught at the outer level. Any other runtime exception
			// reaches the caller.
			url.append("&platform=Android");

			String urlString = ProjectUtil.escapeUrl(url.toString());
			if (ProjectUtil.urlLogEnabled)
				Log.i("URL", urlString);
			Logger.logActivity("Network Activity");
			Logger.logActivity(urlString);
			URL urlObj=new URL(urlString);
			long t = System.currentTimeMillis();
			okhttp3.Response httpResp = null;
			for (int i1 = 0; i1 < 3; i1++) {
				// Cleared on each attempt so a failure message from an earlier attempt does not
				// outlive a later success.
				errorMessage = "";
				statusCode = "";
				try {
					Request.Builder request = new Request.Builder().post(RequestBody.create(formMediaType, "")).url(urlObj);
					request.header("Cookie", (cookie != null) ? cookie : "");

					String tgt = ProjectUtil.getPrefString(context, "tgt");
					String st = ProjectUtil.getPrefString(context, "st");
					String suid = ProjectUtil.getPrefString(context, "suid");

					if(tgt != null) {
						request.header("X-LORRANIX-TGT", tgt);
					}
					if(st != null) {
						request.header("X-LORRANIX-ST", st);
					}
					if(suid != null) {
						request.header("USID", suid);
					}
					request.addHeader("Accept-Language", ProjectUtil.getLocaleTag());
					Request req = request.build();
					Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
					okhttp3.Response next = ApiClient.getClient().newCall(req).execute();
					// The previous reply is closed before being replaced, so at most one body
					// stays open; on the first pass httpResp is null and nothing is closed.
					closeQuietly(httpResp);
					httpResp = next;
					if (httpResp.isSuccessful()) {
						// Only a successful reply updates the cookie; one without Set-Cookie
						// leaves it null.
						cookie = httpResp.header("Set-Cookie");
						Log.i("URL Cookie", (cookie != null) ? "received" : " ");
						Logger.logActivity("Connection Time:" + (System.currentTimeMillis() - t) + " milli seconds");
						break;
					}
				} catch(IOException ex) {
					Log.e(logTag, ex.toString());
					Logger.logActivity("Server Connection failed: " + Logger.getStackTrace(ex));
					errorMessage = context.getString(AppResources.string.network_fail);
				} 
			}
			// The session id is taken once, from the last reply kept, even if that reply was not
			// successful; later calls do not replace it.
			if ((sessionId == null || sessionId.length() == 0) && httpResp != null) {
				sessionId = httpResp.header("jsessionid");
				if (sessionId != null)
					sessionParams.put("{jsessionid}", "jsessionid=" + sessionId);
			}
			Log.d(logTag, "getServerResponseNew: getting okhttp response!");
			if (httpResp != null) {
				Log.d(logTag, "getServerResponseNew: okhttp received and it was not null!");
				Serializer serializer = new Persister();
				try {
					// Parses straight from the body stream; the finally closes the reply after
					// reading, and a parse failure returns null with the server-response error
					// text.
					response = serializer.read(Response.class, httpResp.body().byteStream());
					response.setDataType((applicationType != null && applicationType.trim().length() > 0) ? applicationType : "");
					checkResponseError(response);
				} catch (Exception e) {
					Log.e("DataProvider", e.getMessage(), e);
					errorMessage = context.getString(AppResources.string.trouble_server_response);
					Logger.logActivity("Data read failed: " + Logger.getStackTrace(e));
					return null;
				} finally {
					closeQuietly(httpResp);
				}
				Logger.logActivity("Activity Time:" + (System.currentTimeMillis() - t) + " milli seconds");
			}
		} catch(MalformedURLException ex) {
			Log.e("DataProvider", ex.getMessage(), ex);
			errorMessage = context.getString(AppResources.string.url_error);
			return null;
		}
		return response;
	}

	/**
	 * Sends DELETE to apiBaseUrl with key appended exactly as given.
	 */
	public Document deleteDocument(int serverType,String key) {
		return requestDocument(serverType,apiBaseUrl, "DELETE", key);
	}

	/**
	 * For example (1, apiBaseUrl, "GET", "listings?Id=", 7) gives apiBaseUrl +
	 * "listings?Id=7&ApplicationType=FOR_SALE"; other server types use the lower-case
	 * "applicationType" name and also add schemaVersion.
	 */
	public Document requestDocument(int serverType,String newBaseUrl, String method, Object... params) {
		StringBuilder url = new StringBuilder(newBaseUrl);
		for (Object param : params)
			url.append(param);
		
		if(serverType == 1) {
			if (applicationType != null && applicationType.trim().length() > 0)
				url.append("&").append("ApplicationType").append("=").append(DataProvider.applicationType);
		} else {
			if (applicationType != null && applicationType.trim().length() > 0)
				url.append("&applicationType=").append(DataProvider.applicationType);
			url.append("&schemaVersion=").append(ProjectUtil.urlSchema);
		}

		return fetchDocument(serverType, url, method);
	}

	/**
	 * API GET requests gain coverage coordinates, other server types get the zip trimmed plus
	 * device location and platform. The URL is then escaped, its query remembered in queryString
	 * and fetched through ServerConnector.
	 */
	protected Document fetchDocument(int serverType,StringBuilder url, String method) {
		Document dom = null;

		try {

			errorMessage = "";
			statusCode = "";
			Location location = GpsManager.getLastLocation();
			if (extraParams != null && extraParams.trim().length() > 0)
				url.append("&").append(extraParams);
			if(serverType == 1) { 
				if(method.equals("GET")) {  
					
					// The substring test runs over the whole URL, so coordinates a caller already
					// supplied are kept and not duplicated.
					if (location != null && !url.toString().contains("CoverageLat")) {
						url.append("&").append("CoverageLat").append("=").append(location.getLatitude());
					}
					if (location != null && !url.toString().contains("CoverageLon")) {
						url.append("&").append("CoverageLon").append("=").append(location.getLongitude());
					}
				} 
			} else {
				dropZipExtension(url);

				if (location != null) {
					url.append("&deviceLat=").append(location.getLatitude());
					url.append("&deviceLon=").append(location.getLongitude());
				}
				url.append("&platform=Android");

			}
			
			String urlString = ProjectUtil.escapeUrl(url.toString());

			URL urlObj = new URL(urlString);
			storeQueryString (urlObj);
			dom = ServerConnector.fetchDocument(urlObj,method);
			// Both fields were cleared at the start of this call, so any non-empty value was set
			// during it; the document is then discarded rather than stored.
			if (checkDocumentError(dom) && (errorMessage == null || errorMessage.length() < 1) && (statusCode == null || statusCode.length() < 1))
				documentStore.store(dom);
			else
				dom = null;
		} catch (Exception ex) {
			Logger.logError("exception in getServerResponse: " + Logger.getStackTrace(ex));
			Log.e("DataProvider", ex.getMessage(), ex);

			// errorMessage is overwritten only when the resource string is non-empty.
			String msg = context.getString(AppResources.string.server_communication_error);
			if (msg != null && msg.length() > 0)
				errorMessage = msg;
			dom = null;
		}
		return dom;
	}

	public void setApplicationType(String applicationType) {
		DataProvider.applicationType = applicationType;
	}

	/**
	 * Type 1 starts from apiBaseUrl and any other type from baseUrl; both get applicationType when
	 * not blank and then schemaVersion, and the result of ServerConnector.cacheResponse for that
	 * URL is returned.
	 */
	protected boolean postSchemaRequest(int type, String method, Object... params) {

		StringBuilder url =null;
		if(type == 1)
			url = new StringBuilder(apiBaseUrl); 
		else
			url = new StringBuilder(baseUrl); 
		
		for (Object param : params)
			url.append(param);

		if (applicationType != null && applicationType.trim().length() > 0)
			url.append("&").append("applicationType").append("=").append(DataProvider.applicationType);

		return ServerConnector.cacheResponse(method, url.append("&schemaVersion=").append(ProjectUtil.urlSchema).toString());
	}

	/**
	 * Sends GET to apiBaseUrl.
	 */
	public Document getDocument(int serverType,Object... params) {
		return requestDocument(serverType,apiBaseUrl, "GET", params);
	}

	// Resends the request and returns true when the server handed out a different session id
	public boolean reexecuteRequest(String url)

	{

		String urlString = "";
		boolean sessionBroken = false;
		String sesId = "";
		// Adds the same extra parameters, location and platform as fetchDocument does for non-API
		// servers, but leaves the zip untouched.
		if (DataProvider.extraParams != null && DataProvider.extraParams.trim().length() > 0) {
			url += "&" + DataProvider.extraParams;
		}
		Location location = GpsManager.getLastLocation();
		if (location != null) {
			url += "&deviceLat=" + location.getLatitude();
			url += "&deviceLon=" + location.getLongitude();
		}
		url += "&platform=Android";
		urlString = ProjectUtil.escapeUrl(url);
		Logger.logError("Re Executing URL:" + urlString);

		Logger.logActivity("Faking session");

		Logger.logActivity("Network Activity");
		Logger.logActivity(urlString);
		Log.i(logTag, "Reexecuted Server action");
		if (ProjectUtil.urlLogEnabled)

			Log.i("URL", urlString);

		// Up to three attempts; a parse failure moves on to the next one, a successful status ends
		// the loop, and an IOException is logged before retrying.
		for (int i = 0; i < 3; i++) {
			long t = System.currentTimeMillis();
			try {
				okhttp3.Response httpResp = null;
				errorMessage = "";
				statusCode = "";
				URL urlObj = new URL(urlString);

				Request.Builder request = new Request.Builder().post(RequestBody.create(formMediaType, "")).url(urlObj);
				request.header("Cookie", (DataProvider.cookie != null) ? DataProvider.cookie : "");
				
				String tgt = ProjectUtil.getPrefString(context, "tgt");
				String st = ProjectUtil.getPrefString(context, "st");
				String suid = ProjectUtil.getPrefString(context, "suid");

				if(tgt != null) {
					request.header("X-LORRANIX-TGT", tgt);
				}
				if(st != null) {
					request.header("X-LORRANIX-ST", st);
				}
				if(suid != null) {
					request.header("USID", suid);
				}	
				request.addHeader("Accept-Language", ProjectUtil.getLocaleTag());
				Request req = request.build();
				Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
				httpResp = ApiClient.getClient().newCall(req).execute();
				// The cookie is replaced by whatever Set-Cookie header arrived, even null,
				// whatever the status.
				cookie = httpResp.header("Set-Cookie");
				sesId = httpResp.header("jsessionid");
				Log.i("URL Cookie", (DataProvider.cookie != null) ? "received" : " ");
				Logger.logActivity("Connection Time:" + (System.currentTimeMillis() - t) + " milli seconds");
				Log.i("URL Cookie", (DataProvider.cookie != null) ? "received" : "");
				Logger.logActivity("Activity Time:" + (System.currentTimeMillis() - t) + " milli seconds");

				try {
					com.lorranix.android.xml.Response response = new Persister().read(com.lorranix.android.xml.Response.class, httpResp.body().byteStream());
					boolean authenticated = false;
					Authenticate authNode = (response != null) ? response.getAuthenticate() : null;
					authenticated = (authNode != null) ? authNode.isAuthenticated() : false;
					// The session counts as authenticated only when the Response has an
					// Authenticate node reporting true.
					if (authenticated)
						DataProvider.authenticatedSession = sesId;
				} catch (ParserConfigurationException e) {
					DataProvider.errorMessage = context.getString(AppResources.string.server_communication_error);
					Log.e(logTag, "Parsing Exception", e);
					continue;
				} catch (Exception e) {
					DataProvider.errorMessage = context.getString(AppResources.string.server_communication_error);
					Log.e(logTag, "Exception", e);
					continue;
				} finally {
					// The reply is closed before the status check below, which reads only the
					// status code and not the body.
					closeQuietly(httpResp);
				}
				if (httpResp.isSuccessful()) {
					break;
				}
			} catch (IOException e) {
				DataProvider.errorMessage = context.getString(AppResources.string.network_fail);
				Log.e("DataProvider", e.getMessage(), e);
				Logger.logActivity("Server Connection failed: " + Logger.getStackTrace(e));
			} catch (Throwable t2) {
				throw t2;
			}

		}

		// The comparison ignores case, so "ABC" against "abc" is no change; a null sesId, from a
		// missing header or no reply at all, never counts as a change.
		if (sesId != null && !sesId.equalsIgnoreCase(DataProvider.sessionId)) {
			sessionBroken = true;
		}
		if (sessionBroken) {
			DataProvider.sessionId = sesId;
			DataProvider.sessionParams.put("{jsessionid}", "jsessionid=" + DataProvider.sessionId);
		}
		return sessionBroken;
	}

	/**
	 * Sends POST to baseUrl, not apiBaseUrl.
	 */
	public Document postDocument(int serverType,Object... params) {
		return requestDocument(serverType,baseUrl, "POST", params);

	}

	/**
	 * Form-encodes with UTF-8, so a space becomes "+" and "&" becomes "%26"; returns null when
	 * encoding throws.
	 */
	protected String encodeUrlParam(String input) {
		String output = null;
		try {
			output = URLEncoder.encode(input, "UTF-8");
		} catch (Exception e) {
			String errMsg = Logger.getStackTrace(e);
			Logger.logError("exception in DataProvider.encodeString: " + input + " : " + errMsg);
		}
		return output;
	}

	public String getApplicationType() {
		return applicationType;
	}

}
