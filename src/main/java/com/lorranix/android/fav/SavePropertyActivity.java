/*
 * Lets the user save one property listing as a favourite, with optional notification settings, and
 * posts that choice to the server. onCreate picks the listing out of the inherited search cache by
 * searchPos and unitPos. Every onResume redraws the form through rebindPropertyForm, which calls
 * bindListing and then the parent's subscription UI update. initViews seeds the notification
 * toggle and checkboxes from app config keys, while onCheckboxClicked and updateCheckBoxColors
 * keep the three alert triggers consistent and tinted. saveSubscription reads the form, builds a
 * JSON payload and sends it as a POST, handing the reply to handleSaveResponse on the main thread.
 */
package com.lorranix.android.fav;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.DetailedListing;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.PagedListing;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.LayoutIds;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.util.ImageLoadOptions;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.DisplayAttributes;
import com.lorranix.android.xml.DisplayBlock;
import com.lorranix.android.xml.DisplayBlocks;
import com.lorranix.android.xml.Image;
import com.lorranix.android.xml.ListingId;

import java.util.Collection;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses the parent's notification form and save flow, and overrides the checkbox, colouring and
 * save steps for a single property.
 */
public class SavePropertyActivity extends SaveSearchNotificationActivity {
    private final static String TAG = SavePropertyActivity.class.getName();

    //The cache of listings, or this listing
    protected Listing listing = null;
    /**
     * Passes the property form layout to the parent constructor, and every findViewById call below
     * looks up ids from that layout.
     */
    public SavePropertyActivity() {
        super(LayoutIds.save_property_screen);
    }

    /**
     * Each setting is on only when its config value equals "true", ignoring case. Any other value,
     * or a missing one (equalsIgnoreCase returns false for null), leaves the box unchecked or
     * hidden. Visibility and checked state come from separate keys, so a hidden box can still
     * start checked, and saveSubscription reads it regardless of visibility.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    protected void initViews() {
        ToggleButton notificationOnOff = (ToggleButton) findViewById(Ids.notification_on_off);

        notificationOnOff.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_DEFAULT_PROPERTY")));

        CheckBox instantCheckBox = (CheckBox) findViewById(Ids.instantCheckBox);
        CheckBox dailyCheckBox = (CheckBox) findViewById(Ids.dailyCheckBox);
        CheckBox weeklyCheckBox = (CheckBox) findViewById(Ids.weeklyCheckBox);

        // The ALLOW keys decide whether each option is offered at all, and GONE takes the box out
        // of the layout rather than leaving a gap.
        instantCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_INSTANT_PROPERTY")) ? View.VISIBLE : View.GONE);
        dailyCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_DAILY_PROPERTY")) ? View.VISIBLE : View.GONE);
        weeklyCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_FREQUENCY_WEEKLY_PROPERTY")) ? View.VISIBLE : View.GONE);

        instantCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_INSTANT_PROPERTY")));
        dailyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_DAILY_PROPERTY")));
        weeklyCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_FREQUENCY_WEEKLY_PROPERTY")));

        CheckBox emailCheckBox = (CheckBox) findViewById(Ids.emailCheckBox);
        CheckBox pushCheckBox = (CheckBox) findViewById(Ids.pushCheckBox);
        CheckBox textCheckBox = (CheckBox) findViewById(Ids.textCheckBox);

        emailCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_EMAIL_PROPERTY")) ? View.VISIBLE : View.GONE);
        pushCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_PUSH_PROPERTY")) ? View.VISIBLE : View.GONE);
        textCheckBox.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALLOW_DELIVERY_TEXT_PROPERTY")) ? View.VISIBLE : View.GONE);

        emailCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_EMAIL_PROPERTY")));
        pushCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_PUSH_PROPERTY")));
        textCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_DELIVERY_TEXT_PROPERTY")));

        CheckBox priceChangeCheckBox = (CheckBox) findViewById(Ids.priceChangeCheckBox);
        CheckBox openHouseCheckBox = (CheckBox) findViewById(Ids.openHouseCheckBox);
        CheckBox statusChangeCheckBox = (CheckBox) findViewById(Ids.statusChangeCheckBox);

        // The three alert triggers have no ALLOW key, so they stay visible, and only their
        // starting state comes from config.
        priceChangeCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_PRICE_PROPERTY")));
        openHouseCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_OPENHOUSE_PROPERTY")));
        statusChangeCheckBox.setChecked("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATION_ALERT_OFFMARKET_PROPERTY")));

        // Colours are applied after the checked states are set, so the tint matches the seeded
        // states before the first click.
        updateCheckBoxColors();
    }

    /**
     * Fills the summary card from the given listing. Each optional field is shown when present and
     * set to GONE when null, so rebinding a sparser listing hides those fields instead of keeping
     * their earlier values.
     */
    @SuppressWarnings("UnusedAssignment")
    protected void bindListing(Listing listing) {
        TextView priceView = (TextView) findViewById(Ids.price);
        TextView pricePercentageView = (TextView) findViewById(Ids.pricePercentage);
        View pricePercentageLayout = findViewById(Ids.pricePercentageLayout);
        TextView streetView = (TextView) findViewById(Ids.street);
        TextView cityStateView = (TextView) findViewById(Ids.cityState);
        TextView listingIdView = (TextView) findViewById(Ids.listingId);
        TextView homeSizeView = (TextView) findViewById(Ids.homeSize);
        TextView bedsView = (TextView) findViewById(Ids.beds);
        TextView bathsView = (TextView) findViewById(Ids.baths);
        TextView lotSizeView = (TextView) findViewById(Ids.lotSize);
        TextView saveNameView = (TextView) findViewById(Ids.saveName);
        View lotSizeLayout = findViewById(Ids.lotSizeLayout);

        // The full address may span lines, so newlines become spaces. For example, "12 Oak
        // St\nSpringfield" becomes "12 Oak St Springfield".
        String listingStreet = (listing != null) ? listing.getFullAddress() : null;
        if(listingStreet != null) {
            listingStreet = listingStreet.replaceAll("\\n"," ");
        }
        // A name kept from earlier in the inherited saveSearchName wins over the address. This
        // runs before the null check, so the name field is set even when there is no listing,
        // possibly to null.
        if(saveSearchName != null){
            saveNameView.setText(saveSearchName);
        } else {
            saveNameView.setText(listingStreet);
        }

        TextView distanceView = (TextView) findViewById(Ids.distance);
        TextView statusView = (TextView) findViewById(Ids.propertyStatus);
        View distanceLayout = findViewById(Ids.distanceLayout);
        View openHouseLayout = findViewById(Ids.openHouseLayout);
        TextView newListingView = (TextView) findViewById(Ids.newListingText);

        ///Views related to agent/company logo, co-op courtesy
        TextView listingProviderView = (TextView) findViewById(Ids.listingProviderIndicator);
        View courtesyLayout = findViewById(Ids.courtesyLayout);
        TextView listerView = (TextView) findViewById(Ids.ResultLister);
        ImageView brLogoView = (ImageView) findViewById(Ids.ResultBRLogo);
        ImageView thumbnailView = (ImageView) findViewById(Ids.ResultThumbnail);

        //Defaults
        newListingView.setVisibility(View.GONE);
        // The provider indicator is the only view here looked up with a null guard. It and the
        // three views hidden around it are not shown again anywhere below. They are hidden before
        // the null check, so a missing listing still leaves them off.
        if(listingProviderView != null){
            listingProviderView.setVisibility(View.GONE);
        }
        openHouseLayout.setVisibility(View.GONE);
        pricePercentageLayout.setVisibility(View.GONE);

        // With no listing the method stops here, so the name field and the hidden defaults are the
        // only changes.
        if(listing == null)return;

        //Image
        String imageUrl = listing.getImageUrl();
        // Asks for an image half the screen wide at reduced quality; for example, a 1080-pixel
        // screen appends "&width=540&quality=0.5". Appending with "&" presumes the image URL
        // already carries a query string.
        imageUrl = imageUrl + "&width="+ ProjectUtil.screenWidth/2+"&quality=0.5";
        Log.i("Image Download", imageUrl);

        // The crop options use the label of the activity's own listing field rather than the
        // parameter; rebindPropertyForm passes that same field.
        ImageLoadOptions loadOptions = ProjectUtil.createAnchoredCrop(this, this.listing.getLabel());

        // Disk caching is off, so each bind fetches the image again. The placeholder shows while
        // it loads, and the listener hides the progress overlay on success and on failure alike,
        // so it does not stay up after either outcome.
        Glide.with(this).load(imageUrl).diskCacheStrategy(DiskCacheStrategy.NONE).apply(loadOptions).placeholder(AppResources.Drawables.no_photo).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                SavePropertyActivity.this.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                // Returning false in both callbacks lets Glide go on to handle the target as
                // usual.
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                SavePropertyActivity.this.findViewById(Ids.progressBarLayout).setVisibility(View.GONE);
                return false;
            }
        }).into(thumbnailView);

        //Get the Attributes
        DisplayAttributes display = listing.getDisplayAttributes();

        //Assign values if display is not null
        String displayPrice = (display != null) ? display.getDisplayPrice() : null;
        // Every display attribute falls back to null when the listing has no display attributes,
        // which sends each one to its hidden branch below.
        String beds = (display != null) ? display.getBeds() : null;
        String baths = (display != null) ? display.getBaths() : null;
        String sqft = (display != null) ? display.getSqft() : null;
        String acres = (display != null) ? display.getAcres() : null;
        String status = (display != null) ? display.getListingstatus() : null;
        ListingId listingId = (display != null) ? display.getListingid() : null;
        String subdivision = listing.getSubdivision();
        String street = listing.getStreet();
        // City and state appear only as a pair, for example "Austin, TX". If either is missing,
        // the whole line is hidden.
        String cityState = (listing.getCity() != null && listing.getState() != null) ? listing.getCity()+", "+listing.getState() : null;
        String listingIdLabel = null;
        // The id label is the label, a space, the value and a trailing space, for example "ID 42
        // ".
        if(listingId != null) {
            listingIdLabel = listingId.getLabel() + " " + listingId.getValue() + " ";
        }

        if(street != null){
            streetView.setText(street);
            streetView.setVisibility(View.VISIBLE);
        } else {
            streetView.setVisibility(View.GONE);
        }

        if(cityState != null){
            cityStateView.setText(cityState);
            cityStateView.setVisibility(View.VISIBLE);
        } else {
            cityStateView.setVisibility(View.GONE);
        }

        if(displayPrice != null){
            priceView.setText(displayPrice);
            priceView.setVisibility(View.VISIBLE);
        } else {
            priceView.setVisibility(View.GONE);
        }

        // Without an id, the child capacity is shown instead as a unit count, for example 3
        // followed by the units string. A count below 1 hides the view.
        if(listingIdLabel != null){
            listingIdView.setText(listingIdLabel);
            listingIdView.setVisibility(View.VISIBLE);
        } else {
            Integer units = (listing != null) ? listing.getChildCapacity() : null;
            if(units < 1){
                listingIdView.setVisibility(View.GONE);
            } else {
                String unitsStr = units+getString(Strings.units_str);
                listingIdView.setText(unitsStr);
                listingIdView.setVisibility(View.VISIBLE);
            }
        }

        DisplayBlocks displayBlocks = listing.getDisplayBlocks();

        if(displayBlocks != null) {
            ViewGroup layout = (ViewGroup) findViewById(Ids.basicInfoLayout);
            // Old rows must go first because bindListing runs on every resume. Without this, each
            // return to the screen would append another copy of every block.
            layout.removeAllViews(); //Should remove and rebind views

            Collection<DisplayBlock> blocks = displayBlocks.getDisplayBlocks();
            int blockCount = (blocks != null) ? blocks.size() : 0;

            if (blockCount > 0) {

                for (DisplayBlock block : blocks) {
                    // Each block gets its own inflated row with no parent, and the row is added to
                    // the layout at the end of the loop.
                    View v = View.inflate(SavePropertyActivity.this, LayoutIds.property_display_block_v1, null);

                    TextView label = (TextView) v.findViewById(Ids.label);
                    TextView value = (TextView) v.findViewById(Ids.value);
                    final ImageView icon = (ImageView) v.findViewById(Ids.icon);
                    Image displayIcon = block.getIcon();
                    String iconUrl = displayIcon != null ? displayIcon .getImageURL() : null;

                    // A non-empty icon URL replaces the text label with an icon whose width and
                    // height both come from ProjectUtil.scaleToDensity(25). Otherwise the label
                    // text is shown and the icon hidden, so each row shows one or the other.
                    if (iconUrl != null && iconUrl.length() > 0) {
                        int size = ProjectUtil.scaleToDensity(25.0F);
                        String url = iconUrl+"&width="+size+"&height="+size;
                        Glide.with(this).load(url).into(icon);
                        icon.setVisibility(View.VISIBLE);
                        label.setVisibility(View.GONE);
                    } else {
                        icon.setVisibility(View.GONE);
                        label.setVisibility(View.VISIBLE);
                        label.setText(block.getLabel());
                    }

                    // The value text is set whichever of icon or label was chosen.
                    value.setText(block.getValue());
                    layout.addView(v);
                }
            }
        }

        //Show lot size
        if(acres != null){
            // The acreage symbol is appended to the acres value, and the whole lot size row is
            // hidden when acres are missing, not just its text.
            lotSizeView.setText(acres+getString(Strings.acerage_symb));
            lotSizeLayout.setVisibility(View.VISIBLE);
        } else {
            lotSizeLayout.setVisibility(View.GONE);
        }

        if(status != null){
            statusView.setText(status);
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }

        // A non-empty subdivision is shown in the distance row. An empty string hides the row just
        // as null does.
        int subLength = subdivision != null ? subdivision.length() : 0;
        if(subdivision != null && subLength > 0){
            distanceView.setText(subdivision);
            distanceLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLayout.setVisibility(View.GONE);
        }

        //Courtesy is not shown
        courtesyLayout.setVisibility(View.GONE);

        // The toggle keeps the config default that initViews set once. bindListing runs on every
        // resume through rebindPropertyForm, so a change to the toggle survives leaving and
        // returning to the screen.

        //Remove alert view if off
        View notificationLayout = findViewById(Ids.notificationConfigLayout);
        // The whole notification section follows the app-wide switch, whatever the toggle says;
        // saveSubscription also ignores the toggle when that switch is off.
        notificationLayout.setVisibility("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED")) ? View.VISIBLE : View.GONE);

    }

    /**
     * Called from onResume, so the card is bound first and then the parent refreshes the
     * subscription controls, each time the screen returns to the foreground.
     */
    protected void rebindPropertyForm() {
        bindListing(listing);
        updateNotificationSubscriptionUI(null);
    }

    //Create the Save Property/SavedHome object and send to server
    @Override
    @SuppressWarnings("UnusedDeclaration")
    protected void saveSubscription(){
        //Gather field values
        TextView searchNameView = (TextView) findViewById(Ids.saveName);

        // The bound listing must be a DetailedListing, as the cast presumes, because getPropertyId
        // and getQueryString are called on it below.
        DetailedListing listing = (DetailedListing) this.listing;
        ToggleButton notificationOnOff = (ToggleButton) findViewById(Ids.notification_on_off);
        // Notifications count as on only when the app-wide config enables them and the toggle is
        // checked. If either is off, every trigger, frequency and delivery flag stays false and
        // the checkboxes are not read.
        boolean subscribe = "true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"));
        boolean notificationsEnabled = subscribe && notificationOnOff.isChecked();

        //Default values assigned initially
        boolean priceChange = false;
        boolean openHouse = false;
        boolean statusChange = false;

        boolean frequencyInstant = false;
        boolean frequencyDaily = false;
        boolean frequencyWeekly = false;

        boolean deliveryEnabledEmail = false;
        boolean deliveryEnabledPush = false;
        boolean deliveryEnabledSMS = false;

        // Concatenating with "" turns the field's CharSequence into a String. An empty name shows
        // an error dialog and returns before the progress dialog or the request is created.
        String name = "" +  searchNameView.getText();

        JSONObject payload = new JSONObject();

        if(name == null || name.length() < 1){
            ProjectUtil.showErrorDialog(getString(Strings.no_savename_error),this,false);
            return;
        }

        //Only other things to do is gather
        if(notificationsEnabled){

            //Set field specific values
            priceChange = ((CheckBox) findViewById(Ids.priceChangeCheckBox)).isChecked();
            openHouse = ((CheckBox) findViewById(Ids.openHouseCheckBox)).isChecked();
            statusChange = ((CheckBox) findViewById(Ids.statusChangeCheckBox)).isChecked();

            frequencyInstant = ((CheckBox) findViewById(Ids.instantCheckBox)).isChecked();
            frequencyDaily = ((CheckBox) findViewById(Ids.dailyCheckBox)).isChecked();
            frequencyWeekly = ((CheckBox) findViewById(Ids.weeklyCheckBox)).isChecked();

            deliveryEnabledEmail = ((CheckBox) findViewById(Ids.emailCheckBox)).isChecked();
            deliveryEnabledPush = ((CheckBox) findViewById(Ids.pushCheckBox)).isChecked();
            deliveryEnabledSMS = ((CheckBox) findViewById(Ids.textCheckBox)).isChecked();
        }

        //Create Params

        try {
            JSONArray leadDataArray = new JSONArray();
            JSONObject leadData = new JSONObject();
            String content = "really nice";

            leadData = leadData.putOpt("Content", content);

            leadDataArray.put(leadData);

            // Active carries the combined flag, so it is false whenever the app-wide switch or the
            // toggle is off.
            payload = payload.putOpt("Active", notificationsEnabled);

            JSONArray methods = new JSONArray();
            // Checked triggers become an array of names; for example, price and status checked
            // give ["price_change","status_change"]. With notifications off the array is empty but
            // is still sent.
            if(priceChange)methods.put("price_change");
            if(openHouse)methods.put("open_house");
            if(statusChange)methods.put("status_change");

            payload.putOpt("NotificationMethod",methods);
            payload.putOpt("FrequencyInstant", frequencyInstant);
            payload.putOpt("FrequencyDaily", frequencyDaily);
            payload.putOpt("FrequencyWeekly", frequencyWeekly);
            payload.putOpt("Email", deliveryEnabledEmail);
            payload.putOpt("Push", deliveryEnabledPush);
            payload.putOpt("SMS", deliveryEnabledSMS);
        }
        // Json Exceptions
        catch (JSONException e){
            // A JSONException here is only logged. The second block still runs, and the request
            // goes out with whatever keys were added.
            Log.i(TAG, " JSON Exception ", e);
        }

        try {
            // putOpt skips a null value, so a listing without a property id or query string simply
            // omits that key from the payload.
            payload.putOpt("PropertyId", listing.getPropertyId());
            payload.putOpt("Name", name);
            payload.putOpt("leadParam", listing.getQueryString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The back key and outside taps cannot cancel the dialog, so only the response callbacks
        // dismiss it.
        final ProgressDialog dialog = new ProgressDialog(this);

        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setInverseBackgroundForced(false);
        dialog.setCanceledOnTouchOutside(false);

        StringBuilder urlBuilder = new StringBuilder();
        // The path is the app identifier followed by the favourites path and a fixed payload
        // version, so it ends in "/users/favorites/properties/?PayloadVersion=4".
        urlBuilder.append(ProjectUtil.getAppIdentifier((Context) this)+"/users/favorites/properties/");

        String urlParams = "PayloadVersion=" + 4;

        //Append params
        urlBuilder.append("?" + urlParams);

        // The URL and the JSON body are both logged only when URL logging is enabled.
        if (ProjectUtil.urlLogEnabled) {
            Log.i("URL",urlBuilder.toString());
            Log.i("URL parameters", payload.toString());
        }

        // Each callback dismisses the dialog and then posts its UI work through runOnUiThread,
        // which runs it on the main thread whichever thread delivered the response.
        ResponseListener responseListener = new ResponseListener() {
            @Override
            public void onSuccess(final JSONObject result, final Response response) {
                dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A JSONException raised while handling the reply is printed and
                            // logged, but the user sees no error dialog.
                            handleSaveResponse(result,response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // log expt
                            Logger.log("exception in save property activity: "+ Logger.getStackTraceString(e));
                            Log.e("SavePropertyActivity", e.getMessage(), e);
                        }
                    }
                });

            }

            @Override
            public void onError(String message) {
                // On error the dialog is dismissed and the failure is shown.
                dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProjectUtil.showErrorDialog(getString(Strings.failed_save_subscription), SavePropertyActivity.this, false);
                    }
                });
            }
        };

        // The dialog is shown before sending, so it is already up when a callback dismisses it.
        dialog.show();
        ApiClient.sendWithTgt(this,"POST",urlBuilder.toString(),payload.toString(),responseListener);
    }

    @Override
    protected void updateCheckBoxColors() {
        //Alert Checkboxes
        CheckBox priceChangeCheckBox = (CheckBox) findViewById(Ids.priceChangeCheckBox);
        CheckBox openHouseCheckBox = (CheckBox) findViewById(Ids.openHouseCheckBox);
        CheckBox statusChangeCheckBox = (CheckBox) findViewById(Ids.statusChangeCheckBox);

        // A checked alert box gets the inherited accent background and text colours, and an
        // unchecked one gets gray with white text. The parent call afterwards colours the rest of
        // the form.
        priceChangeCheckBox.setBackgroundColor(priceChangeCheckBox.isChecked() ? accentColor : Color.GRAY);
        openHouseCheckBox.setBackgroundColor(openHouseCheckBox.isChecked() ? accentColor : Color.GRAY);
        statusChangeCheckBox.setBackgroundColor(statusChangeCheckBox.isChecked() ? accentColor : Color.GRAY);

        priceChangeCheckBox.setTextColor(priceChangeCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        openHouseCheckBox.setTextColor(openHouseCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        statusChangeCheckBox.setTextColor(statusChangeCheckBox.isChecked() ? accentTextColor : Color.WHITE);

        //Invoke parent version
        super.updateCheckBoxColors();
    }

    /**
     * Keeps at least one alert trigger selected. The clicked box has already flipped when this
     * runs, so all three reading unchecked means the click turned off the last one: an error
     * dialog appears and that same box is checked again. For example, with only price change on,
     * unchecking it shows the dialog and price change comes back on. Clicks on other boxes go to
     * the parent, and colours are refreshed after every click either way.
     */
    @Override
    public void onCheckboxClicked(View view) {
        int id = view.getId();

           if ((id == Ids.priceChangeCheckBox) ||
                (id == Ids.openHouseCheckBox) ||
                (id == Ids.statusChangeCheckBox)
                ) {
                //Sync value for alert checkboxes using simple logic
                boolean priceChange = ((CheckBox) findViewById(Ids.priceChangeCheckBox)).isChecked();
                boolean openHouse = ((CheckBox) findViewById(Ids.openHouseCheckBox)).isChecked();
                boolean statusChange = ((CheckBox) findViewById(Ids.statusChangeCheckBox)).isChecked();

                if (priceChange || openHouse || statusChange) {
                    //We are ok
                } else {
                    //No selections, force the current box on
                    ProjectUtil.showErrorDialog(getString(Strings.select_notif_trigger), this, false);
                    ((CheckBox)view).setChecked(true);
                }
        } else {
            super.onCheckboxClicked(view);
        }

        updateCheckBoxColors();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the parent's onCreate, a true result from restartLoginIfKilled ends setup early,
        // so no listing is picked and setupUi is skipped.
        super.onCreate(savedInstanceState);

        //Re-Open Login if existing instance exists
        if(ProjectUtil.restartLoginIfKilled((Activity) this))return;

        //Get Params if new instance
        if(cache != null){
            // A non-negative unitPos selects a unit inside a result. The listing at searchPos is
            // fetched and, if it is a PagedListing, replaced by its child at unitPos; for example,
            // searchPos 3 and unitPos 1 give child 1 of listing 3. A listing that is not paged is
            // kept as it is. Otherwise searchPos alone selects the listing. With no cache, or both
            // positions negative, the field stays null and bindListing applies only the defaults.
            if(unitPos >= 0){
                listing = cache.getListing(searchPos);
                if(listing instanceof PagedListing){
                    listing = ((PagedListing) listing).getChild(unitPos);
                }
            } else if(searchPos >= 0){
                listing = cache.getListing(searchPos);
            }
        }

        setupUi();
    }

    @Override
    public void onResume(){
        super.onResume();
        // rebindPropertyForm reads the listing field set in onCreate, so the card follows that
        // field on every return to the screen.
        rebindPropertyForm();
    }
}
