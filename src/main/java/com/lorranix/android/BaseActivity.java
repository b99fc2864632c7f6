package com.lorranix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;

/**
 * Base of the older search and results screens: the search session, the brand's header bar,
 * error dialogs and starting other screens by class name.
 */
public class BaseActivity extends FragmentActivity {

	/** The current search session, shared by all screens. */
	protected SearchApi searchApi;

	/** The brand's colours and header image. */
	protected AppConfig2 branding;

	/** Header bar added by setupHeaderBar, or null before it runs. */
	protected RelativeLayout headerBar;

	/** Whether the header bar shows its call button. */
	protected boolean headerVisible;

	/** Config of the source of the listings shown (colours, header image). */
	protected AppConfig2 theme;

	/** Config of the source of the results shown, under the name the results list uses. */
	protected AppConfig2 sourceConfig;

	/** Config of the results being saved, kept while the save screen is open. */
	protected static AppConfig2 savedConfig;

	/**
	 * Takes the search session and the branding, then loads the screen's results.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchApi = SearchApi.peekInstance();
		branding = SearchApi.getBranding();
		loadResults();
	}

	/**
	 * Screens that show results load and show them here; called at the end of onCreate.
	 */
	public void loadResults() {
	}

	/**
	 * Shows the message in an error dialog. With finish set, closing it finishes this screen.
	 */
	protected void showErrorDialog(String message, boolean finish) {
		ProjectUtil.showErrorDialog(message, this, finish);
	}

	/** Same as showErrorDialog. */
	protected void showError(String message, boolean finish) {
		showErrorDialog(message, finish);
	}

	/** Same as showErrorDialog. */
	protected void showErrorAndExit(String message, boolean finish) {
		showErrorDialog(message, finish);
	}

	/** Same as showErrorDialog. */
	protected void showMessage(String message, boolean finish) {
		showErrorDialog(message, finish);
	}

	/**
	 * Shows the message with Yes and No. With finish set, Yes opens this screen again from its
	 * intent (so its search runs again) and No finishes it; without it both only close the
	 * dialog.
	 */
	protected void showErrorWithRetry(String message, final boolean finish) {
		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (finish) {
					startActivity(getIntent());
					finish();
				}
			}
		};
		DialogInterface.OnClickListener exit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (finish) {
					finish();
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setIcon(AppResources.Drawables.icon);
		builder.setTitle(getString(AppResources.Strings.error_title));
		builder.setMessage(message);
		builder.setNeutralButton(getString(AppResources.Strings.dialog_yes), retry);
		builder.setNegativeButton(getString(AppResources.Strings.dialog_no), exit);
		builder.create().show();
	}

	/**
	 * Starts the activity of the given class. The extras come in key, value pairs; values may be
	 * Integer, String, Boolean, Float or String[].
	 */
	protected void launchActivity(String className, Object... extras) {
		ProjectUtil.startActivityWithExtras(this, className, extras);
	}

	/** Same as launchActivity. */
	protected void launchScreen(String className, Object... extras) {
		launchActivity(className, extras);
	}

	/** Same as launchActivity. */
	protected void openActivity(String className, Object... extras) {
		launchActivity(className, extras);
	}

	/** Same as launchActivity. */
	protected void openScreen(String className, Object... extras) {
		launchActivity(className, extras);
	}

	/** Same as launchActivity. */
	protected void startScreen(String className, Object... extras) {
		launchActivity(className, extras);
	}

	/**
	 * Adds the brand's header bar to the layout's HeaderBar group, which the content view must
	 * have; without it nothing changes. visible shows the bar's call button, otherwise it keeps
	 * its space hidden.
	 */
	public void setupHeaderBar(boolean visible) {
		ViewGroup container = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
		if (container == null) {
			return;
		}
		headerVisible = visible;
		headerBar = (RelativeLayout) View.inflate(this, AppResources.LayoutIds.header_bar, null);
		if (branding != null) {
			headerBar.setBackgroundColor(branding.getHeaderColor());
			ImageView headerImage = (ImageView) headerBar.findViewById(AppResources.Ids.headerimage);
			String url = branding.getHeaderImageUrl() + "&width=" + ProjectUtil.screenWidth
					+ "&height=" + ProjectUtil.getMapWidth();
			if (ProjectUtil.urlLogEnabled) {
				Log.i("URL", url);
			}
			Glide.with(this).load(url).placeholder(AppResources.Drawables.login_header)
					.skipMemoryCache(true).into(headerImage);
		}
		View call = headerBar.findViewById(AppResources.Ids.TopBarCall);
		if (call != null) {
			call.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		container.addView(headerBar, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Same as setupHeaderBar. */
	public void setHeaderVisible(boolean visible) {
		setupHeaderBar(visible);
	}

	/** Same as setupHeaderBar. */
	public void loadHeaderBar(boolean visible) {
		setupHeaderBar(visible);
	}

	/**
	 * Titles the screen with the name of the search its results come from, when it has one.
	 */
	protected void setupTitleBar() {
		String name = (sourceConfig != null) ? sourceConfig.getBrandName() : null;
		if (name != null) {
			setTitle(name);
		}
	}

	/**
	 * How many times the app has logged in; first-use hints show while it is below 3.
	 */
	protected int getLaunchCount() {
		return RatingManager.getLoginCount(this);
	}

	/** Same as getLaunchCount; the area hint shows on the same first launches. */
	protected int getAreaPromptCount() {
		return getLaunchCount();
	}
}
