package com.lorranix.android.search;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.R;

/**
 * Shows a web page of the app's server (menu pages, area pages, agent and office pages). Extras:
 * "url" the page; "header" false hides the brand header (WEB_VIEW_NO_HEADER); "title" a caption
 * above the page. Callers also send "popup" and "area", which this screen does not need.
 */
public class SAWebView extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sa_webview);

		findViewById(R.id.HeaderBar).setVisibility(getIntent().getBooleanExtra("header", true) ? View.VISIBLE : View.GONE);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			TextView titleView = (TextView) findViewById(R.id.webTitle);
			titleView.setText(title);
			titleView.setVisibility(View.VISIBLE);
		}

		WebView web = (WebView) findViewById(R.id.webView);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
