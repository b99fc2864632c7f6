/*
 * Maps a favourites response to two lists, which Simple XML reads from savedProperty and
 * savedSearch entries repeating directly under the root. Unknown elements are skipped because the
 * root is not strict.
 */
package com.lorranix.android.xml;

import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.json.SavedSearch;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The user's saved properties and saved searches, as the favourites action lists them.
 */
@Root(strict = false)
public class SavedData implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(entry = "savedProperty", inline = true, required = false)
	private List<SavedProperty> propertiesList;

	@ElementList(entry = "savedSearch", inline = true, required = false)
	private List<SavedSearch> searchList;

	public List<SavedProperty> getPropertiesList() {
		// Null, not empty, when the response has no such entries, since neither list is required.
		return propertiesList;
	}

	public List<SavedSearch> getSearchList() {
		return searchList;
	}
}
