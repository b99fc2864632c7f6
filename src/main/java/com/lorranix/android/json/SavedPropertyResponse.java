/*
 * Wraps a list of SavedProperty in one field named value; getValue returns the stored list, or
 * null until setValue is called.
 */
package com.lorranix.android.json;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class SavedPropertyResponse implements Serializable {

	protected List<SavedProperty> value;

	public List<SavedProperty> getValue() {
		return value;
	}

	public void setValue(List<SavedProperty> value) {
		this.value = value;
	}
	
}
