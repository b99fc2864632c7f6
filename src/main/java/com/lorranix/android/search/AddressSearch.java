/*
 * Collects a free-text address and hands it to the address list screen. onCreate wires the submit
 * button to onClick and then fills the field with a gray prompt. The field's own click listener
 * clears that prompt, switches to black 16-size text and raises the soft keyboard. onClick refuses
 * empty or prompt-like text with a message and otherwise starts AddressList with the text under
 * the "address" extra. While the field has focus, Enter key events are consumed.
 */
package com.lorranix.android.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.AppResources.ColorIds;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;

public class AddressSearch extends BaseActivity implements OnClickListener{

	protected EditText addressField;
	
	protected String defaultPrompt;

	private void setupAddressField() {
		defaultPrompt = getResources().getString(Strings.address_prompt);

		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				// Clears only while the trimmed text still equals the prompt, so a later tap keeps
				// whatever the user typed.
				if (ProjectUtil.getTrimmedText(addressField).equals(
						defaultPrompt)) {
					addressField.setTextColor(Color.BLACK);
					addressField.setTextSize(16);
					addressField.setText("");
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.showSoftInput(addressField,InputMethodManager.SHOW_IMPLICIT);
				}
			}
		};

		// The prompt state is size 15 in gray, which the click listener swaps for size 16 in
		// black.
		addressField.setText(defaultPrompt);
		addressField.setTextSize(15);
		addressField.setTextColor(ColorIds.Gray);
		addressField.setOnClickListener(listener);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		
		if(getCurrentFocus() == addressField){
			// Returns true for every Enter event, down and up, so neither the field nor the
			// default handling ever sees it.
			if(event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View arg0) {
		String address = ProjectUtil.getTrimmedText(addressField);
		// Besides empty input, any text beginning with the literal "Street number" is refused.
		if (address.length() == 0 || address.startsWith("Street number")) {
			showMessage(
					getString(Strings.address_entry_error), false);
		} else {
			startScreen("com.lorranix.android.search.AddressList", new Object[] { "address", address });
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.address_search);
		setHeaderVisible(false);
		
		Button button = (Button) findViewById(Ids.SubmitButton);
		button.setOnClickListener(this);
		
		addressField = (EditText) findViewById(Ids.SearchAddress);
		// Must follow findViewById, because setupAddressField dereferences addressField.
		setupAddressField();

	}

	

}
