/*
 * Shows an area statistics menu as a list and opens its entries. The first screen parses a
 * built-in XML menu into the static currentMenu: an overview group and a schools group, or the
 * schools group alone when AREA_MENU_TYPE is non-zero. Tapping a group with items points
 * currentMenu at the submenu and starts another GroupMenu, whose onCreate picks it up. Tapping a
 * WEB_VIEW item opens the search web view on the base URL, the item path and the current search
 * address. onStop and onDestroy clear currentMenu unless the screen is being recreated, so the
 * next plain start builds the built-in menu again.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.RatingManager;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupMenu extends BaseActivity2 implements AdapterView.OnItemClickListener {
	/**
	 * Menu the next onCreate shows; null makes onCreate build the built-in menu. openMenuItem sets
	 * it for a child screen, and onStop and onDestroy clear or restore it.
	 */
	private static Menu currentMenu;
	/** The menu this screen shows, handed to its own next instance when the screen is recreated. */
	private Menu shownMenu;
	/**
	 * Current theme from SearchApi; onCreate stops before building the list when it is null.
	 */
	private AppConfig2 theme = null;
	/**
	 * Only tested for null in onStart, to decide whether to refresh theme.
	 */
	protected SearchApi appManager;

	@Override
	public void onCreate(Bundle bundle) {

		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When this returns true the screen sets up nothing further, not even its layout.
		if (ProjectUtil.restartLoginIfKilled(this))
            return;
        setContentView(AppResources.LayoutIds.home_screen);
        appManager = SearchApi.peekInstance();        
        theme = SearchApi.getCurrentTheme();		

        if(null == theme)
			return;

        RelativeLayout layoutMain = (RelativeLayout) findViewById(AppResources.Ids.homeScreenLayout);
        // 0, also the default when the extra is absent, selects the full built-in menu; any other
        // value selects schools only.
        int areaMenuType = getIntent().getIntExtra("AREA_MENU_TYPE", 0);
        layoutMain.setBackgroundColor(theme.getBackgroundColor());
        setupHeader();
		
		// A submenu handed over by openMenuItem is shown as is; the built-in XML is parsed only
		// when nothing was handed over.
		if (currentMenu == null ) {
			
			String xml;
			
			if (areaMenuType == 0) {
				
				// "&amp;" parses to "&", so a webView value ends in "?" or "&". For example
				// "Schools.jsp?level=Elementary&" can take the location query appended directly in
				// openWebViewItem.
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> "+
						"<response xmlns=\"http://www.homes-app.example/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.homes-app.example/sa sa.xsd \">"+
						"<mainMenu>"+
						"<menu>"+
						"<menuItem>"+
						"<menuId>1</menuId>"+
						"<name>Area Overview</name>"+
						"<shortName>Overview</shortName>"+
						"<type>MENU_GROUP</type>"+
						"<menu>"+
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Population</name>"+
						"<shortName>Population</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>StatsPopulation.jsp?</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Annual Income</name>"+
						"<shortName>Annual Income</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>StatsIncome.jsp?</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Ethnicity</name>"+
						"<shortName>Ethnicity</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>StatsEthnicity.jsp?</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Recently Sold Homes</name>"+
						"<shortName>Recently Sold Homes</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>StatsSoldHomes.jsp?</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Education</name>"+
						"<shortName>Education</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>StatsEducation.jsp?</webView>"+
						"</menuItem>"+
						"</menu>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>1</menuId>"+
						"<name>Area Schools</name>"+
						"<shortName>Area Schools</shortName>"+
						"<type>MENU_GROUP</type>"+
						"<menu>"+
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Elementary Schools</name>"+
						"<shortName>Elementary Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=Elementary&amp;</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Middle Schools</name>"+
						"<shortName>Middle Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=Junior High&amp;</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>High Schools</name>"+
						"<shortName>High Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=High School&amp;</webView>"+
						"</menuItem>"+
						"</menu>"+
						" </menuItem>"+
						"</menu>"+
						"</mainMenu>"+
						"</response>";
				
			} else {
				
				// Only the Area Schools group, identical to the second group of the full menu.
				xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?> "+
						"<response xmlns=\"http://www.homes-app.example/sa\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.homes-app.example/sa sa.xsd \">"+
						"<mainMenu>"+
						"<menu>"+
						"<menuItem>"+
						"<menuId>1</menuId>"+
						"<name>Area Schools</name>"+
						"<shortName>Area Schools</shortName>"+
						"<type>MENU_GROUP</type>"+
						"<menu>"+
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Elementary Schools</name>"+
						"<shortName>Elementary Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=Elementary&amp;</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>Middle Schools</name>"+
						"<shortName>Middle Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=Junior High&amp;</webView>"+
						"</menuItem>"+
						
						"<menuItem>"+
						"<menuId>2</menuId>"+
						"<name>High Schools</name>"+
						"<shortName>High Schools</shortName>"+
						"<type>WEB_VIEW</type>"+
						"<webView>Schools.jsp?level=High School&amp;</webView>"+
						"</menuItem>"+
						"</menu>"+
						" </menuItem>"+
						"</menu>"+
						"</mainMenu>"+
						"</response>";
			}
			
			MainMenu menu = null;
			
			// A failed parse or a response without mainMenu leaves currentMenu null. The check
			// below turns that into an error dialog that closes the screen.
			Response r = ProjectUtil.parseResponseXml(xml);
			if (r != null)
				menu = r.getMainMenu();
				
			currentMenu = menu != null ? menu.getMenu() : null;				
			
		}
		if(currentMenu == null){
			showErrorDialog(getString(AppResources.Strings.general_exception_error),true);
			return;
		}

		// Type 1 menus are flattened once, so group headers and their entries share one list; see
		// reorganizeMenu.
		if (currentMenu.getMenuType()==1) reorganizeMenu(currentMenu);	
		// Kept per instance so onStop and onDestroy can give this menu back to a recreated screen.
		shownMenu = currentMenu;
		
		RelativeLayout.LayoutParams noTabFullScreenLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ListView lv = (ListView) findViewById(AppResources.Ids.listView);
		MenuAdapter ma = new MenuAdapter(this, currentMenu);
		lv.setAdapter(ma);
		lv.setOnItemClickListener(this);
		lv.setPadding(1, 1, 1, 1);
		// A zero cache color hint keeps the list from drawing a solid color behind rows while
		// scrolling.
		lv.setCacheColorHint(0);
				
        //setting menu color start
        int menuColor = Color.parseColor("#202F87");
        ColorDrawable d = null;
        String phonemenuColor = null;
        String gridBorderColor = null;
        
		if(theme!=null){
			BrandingInfo brandingInfo = theme.getBrandingInfo();
			if(brandingInfo!=null){
				phonemenuColor = brandingInfo.getMenuBackgroundColor();
				gridBorderColor = brandingInfo.getGridBorderColor();
			}
			if (phonemenuColor != null) {
				menuColor = Color.parseColor(phonemenuColor);
			}
			// Only a non-blank border color gets a 2 px divider; otherwise the default divider
			// stays.
			if(gridBorderColor!=null && gridBorderColor.trim().length() > 0){
				d = new ColorDrawable(Color.parseColor(gridBorderColor));
			}
			if (d != null) {
				lv.setDivider(d);
				lv.setDividerHeight(2);
			}
		}
        //end of setting menu color
		lv.setBackgroundColor(menuColor);

		lv.setLayoutParams(noTabFullScreenLP);
	}
	// gets called every time the user presses the menu button
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		
		// Returning false while a search runs shows no options menu at all.
		if(SearchBase.searchRunning) { return false; }
		
		boolean isC21 = Boolean.parseBoolean(getString(AppResources.Strings.is_c21_build));
		 if(isC21){
		    	// Item ids 1 and 2 are the cases handleMenuOption switches on.
		    	android.view.MenuItem mItem = menu.add(0, 1, 1,"Area");
		    	mItem.setIcon(AppResources.Drawables.area);

		    	int flag = RatingManager.getLoginCount(this);
		    	 // The toast prompt appears only while the stored login count is under 3.
		    	 if (flag < 3){
		 	    	 String toastPrompt =  getResources().getString(AppResources.Strings.area_toast_prompt);
		 		    Toast toast2 = Toast.makeText(this, toastPrompt, Toast.LENGTH_LONG);
		 		   toast2.setGravity(Gravity.CENTER, 0, 0);
		 		   toast2.show();
		 		   
		 	    }
		     }

		android.view.MenuItem mainMenu = menu.add(0, 2, 2, "Home");
		mainMenu.setIcon(AppResources.Drawables.menu_home);
		return true;
	}
	// gets called every time a menu item is touched
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem mt) {
		return handleMenuOption(mt.getItemId());
	}

    /**
     * Handles option ids 1 (Area) and 2 (Home). Other ids return false, leaving them to the
     * framework.
     */
    private boolean handleMenuOption(int optionId) {
        switch (optionId) {
            case 1:
                // The search type is set before it is read back for openStatsSearch.
                ProjectUtil.setSearchTypeFromName("STATS");
                ProjectUtil.openStatsSearch(GroupMenu.this, ProjectUtil.getSearchType(), 0);
                return true;
            case 2:
                ProjectUtil.launchHome(GroupMenu.this);
                return true;
            default:
                return false;
        }
	}
	/**
	 * Lists the menu items in order; each row carries its MenuItem as a tag that onItemClick reads
	 * back.
	 */
	private static class MenuAdapter extends BaseAdapter {
		private Menu menu;
		private Context context;
		public MenuAdapter(Context context, Menu menu) {
			this.context = context;
			this.menu = menu;
		}
		public int getCount() {
			return menu.getMenuItems().size();
		}
		public Object getItem(int position) {
			return menu.getMenuItems().get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is built on every call; convertView is not reused.
			LinearLayout ll = new LinearLayout(context);
			TextView tv = new TextView(context);
			ImageView iv = new ImageView(context);
			
			ll.setGravity(Gravity.CENTER_VERTICAL);
			iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			iv.setPadding(10, 0, 0, 0);
			
			MenuItem item = menu.getMenuItems().get(position);
			tv.setText(item.getName());
			if (item != null)
				item.getImage();
				
			ll.setBackgroundColor(DataProvider.getCallback().getBackgroundColor());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setWidth(420);
			tv.setPadding(10, 11, 0, 11);
			tv.setTextSize(25);
			tv.setTextColor(DataProvider.getCallback().getTextColor());

			// Group rows become header rows: gradient background, 18 sp bold text in a 24 px tall
			// view aligned to the bottom, and the brand menu text color when branding exists.
			if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
				ll.setBackgroundResource(AppResources.Drawables.gradient);

				tv.setClickable(false);
				tv.setFocusable(false);
				tv.setFocusableInTouchMode(false);
				tv.setTextSize(18);
				BrandingInfo brandingInfo = DataProvider.getCallback().getBrandingInfo();
				if (brandingInfo != null) tv.setTextColor(Color.parseColor(brandingInfo.getMenuTextColor()));
				tv.setPadding(10, 0, 0, 0);
				tv.setGravity(Gravity.BOTTOM);
				tv.setHeight(24);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}

			ll.addView(tv);
			
			// onItemClick depends on this tag rather than on the row position.
			ll.setTag(item);
			
			return ll;
		}
	}
	public void onItemClick(AdapterView<?> av, View view, int arg2, long arg3) {		
		// The tag set in getView supplies the item, so the list order after reorganizeMenu needs
		// no index mapping.
		openMenuItem((MenuItem)view.getTag());		
	}		
	// Moves the sub menu items of each top menu item up into the top menu,
	// right after their (now menu-less) parent item.
	private void reorganizeMenu(Menu menu) {
		Iterator<MenuItem> menuIter = null;
		MenuItem menuitem = null;
		Menu menuSub = null;
		List<MenuItem> submenuitems = null;
		Iterator<MenuItem> submenuIter = null;
		List<MenuItem> newMenuItems = new ArrayList<MenuItem>();
		
		// only a type 1 menu is reorganized, and only once
		if (menu.getMenuType()!=1 || menu.isReorganizeDone()) return;
		
		menuIter = menu.getMenuItems().iterator();
		while (menuIter.hasNext()) {
			menuitem = menuIter.next();
			menuSub = menuitem.getMenu();
			// With its submenu cleared, openMenuItem treats the former group as a leaf, which
			// openWebViewItem ignores because its type is not WEB_VIEW.
			menuitem.setMenu(null);
			newMenuItems.add(menuitem);
			
			submenuitems = menuSub != null ? menuSub.getMenuItems() : null;
			submenuIter =  submenuitems != null ? submenuitems.iterator() : null;
			
			if (submenuIter != null)
			{
				while (submenuIter.hasNext())
				{
					menuitem = submenuIter.next();
					newMenuItems.add(menuitem);
				}
			}
		}
		// For example, Overview with five stats entries and Schools with three entries become one
		// flat list of 10 rows. A menu with no items keeps its list.
		if (newMenuItems.size() > 0) {
			menu.setMenuItems(newMenuItems);
		}
		// The done flag stops a second flattening when the same Menu object is shown again.
		menu.setReorganizeDone(true);
	}	
	private void openMenuItem(MenuItem menuItem)
	{    	
    	Menu newMenu = menuItem.getMenu();
		// A submenu needs at least one item to open as a new screen; otherwise the item goes to
		// openWebViewItem.
		if (newMenu != null && newMenu.getMenuItems().size() > 0) {
	    	Intent i = new Intent();
	    	i.setClass(this, GroupMenu.class);
	    	startActivity(i);
	    	// Assigning after startActivity still works. The new screen's onCreate runs only after
	    	// this click handler returns, and this screen's onStop, which clears the field, comes
	    	// after that onCreate.
	    	currentMenu = newMenu;
		} else {
			openWebViewItem(menuItem);
		}
	}
	private void openWebViewItem(MenuItem menuItem)
	{    	
    	String currentMenuType = menuItem.getMenuType();
    	String currentMenuName = menuItem.getName();
    	int type = getMenuTypeCode(currentMenuType);    	
    	Analytics.logEvent("01-Area Stats", "Selected", currentMenuName);
    	
		// Only WEB_VIEW items (code 3) do anything; other types, including flattened group
		// headers, are ignored.
		if (type==3)
		{
			String url = menuItem.getWebView();
			// The item path ends in ? or &, so the address query appended below forms a valid
			// query string.
			url = DataProvider.baseUrl + url;
			
    		// The title is built from city, state and zip. For example, Austin, TX and 78701 give
    		// "Austin,TX 78701"; empty parts are left out.
    		String s1 = "";
    		String cityName = ProjectUtil.searchAddress.getCity();
    		if(cityName != null && !"".equals(cityName))
    		{
    			s1 += cityName+",";
    		}
    		
    		String StateCode = ProjectUtil.searchAddress.getState();
    		if(StateCode != null && !"".equals(StateCode))
    		{
    			s1 += StateCode;
    		}
    		
    		String CountyName = ProjectUtil.searchAddress.getZip();
    		if(CountyName != null && !"".equals(CountyName))
    		{
    			s1 += " "+CountyName;
    		}
    			
    		StringBuffer start = url != null ? new StringBuffer(url) : new StringBuffer();

    		if (start.length() > 0) {
	    		// append location url to start
	    		start.append(ProjectUtil.searchAddress.toURLString());
    		} else {
    			// false keeps this screen open after the dialog is dismissed.
    			showErrorDialog(getString(AppResources.Strings.general_exception_error), false);
    			return;
    		}
    		
	    	Intent i = new Intent();
	    	i.setClassName(this, ProjectUtil.getSearchWebViewClass());
	    	// The whole URL is escaped; school level values such as Junior High contain spaces.
	    	i.putExtra("url", ProjectUtil.escapeUrl(start.toString()));
	    	i.putExtra("popup", "true");
	    	i.putExtra("area", true);
	    	i.putExtra("title", s1);
	    	startActivity(i);
		}
	}	
	/**
	 * Case-insensitive mapping of menu type names; null or unknown names give 0. Only code 3 is
	 * acted on in this class.
	 */
	private int getMenuTypeCode(String menuType) {	
		 if ("GPS_SEARCH".equalsIgnoreCase(menuType)) return 1;
		 if ("ADVANCED_SEARCH".equalsIgnoreCase(menuType)) return 2;
		 if ("WEB_VIEW".equalsIgnoreCase(menuType)) return 3;
		 if ("FAVORITES".equalsIgnoreCase(menuType)) return 4;
		 if ("CALL".equalsIgnoreCase(menuType)) return 5;
		 if ("SETTINGS".equalsIgnoreCase(menuType)) return 6;
		 if ("MAP_SEARCH".equalsIgnoreCase(menuType)) return 7;
		 if ("ADDRESS_SEARCH".equalsIgnoreCase(menuType)) return 8;
		 if ("COMMUNITY_SEARCH".equalsIgnoreCase(menuType)) return 9;
		 if ("ZIP_SEARCH".equalsIgnoreCase(menuType)) return 10;
		 if ("LISTING_NUMBER_SEARCH".equalsIgnoreCase(menuType)) return 11;
		 if ("HOT_PICKS".equalsIgnoreCase(menuType)) return 12;
		 if ("FEEDBACK".equalsIgnoreCase(menuType)) return 13;
		
		 return 0;
	}
    /**
     * The header bar and the theme are both optional; without either, the header keeps its layout
     * defaults.
     */
    protected void setupHeader(){
        ViewGroup header = (ViewGroup)findViewById(AppResources.Ids.HeaderBar);
        if(null == header)
            return;
        theme = SearchApi.getCurrentTheme();
        if(null == theme )
            return;
        header.setBackgroundColor(theme.getHeaderColor());
        BitmapDrawable d = new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), AppResources.Drawables.login_header));
        if(null != d) {
            ImageView iv = (ImageView)header.findViewById(AppResources.Ids.headerimage);
            iv.setImageDrawable(d);
        }
    }
    /**
     * Shows an error alert that cannot be cancelled. Its OK button closes the dialog and, when
     * displayInAlert is true, also finishes the activity, as onCreate asks for when there is no
     * menu to show.
     */
    protected void showErrorDialog(String msg, boolean displayInAlert){
        final boolean fDisplayInAlert = displayInAlert;
        final Context activity = this;

        android.content.DialogInterface.OnClickListener myClickListener = new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (fDisplayInAlert){
                    ((Activity)activity).finish();
                }
            }
        };

        AlertDialog.Builder dialog = new AlertDialog.Builder(this) ;
        dialog.setCancelable(false);

        dialog.setIcon(AppResources.Drawables.icon);
        dialog.setTitle(getString(AppResources.Strings.error_title));
        dialog.setMessage(msg);
        dialog.setNeutralButton(AppResources.Strings.btn_ok, myClickListener);

        AlertDialog alert = dialog.create();
        alert.show();
    }
    @Override
    public void onStart() {
		super.onStart();
		// The agent is built on each start and paired with the onEndSession call in onStop.
		new FlurryAgent.Builder().withContinueSessionMillis(1800000L).build(this, getString(AppResources.Strings.flurry_key)); //30 Minutes
		FlurryAgent.onStartSession(this);
		// The theme is refreshed only once onCreate has fetched the SearchApi instance.
		if(appManager != null)
			theme = SearchApi.getCurrentTheme();
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Clearing here means the next GroupMenu started without a handed-over submenu rebuilds
		// the built-in menu; a screen recreated for a configuration change gets its own menu back.
		currentMenu = isChangingConfigurations() ? shownMenu : null;
		finish();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.logMessage("LOW MEMORY CALLED");
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// Refreshes the theme field for later use; views styled in onCreate keep their colors.
		theme = SearchApi.getCurrentTheme();
	}
	@Override
	public void onStop()
	{
	   super.onStop();       
	   FlurryAgent.onEndSession(this);
	   // Same rule as in onDestroy, applied earlier: a parent screen clears the field here, after
	   // its child has already read it.
	   currentMenu = isChangingConfigurations() ? shownMenu : null;
	}
}
