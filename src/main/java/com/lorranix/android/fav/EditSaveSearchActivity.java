/*
 * Lets the user edit an existing saved search and its notification settings. onCreate fetches the
 * SavedSearch from the shared ValueStore using a key passed in the intent. initViews and
 * refreshSearchForm fill the form from that object, falling back to defaults when it is null.
 * saveSubscription reads the form back into a JSON body and sends it as a PATCH to that search's
 * URL. On a 200 or 201 reply, handleSaveResponse writes the form values into the same SavedSearch,
 * so the in-memory copy matches what the server accepted.
 */
package com.lorranix.android.fav;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.Logger;
import com.lorranix.android.json.SavedSearch;
import com.lorranix.android.net.ApiClient;
import com.lorranix.android.net.http.ResponseListener;
import com.lorranix.android.resources.AppResources;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Overrides the form, save and response hooks of SaveSearchActivity, always working against one
 * existing saved search rather than creating one.
 */
public class EditSaveSearchActivity extends SaveSearchActivity {

    /**
     * toString() on a Class adds a prefix, giving "class
     * com.lorranix.android.fav.EditSaveSearchActivity" as the tag.
     */
    private static final String LOG_TAG = EditSaveSearchActivity.class.toString();
    /**
     * Set once in onCreate. The form-filling methods treat null as empty, but saveSubscription and
     * handleSaveResponse call methods on it directly, so it must be non-null by the time a save is
     * made.
     */
    SavedSearch savedSearch = null;

    @Override
    protected void initViews() {
        // Each flag defaults to false when there is no saved search, so a null search takes the
        // inactive path below.
        boolean instantNotification = savedSearch != null ? savedSearch.getFrequencyInstant() : false;
        boolean dailyNotification = savedSearch != null ? savedSearch.getFrequencyDaily() : false;
        boolean weeklyNotification = savedSearch != null ? savedSearch.getFrequencyWeekly() : false;
        boolean email = savedSearch != null ? savedSearch.getEmail() : false;
        boolean push = savedSearch != null ? savedSearch.getPush() : false;
        boolean sms = savedSearch != null ? savedSearch.getSMS() : false;
        boolean notificationActive = savedSearch != null ? savedSearch.getActive() : false;
        // Stored frequencies and channels are only restored for an active search. For an inactive
        // one with daily=true, the daily box shows whatever super.initViews sets, not the stored
        // value.
        if(notificationActive){
            final CheckBox instant = (CheckBox)findViewById(AppResources.Ids.instantCheckBox);
            final CheckBox daily = (CheckBox)findViewById(AppResources.Ids.dailyCheckBox);
            final CheckBox weekly = (CheckBox)findViewById(AppResources.Ids.weeklyCheckBox);
            final CheckBox emailCheck = (CheckBox)findViewById(AppResources.Ids.emailCheckBox);
            final CheckBox pushCheck = (CheckBox)findViewById(AppResources.Ids.pushCheckBox);
            final CheckBox smsCheck = (CheckBox)findViewById(AppResources.Ids.textCheckBox);
            instant.setChecked(instantNotification);
            daily.setChecked(dailyNotification);
            weekly.setChecked(weeklyNotification);
            emailCheck.setChecked(email);
            pushCheck.setChecked(push);
            smsCheck.setChecked(sms);

            ToggleButton notificationToggle = (ToggleButton)findViewById(AppResources.Ids.notification_on_off);
            notificationToggle.setChecked(notificationActive);
            // notificationActive is always true in this branch, so the mask is hidden and the
            // options become usable.
            findViewById(AppResources.Ids.maskView).setVisibility(notificationActive?View.GONE:View.VISIBLE);
        } else {
            // Runs the parent's default form first, then forces the toggle off and shows the mask,
            // overriding whatever the parent set for those two views.
            super.initViews();
            ((ToggleButton)findViewById(AppResources.Ids.notification_on_off)).setChecked(false);
            findViewById(AppResources.Ids.maskView).setVisibility(View.VISIBLE);
        }

        // notification options are only usable while the mask is hidden
        setEnabledRecursive(findViewById(AppResources.Ids.notificationOptionsLayout), findViewById(AppResources.Ids.maskView).getVisibility() != View.VISIBLE);

        // Runs last, after the checked states and the mask visibility are final.
        updateCheckBoxColors();
    }



    @Override
    protected void handleSaveResponse(JSONObject jsonObject, Response response) throws JSONException {
        // The parent's handling runs for every reply. The local copy is updated only when a body
        // was parsed and the status is 200 or 201, so a 204 with a null body leaves savedSearch
        // unchanged.
        super.handleSaveResponse(jsonObject, response);
        int statusCode = response.code();
        if (jsonObject != null && (statusCode == 201 || statusCode == 200)) {
            TextView saveName = (TextView) findViewById(AppResources.Ids.saveName);
            // Appending "" turns the CharSequence from getText into a String.
            savedSearch.setName(saveName.getText() + "");
            boolean instantNotification = ((CheckBox) findViewById(AppResources.Ids.instantCheckBox)).isChecked();
            boolean dailyNotification = ((CheckBox) findViewById(AppResources.Ids.dailyCheckBox)).isChecked();
            boolean weeklyNotification = ((CheckBox) findViewById(AppResources.Ids.weeklyCheckBox)).isChecked();
            boolean email = ((CheckBox) findViewById(AppResources.Ids.emailCheckBox)).isChecked();
            boolean push = ((CheckBox) findViewById(AppResources.Ids.pushCheckBox)).isChecked();
            boolean sms = ((CheckBox) findViewById(AppResources.Ids.textCheckBox)).isChecked();

            savedSearch.setFrequencyInstant(instantNotification);
            savedSearch.setFrequencyDaily(dailyNotification);
            savedSearch.setFrequencyWeekly(weeklyNotification);
            savedSearch.setEmail(email);
            savedSearch.setPush(push);
            savedSearch.setSMS(sms);
            // These values are read from the widgets when the reply arrives, not taken from the
            // request body that was sent.
            savedSearch.setActive(((ToggleButton)findViewById(AppResources.Ids.notification_on_off)).isChecked());
        }
    }





    @Override
    protected void refreshSearchForm() {
        TextView saveName = (TextView)findViewById(AppResources.Ids.saveName);
        TextView filtersDisplay = (TextView)findViewById(AppResources.Ids.filtersDisplay);
        // An empty name is the fallback when no saved search was loaded.
        String prevSaveName = savedSearch != null ? savedSearch.getName() : "";
        // A saveSearchName set on this instance wins over the stored name. With neither, the field is
        // set to "".
        saveName.setText(saveSearchName != null ? saveSearchName : prevSaveName);
        // The config value is compared case-insensitively, so "TRUE" also shows the section. A
        // null value makes equalsIgnoreCase return false, which hides it.
        if ("true".equalsIgnoreCase(ProjectUtil.appConfig.getValue("NOTIFICATIONS_ENABLED"))) {
            findViewById(AppResources.Ids.notificationConfigLayout).setVisibility(View.VISIBLE);

        } else {
            findViewById(AppResources.Ids.notificationConfigLayout).setVisibility(View.GONE);

        }
    }

    @Override
    protected void saveSubscription() {
        TextView saveName = (TextView)findViewById(AppResources.Ids.saveName);
        final String searchName = saveName.getText() + "";
        boolean favorite_active = ((ToggleButton)findViewById(AppResources.Ids.notification_on_off)).isChecked();
        boolean instant = ((CheckBox) findViewById(AppResources.Ids.instantCheckBox)).isChecked();
        boolean daily = ((CheckBox) findViewById(AppResources.Ids.dailyCheckBox)).isChecked();
        boolean weekly = ((CheckBox) findViewById(AppResources.Ids.weeklyCheckBox)).isChecked();

        boolean emailCheck = ((CheckBox) findViewById(AppResources.Ids.emailCheckBox)).isChecked();
        boolean pushCheck = ((CheckBox) findViewById(AppResources.Ids.pushCheckBox)).isChecked();
        boolean smsCheck = ((CheckBox) findViewById(AppResources.Ids.textCheckBox)).isChecked();

        // The request body carries the name, the active flag, three frequency flags and three
        // channel flags, each taken from the form at the moment of saving.
        JSONObject tObject = new JSONObject();
        try {
            tObject.putOpt("Name", searchName);
            JSONArray methodArray = new JSONArray();
            tObject.putOpt("Active",favorite_active);
            // The saved search's own description and an empty NotificationMethod array are sent
            // unchanged on every save, whatever the form holds.
            tObject.putOpt("Description", savedSearch.getDescription());
            tObject.putOpt("NotificationMethod", methodArray);
            tObject.putOpt("FrequencyInstant", instant);
            tObject.putOpt("FrequencyDaily", daily);
            tObject.putOpt("FrequencyWeekly", weekly);
            tObject.putOpt("Email", emailCheck);
            tObject.putOpt("Push", pushCheck);
            tObject.putOpt("SMS", smsCheck);
            // A non-cancelable, indeterminate dialog that each callback dismisses, whether the
            // request succeeds or fails.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setInverseBackgroundForced(false);
            progressDialog.setCanceledOnTouchOutside(false);
            StringBuilder builder = new StringBuilder();
            // For a search with id 42 this builds "<app
            // identifier>/users/favorites/searches/42/?PayloadVersion=4".
            builder.append(ProjectUtil.getAppIdentifier(this) + "/users/favorites/searches/" + savedSearch.getId() + "/");
            builder.append("?PayloadVersion=4");
            if (ProjectUtil.urlLogEnabled) {
                Log.i("URL", builder.toString());
                Log.i("URL parameters", tObject.toString());
            }
            // onError closes the dialog and tells the user, so a failed PATCH leaves the screen and
            // savedSearch as they were.
            final ResponseListener responseListener = new ResponseListener() {
                @Override
                public void onError(String result) {
                    // Dismissed first, then the error dialog is posted to the UI thread through
                    // runOnUiThread.
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProjectUtil.showErrorDialog(getString(AppResources.Strings.failed_save_subscription), EditSaveSearchActivity.this, false);
                        }
                    });
                }

                @Override
                public void onSuccess(final JSONObject jsonObject, final Response response) {
                    progressDialog.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Runs on the UI thread because it reads and writes views. A
                                // JSONException is only logged, which leaves the form and
                                // savedSearch as they were.
                                handleSaveResponse(jsonObject, response);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.log("exception in edit save search activity: "+ Logger.stackTraceOf(e));
                                android.util.Log.e("EditSaveSearchActivity",e.getMessage(),e);
                            }
                        }
                    });
                }
            };
            // Shown immediately before sending, after every JSON step has finished, so it covers
            // the whole request.
            progressDialog.show();
            ApiClient.sendWithTgt(this, "PATCH", builder.toString(), tObject.toString(), responseListener);
        } catch (JSONException e) {
            // Every JSON call comes before the dialog is shown and the request is sent, so a
            // failure here sends nothing and is only logged.
            Log.i(LOG_TAG," JSON Exception ",e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips loading savedSearch and setting up the UI.
        if (ProjectUtil.restartLoginIfKilled(this))
            return;
        // The sender must put the ValueStore key under exactly this extra name.
        final String cacheParam = getIntent().getStringExtra("chacheParam");
        ValueStore valueStore = ValueStore.getInstance();
        savedSearch = (SavedSearch) valueStore.get(cacheParam);
        ((TextView)findViewById(AppResources.Ids.title)).setText(AppResources.Strings.edit_save_search);
        // Called only after savedSearch has been loaded.
        setupUi();
    }
}
