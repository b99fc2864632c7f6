package com.lorranix.android.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.resources.R;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

/**
 * Rebranding, started by the action "BrandUser" (menu REBRAND). The user enters the code of an
 * agent or office; the server answers with that brand and its menu. With the extra "restartapp"
 * the app restarts from its login class, so home opens with the new brand; otherwise the reply is
 * applied in place. Extra "from": where the screen was opened from.
 */
public class BrandUser extends BaseActivity2 {

	private EditText codeField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_user);
		codeField = (EditText) findViewById(R.id.brandCode);
		String from = getIntent().getStringExtra("from");
		Analytics.logEvent("01-Rebrand", "Where Used", from != null ? from : "");
		findViewById(R.id.brandButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rebrand(ProjectUtil.getTrimmedText(codeField));
			}
		});
	}

	private void rebrand(final String code) {
		final boolean restart = getIntent().getBooleanExtra("restartapp", false);
		new SearchBase(this, 1, getString(Strings.msg_branding), false) {

			Response response = null;

			@Override
			protected void performLoad() {
				response = SearchApi.peekInstance().rebrandUser(code, ProjectUtil.getEmptyLabel(BrandUser.this),
						ProjectUtil.getGuid(BrandUser.this), ProjectUtil.getSignatureAppId(BrandUser.this));
			}

			@Override
			protected void performSearch() {
				if (response == null) {
					String error = DataProvider.getErrorMessage();
					ProjectUtil.showErrorDialog(error != null && error.length() > 0 ? error : getString(Strings.connection_error), BrandUser.this, false);
					return;
				}
				com.lorranix.android.xml.Error error = response.getError();
				if (error != null) {
					ProjectUtil.showErrorDialog(error.getErrorMessage(), BrandUser.this, false);
					return;
				}
				Analytics.logEvent("01-Rebrand", "Brand Code", code);
				ProjectUtil.showErrorDialog(response.getMessage(), BrandUser.this, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (restart) {
							ProjectUtil.initAndLaunchLogin(BrandUser.this);
						} else {
							ProjectUtil.applyLoginResponse(response, BrandUser.this);
						}
					}
				});
			}
		}.start2();
	}
}
