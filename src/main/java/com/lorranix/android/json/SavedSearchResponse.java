/*
 * Wraps a list of SavedSearch in one field named value, which is returned as stored and is null
 * until setValue is called.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class SavedSearchResponse implements Serializable {

	protected List<SavedSearch> value;

	public List<SavedSearch> getValue() {
		return value;
	}

	public void setValue(List<SavedSearch> value) {
		this.value = value;
	}

}
