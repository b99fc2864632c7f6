package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One badge of a listing. type "NL" is a new listing, "PR" a price change (with pchange), "OH" an
 * open house (with its schedules); other types carry only a message, e.g. "LUXURY".
 */
@Root(strict = false)
public class Indicator implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "message", required = false)
	private String message;

	@Element(name = "pchange", required = false)
	private PriceChange pchange;

	@ElementList(entry = "schedule", inline = true, required = false)
	private List<OpenHouseSchedules> schedules;

	public String getMessage() {
		return message;
	}

	public PriceChange getPchange() {
		return pchange;
	}

	public List<OpenHouseSchedules> getSchedules() {
		return schedules;
	}

	public String getType() {
		return type;
	}
}
