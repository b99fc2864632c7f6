package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * The content of a block. displayStyle "paragraph" and "indented list" use the "content" lines;
 * "table" uses the "row" entries, each a name attribute and a value, kept in document order.
 */
@Root(strict = false)
public class ContentData implements Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "displayStyle", required = false)
	private String displayStyle;

	@ElementList(entry = "content", inline = true, required = false)
	private List<String> contentData;

	@ElementMap(entry = "row", key = "name", attribute = true, inline = true, required = false)
	private LinkedHashMap<String, String> lvContentDate;

	public List<String> getContentData() {
		return contentData;
	}

	public String getDisplayStyle() {
		return displayStyle;
	}

	public Map<String, String> getlvContentDate() {
		return lvContentDate;
	}
}
