package com.lorranix.android.xml;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A dialog the server asks the home screen to show, with up to three buttons.
 */
@Root(strict = false)
public class ActionDialog implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "title", required = false)
	private String title;

	@Element(name = "message", required = false)
	private String message;

	/**
	 * Read from a "buttons" wrapper of "button" entries.
	 */
	@ElementList(name = "buttons", entry = "button", required = false)
	private List<ButtonAction> buttonList;

	public List<ButtonAction> getButtonList() {
		return buttonList;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}
}
