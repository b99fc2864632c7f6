/*
 * Sends HTTP requests through the shared OkHttp client from ApiClient and returns the body with
 * its content type, or that body parsed as XML. requestServerResponse rewrites the URL and picks
 * its headers by whether the URL starts with DataProvider.apiBaseUrl. It retries, then stores the
 * returned cookie and session id in DataProvider's static fields for later requests. fetchDocument
 * builds on it and substitutes fixed XML for some DELETE calls. A separate static map caches
 * response strings under keys the caller chooses, with session ids masked before storing.
 */
package com.lorranix.android.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.lorranix.android.Logger;
import com.lorranix.android.listing.TextPair;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.resources.AppResources;

public class ServerConnector {

    public static final String logTag = ServerConnector.class.getSimpleName();
    /**
     * Public, static and unbounded: an entry stays until clearCache runs or the same key is
     * written again.
     */
    public static Map<String, String> responseCache = new HashMap<String, String>();

    /**
     * Returns the cached response stored under the given key.
     *
     * @param filename The cache key
     * @return The cached response or null if none is stored
     */
    public static String getCachedResponse(String filename) {
    	return responseCache.get(filename);
    }

    /**
     * Construct a document from a string
     *
     * @param source The document text
     * @return The parsed document
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static Document parseXml(StringBuilder source)
        throws IOException, ParserConfigurationException, SAXException {
        if (source != null) {
            // The text is turned into UTF-8 bytes and parsed from a byte stream, so the parser
            // decides the encoding from those bytes and any XML declaration.
            ByteArrayInputStream stream = new ByteArrayInputStream(source.toString().getBytes("UTF-8"));
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } else {
            // A null source gives a null document instead of an exception.
            return null;
        }
    }

    /**
     * This function connects to the specified server and retrieves the response data.
     *
     * @param url The URL to send a request to.
     * @return The XML document retrieved from the server.
     * @throws IOException                  Network error
     * @throws ParserConfigurationException Invalid XML parser configuration
     * @throws SAXException                 Invalid XML
     */
    public static Document fetchDocument(URL url, String requestType)
        throws IOException, ParserConfigurationException, SAXException {
        StringBuilder response = null;
        String sURL = url.toString();
        // The request is always sent, including the DELETE cases whose body is then ignored.
        TextPair pResponse = getServerResponse(url, requestType);
        Log.i(logTag, pResponse.toString());
        // A DELETE whose URL contains properties or searches is answered with fixed XML carrying
        // ResponseCode 201 instead of the server body.
        if (requestType.equals("DELETE") && sURL.contains("properties")) {
            response = new StringBuilder("<?xml version=\"1.0\"?><Root><ResponseCode>201</ResponseCode><message>Favorite Property Successfully Deleted </message></Root>");
        } else if (requestType.equals("DELETE") && sURL.contains("searches")) {
            response = new StringBuilder("<?xml version=\"1.0\"?><Root><ResponseCode>201</ResponseCode><message>Favorite Search Successfully Deleted </message></Root>");
        } else {
            response = pResponse.getBuffer();
        }
        return parseXml(response);
    }


    public static void clearCache() {
    	if (responseCache != null) {
    		responseCache.clear();
    	}

    }

    public static boolean cacheResponse(String cachedURLID, String response) {
    	if (response != null) {
        	// Masks the session id by turning the text from jsessionid up to the next ? into
        	// <SESSIONID>: a;jsessionid=X?q=1 becomes a;<SESSIONID>?q=1. With no later ?
        	// everything after the match is dropped, and a match at index 0 is left unchanged.
        	int indexOfSessionStart = response.indexOf("jsessionid");
        	if (indexOfSessionStart > 0) {
            	int indexofSessionEnd = response.indexOf("?", indexOfSessionStart);
        		response = response.substring(0, indexOfSessionStart) + "<SESSIONID>"
                    + (indexofSessionEnd >= 0 ? response.substring(indexofSessionEnd) : "");
        	}

            // put returns the value previously stored under the key; that old value is logged only
            // when URL logging is on.
            String oldResponse = responseCache.put(cachedURLID, response);
            if (ProjectUtil.urlLogEnabled) {
	            Log.i(logTag, "Cached URL:" + response);
	            if (oldResponse != null) {
	            	Log.i(logTag, "OLD URL:" + oldResponse);
	            }
            }
            return true;
    	} else {
    		// A null response is not cached, and the method reports false.
    		return false;
    	}

    }

    public static  TextPair getServerResponse(URL url, String requestType) throws IOException {
    	return requestServerResponse(url, requestType);
    }


    public static  TextPair requestServerResponse(URL url, String requestType) throws IOException {
        Logger.log("Network Activity");
        Logger.log(url.toString());
        long startTime = System.currentTimeMillis();

        Log.d(logTag, "getServerResponseNew: starting with okhttp");

        URL urlToSend = url;
        // API URLs are rebuilt from protocol, host and path plus a ?, then one &key=value for each
        // non-empty parameter, with values form-encoded. For example ?a=x y&b= becomes ?&a=x+y;
        // parameters with null or empty values are dropped.
        if (url.toString().startsWith(DataProvider.apiBaseUrl)) {
        	StringBuilder modURL = new StringBuilder(16).append(url.getProtocol())
                .append("://").append(url.getHost()).append(url.getPath()).append("?");
        	Map<String, String> queryMap = ProjectUtil.parseQueryString(url.getQuery());
        	Logger.log(url.toString()); 
        	if (ProjectUtil.urlLogEnabled) {
        		Log.i("URL", url.toString()); 
        	}
        	if (queryMap != null) {
	        	for (Map.Entry<String, String> entry : queryMap.entrySet()) {
		        	if (entry.getValue() != null && entry.getValue().length() > 0) {
		        		modURL.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue()));
		        	}
        		}
        	}
         	urlToSend = new URL(modURL.toString());
        	Log.i("URL", modURL.toString()); 
        }

        String cookie = "";
        Response responseHolder = null;
        // Up to three attempts; only the last network failure is rethrown
        for (int i = 0; i < 3; i++) {
	        try {

	        	Call call = null;
	        	okhttp3.Request.Builder builder;
	        	boolean POST;
	        	// POST sends an empty body typed with DataProvider.formMediaType. Any request type
	        	// other than POST or DELETE is sent as a GET.
	        	if (POST = requestType.equals("POST")) {
	        		builder = new Builder().post(RequestBody.create(DataProvider.formMediaType, ""));
	        	} else if (requestType.equals("DELETE")) {
	        		builder = new Builder().delete();
	        	} else {
	        		builder = new Builder().get();
	        	}
	        	builder = builder.url(urlToSend);

	        	if (urlToSend.toString().startsWith(DataProvider.apiBaseUrl)) {
	        		// API hosts get the stored session id, the API key, the TGT when one is
	        		// stored, and a fixed version header.
	        		builder.addHeader("SESSIONID", ProjectUtil.getSuid(ProjectUtil.appContext))
	    				   .addHeader("Api-Key", ProjectUtil.appContext.getString(AppResources.Strings.sa_api_key));
	        		String tgt = ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt");
	        		if (tgt != null) {
	        			builder.addHeader("X-LORRANIX-TGT", tgt);
	        		}
	                builder.addHeader("X-Accept-Version", "3.0");

	        	} else {
	        		// Other hosts get the cookie saved from the last successful response, or an
	        		// empty one before any exists. header replaces an existing value, while
	        		// addHeader appends another.
	        		builder = builder.header("Cookie", DataProvider.cookie != null ? DataProvider.cookie : cookie);

	        		String tgt = ProjectUtil.getPrefString(ProjectUtil.appContext, "tgt");
	        		String st = ProjectUtil.getPrefString(ProjectUtil.appContext, "st");
	        		String suid = ProjectUtil.getPrefString(ProjectUtil.appContext, "suid");

			    	// For other hosts the session id comes from a string resource, and the TGT, ST
			    	// and USID headers are sent only when their preferences are set.
			    	builder.addHeader("SESSIONID", ProjectUtil.appContext.getString(AppResources.Strings.api_usid)).
	        				header("Api-Key", ProjectUtil.appContext.getString(AppResources.Strings.sa_api_key));
			    	if (tgt != null) {
			    		builder = builder.header("X-LORRANIX-TGT", tgt);
			    	}
			    	if (st != null) {
			    		builder = builder.header("X-LORRANIX-ST", st);
			    	}
			    	if (suid != null) {
			    		builder = builder.header("USID", suid);
			    	}

					builder.addHeader("Accept-Language", ProjectUtil.getLocaleTag());

	        	}

	    		Request request = builder.build();

	    		Log.d(logTag, "getServerResponseNew: Sending okhttp request!");

	        	call = ApiClient.getClient().newCall(request);

	    		// Closes the response of an earlier unsuccessful attempt before sending again,
	    		// which releases its connection.
	    		if (responseHolder != null) {
	    			responseHolder.close();
	    			responseHolder = null;
	    		}
	    		responseHolder = call.execute();
	    		// Only a 2xx response ends the loop early. After three non-2xx answers, the last
	    		// response is still read and returned below.
	    		if (responseHolder.isSuccessful()) {
		    		// Replaced on every success; it becomes null when the response has no
		    		// Set-Cookie header.
		    		DataProvider.cookie = responseHolder.header("Set-Cookie");
		    		Log.i("URL Cookie", DataProvider.cookie != null ? "<received>" : " "); 
		    		Logger.log("Connection Time:" + (System.currentTimeMillis() - startTime) + " " + "milli seconds");
                    break;
	    		}
			} catch (IOException e) {
		        if (i < 2) {
		        	continue;
		        }
		        Logger.log("Server Connection failed: " + Logger.formatException(e));
		        throw e;
			}
        }
		// The session id is taken only while none is set, from the jsessionid response header, and
		// is registered as the {jsessionid} substitution in sessionParams.
		if ((DataProvider.sessionId == null || DataProvider.sessionId.length() == 0) && responseHolder != null) {
			DataProvider.sessionId = responseHolder.header("jsessionid");
			if (DataProvider.sessionId != null) {
				DataProvider.sessionParams.put("{jsessionid}", "jsessionid=" + DataProvider.sessionId);
			}
		}

        if (responseHolder != null) {
        	Log.d(logTag, "getServerResponseNew: okhttp received and it was not null!");
			try {
				// body().string() reads the whole body and closes it. The content type is null
				// when the response has no Content-Type header.
				StringBuilder buffer = new StringBuilder(responseHolder.body().string());
				String contentType = responseHolder.headers().get("Content-Type");
				TextPair response = new TextPair(contentType, buffer);
				Logger.log("Activity Time:" + (System.currentTimeMillis() - startTime) + " " + "milli seconds");
				return response;
			} catch (Exception e) {
				Logger.log("Data read failed: " + Logger.formatException(e));
				throw e;
			}
        }
        return null;
    }



}
