/*
 * Holds a reply as an int type code (0 until set), a raw string and two lists of saved searches
 * and saved properties, each read and written through plain accessors with no check that the code
 * matches which fields are filled.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

public class JsonResponse implements Serializable {

	protected int responseType = 0;
	
	public String getResponse() {
		return response;
	}
	protected String response = null;
	
	protected List<SavedSearch> savedSearches = null;
	protected List<SavedProperty> savedProperties = null;
	
	public int getResponseType() {
		return responseType;
	}
	/**
	 * Returns the stored list itself, so edits through it change this object.
	 */
	public List<SavedProperty> getSavedProperties() {
		return savedProperties;
	}
	public List<SavedSearch> getSavedSearches() {
		return savedSearches;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public void setResponseType(int responseType) {
		this.responseType = responseType;
	}
	public void setSavedProperties(List<SavedProperty> savedProperties) {
		this.savedProperties = savedProperties;
	}
	public void setSavedSearches(List<SavedSearch> savedSearches) {
		this.savedSearches = savedSearches;
	}

}
