package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One open house. Times are "yyyy-MM-dd HH:mm"; display is the same span as shown to the user.
 * type "B" marks a broker open house.
 */
@Root(strict = false)
public class OpenHouseSchedules implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "type", required = false)
	private String type;

	@Element(name = "startTime", required = false)
	private String startTime;

	@Element(name = "endTime", required = false)
	private String endTime;

	@Element(name = "display", required = false)
	private String display;

	@Element(name = "remarks", required = false)
	private String remarks;

	public String getDisplay() {
		return display;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getRemarks() {
		return remarks;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getType() {
		return type;
	}
}
