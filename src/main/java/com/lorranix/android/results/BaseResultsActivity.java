/*
 * Provides the shared behaviour of the search result screens: onCreate picks up the current result
 * set, and toolbar buttons and the options menu route to contact, refine, sort, share and save
 * actions. Results come first from static fields of SearchResultsActivity, and otherwise from
 * intent extras plus a ValueStore lookup; subclasses render them in loadResults. Each share action
 * opens a bottom sheet of choices, then runs a SearchBase task whose performLoad fetches message
 * content from the SearchApi session and whose performSearch passes it to the target app. The
 * brand field, set in setupHeader, supplies the brand code that those tasks and saveSearch send.
 * Flurry analytics sessions start in onStart and end in onStop.
 */
package com.lorranix.android.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.results.enhancedui.SearchResultsActivity;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerConnector;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SortOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must implement loadResults and usually call setupHeader. Within this class only
 * setupHeader assigns brand, and pageName and viewMode are never assigned, so a subclass sets them
 * before the share, save, refine or sort actions read them.
 */
public abstract class BaseResultsActivity extends SearchActivity{

    /** Position of last selected view */
    protected int position;

    /**
     * Search id of the current results, or -1 when the static result set is absent. It becomes the
     * "searchtype" extra (default 0) when results are loaded from the intent instead.
     */
    protected int searchType;

    /** Current listings being displayed */
    protected SimpleListing searchResults = null;

    /**
     * Used as the event category for most Analytics.trackEvent calls here, so events fall under a
     * null category until a subclass sets it.
     */
    protected String pageName;

    /** Maximum # of results to request */
    protected int resultsPerPage = 10;
    /** Connection to server */
    protected SearchApi session = null;

    /** Used to load header images */
    protected RequestManager imageLoader;

    /**
     * Assigned only by setupHeader from the result set's source. The share tasks, saveSearch and
     * the header all dereference it.
     */
    protected AppConfig2 brand;

    /**
     * View mode passed to AdvancedSearch as "defaultView" and to startSearchWithView after
     * sorting, so a new search keeps the current presentation.
     */
    protected int viewMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before the relaunch check, so the activity is properly created even
        // when the method then returns early.
        super.onCreate(savedInstanceState);

        // When a relaunch is required, the method returns with every field at its default, so
        // loadResults is never called and searchResults stays null.
        if (ProjectUtil.isRelaunchRequired(this)) {
            return;
        }

        // The Android window feature request has to come before any content view is set, which
        // subclasses do later in their own onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The static fields of SearchResultsActivity take precedence; the intent extras below are
        // used only when no static result set is present.
        position = SearchResultsActivity.selectedIndex;
        searchResults = SearchResultsActivity.currentResults;
        searchType = searchResults != null ? searchResults.getSearchId() : -1;
        session = SearchApi.peekInstance();
        if (session == null) {
            session = SearchApi.getInstance(getApplicationContext());
        }
        // A resource value such as "20" gives 20 results per page, while a non-numeric value such
        // as "abc" raises NumberFormatException and falls back to 10.
        String rpp = getString(AppResources.Strings.results_per_page);
        try {
            resultsPerPage = Integer.parseInt(rpp);
        } catch (NumberFormatException ex) {
            resultsPerPage = 10;
        }
        // Fallback path: the caller stored the results in ValueStore and passed the lookup key as
        // the "chacheParam" extra, the same key name saveSearch uses when it launches SaveSearch.
        if (searchResults == null) {
            position = this.getIntent().getIntExtra("position", -1);
            searchType = this.getIntent().getIntExtra("searchtype",
                    0);
            String cacheParam = this.getIntent().getStringExtra(
                    "chacheParam");

            searchResults = (SimpleListing) ValueStore.getInstance().get(
                    cacheParam);

        }
        // The Glide request manager is tied to this activity's lifecycle, and setupHeader uses it
        // to load the brand header image.
        imageLoader = Glide.with(this);
        // loadResults runs only when a result set was found, so subclasses can assume
        // searchResults is non-null inside it.
        if (searchResults != null) {
            loadResults();
        }
    }

    /**
     * Loads the search results.
     */
    protected abstract void loadResults();

    /**
     * Share the specified listing item on Facebook.
     *

     * @param listing
     *            the detailedListing item to share
     */
    private void shareOnFacebook(final DetailedListing listing) {
        // Fetches a Facebook share message and link for the listing in a background task, then
        // posts them through ProjectUtil.
        Logger.log("Share Property:" + listing.getFullAddress()
                + " on Facebook");
        SearchBase task = new SearchBase(BaseResultsActivity.this, 1,
                getString(AppResources.Strings.fetch_info)) {

            // Filled by performLoad and read by performSearch. If the server returns no Response
            // it stays null and nothing is posted.
            Share share = null;

            @Override
            protected void performSearch() {
                if (share != null)
                    ProjectUtil.shareOnFacebook(BaseResultsActivity.this,
                            share.getMessage(), share.getUrl());
            }

            @Override
            protected void performLoad() {
                // Despite its name, getEmailListingBody is called with type "F" and the brand
                // code, and only the Share element of the response is used.
                Response r = session.getEmailListingBody(
                        listing.getListingId(), "F",
                        brand.getBrandCode());
                if (r != null) {
                    share = r.getShare();
                }
            }
        };
        // start2 launches the task, which shows the fetch_info message while it loads.
        task.start2();
    }

    /**
     * Share the specified listing item on Twitter.
     *

     * @param listing
     *            the detailedListing item to share
     */
    private void shareOnTwitter(final DetailedListing listing) {
        // Same flow as shareOnFacebook, but it asks getShareListingBody for type "T" and passes a
        // single message string to ProjectUtil.shareOnTwitter.
        Logger.log("Share Property:" + listing.getFullAddress()
                + " on Twitter");
        SearchBase task = new SearchBase(BaseResultsActivity.this, 1,
                getString(AppResources.Strings.fetch_info)) {

            String message = null;

            @Override
            protected void performSearch() {
                // A null message (no response) skips the tweet entirely.
                if (message != null)
                    ProjectUtil.shareOnTwitter(BaseResultsActivity.this, message);
            }

            @Override
            protected void performLoad() {
                Response r = session.getShareListingBody(
                        listing.getListingId(), "T",
                        brand.getBrandCode());
                if (r != null) {
                    message = r.getMessage();
                }

            }
        };

        task.start2();

    }

    /**
     * Opens dialog to select from share options.
     *
     * @param c
     *            calling activity.
     * @param brand
     *            current brand (for analytics).
     * @param listing
     *            listing to share
     */
    public void showShareDialog(final Activity c,
                                final AppConfig2 brand, final DetailedListing listing) {
        // The option list holds between two and four entries: email always, text only when the
        // device can send texts, and Facebook and Twitter unless the application type is
        // RECENTLY_SOLD. The c parameter is not read, and the brand parameter only supplies the
        // analytics summary; the share tasks read the brand field.
        List<PopupOption> options = new ArrayList<BaseResultsActivity.PopupOption>();
        final String summary = brand != null ? brand.getSummary() : null;
        new ProjectUtil();
        if (ProjectUtil.canSendText(getApplicationContext())) {
            options.add(new PopupOption(
                    getString(AppResources.Strings.text_message),
                    AppResources.Drawables.text_broker_v2));
        }
        options.add(new PopupOption(
                getString(AppResources.Strings.email_str), AppResources.Drawables.email_broker_v2));
        // The match on "RECENTLY_SOLD" ignores case, so "recently_sold" also hides the Facebook
        // and Twitter choices.
        if (!"RECENTLY_SOLD".equalsIgnoreCase(session.getApplicationType())) {
            options.add(new PopupOption(getString(
                    AppResources.Strings.facebook_str),
                    AppResources.Drawables.popup_facebook));

            options.add(new PopupOption(getString(
                    AppResources.Strings.twitter_str),
                    AppResources.Drawables.popup_twitter));
        }
        // The sheet reuses the contact title layout, which provides the title text, the option
        // list and the cancel button that are wired below.
        View view= View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
        ((TextView)view.findViewById(AppResources.Ids.titleMessage)).setText(AppResources.Strings.share_search);
        final BottomSheetDialog dialog=new BottomSheetDialog(this);
        ListView lv= view.findViewById(AppResources.Ids.contactOptions);

        lv.setAdapter(new ArrayAdapter<PopupOption>(this,
                AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates simple_image_text_item and fills textView1 with the
                // option's toString; that text is then replaced with the option's label.
                View view = super.getView(position, convertView,
                        parent);
                PopupOption opt = options.get(position);
                TextView textview = (TextView) view.findViewById(AppResources.Ids.textView1);
                ImageView imageView = (ImageView) view.findViewById(AppResources.Ids.imageView1);

                textview.setSingleLine();
                textview.setEllipsize(TextUtils.TruncateAt.END);

                textview.setText(opt.getLabel());
                imageView.setImageResource(opt.getIconRes());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                // The icon's left margin is a third of the screen width; on a 1080 px wide screen
                // it is 360 px, which pushes icon and label toward the middle of the row.
                lp.setMargins(ProjectUtil.screenWidth/3,0,0,0);

                return view;
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view,
                    int position, long id) {
                // The sheet closes before the share starts, so the progress UI of the share task
                // is not shown underneath it.
                dialog.cancel();
                // The chosen action is identified by comparing the row label with the localized
                // strings, so each label must stay distinct and match the strings used when the
                // options were built.
                String choice = options.get(position).getLabel();
                if (BaseResultsActivity.this
                        .getString(AppResources.Strings.text_message).equals(
                                choice)) {
                    // Each branch records three events: the per-page share event, a
                    // share-by-screen event, and, when the brand has a summary, a summary-keyed
                    // event.
                    Analytics.trackEvent(pageName, "Share",
                            "Text Message");
                    Analytics.trackEvent(
                            "01-Share by Screen", "Text",
                            pageName);
                    if (summary != null) {
                        Analytics
                                .trackEvent("01 - Share Summary Linked/Brand Apps",
                                        "Text", summary);
                    }
                    shareViaText(listing);
                } else if (BaseResultsActivity.this
                        .getString(AppResources.Strings.email_str).equals(
                                choice)) {
                    Analytics.trackEvent(pageName, "Share",
                            "Email");
                    Analytics.trackEvent(
                            "01-Share by Screen", "Email",
                            pageName);
                    if (summary != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Email", summary);
                    }
                    shareViaEmail(listing);
                } else if (BaseResultsActivity.this
                        .getString(AppResources.Strings.facebook_str).equals(
                                choice)) {
                    Analytics.trackEvent(pageName, "Share",
                            "Facebook");
                    Analytics
                            .trackEvent("01-Share by Screen", "Facebook",
                                    pageName);
                    if (summary != null) {
                        Analytics
                                .trackEvent("01 - Share Summary Linked/Brand Apps",
                                        "Facebook", summary);
                    }
                    shareOnFacebook(listing);
                } else if (BaseResultsActivity.this
                        .getString(AppResources.Strings.twitter_str).equals(
                                choice)) {
                    Analytics.trackEvent(pageName, "Share",
                            "Twitter");
                    Analytics.trackEvent(
                            "01-Share by Screen", "Twitter",
                            pageName);
                    if (summary != null) {
                        Analytics
                                .trackEvent("01 - Share Summary Linked/Brand Apps",
                                        "Twitter", summary);
                    }
                    shareOnTwitter(listing);
                }
            }
        });
        view.findViewById(AppResources.Ids.cancelContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // The content view must be set before BottomSheetBehavior.from is called, because the view
        // has no parent until the dialog wraps it.
        dialog.setContentView(view);
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // A 2000 px peek height means the collapsed sheet shows up to that much of its content, so
        // a short option list opens at full size.
        mBehavior.setPeekHeight(2000);
        dialog.show();
    }

    /**
     * Unlike the other share tasks, this one has no null check: the message starts empty, is
     * replaced by whatever getTextListingBody returns, and is always handed to
     * ProjectUtil.shareViaText.
     */
    void shareViaText(final DetailedListing listing) {
        Logger.log("Share Property:" + listing.getFullAddress()
                + " via Text");
        SearchBase task = new SearchBase(BaseResultsActivity.this, 1,
                getString(AppResources.Strings.fetch_info)) {

            private String message = "";

            @Override
            protected void performSearch() {
                ProjectUtil.shareViaText(
                        BaseResultsActivity.this, message);
            }

            @Override
            protected void performLoad() {
                // The sender info from ProjectUtil.getSenderInfo goes to the server along with the
                // listing id and brand code to build the text body.
                message = session.getTextListingBody(
                        listing.getListingId(),
                        ProjectUtil
                                .getSenderInfo(BaseResultsActivity.this),
                        brand.getBrandCode());
            }
        };

        task.start2();
    }

    /**
     * Shares (emails) the specified listing with a friend.

     * @param listing
     *            The listing that will be sent to the server
     */

    protected void shareViaEmail(final DetailedListing listing) {
        // Fetches recipient, subject and body from the server, then opens the system share chooser
        // through an ACTION_SEND intent.
        Logger.log("Share Property:" + listing.getFullAddress()
                + " via Email");
        SearchBase task = new SearchBase(BaseResultsActivity.this, 1,
                getString(AppResources.Strings.fetch_info)) {

            private Email email = null;

            @Override
            protected void performSearch() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("application/octet-stream");
                // When the server returned no Email, the intent is still launched, just without
                // recipient, text or subject extras.
                if (email != null) {
                    sendIntent.putExtra(Intent.EXTRA_EMAIL,
                            email.getTo());
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            email.getBody());
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            email.getSubject());

                }

                ProjectUtil.startIntent(BaseResultsActivity.this,
                        sendIntent, false);
            }

            @Override
            protected void performLoad() {
                // Calls getEmailListingFriend with the listing id and brand code; only the Email
                // element of the Response is kept.
                Response r = session.getEmailListingFriend(
                        listing.getListingId(),
                        brand.getBrandCode());
                if (r != null) {
                    email = r.getEmail();
                }
            }
        };
        task.start2();
    }

    /**
     * Opens modal dialog to display error.

     * @param error
     *            the error message to display
     * @param finish
     *            if true, the yes button starts a new search and the no
     *            button finishes the activity
     */
    protected void showErrorDialog(String error,
                                   final boolean finish) {
        // The neutral "yes" button starts a new search with resultsPerPage when finish is true.
        // When finish is false, both buttons just close the dialog.
        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finish) {
                    ProjectUtil.startSearch(BaseResultsActivity.this,
                            0, 9, resultsPerPage);
                }
            }
        };
        android.content.DialogInterface.OnClickListener listenerEx = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (finish) {
                    finish();
                }
            }
        };

        // A non-cancelable dialog cannot be dismissed with the back key, so the user has to pick
        // one of the two buttons.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setCancelable(false);
        alertDialog.setIcon(AppResources.Drawables.icon);
        String title = getString(AppResources.Strings.error_title);
        alertDialog.setTitle(title);
        alertDialog.setMessage(error);
        alertDialog.setNeutralButton(
                getString(AppResources.Strings.dialog_yes), listener);
        alertDialog.setNegativeButton(
                getString(AppResources.Strings.dialog_no), listenerEx);
        alertDialog.create().show();
    }

    /**
     * Called when a menu item is selected.
     */
    protected boolean handleMenuItem(int item) {
        // The ids match those assigned in onCreateOptionsMenu: 0 contact, 1 refine, 2 sort, 3
        // share, 4 save. Any other id returns false, so the item is not consumed.
        switch (item) {

            case 0:
                contactRealtor(position);
                return true;
            case 1:
                refineSearch();
                return true;
            case 2:
                sortResults();
                return true;
            case 3:
                shareResults(position);
                return true;
            case 4:
                saveSearch();
                return true;
        }
        return false;
    }

    /**
     * Contacts the realtor for the selected property.
     * @param position
     */

    protected void contactRealtor(int position) {
        Logger.log("Contact Realtor");

        // The Contact event is tracked before the null check, so it is recorded even when there
        // are no results to contact about.
        Analytics.trackEvent(this.pageName, "Selected", "Contact");
        if (searchResults == null) {
            return;
        }
        // Use the selected listing.
        if (position <= -1) {
            position = 0;
        }
        // The listing at the clamped position is sent to contactAgent along with the result set's
        // source config and the "SR" tag.
        Listing listing = searchResults.getChild(position);

        ProjectUtil.contactAgent(this,
                searchResults.getSource(), listing, "SR");
    }

    /**
     * For a single listing, shares the listing.

     * @param listing
     *            the listing to share
     */
    public void shareItem(Listing listing) {
        // A DetailedListing is shared directly, a PagedListing shares its first child, and any
        // other listing type is silently ignored.
        if (listing instanceof DetailedListing) {
            DetailedListing dl = (DetailedListing) listing;
            if (dl != null) {
                Analytics.trackEvent(this.pageName, "Selected",
                        "Share");
                showShareDialog(this, dl.getSource(), dl);
            }
        } else if (listing instanceof PagedListing) {
            listing = listing.getChild(0);
            DetailedListing dl = (DetailedListing) listing;
            if (dl != null) {
                Analytics.trackEvent(this.pageName, "Selected", "Share");
                showShareDialog(this, dl.getSource(), dl);
            }
        }
    }

    /**
     * Shares the results.

     * @param position
     *            position of the listing to share
     */
    public void shareResults(int position) {

        Logger.log("Share results");

        // A negative position such as -1 is clamped to 0, so the first listing is shared when
        // nothing was selected.
        if (position <= -1) {
            position = 0;
        }
        if (searchResults == null) {
            return;
        }
        // Share the listing in the specified position
        final Listing listing = searchResults.getChild(position);
        // Share the listing if there is one
        if (listing != null) {
            // An empty listing loads its children in a background task first, so that shareItem
            // can reach the first child of a PagedListing.
            if (listing.isEmpty()) {
                // Load the child listings and share when done
                SearchBase task = new SearchBase(BaseResultsActivity.this,
                        1,
                        getString(AppResources.Strings.fetch_property)) {
                    @Override
                    protected void performSearch() {
                        shareItem(listing);
                    }

                    @Override
                    protected void performLoad() {
                        listing.loadChildren();
                    }
                };
                task.start2();
            } else {
                shareItem(listing);
            }
        }
    }

    /**
     * Saves the current search.
     */
    protected void saveSearch() {
        Logger.log("Save Search");

        // needsLogin is true when the stored "tgt" preference is null or empty.
        boolean needsLogin = ProjectUtil.isNullOrEmpty(ProjectUtil.getPrefString(this, "tgt"));

        // Login is demanded only when this session is not the authenticated one and there is no
        // tgt; an authenticated session saves without login.
        if ((!DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession))
                && (needsLogin)) {
            Analytics.trackEvent("01- Login to User Account",
                    "Where Used", "Save- Search Results");
            ProjectUtil.startScreen(this,
                    "ProAuthenticate", null, false);
        } else {
            Analytics.trackEvent(this.pageName, "Selected", "Save");
            Analytics.trackEvent(
                    "01-Saved Favorites by Screen",
                    "Save Search", "Search Results List");
            String supplier = null;
            if (searchResults != null) {
                AppConfig2 cfg = searchResults.getSource();
                supplier = cfg != null ? cfg.getSummary() : null;
            }
            if (supplier != null) {
                Analytics.trackEvent(
                        "01-Saved Favorites by Summary",
                        "Saved Search", supplier);
            }

            // The saved-favorite analytics above are recorded before this check, so they fire even
            // when no result set is available.
            if (searchResults == null) {
                return;
            }
            // The query string comes from the result address when it is set, otherwise from the
            // static SearchApi.queryString. When both are empty, an empty string is sent.
            String queryString = "";
            if (searchResults.getAddress() != null
                    && !searchResults.getAddress().equals("")) {
                queryString = searchResults.getAddress()
                        .getQueryString();
            } else if (session != null && SearchApi.queryString != null
                    && !SearchApi.queryString.equals("")) {
                queryString = SearchApi.queryString;
            }
            // The lead parameter prefers the result set's own value and falls back to the brand's,
            // defaulting to "".
            String leadParam = "";
            if (searchResults.getLeadParam() != null
                    && !searchResults.getLeadParam().equals("")) {
                leadParam = searchResults.getLeadParam();
            } else if (brand.getLeadParam() != null
                    && !brand.getLeadParam().equals("")) {
                leadParam = brand.getLeadParam();
            }
            // The results are handed over through ValueStore under "searchresults" rather than in
            // the intent, and the key travels as the "chacheParam" extra.
            ValueStore.getInstance().put(
                    "searchresults", searchResults);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("searchpos", position);
            map.put("brandCode", brand.getBrandCode());
            map.put("queryString", queryString);
            map.put("leadParam", leadParam);
            map.put("chacheParam",
                    "searchresults");
            ProjectUtil.startScreen(this,
                    "SaveSearch", map, false);
        }
    }

    /**
     * Refines the current search with a new set of criteria.
     */
    protected void refineSearch() {
        Analytics.trackEvent(this.pageName, "Selected", "Refine");
        Logger.log("Refining results");

        // flagSet is built here but is not passed to startScreenWithTemplates below.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        Set<Integer> flagSet = new HashSet<Integer>();
        flagSet.add(flags);
        // The current filters, search id, address and view mode are passed along so that the
        // advanced search screen opens prefilled with the current search.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("defaultView", viewMode);
        map.put("searchType", searchResults.getSearchId());
        map.put("searchparams",
                searchResults.getFilters());
        map.put("suggestedAddress", searchResults.getAddress());

        // The template list is the package name followed by the ADVANCED_SEARCH_SCREEN_TEMPLATE
        // config value, with "0" used when that value is absent.
        List<String> templateNames = new ArrayList<String>();
        templateNames.add(this.getPackageName());
        String template = ProjectUtil.appConfig
                .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        if (template == null) {
            template = "0";
        }
        templateNames.add(template);
        ProjectUtil.startScreenWithTemplates(this, "AdvancedSearch",
                map, null, templateNames, false);

    }

    /**
     * Called when the navigation button is clicked.
     */
    protected void onNavigate() {
    }

    /**
     * Displays list of sort options.
     */
    public void sortResults() {
        Logger.log("Sorting results");
        // The order of the options follows the iteration order of the map returned by the session.
        // The map key is the displayed label and is later passed back to selectSortOption.
        Map<String, SortOption> options = session.getSortOptions();
        final Set<String> keys = options.keySet();
        int size = keys.size();
        final List<PopupOption> opts = new ArrayList<BaseResultsActivity.PopupOption>(
                size);
        for (String key : keys) {
            SortOption opt = options.get(key);
            // Map icons.
            if ("DISTANCE_ASCENDING".equalsIgnoreCase(opt.getValue())) {
                opts.add(new PopupOption(key,
                        AppResources.Drawables.popup_distance_asc));
            } else if ("PRICE_ASCENDING".equalsIgnoreCase(opt.getValue())) {
                opts.add(new PopupOption(key,
                        AppResources.Drawables.popup_price_asc));
            } else if ("PRICE_DESCENDING".equalsIgnoreCase(opt
                    .getValue())) {
                opts.add(new PopupOption(key,
                        AppResources.Drawables.popup_price_desc));
            } else if ("DATE_DESCENDING".equalsIgnoreCase(opt
                    .getValue())) {
                opts.add(new PopupOption(key,
                        AppResources.Drawables.popup_date_desc));
            } else if ("DATE_ASCENDING".equalsIgnoreCase(opt
                    .getValue())) {
                opts.add(new PopupOption(key,
                        AppResources.Drawables.popup_date_asc));
            }

        }
        View titleView=View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
        final BottomSheetDialog dialog=new BottomSheetDialog(this);
        ((TextView)titleView.findViewById(AppResources.Ids.titleMessage)).setText(AppResources.Strings.sort_by);
        ListView lv= titleView.findViewById(AppResources.Ids.contactOptions);
        lv.setAdapter(new ArrayAdapter<PopupOption>(this,
                AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, opts) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView,
                        parent);
                PopupOption opt = opts.get(position);
                TextView textview = (TextView) view.findViewById(AppResources.Ids.textView1);
                ImageView imageView = (ImageView) view.findViewById(AppResources.Ids.imageView1);
                textview.setText(opt.getLabel());
                imageView.setImageResource(opt.getIconRes());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                // Sort rows use a smaller left icon margin than the share sheet: a tenth of the
                // screen width, for example 108 px on a 1080 px screen.
                lp.setMargins(ProjectUtil.screenWidth/10,0,0,0);
                return view;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view,
                    int position, long id) {
                dialog.cancel();
                if(0<=position&&position<=opts.size()) {
                    // The stored sort choice is keyed by the label, so the search restarted below
                    // picks it up using the same search id, view mode and page size.
                    session.selectSortOption(opts.get(position)
                            .getLabel());
                    Analytics.trackEvent(pageName, "Selected", "Sort");
                    Analytics.trackEvent(pageName, "Sort", opts.get(position).getLabel());
                    Logger.log("Selected Sort:"+opts.get(position).getLabel());
                    ProjectUtil.startSearchWithView(BaseResultsActivity.this, 1,
                            searchResults.getSearchId(), viewMode, resultsPerPage);
                }
            }
        });
        titleView.findViewById(AppResources.Ids.cancelContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setContentView(titleView);
        // As in showShareDialog, the behavior is looked up only after setContentView has given
        // titleView its parent.
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) titleView.getParent());
        mBehavior.setPeekHeight(2000);

        dialog.show();
    }

    /**
     * Sets up the header on the view
     */
    protected void setupHeader() {
        ViewGroup headerbar = (ViewGroup) findViewById(AppResources.Ids.HeaderBar);
        if (headerbar != null) {
            // brand is reassigned on every call and becomes null when there are no results or no
            // source. In that case the header keeps its layout defaults.
            AppConfig2 cfg = searchResults != null ? searchResults.getSource() : null;
            this.brand = cfg;
            if (cfg != null) {
                View backButton = findViewById(AppResources.Ids.headerBackAction);
                if (backButton != null && backButton instanceof ImageView) {
                    // A dark header colour gets the header_back icon and a light one gets
                    // header_back_dark, so the back arrow stays visible against the background.
                    if(ProjectUtil.isDarkColor(this.brand.getHeaderColor())){
                        ((ImageView) backButton)
                                .setImageResource(AppResources.Drawables.header_back);
                    }else{
                        ((ImageView) backButton)
                                .setImageResource(AppResources.Drawables.header_back_dark);
                    }
                }
                headerbar.setBackgroundColor(this.brand.getHeaderColor());
                String url = this.brand.getHeaderImageUrl();
                ImageView brandImageView = (ImageView) headerbar
                        .findViewById(AppResources.Ids.headerImage);
                if (url != null && url.length() > 0) {
                    // The header image is loaded with disk caching turned off, and login_header is
                    // shown until it arrives. Tapping the image contacts the realtor for the
                    // selected position.
                    RequestBuilder demo = (RequestBuilder) ((RequestBuilder) this.imageLoader.load(url)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE))
                            .placeholder(AppResources.Drawables.login_header);
                    demo.into(
                            brandImageView);
                    brandImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            contactRealtor(position);
                        }
                    });
                }

            }

        }

    }

    /**
     * Option shown in the share and sort dialogs.
     *
     *
     */
    class PopupOption {
        /**
         * Pairs a row label with a drawable resource id. The label also identifies the action
         * chosen in the share and sort click handlers.
         */
        public PopupOption(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

        String label;
        int iconRes;

    }

    /**
     * Returns false only when the results are not exhausted and do contain listings; every other
     * outcome shows an error and returns true. For example, results that are not exhausted but
     * empty show no_results_error. Null results with error "x" (length 1) show
     * general_search_error. Null results with a longer error and status "01006" open
     * showErrorDialog; any other status shows the server text through ProjectUtil.showError.
     */
    protected boolean checkSearchError() {
        String error = DataProvider.getErrorMessage();
        String errorCode = DataProvider.getStatusCode();
        if ((searchResults != null && !searchResults.isExhausted())
                || error == null || error.length() <= 1) {
            // Listings still available or no server error message
            int messageId;
            if (searchResults != null && !searchResults.isExhausted()) {
                if (!searchResults.hasNoResults()) {
                    return false;
                }
                messageId = AppResources.Strings.no_results_error;
            } else {
                messageId = AppResources.Strings.general_search_error;
            }
            ProjectUtil.showError(
                    getString(messageId), this,
                    true);
            return true;
        }
        if ("01006".equals(errorCode)) {
            showErrorDialog(error, true);
        } else {
            ProjectUtil.showError(error, this,
                    true);

        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false while a search is running keeps the options menu from being shown.
        if (SearchBase.searchRunning) {
            return false;
        }

        // Items have empty titles and icons scaled to 70 by 70. The id is the action code read by
        // handleMenuItem and the order is display position, so save (id 4) appears before share
        // (id 3).
        final MenuItem item_contact = menu.add(0, 0, 1, "").setIcon(
                ProjectUtil
                        .getScaledIcon(getApplicationContext(), AppResources.Drawables.btn_contact_off, 70, 70));
        final MenuItem item_refine = menu.add(0, 1, 2, "").setIcon(
                ProjectUtil.getScaledIcon(getApplicationContext(), AppResources.Drawables.btn_refine_off, 70,
                        70));
        final MenuItem item_sort = menu.add(0, 2, 3, "").setIcon(
                ProjectUtil
                        .getScaledIcon(getApplicationContext(), AppResources.Drawables.btn_sort_off, 70, 70));
        final MenuItem item_save = menu.add(0, 4, 4, "").setIcon(
                ProjectUtil.getScaledIcon(getApplicationContext(), AppResources.Drawables.btn_save_off, 70, 70));
        final MenuItem item_share = menu.add(0, 3, 5, "").setIcon(
                ProjectUtil.getScaledIcon(getApplicationContext(), AppResources.Drawables.btn_share_off, 70, 70));

        return true;
    }

    /**
     * Activity results are ignored by this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * Handles clicks on the action buttons.
     */
    public void onClick(View view) {
        // Dispatches on the clicked view's id to the same actions as the options menu. Ids not
        // listed here are ignored.
        final int viewId = view.getId();
        if (viewId == AppResources.Ids.callButton) {
            contactRealtor(position);
        } else if (viewId == AppResources.Ids.sortButton) {
            sortResults();
        } else if (viewId == AppResources.Ids.refineButton) {
            refineSearch();
        } else if (viewId == AppResources.Ids.shareButton) {
            shareResults(position);
        } else if (viewId == AppResources.Ids.saveButton) {
            saveSearch();
        } else if (viewId == AppResources.Ids.navigationButton) {
            onNavigate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when a menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates to handleMenuItem, so its return value decides whether the selection counts as
        // handled.
        return handleMenuItem(item.getItemId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        String msg = "onRestoreInstanceState: " + this.toString();
        Log.i("Restore", msg);
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the cached "lastServerAction" response under "SEARCH_URL" in the saved state
        // bundle.
        outState.putString("SEARCH_URL",
                ServerConnector.getCachedResponse("lastServerAction"));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Configures Flurry with a 30 minute continue-session window, 30 * 60 * 1000 = 1,800,000
        // ms, and the flurry_key string, then opens a session. onStop closes it.
        new FlurryAgent.Builder().withContinueSessionMillis(30 * 60 * 1000l).build(this, getString(AppResources.Strings.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the Flurry session opened in onStart, keeping start and end calls paired across
        // visibility changes.
        FlurryAgent.onEndSession(this);
    }
}
