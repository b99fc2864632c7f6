/*
 * Carries one media URL string, null until setMediaURL stores it, with no format check.
 */
package com.lorranix.android.json;

import java.io.Serializable;

@SuppressWarnings("serial")
public class MediaInfo implements Serializable {

	protected String MediaURL;

	public String getMediaURL() {
		return MediaURL;
	}

	public void setMediaURL(String mediaURL) {
		MediaURL = mediaURL;
	}

	
}
