package com.lorranix.android.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Flurry events in category/action/label form: the category is the event name and the action
 * its one parameter, with the label as value. Events are recorded within the Flurry session the
 * screens start in onStart.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(action, label);
        FlurryAgent.logEvent(category, params);
    }

    public static void trackEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }
}
