package com.lorranix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorranix.android.resources.AppResources;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The splash advertisement a search reply may carry, shown by SearchBase while the next search
 * loads. The reply holds it as
 * {@code <advertisement><clickUrl/><webUrl/><webContent/><imageUrl/><delay/></advertisement>}:
 * the page opened on a tap, a web page or its HTML to show, the image behind it and how long the
 * splash stays up in milliseconds. All parts are optional.
 */
public class AdManager {

	private static final long DEFAULT_DELAY_MILLIS = 3000L;
	private static AdManager instance;

	private boolean available = false;
	private String clickUrl;
	private String webUrl;
	private String webContent;
	private byte[] image;
	private long delayMillis = DEFAULT_DELAY_MILLIS;
	private boolean shown = false;
	private boolean clicked = false;

	public AdManager(Context context) {
	}

	public static AdManager getInstance() {
		return instance;
	}

	public static void setInstance(AdManager adManager) {
		instance = adManager;
	}

	/**
	 * Drops the current ad, so the next splash shows none.
	 */
	public static void reset() {
		instance = null;
	}

	/**
	 * Reads the first advertisement of the reply. Runs on the search thread, so the image is
	 * downloaded here.
	 */
	public void parseAds(Document document) {
		NodeList ads = document.getElementsByTagName("advertisement");
		if (ads.getLength() == 0) {
			return;
		}
		Element ad = (Element) ads.item(0);
		available = true;
		clickUrl = text(ad, "clickUrl");
		webUrl = text(ad, "webUrl");
		webContent = text(ad, "webContent");
		String imageUrl = text(ad, "imageUrl");
		if (imageUrl != null) {
			image = DataProvider.downloadImageBytes(imageUrl);
		}
		String delay = text(ad, "delay");
		if (delay != null) {
			delayMillis = Long.parseLong(delay.trim());
		}
	}

	private static String text(Element ad, String tag) {
		NodeList nodes = ad.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? DataProvider.getNodeText(nodes.item(0)) : null;
	}

	public boolean isAdAvailable() {
		return available;
	}

	public boolean isWebViewAd() {
		return webUrl != null || webContent != null;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public String getWebContent() {
		return webContent;
	}

	public long getDelayMillis() {
		return delayMillis;
	}

	/**
	 * The ad image, or the app's splash picture when the ad has none.
	 */
	public Bitmap getSplashBitmap(Activity activity) {
		if (image != null) {
			return BitmapFactory.decodeByteArray(image, 0, image.length);
		}
		return BitmapFactory.decodeResource(activity.getResources(), AppResources.Drawables.splash);
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}
}
