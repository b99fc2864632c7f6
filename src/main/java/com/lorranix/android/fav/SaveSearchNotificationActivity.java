/*
 * Abstract base for a screen that saves a search together with its notification settings. onCreate
 * reads the intent extras, looks up a cached listing and works out header and accent colours;
 * subclasses give the layout id and implement initViews and saveSubscription. The save name
 * switches between a label and an edit field, and a name of one character or fewer is rejected.
 * Each checkbox group always keeps at least one box ticked, and box colours follow their checked
 * state. handleSaveResponse turns the server reply into a dialog, and setupUi relies on the
 * colours onCreate has already set.
 */
package com.lorranix.android.fav;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorranix.android.BaseActivity2;
import com.lorranix.android.listing.SimpleListing;
import com.lorranix.android.model.AppConfig2;
import com.lorranix.android.model.SearchApi;
import com.lorranix.android.resources.AppResources.Drawables;
import com.lorranix.android.resources.AppResources.Ids;
import com.lorranix.android.resources.AppResources.Strings;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ValueStore;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SaveSearchNotificationActivity extends BaseActivity2 {

    /**
     * Filled from SearchApi.getAppConfig in onCreate. When it is null the header falls back to
     * black with white text.
     */
    protected AppConfig2 theme;
    protected SimpleListing cache;
    protected SearchApi appConfig;
    /**
     * searchPos and unitPos stay -1 when the intent lacks "searchpos" or "unitpos".
     */
    protected int searchPos = -1;
    protected int unitPos = -1;
    /**
     * The current save name. It comes from the intent, the label or the edit field, and is
     * overwritten before validation, so a rejected value can remain here.
     */
    protected String saveSearchName = null;
    protected int searchType;
    /**
     * The accent pair colours checked boxes and the action button. It differs from the header pair
     * only when the header colour is light.
     */
    protected int accentColor;
    protected int accentTextColor;
    protected int headerColor;
    protected int headerTextColor;
    protected String brandCode;
    protected String leadParam;
    protected String queryString;
    /**
     * Passed to setContentView in onCreate, so each subclass chooses its own layout.
     */
    protected final int layoutResId;

    public SaveSearchNotificationActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Sets the view itself and then walks each descendant depth-first. A plain View, which is not
     * a ViewGroup, only changes itself.
     */
    public static void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The back icon follows the header's darkness: a dark header gets header_back and a light one
     * gets header_back_dark, so the icon stays visible.
     */
    private void applyHeaderColors() {
        findViewById(Ids.headerLayout).setBackgroundColor(headerColor);
        ((ImageView) findViewById(Ids.headerBackAction)).setImageResource(ProjectUtil.isDarkColor(headerColor)
            ? Drawables.header_back
            : Drawables.header_back_dark);
        ((TextView) findViewById(Ids.title)).setTextColor(headerTextColor);
        ((Button) findViewById(Ids.buttonSave)).setTextColor(headerTextColor);
    }

    protected abstract void initViews();

    /**
     * The checks run in order: success, then auth failure, then a general error message. Only the
     * success branch sets the "fav_updated_flag" preference.
     */
    protected void handleSaveResponse(JSONObject object, Response response) throws JSONException {
        String msg = getString(Strings.failed_save_subscription);
        int httpCode = response.code();

        if (ProjectUtil.urlLogEnabled) {
            Log.i("URL", httpCode + ":" + response.message());
        }
        System.out.println(response.message());

        // Success needs both a parsed body and a 200 or 201 status. A body without "message" here
        // throws JSONException to the caller.
        if (object != null && (httpCode == 201 || httpCode == 200)) {
            ProjectUtil.showErrorDialog(object.getString("message"), this, true);
            ProjectUtil.putBooleanPref(getApplication(), "fav_updated_flag", true);
            return;
        }

        // For 401 or 403, the dialog's button opens the "ProAuthenticate" screen instead of
        // showing the server text.
        if (httpCode == 401 || httpCode == 403) {
            ProjectUtil.showAlertWithAction(getString(Strings.login_before_save), this,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        ProjectUtil.startActivityWithMap((Activity) SaveSearchNotificationActivity.this,
                            "ProAuthenticate", null, false);
                    }
                });
            return;
        }

        // The fallback chain is "message", then the first entry of "non_field_errors", then the
        // HTTP reason phrase.
        if (object == null) {
            msg = response.message();
        } else {
            try {
                msg = object.getString("message");
            } catch (JSONException e) {
                try {
                    msg = object.getJSONArray("non_field_errors").getString(0);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    msg = response.message();
                }
            }
        }
        ProjectUtil.showErrorDialog(msg, this, false);
    }

    protected abstract void saveSubscription();

    protected void setupUi() {
        applyHeaderColors();
        initViews();
    }

    /**
     * A checked box gets the accent background and accent text, and an unchecked one gets gray
     * with white text. It is called after each checkbox click so colours match the new state.
     */
    protected void updateCheckBoxColors() {
        CheckBox instantCheckBox = findViewById(Ids.instantCheckBox);
        CheckBox dailyCheckBox = findViewById(Ids.dailyCheckBox);
        CheckBox weeklyCheckBox = findViewById(Ids.weeklyCheckBox);
        CheckBox emailCheckBox = findViewById(Ids.emailCheckBox);
        CheckBox pushCheckBox = findViewById(Ids.pushCheckBox);
        CheckBox textCheckBox = findViewById(Ids.textCheckBox);

        instantCheckBox.setBackgroundColor(instantCheckBox.isChecked() ? accentColor : Color.GRAY);
        dailyCheckBox.setBackgroundColor(dailyCheckBox.isChecked() ? accentColor : Color.GRAY);
        weeklyCheckBox.setBackgroundColor(weeklyCheckBox.isChecked() ? accentColor : Color.GRAY);

        emailCheckBox.setBackgroundColor(emailCheckBox.isChecked() ? accentColor : Color.GRAY);
        pushCheckBox.setBackgroundColor(pushCheckBox.isChecked() ? accentColor : Color.GRAY);
        textCheckBox.setBackgroundColor(textCheckBox.isChecked() ? accentColor : Color.GRAY);

        instantCheckBox.setTextColor(instantCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        dailyCheckBox.setTextColor(dailyCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        weeklyCheckBox.setTextColor(weeklyCheckBox.isChecked() ? accentTextColor : Color.WHITE);

        emailCheckBox.setTextColor(emailCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        pushCheckBox.setTextColor(pushCheckBox.isChecked() ? accentTextColor : Color.WHITE);
        textCheckBox.setTextColor(textCheckBox.isChecked() ? accentTextColor : Color.WHITE);

        Button rightButton = findViewById(Ids.button);
        rightButton.setBackgroundColor(accentColor);
        rightButton.setTextColor(accentTextColor);
    }

    public void editSaveName(View view) {
        ProjectUtil.showKeyboard(this, findViewById(Ids.saveNameEdit));
        toggleSaveNameEdit();
    }

    /**
     * A name of length 0 or 1 shows the empty-name alert and leaves the field open. For example,
     * "A" is rejected and "AB" is accepted. On success the label shows the name, the editor hides
     * and the button text returns to edit_name.
     */
    protected void commitSaveName() {
        EditText editSaveName = findViewById(Ids.saveNameEdit);
        saveSearchName = ProjectUtil.getTrimmedText(editSaveName);
        if (saveSearchName == null || saveSearchName.length() <= 1) {
            ProjectUtil.showErrorDialog(getString(Strings.alert_save_name_empty), this, false);
            return;
        }

        TextView txtView = findViewById(Ids.saveName);
        TextView editBtn = findViewById(Ids.editSaveName);

        editBtn.setText(Strings.edit_name);
        txtView.setVisibility(View.VISIBLE);
        editSaveName.setVisibility(View.GONE);
        if (txtView != null) {
            txtView.setText(saveSearchName);
        }

        ProjectUtil.hideKeyboard(this, editSaveName);
    }

    /**
     * Acts as a toggle. When the label is visible it enters edit mode seeded with the current
     * name; otherwise it commits. The button reads done_str in both cases, and commitSaveName
     * resets it on success.
     */
    public void toggleSaveNameEdit() {
        TextView txtView = findViewById(Ids.saveName);
        TextView editBtn = findViewById(Ids.editSaveName);
        editBtn.setText(Strings.done_str);

        if (txtView.getVisibility() == View.VISIBLE) {
            // When no name has been set yet, the text the label shows becomes the starting value.
            if (saveSearchName == null)
                saveSearchName = "" + txtView.getText();

            EditText editSaveName = findViewById(Ids.saveNameEdit);
            // Either the Enter key or the IME Done action commits the name. Returning true
            // consumes every editor action, including ones that do not commit.
            editSaveName.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        commitSaveName();
                    }
                    return true;
                }
            });
            editSaveName.setText(saveSearchName);
            editSaveName.setVisibility(View.VISIBLE);
            ProjectUtil.showKeyboard(this, editSaveName);
            txtView.setVisibility(View.GONE);
        } else {
            commitSaveName();
        }
    }

    /**
     * With the toggle off, the mask view covers the options and every control inside them is
     * disabled. With it on, the mask hides and the controls are enabled again.
     */
    public void updateNotificationVisibility() {
        ToggleButton notification_onoff = findViewById(Ids.notification_on_off);
        boolean isChecked = notification_onoff.isChecked();
        findViewById(Ids.maskView).setVisibility(isChecked ? View.GONE : View.VISIBLE);
        setEnabledRecursive(findViewById(Ids.notificationOptionsLayout), isChecked);
    }

    /**
     * Runs after the click has already changed the box. If that left its group with nothing
     * ticked, the clicked box is ticked again. For example, with only daily ticked, unticking
     * daily makes all three false, so the alert appears and daily is rechecked.
     */
    public void onCheckboxClicked(View view) {
        int int_id = view.getId();
        String message = "";
        if (int_id == Ids.instantCheckBox || int_id == Ids.dailyCheckBox || int_id == Ids.weeklyCheckBox) {
            boolean instant = ((CheckBox) findViewById(Ids.instantCheckBox)).isChecked();
            boolean daily = ((CheckBox) findViewById(Ids.dailyCheckBox)).isChecked();
            boolean weekly = ((CheckBox) findViewById(Ids.weeklyCheckBox)).isChecked();

            if (!instant && !daily && !weekly) {
                message = getString(Strings.notif_select_freq);
                ProjectUtil.showErrorDialog(message, this, false);
                ((CheckBox) view).setChecked(true);
            }
        } else if (int_id == Ids.emailCheckBox || int_id == Ids.pushCheckBox || int_id == Ids.textCheckBox) {
            boolean email = ((CheckBox) findViewById(Ids.emailCheckBox)).isChecked();
            boolean push = ((CheckBox) findViewById(Ids.pushCheckBox)).isChecked();
            boolean text = ((CheckBox) findViewById(Ids.textCheckBox)).isChecked();

            if (!email && !push && !text) {
                message = getString(Strings.notif_delivery_method);
                ProjectUtil.showErrorDialog(message, this, false);
                ((CheckBox) view).setChecked(true);
            }
        }
        updateCheckBoxColors();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this returns true the screen stops here, before any layout or field is set.
        if (ProjectUtil.restartLoginIfKilled((Activity) this))
            return;

        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutResId);

        searchPos = getIntent().getIntExtra("searchpos", -1);
        unitPos = getIntent().getIntExtra("unitpos", -1);
        searchType = getIntent().getIntExtra("searchtype", 0);
        brandCode = getIntent().getStringExtra("brandCode");
        queryString = getIntent().getStringExtra("queryString");
        leadParam = getIntent().getStringExtra("leadParam");
        // The extra is a key into ValueStore. A missing entry or any object that is not a
        // SimpleListing leaves cache null.
        String chacheKey = getIntent().getStringExtra("chacheParam");
        Object tempObj = ValueStore.getInstance().get(chacheKey);
        if (tempObj instanceof SimpleListing) {
            cache = (SimpleListing) tempObj;
        }
        saveSearchName = getIntent().getStringExtra("saveSearchName");

        // Only filled when a subclass has not set appConfig already.
        if (appConfig == null)
            appConfig = SearchApi.peekInstance();
        theme = SearchApi.getAppConfig();
        if (theme != null) {
            headerColor = theme.getHeaderColor();
            headerTextColor = theme.getHeaderTextColor();
        } else {
            headerColor = Color.BLACK;
            headerTextColor = Color.WHITE;
        }
        // Accent starts as the header colours. A light header would make checked boxes hard to
        // see, so it falls back to black with white text. For example, a white header gives a
        // black accent with white text.
        accentColor = headerColor;
        accentTextColor = headerTextColor;

        if (!ProjectUtil.isDarkColor(accentColor)) {
            accentColor = Color.BLACK;
            accentTextColor = Color.WHITE;
        }
    }

    /**
     * While the editor is open, commitSaveName validates first and shows any alert. The field is
     * then read again, and a short name returns quietly to avoid a second dialog. Otherwise the
     * label text is checked before saveSubscription runs.
     */
    public void onSave(View view) {
        if (findViewById(Ids.saveName).getVisibility() != View.VISIBLE) {
            commitSaveName();
            saveSearchName = ProjectUtil.getTrimmedText((EditText) findViewById(Ids.saveNameEdit));
            if (saveSearchName == null || saveSearchName.length() <= 1) {
                return;
            }
        } else {
            saveSearchName = "" + ((TextView) findViewById(Ids.saveName)).getText();
            if (saveSearchName == null || saveSearchName.length() <= 1) {
                ProjectUtil.showErrorDialog(getString(Strings.alert_save_name_empty), this, false);
                return;
            }
        }
        saveSubscription();
    }

    public void onSaveEditName(View view) {
        commitSaveName();
    }

    /**
     * Wired from the layout to the on/off toggle. It only re-applies the mask and enabled state.
     */
    public void updateNotificationSubscriptionUI(View view) {
        updateNotificationVisibility();
    }
}
