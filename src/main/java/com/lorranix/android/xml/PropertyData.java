package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The sections of a property's detail page ("headerlist"), in display order.
 */
@Root(strict = false)
public class PropertyData implements Serializable {

	private static final long serialVersionUID = 1L;

	@ElementList(entry = "header", inline = true, required = false)
	private List<Header> headers;

	public List<Header> getHeaders() {
		return headers;
	}
}
