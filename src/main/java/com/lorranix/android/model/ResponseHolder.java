/*
 * Holds one XML Response and one JsonResponse side by side, so both forms of a reply travel in a
 * single object; each starts null until its setter runs.
 */
package com.lorranix.android.model;

import com.lorranix.android.json.JsonResponse;
import com.lorranix.android.xml.Response;

/**
 * ResponseHolder to keep a reference of two separate resposes, xml and json
 */
public class ResponseHolder {
    protected Response response = null;
    protected JsonResponse jsonResponse = null;

    public Response getResponse() {
        return response;
    }

    public void setJsonResponse(JsonResponse jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public JsonResponse getJsonResponse() {
        return jsonResponse;
    }
}
