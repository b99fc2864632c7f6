package com.lorranix.android.search;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.R;
import com.lorranix.android.util.ProjectUtil;

/**
 * Shows a web page inside the app: the menu's WEB_VIEW and WEB_VIEW_NO_HEADER pages, a server
 * dialog's WEB_VIEW button, area information (photos, wiki, statistics, schools) and agents' and
 * offices' sites. Extras: "url", the page, its placeholders ({jsessionid}, {latitude}, ...) filled
 * in; "header", whether the brand's header bar shows (it does without the extra); "popup", "true"
 * lets the page's script open windows; "area", an area page sized to the screen, shown zoomed out
 * to fit; "title", the screen's title.
 */
public class SAWebView extends BaseActivity {

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sa_web_view);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("header", true)) {
			setupHeaderBar(false);
		}
		String title = intent.getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		webView = (WebView) findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically("true".equals(intent.getStringExtra("popup")));
		boolean area = intent.getBooleanExtra("area", false);
		settings.setLoadWithOverviewMode(area);
		settings.setUseWideViewPort(area);
		webView.setWebViewClient(new WebViewClient() {

			// tel: opens the dialer and mailto: the mail app; every other link loads in this page.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					return true;
				}
				if (url.startsWith("mailto:")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(ProjectUtil.replacePlaceholders(intent.getStringExtra("url")));
	}

	/** Back goes back through the pages visited here before it closes the screen. */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
