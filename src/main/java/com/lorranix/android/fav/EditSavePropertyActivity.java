/*
 * Shows an existing saved favorite property, edits its notification settings and sends them back
 * to the server. onCreate looks up the SavedProperty in ValueStore using the intent extra
 * "chacheParam", then calls setupUi only after savedProperty has been assigned. initViews fills
 * the form from that object when it is active and otherwise uses the superclass defaults, with the
 * options masked and disabled. saveSubscription reads the same views, builds a JSON body and sends
 * it as a PATCH through ApiClient.sendWithTgt. On a 200 or 201 reply, handleSaveResponse copies
 * the form back into savedProperty on the UI thread, so the field and the views stay in step.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorranix.android.Logger;
import com.lorranix.android.json.PropertyInfo;
import com.lorranix.android.json.SavedProperty;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSavePropertyActivity extends SavePropertyActivity {
    private static final String TAG2 = EditSavePropertyActivity.class.getCanonicalName();
    /**
     * Assigned in onCreate from ValueStore. When it is null, initViews takes the inactive branch
     * and bindProperty returns at once.
     */
    SavedProperty savedProperty = null; //user's selected favorite property

    @Override
    protected void initViews() {
        // Stays false when there is no saved property, which routes to the default branch below.
        Boolean isPropertyActive = false;
        if(savedProperty != null) {
            isPropertyActive = savedProperty.getActive();
        }
        if(isPropertyActive) {
            CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
            CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
            CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);
            CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
            CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
            CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);
            CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
            CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
            CheckBox statusChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.statusChangeCheckBox);


            // Notification types are stored as the tokens "price_change", "open_house" and
            // "status_change", the same ones saveSubscription sends. A null list leaves these
            // three boxes as the layout set them.
            List<String> notifMethods = this.savedProperty.getNotificationMethod();
            if(notifMethods != null) {
                priceChangeCheckBox.setChecked(notifMethods.contains("price_change"));
                openHouseCheckBox.setChecked(notifMethods.contains("open_house"));
                statusChangeCheckBox.setChecked(notifMethods.contains("status_change"));
            }

            instantCheckBox.setChecked(this.savedProperty.getFrequencyInstant());
            dailyCheckBox.setChecked(this.savedProperty.getFrequencyDaily());
            weeklyCheckBox.setChecked(this.savedProperty.getFrequencyWeekly());

            emailCheckBox.setChecked(this.savedProperty.getEmail());
            pushCheckBox.setChecked(this.savedProperty.getPush());
            textCheckBox.setChecked(this.savedProperty.getSMS());
            ToggleButton notificationToggle = (ToggleButton)findViewById(AppResources.Ids.notification_on_off);
            notificationToggle.setChecked(this.savedProperty.getActive());

            View mask = findViewById(AppResources.Ids.maskView);
            // This branch only runs when getActive() is true, so the mask always resolves to GONE
            // here.
            mask.setVisibility(this.savedProperty.getActive() ? View.GONE : View.VISIBLE);

        } else {
            // For an inactive or missing property, the superclass applies its defaults, then the
            // toggle is forced off and the mask is shown.
            super.initViews();
            ToggleButton notificationToggle = (ToggleButton)findViewById(AppResources.Ids.notification_on_off);
            notificationToggle.setChecked(false);
            View mask = findViewById(AppResources.Ids.maskView);
            mask.setVisibility(View.VISIBLE);
        }

        View mainOptionsView = findViewById(AppResources.Ids.notificationOptionsLayout);
        View mask = findViewById(AppResources.Ids.maskView);
        // Enabled state comes from the mask visibility set in either branch, so the options are
        // disabled exactly when the mask is showing.
        boolean isMaskVisible = mask.getVisibility() == View.VISIBLE;
        setEnabledRecursive(mainOptionsView, !isMaskVisible);

        updateCheckBoxColors();
    }

    /**
     * Fills the summary card. It returns with nothing changed when savedProp is null. When the
     * PropertyInfo is null it returns after setting the name and hiding the new-listing,
     * open-house and price-change views. Each view except the thumbnail passed to Glide is
     * null-checked, so layouts without some of them still work.
     */
    protected void bindProperty(SavedProperty savedProp) {
        TextView priceTxt = (TextView) findViewById(AppResources.Ids.price);
        TextView pricePercentageChange = (TextView) findViewById(AppResources.Ids.pricePercentage);
        View pricePercentageChangeLayout = findViewById(AppResources.Ids.pricePercentageLayout);
        TextView streetTxt = (TextView) findViewById(AppResources.Ids.street);
        TextView cityStateTxt = (TextView) findViewById(AppResources.Ids.cityState);
        TextView listingNumberTxt = (TextView) findViewById(AppResources.Ids.listingId);
        TextView sizeTxt = (TextView) findViewById(AppResources.Ids.homeSize);
        TextView bedsTxt = (TextView) findViewById(AppResources.Ids.beds);
        TextView bathsTxt = (TextView) findViewById(AppResources.Ids.baths);
        TextView lotTxt = (TextView) findViewById(AppResources.Ids.lotSize);
        TextView saveTxt = (TextView) findViewById(AppResources.Ids.saveName);
        View lotSizeLayout = (View) findViewById(AppResources.Ids.lotSizeLayout);

        if(savedProp == null)
            return;

        if(saveTxt != null)
            saveTxt.setText(savedProp.getName());

        PropertyInfo p = savedProp.getProperty();

        TextView distanceTxt = (TextView) findViewById(AppResources.Ids.distance);
        TextView listingStatus = (TextView) findViewById(AppResources.Ids.propertyStatus);
        View distanceLayout = (View) findViewById(AppResources.Ids.distanceLayout);
        View openHouseLayout = (View) findViewById(AppResources.Ids.openHouseLayout);
        TextView openHouseDateTime = (TextView) findViewById(AppResources.Ids.openHouseText);
        TextView daysAgo = (TextView) findViewById(AppResources.Ids.newListingText);
        View courtesyLayout = (View) findViewById(AppResources.Ids.courtesyLayout);
        TextView result_lister = (TextView) findViewById(AppResources.Ids.ResultLister);
        ImageView result_BR_logo = (ImageView) findViewById(AppResources.Ids.ResultBRLogo);
        ImageView result_thumbnail = (ImageView) findViewById(AppResources.Ids.ResultThumbnail);

        // These three are hidden on every bind, and nothing below shows them again.
        if (daysAgo != null) {
            daysAgo.setVisibility(View.GONE);
        }
        if (openHouseLayout != null) {
            openHouseLayout.setVisibility(View.GONE);
        }
        if (pricePercentageChangeLayout != null) {
            pricePercentageChangeLayout.setVisibility(View.GONE);
        }

        if (p == null)
            return;

        String photoUrl = null;
        // photoUrl stays null when there is no media, and Glide then shows the no_photo
        // placeholder.
        if (p.getMedia() != null && !p.getMedia().isEmpty()) {
            photoUrl = p.getMedia().get(0).getMediaURL();
            // The appended parameters start with '&', so the media URL must already carry a query
            // string. For example, a screenWidth of 1080 appends "&width=540&quality=0.5".
            photoUrl += "&width=" + (ProjectUtil.screenWidth / 2) + "&quality=0.5" ;
            Log.i("Image Download", photoUrl);
        }
        // With the disk cache off, every bind fetches the image again. Both listener callbacks
        // hide the progress overlay and return false, so Glide still sets the image or placeholder
        // itself.
        Glide.with(EditSavePropertyActivity.this)
                .load(photoUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(AppResources.Drawables.no_photo)
                .listener((RequestListener<Drawable>)new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        View progressBar = findViewById((AppResources.Ids.progressBarLayout));
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        View progressBar = findViewById((AppResources.Ids.progressBarLayout));
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(result_thumbnail);

        String priceString = p.getListPrice();
        String beds = p.getBedroomsTotal();
        String baths = p.getBathroomsTotal();
        String size = p.getLivingArea();
        // Beds, baths and size keep their previous text when null, while street, city, price,
        // listing id and status below are hidden instead. Values are shown as the API delivered
        // them.
        if (bedsTxt != null && beds != null)
            bedsTxt.setText(beds);
        if (bathsTxt != null && baths != null)
            bathsTxt.setText(baths);
        if (sizeTxt != null && size != null)
            sizeTxt.setText(size);
        String statusStr = p.getListingStatus();
        String streetName = p.getStreetName();
        String cityStr = p.getCity();
        String listingId = p.getListingId();

        if (streetTxt != null) {
            if (streetName != null) {
                streetTxt.setText(streetName);
                streetTxt.setVisibility(View.VISIBLE);
            } else {
                streetTxt.setVisibility(View.GONE);
            }
        }
        if (cityStateTxt != null) {
            if (cityStr != null) {
                cityStateTxt.setText(cityStr);
                cityStateTxt.setVisibility(View.VISIBLE);
            } else {
                cityStateTxt.setVisibility(View.GONE);
            }
        }
        if (priceTxt != null) {
            if (priceString != null) {
                priceTxt.setText(priceString);
                priceTxt.setVisibility(View.VISIBLE);
            }else {
                priceTxt.setVisibility(View.GONE);
            }
        }
        if (listingNumberTxt != null) {
            if (listingId != null) {
                listingNumberTxt.setText(listingId);
                listingNumberTxt.setVisibility(View.VISIBLE);
            } else {
                listingNumberTxt.setVisibility(View.GONE);
            }
        }
        if (listingStatus != null) {
            if (statusStr != null) {
                listingStatus.setText(statusStr);
                listingStatus.setVisibility(View.VISIBLE);
            } else {
                listingStatus.setVisibility(View.GONE);
            }
        }
        // Distance and courtesy sections are always hidden on this screen.
        if (distanceLayout != null) {
            distanceLayout.setVisibility(View.GONE);
        }
        if (courtesyLayout != null) {
            courtesyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleSaveResponse(JSONObject response,Response httpResponse) throws JSONException {
        super.handleSaveResponse(response, httpResponse);
        int responseCode = httpResponse.code();

        if(response != null && (responseCode == 201 || responseCode == 200)) {
            TextView saveName = (TextView)findViewById(AppResources.Ids.saveName);
            // Appending "" turns the CharSequence into a String.
            String name = saveName.getText()+"";

            savedProperty.setName(name);

            CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
            CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
            CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);

            CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
            CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
            CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);
            CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
            CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
            CheckBox statusChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.statusChangeCheckBox);

            boolean instantCB = instantCheckBox.isChecked();
            boolean dailyCB = dailyCheckBox.isChecked();
            boolean weeklyCB = weeklyCheckBox.isChecked();

            boolean emailCB = emailCheckBox.isChecked();
            boolean pushCB = pushCheckBox.isChecked();
            boolean textCB = textCheckBox.isChecked();

            boolean priceChangeCB = priceChangeCheckBox.isChecked();
            boolean openHouseCB = openHouseCheckBox.isChecked();
            boolean statusChangeCB = statusChangeCheckBox.isChecked();

            savedProperty.setFrequencyInstant(instantCB);
            savedProperty.setFrequencyDaily(dailyCB);
            savedProperty.setFrequencyWeekly(weeklyCB);
            savedProperty.setEmail(emailCB);
            savedProperty.setPush(pushCB);
            savedProperty.setSMS(textCB);

            // Same tokens in the same order as the NotificationMethod array built in
            // saveSubscription.
            List<String> selectedNotifMethods = new ArrayList<String>();
            if(priceChangeCB)
                selectedNotifMethods.add("price_change");
            if(openHouseCB)
                selectedNotifMethods.add("open_house");
            if(statusChangeCB)
                selectedNotifMethods.add("status_change");
            savedProperty.setNotificationMethod(selectedNotifMethods);

            ToggleButton notificationToggle = (ToggleButton)findViewById(AppResources.Ids.notification_on_off);
            boolean isPropertyActive = notificationToggle.isChecked();
            savedProperty.setActive(isPropertyActive);
        }
    }

    @Override
    protected void rebindPropertyForm() {
        bindProperty(savedProperty);
    }

    @Override
    protected void saveSubscription() {
        TextView saveNameView = (TextView)findViewById(AppResources.Ids.saveName);
        ToggleButton activeView = (ToggleButton)findViewById(AppResources.Ids.notification_on_off);

        String name = saveNameView.getText()+"";
        boolean isActive = activeView.isChecked();

        CheckBox priceChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.priceChangeCheckBox);
        CheckBox openHouseCheckBox = (CheckBox)findViewById(AppResources.Ids.openHouseCheckBox);
        CheckBox statusChangeCheckBox = (CheckBox)findViewById(AppResources.Ids.statusChangeCheckBox);

        CheckBox instantCheckBox = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
        CheckBox dailyCheckBox = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
        CheckBox weeklyCheckBox = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);

        CheckBox emailCheckBox = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
        CheckBox pushCheckBox = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
        CheckBox textCheckBox = (CheckBox)findViewById(AppResources.Ids.textCheckBox);

        boolean priceUpdates = priceChangeCheckBox.isChecked();
        boolean openHouseUpdates = openHouseCheckBox.isChecked();
        boolean statusUpdates = statusChangeCheckBox.isChecked();

        boolean instantUpdates = instantCheckBox.isChecked();
        boolean dailyUpdates = dailyCheckBox.isChecked();
        boolean weeklyUpdates = weeklyCheckBox.isChecked();

        boolean emailUpdates = emailCheckBox.isChecked();
        boolean pushUpdates = pushCheckBox.isChecked();
        boolean smsUpdates = textCheckBox.isChecked();

        JSONObject postParams = new JSONObject();
        try {
            // putOpt skips null values, but name is never null because of the "" concatenation
            // above.
            postParams.putOpt("Name", name);

            postParams.putOpt("FrequencyInstant", new Boolean(instantUpdates));
            postParams.putOpt("FrequencyDaily", new Boolean(dailyUpdates));
            postParams.putOpt("FrequencyWeekly", new Boolean(weeklyUpdates));

            postParams.putOpt("Email", new Boolean(emailUpdates));
            postParams.putOpt("Push", new Boolean(pushUpdates));
            postParams.putOpt("SMS", new Boolean(smsUpdates));

            postParams.putOpt("Active", new Boolean(isActive));

            JSONArray notifMethods = new JSONArray();
            if (priceUpdates) {
                notifMethods.put("price_change");
            }
            if (openHouseUpdates) {
                notifMethods.put("open_house");
            }
            if(statusUpdates) {
                notifMethods.put("status_change");
            }
            // Always sent, as an empty array when no box is checked.
            postParams.put("NotificationMethod", notifMethods);

            final ProgressDialog progress;
            // The dialog cannot be cancelled, so the screen stays blocked until onError or
            // onSuccess dismisses it.
            progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setCancelable(false);
            progress.setInverseBackgroundForced(false);
            progress.setCanceledOnTouchOutside(false);

            StringBuilder urlBuilder = new StringBuilder();
            // Yields "<app identifier>/users/favorites/properties/<id>/?PayloadVersion=4".
            urlBuilder.append(ProjectUtil.getAppIdentifier(this) + "/users/favorites/properties/" + savedProperty.getId() + "/");
            urlBuilder.append("?PayloadVersion=4");

            if(ProjectUtil.urlLogEnabled){
                Log.i("URL", urlBuilder.toString());
                Log.i("URL parameters", postParams.toString());
            }

            // Callbacks arrive on an OkHttp worker thread, or synchronously on this thread when
            // the session id or TGT is missing, so all view work is posted with runOnUiThread.
            ResponseListener cb = new ResponseListener() {
                @Override
                public void onError(String error) {
                    progress.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProjectUtil.showErrorDialog(getString(AppResources.Strings.failed_save_subscription), EditSavePropertyActivity.this, false);
                        }
                    });
                }
                @Override
                public void onSuccess(final JSONObject response, final Response httpResponse) {
                    progress.dismiss();
                    EditSavePropertyActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A JSONException thrown while handling the response is only
                                // logged, and the user sees no error dialog.
                                handleSaveResponse(response, httpResponse);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.log("exception in edit save property activity: " + Logger.stackTrace(e));
                                Log.e("EditSaveProperty", e.getMessage(), e);
                            }
                        }
                    });
                }
            };

            //Start Spinner
            progress.show();

            // The spinner is shown before this call, so even the synchronous early errors in
            // sendWithTgt can dismiss it.
            ApiClient.sendWithTgt(this, "PATCH", urlBuilder.toString(), postParams.toString(), cb);
        } catch (JSONException e) {
            // Only the JSON puts can throw here, and they all come before progress.show(), so no
            // dialog is left showing.
            Log.i(TAG2, " JSON Exception ", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup stops here when the login flow has been restarted, leaving savedProperty null.
        if (ProjectUtil.restartLoginIfKilled(this))
            return;
        Intent i = getIntent();
        // The extra key is spelled "chacheParam" and must match the key the sending screen uses.
        final String savedPropertyCacheParam = i.getStringExtra("chacheParam");
        savedProperty = (SavedProperty) ValueStore.getInstance().get(savedPropertyCacheParam);

        TextView middleBarText = (TextView) findViewById(AppResources.Ids.title);
        middleBarText.setText(AppResources.Strings.edit_save_prop);

        // Called after savedProperty is set, so any overridden hook run from setupUi sees the
        // loaded object.
        setupUi();
    }
}
