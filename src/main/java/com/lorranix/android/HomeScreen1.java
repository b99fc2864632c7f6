/*
 * Shows the home screen: a branded header, a search bar and a paged grid of menu icons.
 * onHomeReady sets the layout first, then buildHomeScreen applies branding colours, takes
 * currentMenu from the service's last response, wires the search bar and fills the icon pages. In
 * international builds the address field can give way to a city spinner, and the user is led
 * through country, province and city dialogs. Each choice is stored in the shared formParams,
 * keyed by its list's name or "city", and the spinner's tag records which dialog the next touch
 * reopens. Country data comes from the static refineSettings, which a SearchBase load step fetches
 * when it is missing, and address entry goes through a suggester activity whose result (request
 * 250) fills the field and submits the search.
 */
package com.lorranix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.addons.SAAddressSuggesterActivity;
import com.lorranix.android.resources.R;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.CityAdapter;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.widget.pagescroll.CircleFlowIndicator;
import com.lorranix.android.widget.pagescroll.ViewFlow;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.Country;
import com.lorranix.android.xml.CountryList;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.ProvienceState;
import com.lorranix.android.xml.ProvinceStateList;
import com.lorranix.android.xml.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeScreen1 extends AppActivity {
	/**
	 * Computed once, when the class is loaded, from ProjectUtil's icon width.
	 */
	public static final int iconWidth = ProjectUtil.getIconWidth();
	private Thread worker = null;
	private Queue<Image> imageQueue = new ConcurrentLinkedQueue<Image>();
	/**
	 * getView maps cell i of row d on page p to item index d*rowCount+i+p*itemsPerPage, so this
	 * must equal the number of cells in gridLayoutId, the 3x3 layout; otherwise items are skipped
	 * or repeated across pages.
	 */
	int itemsPerPage = 9;
	int gridLayoutId = R.layout.menu_items3x3;
	int homeLayoutId = R.layout.home_layout_1;

	/**
	 * Gives the GPS, voice and search buttons branded backgrounds, shows the country selector only
	 * for international apps, and wires the listeners that switch between the voice and search
	 * buttons and open the address suggester.
	 */
	private void setupSearchBar(ViewGroup searchBar) {
		final View voiceButton = searchBar.findViewById(R.id.voiceReco);
		final View searchButton = searchBar.findViewById(R.id.search);
		final EditText addressField = (EditText) searchBar.findViewById(R.id.addressField);
		View gpsButton = searchBar.findViewById(R.id.GPSLocator);
		View countrySelect = searchBar.findViewById(R.id.countrySelect);
		gpsButton.setBackgroundDrawable(ProjectUtil.getButtonBackground(branding));
		voiceButton.setBackgroundDrawable(ProjectUtil.getButtonBackground(branding));
		searchButton.setBackgroundDrawable(ProjectUtil.getButtonBackground(branding));
		// parseBoolean is false for a null or any value other than "true" (case ignored), so a
		// missing INTERNATIONAL_APP entry hides the country selector and skips the location
		// lookup.
		boolean international = Boolean.parseBoolean(ProjectUtil.appConfig.getValue("INTERNATIONAL_APP"));
		final boolean voiceAvailable = ProjectUtil.isVoiceRecognitionAvailable(this);
		countrySelect.setVisibility(international ? View.VISIBLE : View.GONE);
		if (international) {
			// Preselect the country of the current location when it is not the US
			SearchBase countryLookup = new SearchBase(this, 2, "", false) {
				@Override
				protected void performSearch() {
					if (HomeScreen1.this.country != null && !"US".equalsIgnoreCase(HomeScreen1.this.country)) {
						List<CountryList> countryLists = AppActivity.refineSettings.getCountryList();
						// The FOR_SALE country list is preferred and the first list is the
						// fallback; a null or empty settings list leaves forSale null and nothing
						// is selected.
						CountryList forSale = null;
						if (countryLists != null && countryLists.size() > 0) {
							forSale = countryLists.get(0);
						}
						for (CountryList candidate : countryLists != null ? countryLists : new ArrayList<CountryList>()) {
							if ("FOR_SALE".equalsIgnoreCase(candidate.getApplicationType())) {
								forSale = candidate;
								break;
							}
						}
						// Fallback chain: the country matching the location code, then the list's
						// default country, then the first country in the list. For example, a code
						// missing from the list ends on the default country.
						Country selected = null;
						if (HomeScreen1.this.country != null && forSale != null) {
							selected = forSale.getCountryByCode(HomeScreen1.this.country);
						}
						if (selected == null && forSale != null) {
							selected = forSale.getDefaultCountry();
						}
						if (selected == null) {
							List<Country> countries = forSale != null ? forSale.getCountryList() : null;
							selected = countries != null && countries.size() > 0 ? countries.get(0) : null;
						}
						// If the fallback lands on US, the bar stays in address-field mode.
						if (selected != null && !"US".equalsIgnoreCase(selected.getCode())) {
							HomeScreen1.this.country = selected.getCode();
							// forSale cannot be null here, because every path that yields a
							// non-null selected reads it from forSale.
							AppActivity.formParams.put(forSale.getName(), HomeScreen1.this.country);
							ImageView flag = (ImageView) HomeScreen1.this.findViewById(R.id.countrySelect);
							// Flag assets are named by the lower-cased code, so "CA" loads
							// "flags/ca.png"; a missing asset hides the flag but keeps its space.
							String name = HomeScreen1.this.country + ".png";
							Bitmap bitmap = HomeScreen1.this.loadFlagBitmap(name.toLowerCase());
							if (bitmap != null) {
								flag.setImageBitmap(bitmap);
								flag.setVisibility(View.VISIBLE);
							} else {
								flag.setVisibility(View.INVISIBLE);
							}
							HomeScreen1.this.findViewById(R.id.addressField).setVisibility(View.GONE);
							Spinner citySpinner = (Spinner) HomeScreen1.this.findViewById(R.id.citySpinner);
							// The spinner holds only a prompt entry; the real choices come from
							// the dialogs opened by SpinnerTouchListener.
							citySpinner.setAdapter(new ArrayAdapter<String>(HomeScreen1.this, R.layout.simple_text_item,
									new String[] { HomeScreen1.this.getString(R.string.tap_select_province_city) }));
							citySpinner.setVisibility(View.VISIBLE);
							citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									// Recolours the shown selection (child 0) with the branding
									// text colour; the view can be null before layout.
									TextView first = (TextView) parent.getChildAt(0);
									if (first != null) {
										first.setTextColor(HomeScreen1.this.branding.getTextColor());
									}
								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {
								}
							});
							citySpinner.setSelection(0);
							// province keeps the province list's name, the key under which the
							// chosen province code goes into formParams; showCountryDialog removes
							// that key when the country changes.
							HomeScreen1.this.province = selected.getProvinceStateList() != null ? selected.getProvinceStateList().getName() : null;
							citySpinner.setOnTouchListener(new SpinnerTouchListener());
							// The tag is the province list when the country has one, otherwise its
							// city list; SpinnerTouchListener picks the dialog by this type.
							citySpinner.setTag(selected.getProvinceStateList() != null ? selected.getProvinceStateList() : selected.getCityList());
							HomeScreen1.this.findViewById(R.id.search).setVisibility(View.VISIBLE);
							HomeScreen1.this.findViewById(R.id.voiceReco).setVisibility(View.GONE);
						}
					}
				}

				@Override
				protected void performLoad() {
					HomeScreen1 screen = HomeScreen1.this;
					// Whenever the resolved code is non-US, refineSettings is replaced with a
					// fresh fetch, even if settings were already loaded.
					screen.country = ProjectUtil.getCountryCode(screen, screen.location);
					if (HomeScreen1.this.country != null && !"US".equalsIgnoreCase(HomeScreen1.this.country)) {
						AppActivity.refineSettings = HomeScreen1.this.service.fetchRefineSettings(null).getRefineSettings();
					}
				}
			};
			// The lookup runs only when a last known location exists; otherwise the country stays
			// unset until the user picks one.
			location = locationProvider.getLastLocation();
			if (location != null) {
				countryLookup.start();
			}
		}
		// Without voice recognition the mic button is hidden for good and the search button is
		// shown instead.
		if (voiceAvailable) {
			voiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.log("Mic button Clicked");
					listenVoice(v);
				}
			});
		} else {
			voiceButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
		}
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchSubmitted();
			}
		});
		gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listenGPS(v);
			}
		});
		addressField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only acts while the address field is shown, not in spinner mode: any text brings
				// up the search button, and empty text brings back the mic only when voice is
				// available.
				if (addressField.getVisibility() == View.VISIBLE) {
					if (s != null && s.length() >= 1) {
						voiceButton.setVisibility(View.GONE);
						searchButton.setVisibility(View.VISIBLE);
					} else if (voiceAvailable) {
						voiceButton.setVisibility(View.VISIBLE);
						searchButton.setVisibility(View.GONE);
					}
					addressField.requestFocus();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Tapping the field opens the address suggester; its result arrives in onActivityResult
		// under request code 250.
		addressField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent suggesterIntent = new Intent(HomeScreen1.this, SAAddressSuggesterActivity.class);
				startActivityForResult(suggesterIntent, 250);
			}
		});
	}

	@Override
	protected void onHomeReady() {
		// The layout must be set before buildHomeScreen looks up its views.
		setContentView(homeLayoutId);
		buildHomeScreen();
	}

	/**
	 * A null list clears the spinner's adapter and shows no dialog. Otherwise a non-cancelable
	 * list of provinces is shown, and a pick leads straight into the city dialog for that
	 * province.
	 */
	protected void showProvinceDialog(final ProvinceStateList list) {
		if (list == null) {
			Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);
			citySpinner.setAdapter(null);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);

		builder.setTitle(getString(R.string.select_str) + " " + list.getLabel());
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		// Cancel re-enables the spinner and leaves it showing a single "select province"
		// placeholder.
		builder.setNegativeButton(R.string.cancel_str, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
				List<String> empty = new ArrayList<String>();
				empty.add(getString(R.string.select_province));
				CityAdapter adap = new CityAdapter(HomeScreen1.this, empty);
				citySpinner.setAdapter(adap);
			}
		});
		final List<ProvienceState> provinces = list.getProvienceList();
		// getView shows each province's name rather than the object's toString.
		builder.setAdapter(new ArrayAdapter<ProvienceState>(this, android.R.layout.select_dialog_item, android.R.id.text1, provinces) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				ProvienceState state = provinces.get(position);
				tv.setText(state.getName());
				return v;
			}
		}, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Stores the province code under the province list's name; showCityDialog returns
				// without a dialog when that province has no city list.
				formParams.put(list.getName(), provinces.get(which).getCode());
				dialog.dismiss();
				showCityDialog(provinces.get(which).getCityList());
			}
		});

		builder.create().show();
	}

	/**
	 * Lists the countries with their flags. A pick stores the country code, updates the flag icon,
	 * and then either goes back to address mode (US or no code) or clears stale province and city
	 * values and opens the province or city dialog.
	 */
	public void showCountryDialog(String title, final CountryList countryList) {

		final List<Country> countries = countryList.getCountryList();
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setTitle(title);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(R.string.cancel_str, null);
		builder.setAdapter(new ArrayAdapter<Country>(this, android.R.layout.select_dialog_item, android.R.id.text1, countries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// User super class to create the View
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);

				// Put the name and the flag on the TextView
				tv.setText(countries.get(position).getName());
				String name = countries.get(position).getCode() + ".png";
				Bitmap bitmap = loadFlagBitmap(name.toLowerCase());
				if (bitmap != null) {
					Drawable right = new BitmapDrawable(getResources(), bitmap);
					// Each flag is drawn as a square of 60 scaled units at the left of the row
					// text.
					right.setBounds(0, 0, ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f));
					tv.setCompoundDrawables(right, null, null, null);
				} else {
					tv.setCompoundDrawables(null, null, null, null);
				}
				// resources is assigned in showCountryPicker before it opens this dialog. The
				// padding is 25 dp rounded: a density of 2.0 gives 50.5, truncated to 50 px.
				tv.setCompoundDrawablePadding((int) (resources.getDisplayMetrics().density * 25f + 0.5f));
				return v;
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				country = countries.get(which).getCode();
				formParams.put(countryList.getName(), country);
				ImageView icon = (ImageView) HomeScreen1.this.findViewById(R.id.countrySelect);
				String name = countries.get(which).getCode() + ".png";
				Bitmap bitmap = loadFlagBitmap(name.toLowerCase());
				if (bitmap != null) {
					icon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, ProjectUtil.scaleToDensity(60f), ProjectUtil.scaleToDensity(60f), true));
					icon.setVisibility(View.VISIBLE);
				} else {
					icon.setVisibility(View.INVISIBLE);
				}
				dialog.dismiss();
				// US or a null code restores the empty address field and the mic button and hides
				// the spinner and search button.
				if (country == null || "US".equals(country)) {
					TextView addressField = (TextView) findViewById(R.id.addressField);
					addressField.setText("");
					addressField.setVisibility(View.VISIBLE);
					findViewById(R.id.citySpinner).setVisibility(View.GONE);
					findViewById(R.id.search).setVisibility(View.GONE);
					findViewById(R.id.voiceReco).setVisibility(View.VISIBLE);
					return;
				}
				ProvinceStateList state = countries.get(which).getProvinceStateList();
				// This runs while province still holds the previous country's province key, so it
				// must come before the reassignment below; otherwise the old province value would
				// stay in formParams.
				formParams.remove(province);
				formParams.remove("city");
				province = state != null ? state.getName() : null;
				// When the country has no provinces, this call clears the spinner's adapter and
				// the city dialog opens instead.
				showProvinceDialog(state);
				if (state == null)
					showCityDialog(countries.get(which).getCityList());
				findViewById(R.id.addressField).setVisibility(View.GONE);
				View citySpinner = findViewById(R.id.citySpinner);
				citySpinner.setVisibility(View.VISIBLE);
				// The tag lets a later spinner touch reopen the province (or city) dialog for this country.
				citySpinner.setTag(state != null ? state : countries.get(which).getCityList());
				findViewById(R.id.search).setVisibility(View.VISIBLE);
				findViewById(R.id.voiceReco).setVisibility(View.GONE);
				Log.i(tag, "Provience code:" + province);
			}
		});

		builder.create().show();
	}

	/**
	 * A null city list shows nothing. The dialog and the spinner share one filterable adapter
	 * whose position 0 is a "select city" placeholder, so a position clicked in the dialog is also
	 * a valid spinner position.
	 */
	protected void showCityDialog(final List<String> cityList) {
		if (cityList == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		View view = View.inflate(this, R.layout.city_list_dialague, null);
		ListView listView = (ListView) view.findViewById(R.id.list);
		view.findViewById(R.id.list).setBackgroundColor(branding.getBackgroundColor());
		TextView searchBox = (TextView) view.findViewById(R.id.searchBox);
		searchBox.setHintTextColor(branding.getTextColor());
		// The title bar uses a fixed grey, not a branding colour.
		view.findViewById(R.id.titleLayout).setBackgroundColor(0xff9e9e9e);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setTextColor(branding.getTitleColor());
		title.setTypeface(null, Typeface.BOLD);

		// The copy lets the placeholder be inserted without changing cityList, which is kept as
		// the spinner tag below.
		List<String> listItems = new ArrayList<String>(cityList);
		listItems.add(0, getString(R.string.select_city));
		final CityAdapter adapter = new CityAdapter(this, listItems);
		EditText filterField = (EditText) view.findViewById(R.id.searchBox);
		filterField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The typed text is upper-cased before filtering; how it matches depends on
				// CityAdapter's filter.
				adapter.getFilter().filter(s.toString().toUpperCase());

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		filterField.setSingleLine();
		filterField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final Spinner citySpinner = (Spinner) findViewById(R.id.citySpinner);

		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				citySpinner.setEnabled(true);
			}
		});
		citySpinner.setAdapter(adapter);
		// The tag keeps the list without the placeholder, so the next spinner touch reopens this
		// dialog with the same cities.
		citySpinner.setTag(cityList);
		listView.setAdapter(adapter);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				// Because the spinner shares the adapter, it sees the same filtered items, so the
				// clicked position selects the matching city. Choosing the placeholder writes no
				// city.
				citySpinner.setSelection(position);
				String selectedCity = citySpinner.getSelectedItem().toString();
				if (!getString(R.string.select_city).equals(selectedCity)) {
					formParams.put("city", citySpinner.getSelectedItem().toString());
				}
			}
		});
		dialog.show();
		// Clearing these flags after show() lets the search box in the dialog take focus and bring
		// up the keyboard, which the next line forces visible.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Handle the action when the user click on it.
	 * 
	 * @param view
	 *            the view for the menu.
	 */
	public void handleAction(View view) {
		// The view's tag is expected to be a MenuItem; the grid adapter sets it on an icon only
		// after the icon's image has loaded.
		MenuItem item = (MenuItem) view.getTag();
		onMenuItemClicked(item);
	}

	/**
	 * Each adapter position is one page of itemsPerPage cells taken from a flat list of the menu's
	 * leaf items.
	 */
	public class MenuGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<MenuItem> menuItems;
		private Set<Integer> selectedPositions = null;
		Bitmap placeholder = null;

		public MenuGridAdapter(Context context, Menu menu) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			selectedPositions = new HashSet<Integer>();
			menuItems = flattenMenuItems(menu.getMenuItems());
			// A square copy of the downloading bitmap, sized to the list width.
			placeholder = Bitmap.createScaledBitmap(ProjectUtil.downloadingBitmap, ProjectUtil.getListWidth(), ProjectUtil.getListWidth(), false);

		}

		/**
		 * Recursive: MENU_GROUP items are dropped together with any children, items without a
		 * submenu are kept, and items with a submenu are replaced by that submenu's flattened
		 * items. For example, [A, B{C, D}, G(group)] becomes [A, C, D].
		 */
		private List<MenuItem> flattenMenuItems(List<MenuItem> menuItemList) {
			List<MenuItem> items = new ArrayList<MenuItem>();
			for (MenuItem item : menuItemList) {
				if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
					continue;
				}
				Menu menu = item.getMenu();
				if (menu == null) {
					items.add(item);
					continue;
				}
				items.addAll(flattenMenuItems(menu.getMenuItems()));

			}
			return items;
		}

		@Override
		public int getCount() {
			// Number of pages needed to show all items
			int count = menuItems.size();
			// Ceiling division: 10 items with 9 per page gives 1 + 1 = 2 pages, and 0 items gives
			// 0 pages.
			count = count / itemsPerPage + (((count % itemsPerPage) > 0) ? 1 : 0);
			return count;
		}

		@Override
		public Object getItem(int position) {
			// No item object is exposed; getView reads menuItems directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				v = inflater.inflate(gridLayoutId, null);
			} else {
				v = convertView;
			}
			ViewGroup table = (ViewGroup) v.findViewById(R.id.table);
			int tableCount = table.getChildCount();
			for (int d = 0; d < tableCount; d++) {
				// Each table child wraps a row group, and that row's cells are its children.
				ViewGroup row = (ViewGroup) ((ViewGroup) table.getChildAt(d)).getChildAt(0);
				int rowCount = row.getChildCount();
				for (int i = 0; i < rowCount; i++) {

					final ImageView imageView = (ImageView) row.getChildAt(i).findViewById(R.id.imageView);
					// Set the size according to width of the screen
					int w = ProjectUtil.screenWidth / 4;
					imageView.getLayoutParams().width = w;
					imageView.getLayoutParams().height = w;
					final View progress = row.getChildAt(i).findViewById(R.id.progressBarLayout);
					// For example, page 1, row 2, cell 0 with 3 cells per row gives 2*3+0+1*9 =
					// 15.
					final int index = d * rowCount + i + position * itemsPerPage;
					if (index < menuItems.size()) {
						final MenuItem menuItem = menuItems.get(index);
						Image image = menuItem != null ? menuItem.getIcon() : null;
						// The icon stays hidden until its load succeeds, while the progress layout
						// shows.
						imageView.setVisibility(View.INVISIBLE);
						if (image != null) {
							// Glide loads the sized URL with full disk caching and the app icon as
							// placeholder; the listener swaps the progress indicator for the
							// image, or hides both on failure.
							String url = image.getImageURLWithHeightAndWidth();
							progress.setVisibility(View.VISIBLE);
							if (ProjectUtil.urlLogEnabled) {
								Log.i("URL", url);
							}
							((RequestBuilder) ((RequestBuilder) HomeScreen1.this.imageLoader.load(url).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
									.placeholder(R.drawable.icon))
									.listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
								@Override
								public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
									progress.setVisibility(View.GONE);
									imageView.setVisibility(View.GONE);
									// Returning false leaves Glide's default handling in place
									// after the visibility change.
									return false;
								}

								@Override
								public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
										com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
									imageView.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
									// The tag is set only on a successful load, so handleAction on
									// an icon that has not loaded gets no MenuItem.
									imageView.setTag(menuItem);
									return false;
								}
							}).into(imageView);

						} else {
							progress.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);
						}
					} else {
						// Reduce the cell width of the empty cells on the last page.
						imageView.getLayoutParams().width = ProjectUtil.screenWidth / rowCount - ProjectUtil.scaleToDensity(10f);
						imageView.setVisibility(View.INVISIBLE);
						progress.setVisibility(View.GONE);

					}
				}
			}
			return v;
		}

	}

	/**
	 * Applies branding colours, loads the header image, then makes sure currentMenu is usable
	 * before building the search bar and the grid.
	 */
	public void buildHomeScreen() {
		branding = SearchApi.getBranding();
		ViewGroup main = (ViewGroup) findViewById(R.id.screen);
		if (branding != null) {
			main.setBackgroundColor(branding.getBackgroundColor());
			BrandingInfo info = branding.getBrandingInfo();
			// With branding info, its colour strings are parsed; without it, the branding object's
			// own colours are used.
			findViewById(R.id.iconMenuLayout).setBackgroundColor(info != null ? Color.parseColor(info.getGridBackgroundColor()) : branding.getGridColor());
			findViewById(R.id.searchBarLayout).setBackgroundColor(info != null ? Color.parseColor(info.getMenuBackgroundColor()) : branding.getBackgroundColor());
		}
		// Show the header image
		loadHeaderImage();
		// check if we were able to load the menus
		if (currentMenu == null && service == null) {
			// show dialog saying something went wrong
			ProjectUtil.showErrorDialog(getString(R.string.general_exception_error), this, false);
			return;
		}
		if (currentMenu == null && service != null) {
			Response response = service.getLastResponse();
			MainMenu m = response != null ? response.getMainMenu() : null;
			currentMenu = m != null ? m.getMenu() : null;
			// May reorganize the menu according to the screen size and number
			// of widget
			if (currentMenu != null && currentMenu.getMenuType() == 1) {
				ProjectUtil.reorganizeMenu(currentMenu);
			} else if (currentMenu == null || currentMenu.getMenuType() != 0) {
				openErrorScreen(getString(R.string.session_error), ProjectUtil.getLoginClassName(getApplicationContext()));
				return;
			}
		}

		// If international Application Show the country list
		setupSearchBar((ViewGroup) findViewById(R.id.searchBarLayout));
		// Reached only with a usable currentMenu.
		showMenuGrid();
	}

	/**
	 * The page indicator is shown and attached only when the grid has more than one page.
	 */
	public void showMenuGrid() {
		ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		BaseAdapter adapter = new MenuGridAdapter(this, currentMenu);
		viewFlow.setAdapter(adapter, 0);
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		if (adapter.getCount() > 1) {
			indic.setVisibility(View.VISIBLE);
			viewFlow.setFlowIndicator(indic);
		} else {
			indic.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing until refineSettings is loaded. It picks the FOR_SALE country list (else the
	 * first list) the same way the search bar lookup does, and installs the spinner touch listener
	 * before opening the country dialog.
	 */
	protected void showCountryPicker() {
		resources = this.getResources();

		if (refineSettings != null) {
			// Ask user for the country and province.
			List<CountryList> countryLists = refineSettings.getCountryList();
			CountryList countryObject = null;
			if (countryLists != null && countryLists.size() > 0) {
				countryObject = countryLists.get(0);
			}
			for (CountryList cl : countryLists != null ? countryLists : new ArrayList<CountryList>()) {
				if ("FOR_SALE".equalsIgnoreCase(cl.getApplicationType())) {
					countryObject = cl;
					break;
				}
			}
			List<Country> countryList = countryObject != null ? countryObject.getCountryList() : null;
			if (countryList == null) {
				return;
			}

			View citySpinner = findViewById(R.id.citySpinner);
			citySpinner.setOnTouchListener(new SpinnerTouchListener());
			// The title joins "Select " with the list's label.
			showCountryDialog("Select " + countryObject.getLabel(), countryObject);
		}
	}

	/**
	 * On ACTION_DOWN it reopens the dialog matching the spinner's tag and consumes the touch, so
	 * the spinner's own dropdown does not open: a province list, a city list, or, with no tag, the
	 * whole country flow. Other events are not consumed.
	 */
	public class SpinnerTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Object obj = v.getTag();
				if (obj instanceof ProvinceStateList) {
					// Show Prov dialog
					showProvinceDialog((ProvinceStateList) obj);
					return true;
				} else if (obj instanceof List) {
					// show city dialog
					showCityDialog((List) obj);
					return true;
				} else if (obj == null) {
					onCountryClick(null);
					return true;
				} else {
					// Shouldn't happen
					Log.i(tag, "Un expected Data " + obj);
				}
			}
			return false;
		}
	}

	/**
	 * The load step fetches refine settings only when none are cached. The next step shows the
	 * response's error message, or a generic error when there is no response or no settings, and
	 * otherwise stores the settings statically and opens the country picker.
	 */
	public void onCountryClick(View v) {
		SearchBase searchBase = new SearchBase(this, 1, getString(R.string.loading_countries), false) {
			Response response = null;

			@Override
			protected void performSearch() {
				if (AppActivity.refineSettings == null) {
					com.lorranix.android.xml.Error err = response != null ? response.getError() : null;
					if (err != null) {
						ProjectUtil.showErrorDialog(err.getErrorMessage(), HomeScreen1.this, false);
						return;
					}
					// err is null by this point, so only a missing response reaches the generic
					// error here.
					if (response == null || err != null) {
						ProjectUtil.showErrorDialog(HomeScreen1.this.getString(R.string.general_exception_error), HomeScreen1.this, false);
						return;
					}
					AppActivity.refineSettings = response.getRefineSettings();
					if (AppActivity.refineSettings == null) {
						ProjectUtil.showErrorDialog(HomeScreen1.this.getString(R.string.general_exception_error), HomeScreen1.this, false);
						return;
					}
				}
				HomeScreen1.this.showCountryPicker();
			}

			@Override
			protected void performLoad() {
				if (AppActivity.refineSettings == null) {
					response = HomeScreen1.this.service.fetchRefineSettings(null);
				}
			}
		};
		searchBase.start();
	}

	/**
	 * Reads the flag from assets under "flags/", closing the stream in finally. A missing asset is
	 * an IOException and yields null, and decodeStream can also return null.
	 */
	private Bitmap loadFlagBitmap(String name) {
		AssetManager mgr = this.getAssets();
		try {
			InputStream ins = mgr.open("flags/" + name);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(ins);
				return bitmap;
			} finally {
				ins.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		// Keeps the latest fix for the location-based country lookup.
		this.location = location;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Item ids are 1 for Exit and 2 for Settings; the order values put Settings before Exit.
		menu.add(0, 1, 2, "Exit").setIcon(R.drawable.exit);
		menu.add(0, 2, 1, "Settings").setIcon(R.drawable.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case 2:
			Logger.log("Settings Selected");
			Intent launchIntent = new Intent();
			// The settings screen is launched by its class name string.
			launchIntent.setClassName(this, "com.lorranix.android.login.SettingsActivity");
			startActivity(launchIntent);
			return true;
		case 1:
			Logger.log("App Exit");
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// For the suggester's result, the suggested address's display text takes precedence over
		// the raw input; if either is present, the field is filled and the search is submitted at
		// once. Other request codes go to the superclass.
		if (requestCode == 250) {
			if (resultCode == RESULT_OK) {
				address = data.getParcelableExtra("suggestion_address");
				String inputAddress = data.getStringExtra("input_address");
				View addressField = findViewById(R.id.searchBarLayout).findViewById(R.id.addressField);
				if (addressField != null && addressField instanceof EditText) {
					if (address != null) {
						inputAddress = address.getDisplayText();
					}
					if (inputAddress != null) {
						((EditText) addressField).setText(inputAddress);
						onSearchSubmitted();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
