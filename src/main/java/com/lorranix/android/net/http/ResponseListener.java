/*
 * Callback pair for ApiClient requests: an error message, or the parsed JSON with the raw
 * response.
 */
package com.lorranix.android.net.http;

import okhttp3.Response;

import org.json.JSONObject;

public interface ResponseListener {
	void onError(String error);
	void onSuccess(JSONObject response, Response httpResponse);
}
