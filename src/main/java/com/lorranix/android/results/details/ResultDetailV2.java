/*
 * Shows one property listing on a detail screen and lets the user step to neighbouring listings,
 * browse photos, share, save, refine, sort, open the map and add an open house to the calendar.
 * onCreate takes the result set from ValueStore under the key passed in the intent, picks a
 * listing by search and unit position, and hands it to showListing. NavigationClickListener calls
 * showListing again each time it moves the listing cursor. showListing refreshes the header bar,
 * navigation arrows, photo pager, open-house banner and price block, then populateDetails rebuilds
 * the dynamic detail list from the listing's header, subheader and content tree. Network-backed
 * actions run through anonymous SearchBase subclasses, where performSearch reads a field that
 * performLoad fills or acts on a cursor that performLoad moved. The fields listing, sourceConfig,
 * searchResults and dataManager are shared by these paths, and actions such as sharing and saving
 * read them directly.
 */
package com.lorranix.android.results.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lorranix.android.BaseActivity2;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingCursor;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.DataProvider;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.model.SelectionGroupList;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.ColorIds;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.results.PhotoPagerAdapter;
import com.lorranix.android.results.PropertyDetailActivity;
import com.lorranix.android.results.SearchResults;
import com.lorranix.android.search.SearchBase;
import com.lorranix.android.util.Analytics;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;
import com.lorranix.android.widget.CustomTextView;
import com.lorranix.android.xml.ActionItem;
import com.lorranix.android.xml.ContentData;
import com.lorranix.android.xml.ContentHeader;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.Email;
import com.lorranix.android.xml.Header;
import com.lorranix.android.xml.Indicator;
import com.lorranix.android.xml.Indicators;
import com.lorranix.android.xml.OpenHouseSchedules;
import com.lorranix.android.xml.PropertyData;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.Share;
import com.lorranix.android.xml.SubHeader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ResultDetailV2 extends BaseActivity2 implements
        PropertyDetailActivity {
    /**
     * The listing now on screen. showListing replaces it only after handleLoadState accepts the
     * new listing, and the share, save, call, map, gallery and navigation handlers all read it at
     * click time.
     */
    protected DetailedListing listing;
    /**
     * The result set taken from ValueStore in onCreate. It supplies the search id and the total
     * count for the navigation text, and it is put back into ValueStore under "searchresults"
     * before the save and map screens are opened.
     */
    SimpleListing searchResults = null;
    /**
     * Mode 6 makes this listener step the cursor backwards, and nextListener uses mode 5. Each is
     * built once with this activity and reused every time updateNavigation attaches it.
     */
    NavigationClickListener previousListener = new NavigationClickListener(6,
            this);
    NavigationClickListener nextListener = new NavigationClickListener(5, this);
    /**
     * Glide request manager bound to this activity in onCreate. It has to exist before showListing
     * runs, because addActionRow and setupHeaderBar load images through it.
     */
    protected RequestManager imageLoader;
    /**
     * SearchApi instance used for sort keys, refine settings, application type and every share,
     * email and text body request. onCreate sets it from peekInstance and falls back to
     * getInstance.
     */
    protected SearchApi dataManager = null;
    protected PagerAdapter photoAdapter;
    /**
     * Index of the chosen entry among searchResults' children, read from the "searchpos" extra. It
     * is 0 when the extra is absent.
     */
    int searchPosition = 0;
    /**
     * Index of the unit inside the chosen entry when that entry is a PagedListing, read from the
     * "unitpos" extra. It is 0 when the extra is absent.
     */
    int unitPosition = 0;
    /**
     * Set to true in onPause and to false in onResume.
     */
    private boolean paused;
    private ViewPager photoPager = null;
    private int searchType;
    /**
     * Source configuration of the shown listing, set by showListing. Its id goes with every share,
     * email, text and calendar request, and setupHeaderBar reads its header image URL.
     */
    private AppConfig2 sourceConfig;
    /**
     * Next view id handed out by addSectionTitle. It starts at 99 and grows by one for each
     * display header, so the first three titles get 99, 100 and 101. Only addSectionTitle changes
     * it, and it keeps counting upward across listings.
     */
    int sectionCounter = 99;
    /**
     * Chosen in showListing from the source config, or from the app background and text color
     * resources when there is no source.
     */
    int backgroundColor;
    int textColor;

    /**
     * Creates a view that contains two aligned textviews, the first one is used
     * for the label and the second is used for its value.
     *
     * @param label     the attribute label
     * @param attribute the attribute value
     * @return a new inflated view
     */
    private View createDetailRow(String label, String attribute) {
        LayoutInflater lf = LayoutInflater.from(this);
        // The row is inflated with a null root and not attached, so the parent that adds it later
        // decides its layout params.
        View detailItem = lf
                .inflate(
                        AppResources.LayoutIds.property_detail_single_name_value,
                        null, false);

        TextView labelTextView = (TextView) detailItem
                .findViewById(AppResources.Ids.item_title);
        labelTextView.setText(label);

        TextView valueTextView = (TextView) detailItem
                .findViewById(AppResources.Ids.item_content);
        valueTextView.setText(attribute);
        return detailItem;
    }

    /**
     * Find the root item of this item: the ancestor whose parent is a
     * <code>SimpleListing</code>, or the topmost ancestor if there is none.
     *
     * @param curItem
     * @return the root item of this item.
     */
    private Listing findRootItem(Listing curItem) {
        // A null item returns null straight away.
        if (curItem == null)
            return curItem;
        Listing parent = curItem.parent;
        if (parent != null) {
            // Example: a unit U whose parent P is not a SimpleListing, while P's parent is one.
            // The call recurses once and returns P, and showOnMap then uses P's indexInParent as
            // the map position.
            if (parent instanceof SimpleListing) {
                return curItem;
            } else
                return findRootItem(parent);
        } else {
            return curItem;
        }

    }

    /**
     * Returns the first header whose code matches ignoring case. It returns null when the listing
     * has no property data, no headers or no match. code must be non-null because equalsIgnoreCase
     * is called on it, and a header with a null code simply fails to match.
     */
    private Header findHeaderByCode(String code, DetailedListing di) {
        PropertyData pd = di.getPropertyData();
        List<Header> headers = null;
        if (pd != null) {
            headers = pd.getHeaders();
        }
        int headersize = 0;
        if (headers != null)
            headersize = headers.size();
        if (headersize > 0) {
            for (Header h : headers) {
                if (code.equalsIgnoreCase(h.getCode()))
                    return h;
            }
        }
        return null;
    }

    /**
     * Walks the top-level headers in order. Each one appends either a collapsible section title
     * (type "display") or an action row (type "action"), and then a container holding its
     * subheaders.
     */
    private void addHeaders(ViewGroup parent, DetailedListing di) {
        PropertyData pd = di.getPropertyData();
        if (pd != null) {
            List<Header> sections = pd.getHeaders();
            // pTitId carries the id of the most recent display title forward. A header of any
            // other type therefore gets that same id on its subheader container, or 0 when no
            // title has come before it. The title's click handler later looks up views by this id.
            int pTitId = 0;
            for (Header curHeader : sections) {
                if ("display".equalsIgnoreCase(curHeader.getType())) {
                    pTitId = addSectionTitle(parent,
                            curHeader.getDisplayName());
                    Log.d("ResultDetailV2", "updateHeadersData: propertysearch "
                            + curHeader.getDisplayName());
                } else if ("action".equalsIgnoreCase(curHeader.getType())) {
                    addActionRow(parent, curHeader.getActionItem());
                }
                // This runs for every header type, so an action header can also contribute
                // subheader content.
                addSubHeaders(parent, curHeader.getSubHeaders(), pTitId);
            }
        }
    }

    /**
     * Builds a tappable row with the action's text and an image. A tap opens actionValue in an
     * in-app web view with a header (WEBVIEW), in one without a header (WEBVIEW_NO_HEADER), or in
     * a browser chooser (BROWSER), matched ignoring case. Any other type does nothing on tap. A
     * null action item adds no row.
     */
    private void addActionRow(ViewGroup parent, ActionItem actionItem) {
        if (actionItem == null)
            return;
        LayoutInflater lf = LayoutInflater.from(this);
        View actionSection = lf.inflate(
                AppResources.LayoutIds.property_detail_action_section, null,
                false);
        // These values are copied into finals so that the anonymous click listener can capture
        // them.
        final String actionLabel = actionItem.getDisplaytext();
        final String actionValue = actionItem.getActionvalue();
        final String actionType = actionItem.getType();
        // getImage() is dereferenced here, so an action item must carry an image object.
        final String imageURL = actionItem.getImage().getImageURL();

        TextView txtSectionTitle = (TextView) actionSection
                .findViewById(AppResources.Ids.section_title);
        txtSectionTitle.setText(actionLabel);

        ImageView actionImageView = (ImageView) actionSection
                .findViewById(AppResources.Ids.action);
        actionSection.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("ResultDetailV2", "Action Value " + actionValue);
                Log.i("ResultDetailV2", "Action Type " + actionType);
                if ("WEBVIEW".equalsIgnoreCase(actionType)) {
                    ProjectUtil.openWebView(ResultDetailV2.this, actionValue,
                            false, true);
                } else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(actionType)) {
                    ProjectUtil.openWebView(ResultDetailV2.this, actionValue,
                            false, false);
                } else if ("BROWSER".equalsIgnoreCase(actionType)) {
                    ProjectUtil.openInBrowserChooser(ResultDetailV2.this, actionValue);
                }
            }
        });

        // The size is sent as query parameters appended to the image URL, sized from 30 by 120
        // through scaleToDensity. For example, if scaleToDensity returns 60 and 240, the URL ends
        // in "?height=60&width=240". This form assumes imageURL has no query string of its own.
        String url = imageURL + "?height=" + ProjectUtil.scaleToDensity(30.0F)
                + "&width=" + ProjectUtil.scaleToDensity(120.0F);

        imageLoader.load(url).into(actionImageView);

        parent.addView(actionSection);
    }

    /**
     * Renders one content header according to its display style. "paragraph" shows the first
     * string as an expandable paragraph. "table" adds one label/value row per map entry. "indented
     * list" joins all strings into one row labelled with the header's display name. Other styles,
     * a null header or null content data add nothing.
     */
    private void addContentSection(ViewGroup parent, ContentHeader ch) {
        ContentData cdata = null;
        if (ch != null) {
            cdata = ch.getCdata();
        }

        if (cdata != null) {
            // Style names are matched ignoring case, so "Paragraph" and "TABLE" also select these
            // branches.
            if ("paragraph".equalsIgnoreCase(cdata.getDisplayStyle())) {
                Log.d("ResultDetailV2", "updateContent: paragraph");
                String paragraph = null;
                if (cdata.getContentData() != null
                        && cdata.getContentData().size() > 0) {
                    paragraph = cdata.getContentData().get(0);
                    addParagraph(parent, paragraph);
                }

            } else if ("table".equalsIgnoreCase(cdata.getDisplayStyle())) {
                Log.d("ResultDetailV2", "updateContent: table");
                // Rows appear in the iteration order of whatever Map getlvContentDate returns, so
                // ordering depends on that map's implementation.
                Map<String, String> tableElements = cdata.getlvContentDate();
                if (tableElements != null) {
                    Set<Entry<String, String>> lvTableItems = tableElements
                            .entrySet();
                    for (Entry<String, String> entry : lvTableItems) {
                        View infoRow = createDetailRow(entry.getKey(),
                                entry.getValue());
                        parent.addView(infoRow);
                    }
                } else {
                    Log.e("ResultDetailV2",
                            "updateContent: content is null for table elements");
                }
            } else if ("indented list".equalsIgnoreCase(cdata
                    .getDisplayStyle())) {
                // The list label comes from the content header's display name, not from the
                // subheader title.
                Log.d("ResultDetailV2", "updateContent: indented list");
                String displayName = ch.getDisplayName();
                List<String> contentDataList = cdata.getContentData();
                StringBuilder sb = new StringBuilder();
                String ls = System.getProperty("line.separator");
                // Example: for ["Pool", "Garage"] with a one-character separator, the builder
                // holds "Pool\nGarage\n" before its last character is dropped, giving
                // "Pool\nGarage" as the row value.
                for (String content : contentDataList) {
                    sb.append(content).append(ls);
                }
                // delete last ls string
                sb.setLength(sb.length() - 1);
                final String indentedList = sb.toString();

                View infoRow = createDetailRow(displayName, indentedList);
                parent.addView(infoRow);
            }
        }
    }

    /**
     * Inflates a text block with a show-more toggle, sets the paragraph and appends the block to
     * parent. The starting line limit comes from the layout.
     */
    private void addParagraph(ViewGroup parent, String paragraph) {
        View forWidth = View.inflate(this,
                AppResources.LayoutIds.text_with_more, null);
        final TextView description = (TextView) forWidth
                .findViewById(AppResources.Ids.propertyDescription);
        description.setText(paragraph);

        final TextView showMore = (TextView) forWidth
                .findViewById(AppResources.Ids.btShowmore);
        showMore.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The toggle state lives only in the button's label. When the label equals
                // show_more, the text expands to unlimited lines and the label becomes show_less;
                // any other label collapses the text back to 4 lines and restores show_more.
                if (showMore.getText().toString()
                        .equalsIgnoreCase(getString(AppResources.Strings.show_more))) {
                    description.setMaxLines(Integer.MAX_VALUE);
                    showMore.setText(AppResources.Strings.show_less);
                } else {
                    description.setMaxLines(4);
                    showMore.setText(AppResources.Strings.show_more);
                }
            }
        });

        // The text is always black, whatever text color the source config provides.
        description.setTextColor(Color.BLACK);
        parent.addView(forWidth);
    }

    /**
     * Renders each content header in list order into parent. This path serves subheaders that have
     * no display name. A null list only logs a message.
     */
    private void addContentHeaders(ViewGroup parent,
                                   List<ContentHeader> contentHeaderList) {
        if (contentHeaderList != null) {
            int contentSize = contentHeaderList.size();
            ContentHeader ch = null;
            for (int i = 0; i < contentSize; i++) {
                ch = contentHeaderList.get(i);
                addContentSection(parent, ch);
            }

        } else {
            Log.d("ResultDetailV2",
                    "updateContentHeader: contentHeaderList is null");
        }
    }

    /**
     * Wraps all subheaders of one header in a vertical LinearLayout that carries the section
     * title's id, so tapping that title shows or hides the whole block. A null list adds nothing,
     * while an empty list still adds an empty container.
     */
    private void addSubHeaders(ViewGroup parent,
                               List<SubHeader> subHeaderList, int id) {
        if (subHeaderList != null) {
            LinearLayout mainContent = new LinearLayout(this);
            mainContent.setOrientation(LinearLayout.VERTICAL);
            // The id links this container to the title click handler, which finds it through
            // findViewById.
            mainContent.setId(id);

            SubHeader sh = null;

            int subHsize = subHeaderList.size();
            for (int j = 0; j < subHsize; j++) {
                sh = subHeaderList.get(j);
                // skip if type is action
                if ("action".equalsIgnoreCase(sh.getType())) {
                    Log.d("ResultDetailV2",
                            "updateSubHeaders: propertysearch this is an action");
                    continue;
                }

                // A subheader with a display name gets a subtitle followed by its content
                // sections. One without a name goes straight to its content through
                // addContentHeaders.
                if (sh.getDisplayName() != null) {
                    String displayName = sh.getDisplayName();
                    addSectionSubtitle(mainContent, displayName);

                    List<ContentHeader> contentList = sh.getContentHeader();
                    if (contentList != null && contentList.size() > 0) {
                        for (ContentHeader ch : contentList) {
                            addContentSection(mainContent, ch);
                        }
                    }

                } else {
                    addContentHeaders(mainContent, sh.getContentHeader());
                }

            }

            // The container fills the parent's width and wraps its own height.
            LayoutParams param = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            parent.addView(mainContent, param);
        }
    }

    /**
     * Fetches share content of type "O" for the listing, then creates the calendar event from it.
     * If the response is null, share stays null and the event is created without the message and
     * URL.
     */
    private void addOpenHouseToCalendar(final DetailedListing listing, final String description,
                                        final OpenHouseSchedules schedules) {
        Logger.breadcrumb("Adding open house to calender");
        new SearchBase(this, 1, getString(AppResources.Strings.loading)) {
            Share share = null;

            @Override
            protected void performSearch() {
                // share holds whatever performLoad stored, and may be null.
                createCalendarEvent(listing, description, schedules, share);
            }

            @Override
            protected void performLoad() {
                // sourceConfig must already be set by showListing, because its id goes with the
                // request.
                Response response = dataManager.getEmailListingBody(listing.getListingId(),
                        "O", sourceConfig.getId());
                share = response != null ? response.getShare() : null;
            }
        }.start2();
    }

    /**
     * Builds an ACTION_EDIT intent for the calendar event item type. The start and end times are
     * parsed from "yyyy-MM-dd HH:mm", the listing's full address is the location, and the
     * description is the share message, then the share URL, then the remarks. The description
     * argument becomes the event title.
     */
    private void createCalendarEvent(DetailedListing listing,
                                     String description, OpenHouseSchedules schedules, Share share) {
        Logger.breadcrumb("Creating Calendar event");
        try {
            Analytics.trackEvent("01-Open House", "Where",
                    "Property Details");
            // SimpleDateFormat parses in the device's default time zone, so the same schedule
            // string gives different instants on devices set to different zones.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm");

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");

            // The start time is parsed once for the log and again for use. A malformed string
            // throws ParseException here, no intent is started, and the exception is only logged.
            Log.i("Start Date", schedules.getStartTime() + ":"
                    + formatter.parse(schedules.getStartTime()).toString());
            Date startDate = formatter.parse(schedules.getStartTime());
            intent.putExtra("beginTime", startDate.getTime());
            intent.putExtra("allDay", false);

            // Example: remarks "Bring ID" become "\n\nNote: Bring ID" after the message and URL.
            // Null or empty remarks add nothing.
            String remarks = schedules.getRemarks();
            if (remarks != null && remarks.length() > 0) {
                remarks = "\n\nNote: " + remarks;
            } else
                remarks = "";

            // A missing share, message or URL turns into an empty string, and message and URL are
            // joined with no separator.
            String emailMessage = share != null ? share.getMessage() : null;
            String emailUrl = share != null ? share.getUrl() : null;
            emailUrl = emailUrl != null ? emailUrl : "";
            emailMessage = emailMessage != null ? emailMessage : "";

            intent.putExtra("description", emailMessage + "" + emailUrl
                    + remarks);

            // getFullAddress may return null, and then the intent carries a null location extra.
            intent.putExtra("eventLocation", listing.getFullAddress());

            Log.i("End Date", schedules.getStartTime() + ":"
                    + formatter.parse(schedules.getEndTime()).toString());
            // A malformed end time also aborts the whole event, even though the start time already
            // parsed.
            Date endDate = formatter.parse(schedules.getEndTime());
            intent.putExtra("endTime", endDate.getTime());

            intent.putExtra("title", description);
            startActivity(intent);
        } catch (ParseException e) {
            Logger.log(Logger.getStackTrace(e));
            Logger.logException(e);
        }

    }

    /**
     * Adds a title to the detail page
     *
     * @param parent the ViewGroup where this title is to be added
     * @param label  the label for this title
     * @return the id of the section that this title shows and hides
     */
    private int addSectionTitle(ViewGroup parent, String label) {
        // Post-increment hands out the current counter and advances it, so each title gets a fresh
        // id.
        int pTitId = sectionCounter++;
        LayoutInflater lf = LayoutInflater.from(this);
        View titleView = lf.inflate(
                AppResources.LayoutIds.property_detail_section_title, null,
                false);

        TextView txtSectionTitle = (TextView) titleView
                .findViewById(AppResources.Ids.section_title);
        txtSectionTitle.setText(label);
        // The id travels in the tag and is looked up only at tap time. findViewById searches the
        // whole activity, so it can find the container that addSubHeaders adds after this title.
        titleView.setTag(Integer.valueOf(pTitId));
        titleView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The tag is always the Integer set above, so this cast holds for views built
                // here.
                int visibilityId = ((Integer) v.getTag()).intValue();
                View subHeaderTag = findViewById(visibilityId);
                // A tap does nothing when no view carries that id.
                if (subHeaderTag == null)
                    return;
                if (subHeaderTag.getVisibility() == View.GONE) {
                    subHeaderTag.setVisibility(View.VISIBLE);
                } else
                    subHeaderTag.setVisibility(View.GONE);
            }
        });

        parent.addView(titleView);

        return pTitId;
    }

    /**
     * Shows the "PA" header as a card with up to two text lines and a button, all taken from the
     * header's action item. A missing header or action item adds nothing. Tapping layout1 toggles
     * longText, which is filled when shown from the first string of the first content header of
     * the first subheader.
     */
    private void addPreApproval(ViewGroup layout, DetailedListing listing) {
        final Header preapprovalHeader = findHeaderByCode("PA", listing);
        if (preapprovalHeader != null) {

            View preapprovalHeaderView = View
                    .inflate(
                            this,
                            AppResources.LayoutIds.result_detail_pre_approval,
                            null);
            // The long text is looked up on every tap rather than once, so it always reflects the
            // current header data.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fetch text
                    List<SubHeader> subHeaders = preapprovalHeader
                            .getSubHeaders();

                    final TextView longText = (TextView) preapprovalHeaderView
                            .findViewById(AppResources.Ids.longText);

                    // When there is no text, longText stays hidden and the tap has no visible
                    // effect.
                    if (longText.getVisibility() != View.VISIBLE) {
                        // getSubHeaders() must be non-null here, since size() is called on it. An
                        // empty list simply yields no text.
                        boolean subHeaAvail = subHeaders.size() > 0;
                        SubHeader subh = subHeaAvail ? subHeaders.get(0) : null;
                        List<ContentHeader> contentHead = subh != null ? subh
                                .getContentHeader() : null;
                        boolean contentAvail = contentHead != null;
                        ContentHeader ch = (contentAvail && contentHead.size() > 0) ? contentHead
                                .get(0) : null;
                        // getCdata() is dereferenced when a content header exists, so such a
                        // header must carry content data.
                        List<String> contentData = ch != null ? ch.getCdata()
                                .getContentData() : null;
                        String text = null;

                        if (contentData != null && contentData.size() > 0) {
                            text = contentData.get(0);
                        }

                        if (text != null) {
                            longText.setText(text);
                            longText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        longText.setVisibility(View.GONE);
                    }
                }
            };
            // The card is only added when there is an action item. Without one, the inflated view
            // and its listener are dropped.
            final ActionItem actionItem = preapprovalHeader.getActionItem();
            if (actionItem != null) {

                // Set the text of text views.
                TextView display1 = (TextView) preapprovalHeaderView
                        .findViewById(AppResources.Ids.text1);
                TextView display2 = (TextView) preapprovalHeaderView
                        .findViewById(AppResources.Ids.text2);
                Button actionButton = (Button) preapprovalHeaderView
                        .findViewById(AppResources.Ids.actionButton);

                String displayText1 = actionItem.getDisplaytext();
                String displayText2 = actionItem.getDisplaytext2();
                String displayText3 = actionItem.getDisplaytext3();

                // Each display text controls its own view. A null text hides that view instead of
                // leaving it empty.
                if (displayText1 != null) {
                    display1.setText(displayText1);
                    display1.setVisibility(View.VISIBLE);
                } else {
                    display1.setVisibility(View.GONE);
                }
                if (displayText2 != null) {
                    display2.setText(displayText2);
                    display2.setVisibility(View.VISIBLE);
                } else {
                    display2.setVisibility(View.GONE);
                }
                if (displayText3 != null) {
                    actionButton.setText(displayText3);
                    actionButton.setVisibility(View.VISIBLE);
                } else {
                    actionButton.setVisibility(View.GONE);
                }

                // The toggle is bound to layout1 only, so taps on the action button run its own
                // handler instead of the toggle.
                preapprovalHeaderView.findViewById(AppResources.Ids.layout1)
                        .setOnClickListener(onClickListener);

                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("WEBVIEW".equalsIgnoreCase(actionItem.getType())) {
                            ProjectUtil.openWebView(ResultDetailV2.this,
                                    actionItem.getActionvalue(), false, true);
                        } else if ("WEBVIEW_NO_HEADER".equalsIgnoreCase(actionItem
                                .getType())) {
                            ProjectUtil.openWebView(ResultDetailV2.this,
                                    actionItem.getActionvalue(), false, false);
                        } else if ("BROWSER".equalsIgnoreCase(actionItem.getType())) {
                            ProjectUtil.openInBrowserChooser(ResultDetailV2.this,
                                    actionItem.getActionvalue());
                        }
                    }
                });

                // The card fills the width and has a 20-unit bottom margin scaled by
                // scaleToDensity.
                LinearLayout.LayoutParams preapprovalLayout = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                preapprovalLayout.bottomMargin = ProjectUtil.scaleToDensity(20.0F);

                layout.addView(preapprovalHeaderView, preapprovalLayout);

            }
        }
    }

    /**
     * Appends the disclaimer built from the listing's remarks and logo bitmap, with 5-unit scaled
     * side padding. populateDetails calls it last, so it sits at the bottom of the list.
     */
    private void addPrimaryDetail(ViewGroup layout, final DetailedListing listing) {
        String remarks = listing.getRemarks();

        Bitmap mlsLogo = listing.getBitmap();

        // The remarks pass through createDisclaimer's length rule, so short remarks show as an
        // empty disclaimer.
        View disclimerView = createDisclaimer(remarks, mlsLogo);
        disclimerView.setPadding(ProjectUtil.scaleToDensity(5.0F), 0,
                ProjectUtil.scaleToDensity(5.0F), 0);
        layout.addView(disclimerView);
    }

    private void addSectionSubtitle(ViewGroup parent, String label) {
        LayoutInflater lf = LayoutInflater.from(this);
        // The root of the subtitle layout must be a TextView, because the inflated view is cast to
        // one.
        TextView titleView = (TextView) lf
                .inflate(
                        AppResources.LayoutIds.property_detail_section_subtitle,
                        null, false);
        titleView.setText(label);

        parent.addView(titleView);
    }

    /**
     * When the last search response has authenticated favorites and the current session differs
     * from the authenticated one, the user is sent to ProAuthenticate instead of saving. Otherwise
     * analytics are recorded and SaveProperty opens with the listing's position. A unit inside a
     * PagedListing sends its group's index as searchpos and its own index as unitpos; any other
     * listing sends its own index and unitpos -1. Example: the third unit of the group at index 7
     * gives searchpos 7, unitpos 2.
     */
    private void onSaveClicked() {
        // Check if this search result was from a source for which we are
        // logged in.
        Response searchResults = SearchApi.peekInstance()
                .getLastResponse();
        // peekInstance() is dereferenced directly, so a SearchApi instance must already exist.
        boolean authenticatedDetails = ProjectUtil
                .hasAuthenticatedFavorites(searchResults);
        Logger.breadcrumb("Clicked on Save.");
        // DataProvider.sessionId must be non-null, since equalsIgnoreCase is called on it.
        if (!DataProvider.sessionId.equalsIgnoreCase(DataProvider.authenticatedSession) && authenticatedDetails) {
            ProjectUtil.startActivityWithMap(this, "ProAuthenticate", null,
                    false);

        } else {

            Analytics.trackEvent("01-Property Details", "Selected",
                    "Save");
            Analytics.trackEvent("01-Saved Favorites by Screen",
                    "Save Property", "Property Details");

            AppConfig2 appConfig = listing != null ? listing.getSource() : null;
            String linkedName = appConfig != null ? appConfig
                    .getBrandName() : null;
            if (linkedName != null) {
                Analytics
                        .trackEvent("01-Saved Favorites by Summary",
                                "Save Property", linkedName);
            }

            // The result set is stored under the same key that is passed as "chacheParam", the
            // same pair that onCreate reads for this screen.
            ValueStore.getInstance().put("searchresults", this.searchResults);

            Map<String, Object> additionalInfo = new HashMap<String, Object>();
            // -1 marks that the listing is not a unit inside a group.
            int searchpos = -1;
            int unitpos = -1;
            // listing is dereferenced here even though it was null-checked above, so saving
            // requires a shown listing.
            if (listing.parent instanceof PagedListing) {
                searchpos = listing.parent.indexInParent;
                unitpos = listing.indexInParent;
            } else {
                searchpos = listing.indexInParent;
            }
            additionalInfo.put("searchpos", searchpos);
            additionalInfo.put("unitpos", unitpos);
            additionalInfo.put("chacheParam", "searchresults");

            ProjectUtil.startActivityWithMap(this, "SaveProperty",
                    additionalInfo, false);

        }
    }

    /**
     * Takes one of two paths. When ADVANCED_SEARCH_SCREEN_TEMPLATE is set to anything but "0", it
     * opens AdvancedSearch through categories (this package name and the template) with the search
     * id and address. Otherwise it loads the refine settings in the background and starts
     * AdvancedSearch by class name.
     */
    private void onRefineClicked() {
        Logger.breadcrumb("Clicked on refine.");

        Analytics.trackEvent("01-Property Details", "Selected",
                "Refine");

        String advancedSearchCustomScreen = ProjectUtil.appConfig
                .getValue("ADVANCED_SEARCH_SCREEN_TEMPLATE");
        // "0" is compared ignoring case and treated like an absent value.
        if (advancedSearchCustomScreen != null
                && !"0".equalsIgnoreCase(advancedSearchCustomScreen)) {
            Map<String, Object> params = new HashMap<String, Object>();
            Set<Integer> extraOptions = new HashSet<Integer>();
            extraOptions.add(131072);
            params.put("defaultView", -1);
            params.put("searchType", searchResults.getSearchId());
            params.put("suggestedAddress", searchResults.getAddress());

            List<String> categoryList = new ArrayList<String>();
            categoryList.add(this.getPackageName());
            categoryList.add(advancedSearchCustomScreen);
            ProjectUtil.startActivityWithCategories(this, "AdvancedSearch", params,
                    null, categoryList, false);
        } else {
            new SearchBase(this, 1, getString(AppResources.Strings.retreving_search_settings)) {
                SelectionGroupList refineSettings = null;

                @Override
                protected void performSearch() {
                    Intent i = new Intent();
                    i.setClassName(ResultDetailV2.this, "com.lorranix.android.search.AdvancedSearch");
                    String searchType = dataManager.getApplicationType();
                    // SHOWCASE is sent to the search screen as FOR_SALE. Every other application
                    // type passes through unchanged.
                    if("SHOWCASE".equalsIgnoreCase(searchType)) {
                        searchType = "FOR_SALE";
                    }
                    i.putExtra("dataType", searchType);
                    i.putExtra("searchtype", SearchResults.getCurrentSearchType());
                    i.putExtra("chacheParam", "refineParams");

                    // The settings loaded in performLoad are stored under "refineParams", the same
                    // key passed in the chacheParam extra, just before the activity starts.
                    ValueStore.getInstance().put("refineParams", refineSettings);

                    startActivity(i);
                }

                @Override
                protected void performLoad() {
                    refineSettings = dataManager.getRefineSettings();
                }
            }.start2();
        }
    }

    /**
     * handleLoadState runs before any field changes. On a failed load the screen and this.listing
     * stay on the previous listing. sourceConfig is assigned before setupHeaderBar, which reads
     * the field for the header image URL.
     */
    private void showListing(DetailedListing listing) {
        if (handleLoadState(listing))
            return;

        // A null listing never reaches this line, because handleLoadState returns true for it, so
        // the null branches here cannot run.
        this.sourceConfig = (listing != null) ? listing.getSource() : null;
        this.backgroundColor = (this.sourceConfig != null) ? this.sourceConfig.getBackgroundColor() : getResources().getColor(ColorIds.app_background);
        this.textColor = (this.sourceConfig != null) ? this.sourceConfig.getTextColor() : getResources().getColor(ColorIds.app_text_color);

        // The command bar and the screen area get fixed black and white backgrounds;
        // backgroundColor and textColor are not applied to them.
        View commandLayout = findViewById(Ids.commandLayout);
        commandLayout.setBackgroundColor(Color.BLACK);

        // The field changes only after every load check has passed, so the handlers below already
        // see the new listing.
        this.listing = listing;

        Logger.breadcrumb("Currently viewing listing: " + this.listing.getFullAddress());
        View mainView = findViewById(Ids.screenArea);
        mainView.setBackgroundColor(Color.WHITE);

        setupHeaderBar(listing);
        updateNavigation(listing);

        setupPhotos(listing);
        showOpenHouse(listing);

        showPriceAndBasics(listing);

        // populateDetails runs last, clearing and rebuilding the dynamic list for the new listing.
        populateDetails(this.listing);
    }

    /**
     * Lists the sort keys from dataManager. Picking one selects it and restarts the search for the
     * same search id in the saved default view. The dialog can only be left through a choice or
     * Cancel, since it is not cancelable.
     */
    private void showSortDialog() {
        Logger.breadcrumb("Clicked on Sort");
        final String[] sortTypes = dataManager.getSortKeys();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);
        builder.setTitle(AppResources.Strings.sort_results);
        // The default view preference is read when the dialog is built, not when an option is
        // picked.
        int viewType = ProjectUtil.getPrefInt(this, "default_view_new");
        final int curView = viewType;
        builder.setItems(sortTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // sortTypes is captured final, so the index from the dialog maps straight to the
                // chosen key.
                dataManager.selectSortOption(sortTypes[item]);
                Analytics.trackEvent("01-Property Details", "Selected",
                        "Sort");
                Analytics.trackEvent("01-Property Details",
                        "Sort", sortTypes[item]);
                Logger.breadcrumb("Picked Sort option:" + sortTypes[item]);
                ProjectUtil.startSearch(ResultDetailV2.this, 1, searchResults.getSearchId(),
                        curView);
            }
        });

        builder.setNegativeButton(AppResources.Strings.cancel_str,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });

        AlertDialog dlg = builder.create();
        dlg.show();

    }

    /**
     * Populates the property detail items.
     *
     * @param listing the listing for this item
     */
    private void populateDetails(DetailedListing listing) {
        // Builds the dynamic part of the screen in a fixed order: the pre-approval card, then all
        // headers, then the disclaimer.
        ViewGroup details = (ViewGroup) findViewById(Ids.dynamicDetailLayout);
        // Clearing first stops the sections of earlier listings from piling up when the user
        // navigates.
        details.removeAllViews();
        // Preapproval header
        addPreApproval(details, listing);

        // All other headers
        addHeaders(details, listing);

        // Primary Details
        addPrimaryDetail(details, listing);

    }

    private void onCallClicked() {
        onContactClicked(this.listing);
    }

    /**
     * Fill out the openhouse information.
     */
    private void showOpenHouse(DetailedListing listing) {
        // The banner shows the first schedule of an "OH" indicator, and tapping it opens the
        // schedule picker.
        View openhouseView = findViewById(Ids.openHouselayout);
        // The banner is hidden first, so a listing without a usable open house does not keep the
        // previous listing's banner.
        openhouseView.setVisibility(View.GONE);
        // Secondary indicators win; primary ones are used only when the secondary set is null.
        Indicators indicators = listing.getSecondaryIndicators();
        if (indicators == null)
            indicators = listing.getPrimaryIndicators();

        if (indicators != null) {
            List<Indicator> indicatorList = indicators.getIndicators();
            for (final Indicator indicator : indicatorList) {
                // The "OH" match is case-sensitive. If several OH indicators have schedules, each
                // later one overwrites the text and the click target.
                if ("OH".equals(indicator.getType())) {
                    List<OpenHouseSchedules> openHouseList = indicator
                            .getSchedules();
                    // Only the first schedule is shown in the banner, while the dialog lists all
                    // of them.
                    OpenHouseSchedules open = openHouseList != null
                            && openHouseList.size() > 0 ? openHouseList.get(0)
                            : null;
                    if (open != null) {
                        // The highlighted color comes from the global app config rather than from
                        // this listing's source. Color.parseColor throws IllegalArgumentException
                        // on a string it cannot parse.
                        String brandColorCode = listing != null ? SearchApi
                                .getAppConfig()
                                .getBrandingInfo().getHighlightedColor() : null;
                        int bannerColor = listing != null ? Color
                                .parseColor(brandColorCode)
                                : getResources()
                                .getColor(
                                        ColorIds.app_header_background);
                        openhouseView.setVisibility(View.VISIBLE);

                        TextView openhouseMessage = (TextView) openhouseView
                                .findViewById(Ids.openhouseMessage);
                        TextView openhouseTime = (TextView) openhouseView
                                .findViewById(Ids.openhouseTime);
                        openhouseView.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                showOpenHouseDialog(indicator, listing);
                            }
                        });

                        openhouseMessage.setText(indicator.getMessage());
                        // getDisplay() supplies the banner time text as given; it is not
                        // reformatted here.
                        openhouseTime.setText(open.getDisplay());
                    }
                }
            }
        }
    }

    /**
     * Setup the photos in the list.
     */
    private void setupPhotos(DetailedListing listing) {

        // The pager is stored in a field so that bigPhoto, nextImage and previousImage can read
        // its current page.
        photoPager = (ViewPager) findViewById(Ids.photos);

        photoAdapter = new PhotoPagerAdapter(this, listing);
        // The pager is hidden when the listing has no photos.
        photoPager.setVisibility(photoAdapter.getCount() > 0 ? View.VISIBLE
                : View.GONE);
        photoPager.setAdapter(photoAdapter);
    }

    /**
     * Handle the various ways the loading of details can fail.
     *
     * @return true if handled. false if nothing consumed it.
     */
    private boolean handleLoadState(DetailedListing listing) {
        // A global error message from DataProvider takes priority over the listing's own failure
        // state.
        String error = DataProvider.getErrorMessage();
        if (error != null && error.length() > 0) {
            ProjectUtil.showErrorDialog(error, ResultDetailV2.this, true);
            // Clearing the failure flag and marking the listing not loaded lets it load again on a
            // later visit.
            if (listing != null && listing.isLoadFailed()) {
                listing.clearLoadFailure();
                listing.setLoaded(false);
            }
            return true;
        } else if (listing == null || listing.isLoadFailed()) {
            // Example: a null listing with no global error shows the failed_fetch_property dialog
            // and returns true, so showListing stops.
            ProjectUtil.showErrorDialog(
                    getString(AppResources.Strings.failed_fetch_property), this, true);
            if (listing != null && listing.isLoadFailed()) {
                listing.clearLoadFailure();
                listing.setLoaded(false);
            }
            return true;
        }

        return false;
    }

    /**
     * Fills the fixed header block with price, price type, beds, baths, address and the
     * new-listing and price-change labels, taking indicators from the secondary set or, failing
     * that, the primary set.
     */
    private void showPriceAndBasics(DetailedListing listing) {
        String price = null;
        String priceType = null;
        String address = null;
        String beds = null;
        String baths = null;
        String oldPrice = null;

        CustomTextView tvOldPrice = (CustomTextView) findViewById(AppResources.Ids.oldprice);
        TextView tvPrice = (TextView) findViewById(AppResources.Ids.price);
        TextView tvPriceType = (TextView) findViewById(AppResources.Ids.priceType);
        TextView tvAddresss = (TextView) findViewById(AppResources.Ids.address);
        TextView tvBeds = (TextView) findViewById(AppResources.Ids.beds);
        TextView tvBath = (TextView) findViewById(AppResources.Ids.baths);
        TextView tvNewListing = (TextView) findViewById(AppResources.Ids.newListing);
        // Both optional labels are hidden first and shown again only when a matching indicator
        // exists.
        tvNewListing.setVisibility(View.GONE);
        tvOldPrice.setVisibility(View.GONE);

        Indicators realIndicators = listing.getSecondaryIndicators();
        if (realIndicators == null)
            realIndicators = listing.getPrimaryIndicators();
        if (realIndicators != null) {
            List<Indicator> indicators = realIndicators.getIndicators();
            for (Indicator ind : indicators) {
                // "NL" is matched case-sensitively, while "PR" below is matched ignoring case.
                if ("NL".equals(ind.getType())) {
                    tvNewListing.setText(ind.getMessage());
                    tvNewListing.setVisibility(View.VISIBLE);
                }
                else if("PR".equalsIgnoreCase(ind.getType())){
                    // A price change shows the formatted previous price in the custom view.
                    // drawLine is set, and invalidate forces a redraw with that flag.
                    tvOldPrice.setVisibility(View.VISIBLE);
                    tvOldPrice.drawLine = true;
                    // getPchange() is dereferenced, so a "PR" indicator must carry price change
                    // data. The previous price passes through formatCurrency and gets a trailing
                    // space.
                    oldPrice = ProjectUtil.formatCurrency(ind.getPchange().getPreviousPrice());
                    tvOldPrice.setText(oldPrice +" ");
                    tvOldPrice.invalidate();
                }

            }
        }

        // Without display attributes, price and price type are hidden and beds and baths fall back
        // to placeholders.
        DisplayAttributes dis_att = listing.getDisplayAttributes();

        if (dis_att != null) {
            price = dis_att.getDisplayPrice();
            priceType = dis_att.getPriceType();
            beds = dis_att.getBeds();
            baths = dis_att.getBaths();
        }

        address = listing.getFullAddress();

        if (priceType != null) {
            tvPriceType.setText(priceType);
            tvPriceType.setVisibility(View.VISIBLE);
        } else {
            tvPriceType.setVisibility(View.GONE);
        }
        if (price != null) {
            tvPrice.setText(price);
            tvPrice.setVisibility(View.VISIBLE);
        }
        else {
            tvPrice.setVisibility(View.GONE);
        }

        // Missing beds show the " - " placeholder instead of hiding the field, so the layout keeps
        // its shape.
        if(beds != null){
            tvBeds.setText(beds);
        } else {
            tvBeds.setText(" - ");
        }
        tvBeds.setVisibility(View.VISIBLE);

        if(baths != null){
            tvBath.setText(baths);
            tvBath.setVisibility(View.VISIBLE);
        }
        else{
            tvBath.setText(" - ");
            tvBeds.setVisibility(View.VISIBLE);
        }

        if(address != null) {
            tvAddresss.setText(address);
            tvAddresss.setVisibility(View.VISIBLE);
        }
        else{
            tvAddresss.setVisibility(View.GONE);
        }
    }

    /**
     * Update the Property Navigation Panel
     */
    private void updateNavigation(DetailedListing listing) {
        int photoWidth = ProjectUtil.getPhotoWidth();

        View previous = findViewById(Ids.preiousPropertyLayout);
        View next = findViewById(Ids.nextPropertyLayout);
        TextView currentPossition = (TextView) findViewById(Ids.curPossition);

        // INVISIBLE rather than GONE keeps the space of a missing arrow, so the position text does
        // not shift between the first, middle and last listings.
        ListingCursor cursor = listing.getCursor();
        // Listeners are attached only to visible arrows. The shared listener objects are reused,
        // so reattaching them each time is harmless.
        if (cursor.isFirst()) {
            previous.setVisibility(View.INVISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
            previous.setOnClickListener(previousListener);
        }
        if (cursor.isLast()) {
            next.setVisibility(View.INVISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(nextListener);
        }

        // Example: a first position of 0 and a last count of 25 produce "1", of_str, "25" and
        // listings_str joined by single spaces. searchResults must be non-null here.
        currentPossition.setText((listing.getFirstPosition() + 1) + " " + getString(AppResources.Strings.of_str) + " " +
                (searchResults.getLastCount() + " " + getString(AppResources.Strings.listings_str))

        );
    }

    /**
     * Fetches share text of type "T" and passes it to shareOnTwitter. Nothing happens when the
     * response or its message is null.
     */
    private void shareViaTwitter(final DetailedListing listing) {
        Logger.breadcrumb("Clicked Share via Twitter.");
        new SearchBase(this, 1, getString(AppResources.Strings.fetch_info)) {
            String message = null;

            @Override
            protected void performSearch() {
                // message is set only by performLoad, so a failed fetch leaves it null and the
                // share is skipped.
                if (message != null) {
                    ProjectUtil.shareOnTwitter(ResultDetailV2.this, message);
                }
            }

            @Override
            protected void performLoad() {
                // sourceConfig must have been set by showListing, because its id goes with the
                // request.
                Response r = dataManager.getShareListingBody(listing.getListingId(), "T",
                        sourceConfig.getId());
                if (r != null) {
                    message = r.getMessage();
                }
            }
        }.start2();

    }

    /**
     * Fetches share content of type "F" and passes its message and URL to shareOnFacebook. Nothing
     * is shared when the response or its share is null.
     */
    private void shareViaFacebook(final DetailedListing listing) {
        Logger.breadcrumb("Clicked Share via Facebook.");
        new SearchBase(this, 1, getString(AppResources.Strings.fetch_info)) {
            Share share = null;

            @Override
            protected void performSearch() {
                if (share != null) {
                    String listingLink = share.getUrl();
                    ProjectUtil.shareOnFacebook(ResultDetailV2.this,
                            share.getMessage(), listingLink);
                }
            }

            @Override
            protected void performLoad() {
                // The email body endpoint is reused with type "F" to get the Facebook message and
                // link.
                Response response = dataManager.getEmailListingBody(listing.getListingId(), "F",
                        sourceConfig.getId());
                share = response != null ? response.getShare() : null;
            }
        }.start2();

    }

    /**
     * Builds the disclaimer block with white background and black text. The remarks are rendered
     * as HTML, and the logo appears only when a bitmap is given.
     */
    protected ViewGroup createDisclaimer(String disclimer, Bitmap bitmap) {
        int photoWidth = ProjectUtil.getPhotoWidth();
        ViewGroup titleView = (ViewGroup) View.inflate(this,
                AppResources.LayoutIds.disclimer_view, null);
        titleView.setBackgroundColor(Color.WHITE);
        String disc = "";
        // Remarks that are null or shorter than 10 characters become empty. For example, "N/A"
        // shows nothing, while a 10-character text is trimmed and kept.
        if (disclimer != null && disclimer.length() >= 10) {
            disc = disclimer.trim();
        }

        TextView discTextView = (TextView) titleView
                .findViewById(Ids.discText);

        // HTML rendering is delegated to setHtmlText, so markup in the remarks is interpreted
        // rather than shown as text.
        ProjectUtil.setHtmlText(discTextView, disc, this);
        discTextView.setTextColor(Color.BLACK);

        // With no bitmap the logo view keeps whatever the layout gives it.
        if (bitmap != null) {
            ImageView logoImageView = (ImageView) titleView
                    .findViewById(Ids.brlogo);
            logoImageView.setImageBitmap(bitmap);
        }
        return titleView;
    }

    /**
     * Opens CombinedResultScreen in default view 2 at the root item's position, clears the
     * activities above it and finishes this one.
     */
    protected void showOnMap() {
        Logger.breadcrumb("Clicked Show on MAP");

        Analytics.trackEvent("01-Property Details", "Selected",
                "Map");

        // The root item is used so that a unit inside a group maps to its group's position in the
        // results.
        Listing root = findRootItem((Listing) this.listing);
        int position = root.indexInParent;

        ValueStore.getInstance().put("searchresults", this.searchResults);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("defaultView", 2);
        params.put("searchtype", this.searchResults.getSearchId());
        params.put("position", position);
        params.put("chacheParam", "searchresults");
        Intent intentResults = ProjectUtil.createIntent(this,
                "CombinedResultScreen", params);
        // CLEAR_TOP returns to an existing results screen in the back stack instead of stacking a
        // new copy on top of this one.
        intentResults.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentResults);
        finish();

    }

    /**
     * Opens PhotoShow at page pos, passing the listing through ValueStore under "details". Nothing
     * happens when there is no listing or it has no photos.
     */
    protected void showPhotoGallery(int pos) {
        if (this.listing != null && this.listing.hasPhotos()) {
            Logger.breadcrumb("Show Big photo Gallery");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("searchtype", SearchResults.getCurrentSearchType());
            // pos is the pager's current page, as bigPhoto supplies it.
            params.put("pos", Integer.valueOf(pos));
            ValueStore.getInstance()
                    .put("details", this.listing);
            params.put("chacheParam", "details");

            ProjectUtil.startActivityWithMap(this, "PhotoShow", params, false);

            Analytics.trackEvent("01-Property Details",
                    "Selected", "Photo Gallery");
        }
    }

    /**
     * Builds a bottom sheet of share options. Text appears only with network access, email always,
     * and Facebook and Twitter unless the application type is RECENTLY_SOLD. A tap closes the
     * sheet, records analytics and starts the matching share.
     */
    public void showShareSheet(Activity activity, AppConfig2 appConfig, DetailedListing listing) {
        final List<ShareItem> options = new ArrayList<ShareItem>();
        String linkedName = appConfig != null ? appConfig
                .getBrandName() : null;

        // Network availability is checked once, when the sheet opens, not when the option is
        // tapped.
        if (new ProjectUtil().isNetworkAvailable(getApplicationContext())) {
            options.add(new ShareItem(getString(AppResources.Strings.text_message), Drawables.text_broker_v2));
        }

        options.add(new ShareItem(getString(AppResources.Strings.email_str),
                Drawables.email_broker_v2));
        // RECENTLY_SOLD is matched ignoring case.
        if (!"RECENTLY_SOLD".equalsIgnoreCase(dataManager
                .getApplicationType())) {
            options.add(new ShareItem(getString(AppResources.Strings.facebook_str),
                    Drawables.popup_facebook));
            options.add(new ShareItem(getString(AppResources.Strings.twitter_str),
                    Drawables.popup_twitter));
        }

        View dialogView = View.inflate(this, AppResources.LayoutIds.contact_title_view_v2, null);
        TextView dialogTitle = ((TextView) dialogView.findViewById(AppResources.Ids.titleMessage));
        dialogTitle.setText(Strings.share_this_property);

        final BottomSheetDialog dialog = new BottomSheetDialog(this);

        ListView contactOptionsListView = (ListView) dialogView.findViewById(AppResources.Ids.contactOptions);
        // The adapter binds each ShareItem's label and icon itself, relying on textView1 and
        // imageView1 in simple_image_text_item.
        final ArrayAdapter<ShareItem> optionsAdapter = new ArrayAdapter<ShareItem>(this,
                LayoutIds.simple_image_text_item, AppResources.Ids.textView1, options) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ShareItem item = options.get(position);
                TextView labelView = (TextView) view.findViewById(AppResources.Ids.textView1);
                ImageView imageView = (ImageView) view.findViewById(AppResources.Ids.imageView1);
                labelView.setSingleLine();
                labelView.setEllipsize(TextUtils.TruncateAt.END);
                labelView.setText(item.getLabel());
                imageView.setImageResource(item.getIconResId());

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // The icon's left margin is set to a third of the screen width on each bind, so
                // all rows indent by the same amount.
                layoutParams.setMargins(ProjectUtil.screenWidth / 3, 0, 0, 0);

                return view;
            }
        };
        contactOptionsListView.setAdapter(optionsAdapter);

        final String finalLinkedName = linkedName;
        // Options are told apart by comparing their displayed labels with the string resources, so
        // the four labels must stay distinct.
        contactOptionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sheet is cancelled before the share starts, so any loading UI from
                // SearchBase appears without the sheet.
                dialog.cancel();

                // position indexes the same options list that backs the adapter, so it picks the
                // tapped item.
                String selectedOption = options.get(position).getLabel();

                if (getString(AppResources.Strings.text_message).equals(selectedOption)) {
                    Analytics.trackEvent("01-Property Details",
                            "Share", "Text Message");
                    Analytics.trackEvent("01-Share by Screen",
                            "Text", "Property Details");
                    if (finalLinkedName != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Text", finalLinkedName);
                    }
                    shareViaText(listing);
                } else if (getString(AppResources.Strings.email_str).equals(selectedOption)) {
                    Analytics.trackEvent("01-Property Details",
                            "Share", "Email");

                    Analytics.trackEvent("01-Share by Screen",
                            "Email", "Property Details");
                    if (finalLinkedName != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Email", finalLinkedName);
                    }
                    shareViaEmail(listing);
                } else if (getString(AppResources.Strings.facebook_str).equals(selectedOption)) {
                    Analytics.trackEvent("01-Property Details",
                            "Share", "Facebook");

                    Analytics.trackEvent("01-Share by Screen",
                            "Facebook", "Property Details");
                    if (finalLinkedName != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Facebook", finalLinkedName);
                    }

                    ResultDetailV2.this.shareViaFacebook(listing);
                } else if (getString(AppResources.Strings.twitter_str).equals(selectedOption)) {
                    Analytics.trackEvent("01-Property Details",
                            "Share", "Twitter");

                    Analytics.trackEvent("01-Share by Screen",
                            "Twitter", "Property Details");
                    if (finalLinkedName != null) {
                        Analytics.trackEvent(
                                "01 - Share Summary Linked/Brand Apps",
                                "Twitter", finalLinkedName);
                    }
                    ResultDetailV2.this.shareViaTwitter(listing);
                }
            }
        });

        View cancelButton = dialogView.findViewById(AppResources.Ids.cancelContact);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setContentView(dialogView);
        // getParent() of the content view is the sheet container only after setContentView, so
        // this call must follow it.
        BottomSheetBehavior<View> bottomSheetDialog = BottomSheetBehavior.from((View) dialogView.getParent());
        // The collapsed height is set to 2000 pixels, so the sheet can show up to that much
        // content when it first appears.
        bottomSheetDialog.setPeekHeight(2000);
        dialog.show();
    }

    /**
     * Styles the header bar from the listing's source: the header color as background, dark or
     * light map and back icons to contrast with it, an optional header image that opens contact
     * options, and a map button. Without a source, only the default map icon is set.
     */
    protected void setupHeaderBar(final DetailedListing listing) {
        ViewGroup headerBar = (ViewGroup) findViewById(Ids.HeaderBar);
        if (headerBar != null) {

            AppConfig2 appConfig = listing != null ? listing.getSource()
                    : null;

            ImageView imageButton = (ImageView) headerBar
                    .findViewById(Ids.headerAction);
            // The light map icon is the default, and it is replaced below only for a light header
            // color.
            imageButton.setImageResource(Drawables.map);

            if (appConfig != null) {
                // isDarkColor picks the icon variant, so a dark header keeps light icons and a
                // light header gets dark ones.
                if (!ProjectUtil.isDarkColor(appConfig.getHeaderColor())) {
                    imageButton.setImageResource(Drawables.map_dark);
                }

                View headerBackAction = findViewById(AppResources.Ids.headerBackAction);

                if (headerBackAction != null && headerBackAction instanceof ImageView) {

                    if (ProjectUtil.isDarkColor(appConfig.getHeaderColor())) {
                        ((ImageView) headerBackAction).setImageResource(Drawables.header_back);
                    } else {
                        ((ImageView) headerBackAction).setImageResource(Drawables.header_back_dark);
                    }
                }

                headerBar.setBackgroundColor(appConfig.getHeaderColor());

                // The image URL comes from the sourceConfig field, which showListing sets from the
                // same listing before calling here.
                String imageURL = sourceConfig.getHeaderImageUrl();

                if (imageURL != null && imageURL.length() > 0) {
                    // The placeholder shows while loading, and the disk cache is skipped for this
                    // image.
                    ImageView headerImage = (ImageView) headerBar.findViewById(Ids.headerImage);
                    ((RequestBuilder) ((RequestBuilder) imageLoader.load(imageURL).placeholder(Drawables.login_header))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)).into(headerImage);

                    headerImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onContactClicked(listing);
                        }
                    });
                }
                // The map button's listener is attached only when the listing has a source config.
                findViewById(Ids.headerAction).setOnClickListener(
                        new OnClickListener() {
                            public void onClick(View v) {
                                showOnMap();
                            }
                        });
            }
        }
    }

    /**
     * Show the open House schedules so that user can pick one.
     *
     * @param indicator
     * @param listing
     */
    protected void showOpenHouseDialog(final Indicator indicator,
                                       final DetailedListing listing) {

        // Lists every open-house schedule as a formatted label. Picking one fetches share text and
        // opens the calendar event editor with the indicator's message as the title.
        Analytics.trackEvent("01-Property Details", "Selected",
                "Open House");
        Logger.breadcrumb("Click on OpenHouse");
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false);

        builder.setTitle(AppResources.Strings.add_to_cal);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(AppResources.Strings.cancel_str, null);
        String summary = indicator.getMessage();

        final List<OpenHouseSchedules> schedules = indicator.getSchedules();
        // The array is sized to the schedule count. The loop below dereferences schedules, so the
        // indicator must carry a list.
        final String[] scheduleNames = new String[schedules != null ? schedules
                .size() : 0];
        int i = 0;
        // Each label is "EEE, MMM d 'at' hh:mm aaa" applied to the parsed start time. Broker opens
        // (type "B", ignoring case) get the prefix "Broker Open -".
        for (OpenHouseSchedules schedule : schedules) {
            String rawDate = schedule.getStartTime();

            SimpleDateFormat prettyFormat = new SimpleDateFormat(
                    "EEE, MMM d 'at' hh:mm aaa");
            SimpleDateFormat rawFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm");
            try {
                String niceDate = "";
                niceDate = "B".equalsIgnoreCase(schedule.getType()) ? "Broker Open -" : "";
                niceDate = niceDate
                        + prettyFormat.format(rawFormat.parse(rawDate));

                scheduleNames[i] = niceDate;
            } catch (ParseException e) {
                Log.i("PropertyDetails", "Unable to parse:" + rawDate);
                // An unparseable start time is shown raw rather than dropping the entry, which
                // keeps list positions aligned with schedules.
                scheduleNames[i] = rawDate;
            }
            i++;
        }
        // The dialog appears only when there is at least one schedule.
        if (i > 0) {

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item,
                    scheduleNames) {
                // Reuses convertView when given, then centers the text and gives each row a
                // default button background.
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = null;
                    if (convertView == null) {
                        view = View.inflate(parent.getContext(),
                                android.R.layout.select_dialog_item, null);
                    } else {
                        view = convertView;
                    }
                    TextView text = (TextView) view.findViewById(android.R.id.text1);
                    text.setGravity(Gravity.CENTER_HORIZONTAL);
                    text.setBackgroundResource(android.R.drawable.btn_default);
                    text.setText(getItem(position));
                    return view;
                }
            };
            builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int pos) {
                            // pos follows the same order as schedules, so the chosen label maps to
                            // its schedule.
                            OpenHouseSchedules selected = schedules.get(pos);
                            addOpenHouseToCalendar(listing, summary, selected);
                        }
                    });
            builder.create().show();

        }
    }

    public void onShareClicked() {
        Analytics.trackEvent("01-Property Details", "Selected",
                "Share");
        showShareSheet(this, listing.getSource(), listing);

    }

    /**
     * Fetches the friend-email content for the listing and opens an email chooser with recipients,
     * body and subject. If the response or its email is null, the chooser still opens with an
     * empty message.
     */
    protected void shareViaEmail(final DetailedListing listing) {
        Logger.breadcrumb("Clicked Share via email.");
        new SearchBase(this, 1, getString(AppResources.Strings.fetch_info)) {
            private Email email = null;

            @Override
            protected void performSearch() {
                // ACTION_SEND with the generic octet-stream type leaves the choice of app to
                // startEmailChooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/octet-stream");

                // Extras are added only when the email was loaded.
                if (email != null) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            email.getTo());
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            email.getBody());
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            email.getSubject());
                }

                ProjectUtil.startEmailChooser(ResultDetailV2.this,
                        emailIntent, false);
            }

            @Override
            protected void performLoad() {
                Response response = dataManager.getEmailListingFriend(listing.getListingId(), sourceConfig.getId());
                if (response != null) {
                    email = response.getEmail();

                }
            }
        }.start2();
    }

    /**
     * Holds a share option's label and icon. The label also serves as the key for dispatching taps
     * in showShareSheet.
     */
    class ShareItem {
        public ShareItem(String label, int iconResId) {
            super();
            this.label = label;
            this.iconResId = iconResId;
        }

        String label;
        int iconResId;

        public String getLabel() {
            return label;
        }

        public int getIconResId() {
            return iconResId;
        }
    }

    /**
     * Opens the full gallery at the pager's current page.
     */
    public void bigPhoto(View v) {
        showPhotoGallery(photoPager.getCurrentItem());
    }

    /**
     * ViewPager clamps the index to its page range, so this is a no-op on the last photo;
     * previousImage behaves the same way on the first.
     */
    public void nextImage(View v) {
        photoPager.setCurrentItem(photoPager.getCurrentItem() + 1);
    }

    public void onNavigateClicked() {
        Logger.breadcrumb("Clicked on Navigate.");
        Analytics.trackEvent("01-Property Details", "Selected",
                "Directions/Navigation");
        ProjectUtil.openListingMap(this, listing);

    }

    /**
     * Fetches the text body for the listing with the current location label and opens an SMS
     * composer with it.
     */
    void shareViaText(final DetailedListing listing) {
        Logger.breadcrumb("Clicked Share via Text.");
        new SearchBase(this, 1, getString(AppResources.Strings.fetch_info)) {
            private String text = "";

            @Override
            protected void performSearch() {
                ProjectUtil.sendEmptySms(ResultDetailV2.this, text);
            }

            @Override
            protected void performLoad() {
                // text starts as "" so the composer can open even if the load is skipped, but it
                // takes whatever getTextListingBody returns.
                text = dataManager.getTextListingBody(listing.getListingId(),
                        ProjectUtil.getLocationLabel(ResultDetailV2.this), sourceConfig.getId());
            }
        }.start2();

    }

    /**
     * Records the contact click and shows contact options for the listing's source with code "P".
     */
    protected void onContactClicked(DetailedListing listing) {
        Analytics.trackEvent("01-Property Details", "Selected",
                "Contact");
        ProjectUtil.showContactOptions(this, listing.getSource(), listing, "P");
    }

    /**
     * Dispatches taps by view id to the call, sort, refine, share, save and navigation actions.
     * Other ids are ignored.
     */
    public void onClick(View v) {
        int viewid = v.getId();
        if (viewid == Ids.callButton) {
            onCallClicked();
        } else if (viewid == Ids.sortButton) {
            showSortDialog();
        } else if (viewid == Ids.refineButton) {
            onRefineClicked();
        } else if (viewid == Ids.shareButton) {
            onShareClicked();
        } else if (viewid == Ids.saveButton) {
            onSaveClicked();
        } else if (viewid == Ids.navigationButton) {
            onNavigateClicked();
        }

    }

    /**
     * Order matters here. The login restart check comes first, the no-title feature is requested
     * before setContentView as Android requires, and Glide and the layout are ready before
     * showListing runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login screen is restarted, the rest of setup is skipped.
        if (ProjectUtil.restartLoginIfKilled(this))
            return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Example: searchpos 4 selects the fifth child of the result set. If that child is a
        // PagedListing, unitpos picks the unit inside it.
        searchPosition = intent.getIntExtra("searchpos", 0);
        unitPosition = intent.getIntExtra("unitpos", 0);
        String cacheParam = intent.getStringExtra("chacheParam");
        searchType = intent.getIntExtra("searchtype", 0);

        // The result set is looked up under the key passed as "chacheParam", the same key other
        // screens use when opening this one.
        searchResults = (SimpleListing) ValueStore.getInstance().get(
                cacheParam);

        // An existing SearchApi instance is reused; one is created only when none exists.
        dataManager = SearchApi.peekInstance();
        if (dataManager == null) {
            dataManager = SearchApi.getInstance(this.getApplication());
        }
        Listing selectedListing = null;
        // A missing result set leaves listing null, and showListing then shows the
        // failed_fetch_property dialog through handleLoadState.
        if (searchResults != null) {
            selectedListing = searchResults.getChild(searchPosition);
        }
        // When the entry is neither a DetailedListing nor a PagedListing, listing stays null and
        // the same failure dialog appears.
        if (selectedListing != null
                && selectedListing instanceof DetailedListing) {
            this.listing = (DetailedListing) selectedListing;
        } else if (selectedListing != null
                && selectedListing instanceof PagedListing) {
            // A PagedListing's units are cast to DetailedListing, so its children must be that
            // type.
            selectedListing = selectedListing.getChild(unitPosition);
            this.listing = (DetailedListing) selectedListing;
        }

        // Glide is bound to this activity so that image requests follow its lifecycle.
        imageLoader = com.bumptech.glide.Glide.with(this);
        setContentView(AppResources.LayoutIds.result_detail_v2);
        showListing(listing);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only flips the paused flag after the platform call.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("Restore", "onRestoreInstanceState: " + this.toString());
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i("Restore", "onSaveInstanceState: " + this.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Flurry keeps a session alive across a gap of up to 1,800,000 ms (30 minutes), and the
        // API key is read from resources.
        new FlurryAgent.Builder().withContinueSessionMillis(1800000).build(this, getString(Strings.flurry_key));
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void previousImage(View v) {
        photoPager.setCurrentItem(photoPager.getCurrentItem() - 1);
    }

    /**
     * Moves the listing cursor one step in the background and shows the listing it lands on. Mode
     * 5 goes forward, and any other mode goes backward.
     */
    class NavigationClickListener implements OnClickListener {
        private final Activity activity;
        private final int mode;// 5=next, 6=previous

        public NavigationClickListener(int mode, Activity activity) {
            this.activity = activity;
            this.mode = mode;
        }

        public void onClick(View view) {
            // The cursor is taken from the listing on screen when the tap happens, so each step
            // starts from the current listing.
            final ListingCursor cursor = listing.getCursor();

            String message = getString(AppResources.Strings.retrieving_str) + " ";
            if (mode == 5) {
                message = message + getString(AppResources.Strings.next_str) +
                        " " + getString(AppResources.Strings.property_str);
            } else {
                message = message + getString(AppResources.Strings.previous_str) +
                        " " + getString(AppResources.Strings.property_str);
            }

            // The progress message reads retrieving_str followed by next_str or previous_str and
            // property_str, joined by spaces.
            new SearchBase(activity, 1, message) {

                @Override
                protected void performSearch() {
                    // A null listing at the new cursor position leaves the screen unchanged.
                    // Otherwise showListing runs its load checks and rebinds the arrows through
                    // updateNavigation.
                    DetailedListing newlisting = (DetailedListing) cursor
                            .getListing();
                    if (newlisting != null) {
                        Logger.log("navigate to "
                                + newlisting.getStreet());
                        showListing(newlisting);
                    }
                }

                @Override
                protected void performLoad() {
                    // Moving the cursor happens in performLoad, so any fetch it triggers runs
                    // before performSearch reads the result.
                    if (mode == 5) {

                        Analytics.trackEvent("01-Property Details",
                                "Selected", "Next Property");
                        Logger.breadcrumb("Clicked Next Property");
                        cursor.moveNext();
                    } else {

                        Analytics.trackEvent("01-Property Details",
                                "Selected", "Previous Property");
                        Logger.breadcrumb("Clicked Prev Property.");
                        cursor.movePrevious();
                    }
                }

            }.start2();

        }

    }
}
