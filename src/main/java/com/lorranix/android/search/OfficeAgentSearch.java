package com.lorranix.android.search;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorranix.android.BaseActivity;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.AgentOfficeRefines;
import com.lorranix.android.xml.RefineOption;
import com.lorranix.android.xml.RefineOptions;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The office and agent search form (started by action "OfficeAgentSearch"). The extra "mode" is
 * the menu code (16 office or agent, 18 offices only, 19 agents only) or, from the list home, 1
 * for offices only; any other value lets the user choose. The form spec (OfficeAgentRefine.action)
 * comes in ValueStore under the extra "chacheParam": its title and one list per refine option,
 * whose chosen key is sent under the option's name. Search opens OfficeAgentSearchResult with
 * the extras it reads (mode 1 offices, 0 agents).
 */
public class OfficeAgentSearch extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private int mode;
	private RadioGroup searchType;
	private EditText officeName, firstName, lastName, addressField, zipField;
	private CheckBox nearMe;
	private final List<Spinner> refineSpinners = new ArrayList<Spinner>();

	/** True when the search is for offices: fixed by the mode, else the user's choice. */
	private boolean isOfficeSearch() {
		if (mode == 18 || mode == 1) return true;
		if (mode == 19) return false;
		return searchType.getCheckedRadioButtonId() == AppResources.Ids.officeButton;
	}

	/** Shows the office name field for offices, the first and last name fields for agents. */
	private void showNameFields() {
		boolean office = isOfficeSearch();
		officeName.setVisibility(office ? View.VISIBLE : View.GONE);
		firstName.setVisibility(office ? View.GONE : View.VISIBLE);
		lastName.setVisibility(office ? View.GONE : View.VISIBLE);
	}

	/** One label and list per refine option, the option's selected entry chosen. */
	private void addRefineOptions(AgentOfficeRefines refines) {
		LinearLayout layout = (LinearLayout) findViewById(AppResources.Ids.refineOptionsLayout);
		List<RefineOptions> optionsList = refines.getRefineOptionsList();
		if (optionsList == null) return;
		for (RefineOptions options : optionsList) {
			List<RefineOption> choices = options.getRefineOptionList();
			if (choices == null || choices.isEmpty()) continue;
			List<String> labels = new ArrayList<String>();
			for (RefineOption choice : choices) {
				labels.add(choice.getDisplayValue());
			}
			TextView label = new TextView(this);
			label.setText(options.getLabel());
			layout.addView(label);
			Spinner spinner = new Spinner(this, Spinner.MODE_DIALOG);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(Math.max(0, options.getSelectedIndex()));
			// The tag names the list (its option) and gives the key sent for the chosen entry.
			spinner.setTag(options);
			layout.addView(spinner);
			refineSpinners.add(spinner);
		}
	}

	/** Adds the key and value to the extras when the value is not empty. */
	private static void putExtra(List<Object> extras, String key, String value) {
		if (value != null && value.length() > 0) {
			extras.add(key);
			extras.add(value);
		}
	}

	@Override
	public void onClick(View view) {
		boolean office = isOfficeSearch();
		String zip = ProjectUtil.getTrimmedText(zipField);
		// A zip, when given, must be five digits, as on the zip search.
		if (zip.length() > 0 && !zip.matches("\\d{5}")) {
			showErrorDialog(getString(AppResources.Strings.zipcode_len_error), false);
			return;
		}
		List<Object> extras = new ArrayList<Object>();
		extras.add("mode");
		extras.add(office ? 1 : 0);
		if (nearMe.isChecked()) {
			Location location = GpsManager.getLastLocation();
			if (location == null) {
				showErrorDialog(getString(AppResources.Strings.gps_error_text), false);
				return;
			}
			putExtra(extras, "latitude", String.valueOf(location.getLatitude()));
			putExtra(extras, "longitude", String.valueOf(location.getLongitude()));
		}
		if (office) {
			putExtra(extras, "officename", ProjectUtil.getTrimmedText(officeName));
		} else {
			putExtra(extras, "fName", ProjectUtil.getTrimmedText(firstName));
			putExtra(extras, "lName", ProjectUtil.getTrimmedText(lastName));
		}
		putExtra(extras, "address", ProjectUtil.getTrimmedText(addressField));
		putExtra(extras, "zip", zip);
		for (Spinner spinner : refineSpinners) {
			RefineOptions options = (RefineOptions) spinner.getTag();
			RefineOption choice = options.getRefineOptionList().get(spinner.getSelectedItemPosition());
			putExtra(extras, options.getName(), choice.getValue());
		}
		startScreen("com.lorranix.android.results.OfficeAgentSearchResult", extras.toArray());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		showNameFields();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.office_agent_search);
		loadHeaderBar(false);
		mode = getIntent().getIntExtra("mode", 0);

		searchType = (RadioGroup) findViewById(AppResources.Ids.searchType);
		officeName = (EditText) findViewById(AppResources.Ids.officeName);
		firstName = (EditText) findViewById(AppResources.Ids.firstName);
		lastName = (EditText) findViewById(AppResources.Ids.lastName);
		addressField = (EditText) findViewById(AppResources.Ids.SearchAddress);
		zipField = (EditText) findViewById(AppResources.Ids.SearchZip);
		nearMe = (CheckBox) findViewById(AppResources.Ids.nearMe);
		findViewById(AppResources.Ids.SubmitButton).setOnClickListener(this);

		// The choice between offices and agents shows only when the mode does not fix it.
		boolean fixed = mode == 18 || mode == 19 || mode == 1;
		searchType.setVisibility(fixed ? View.GONE : View.VISIBLE);
		((RadioButton) findViewById(AppResources.Ids.officeButton)).setChecked(true);
		searchType.setOnCheckedChangeListener(this);
		showNameFields();

		// Without the form spec (an error reply), the form still searches by the fields.
		Response response = (Response) ValueStore.getInstance().get(getIntent().getStringExtra("chacheParam"));
		AgentOfficeRefines refines = (response != null) ? response.getAgentOfficeRefines() : null;
		if (refines != null) {
			if (refines.getTitle() != null) {
				((TextView) findViewById(AppResources.Ids.title)).setText(refines.getTitle());
			}
			addRefineOptions(refines);
		}
	}
}
