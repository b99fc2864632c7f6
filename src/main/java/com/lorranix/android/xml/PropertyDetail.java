package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Facts of a property ("propertyDetail"): "feature" entries, each a title attribute and its text,
 * and "detail" entries, each a name attribute and its value, kept in document order.
 */
@Root(strict = false)
public class PropertyDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementMap(entry = "feature", key = "title", attribute = true, inline = true, required = false)
	private LinkedHashMap<String, String> features;

	@ElementMap(entry = "detail", key = "name", attribute = true, inline = true, required = false)
	private LinkedHashMap<String, String> details;

	public LinkedHashMap<String, String> getDetails() {
		return details;
	}

	public LinkedHashMap<String, String> getFeatures() {
		return features;
	}
}
