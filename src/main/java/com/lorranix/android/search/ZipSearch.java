/*
 * Takes a five-digit zip code, stores it as the search address and opens the results screen with
 * search type 5; any other input shows the zip length error. The submit button and Enter in the
 * zip field both run onClick.
 */
package com.lorranix.android.search;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;

/**
 * Search Using Zip code.
 * 
 */
public class ZipSearch extends BaseActivity implements View.OnClickListener {
	private EditText zipField;

	/**
	 * Checks whether the zip code contains only digits.
	 */
	private boolean isAllDigits(String zip_code) {
		boolean isDigit = true;
		char chars[] = zip_code.toCharArray();
		// Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns true,
		// but onClick checks the length first.
		for (int i = 0; i < zip_code.length(); i++) {
			if (!Character.isDigit(chars[i])) {
				isDigit = false;
				break;
			}
		}
		return isDigit;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		View focused = this.getCurrentFocus();
		if (focused == zipField && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			// Only key-down submits, yet both down and up Enter events are consumed, so the key
			// does nothing else.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				onClick(null);
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	public void onClick(View view) {
		String zip_code = ProjectUtil.getTrimmedText(zipField);
		if (zip_code.length() == 5 && isAllDigits(zip_code)) {
			// Only the zip is passed; every other address part is null.
			searchApi.setAddress(null, null, null, null, zip_code, null);
			startScreen("com.lorranix.android.results.SearchResults",
					new Object[] { "searchtype", 5 });
			return;
		}
		showErrorDialog(getString(AppResources.Strings.zipcode_len_error),
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.zip_search);
		loadHeaderBar(false);
		((Button) findViewById(AppResources.Ids.SubmitButton))
				.setOnClickListener(this);
		zipField = (EditText) findViewById(AppResources.Ids.SearchZip);
		zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
