package com.lorranix.device;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets the platform's own TabActivity, TabHost and TabSpec run on the device, as on a phone:
 * Robolectric's shadows of them keep a tab host apart from the layout's and never start the
 * activities of the tabs. The activities of the tabs are started here as children of the tab
 * activity (the platform's ActivityThread.startActivityNow does not run under Robolectric).
 * Named in src/test/resources/robolectric.properties.
 */
public final class TabHosting {

    private TabHosting() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity tabs;

        @Override
        @Implementation
        protected Activity getCurrentActivity() {
            return tabs.getLocalActivityManager().getCurrentActivity();
        }
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The activities of the tabs, created, started and resumed inside their parent. */
    @Implements(LocalActivityManager.class)
    public static class HostedActivities {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
        private Activity current;

        @Implementation
        @SuppressWarnings("unchecked")
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = started.get(id);
            if (controller == null) {
                Activity parent = ReflectionHelpers.getField(real, "mParent");
                String className = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
                if (className == null) {
                    ResolveInfo info = parent.getPackageManager().resolveActivity(intent, 0);
                    className = info.activityInfo.name;
                }
                controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(className), intent);
                ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
                org.robolectric.Shadows.shadowOf(controller.get()).setParent(parent);
                started.put(id, controller);
                controller.create().start().postCreate(null).resume();
            }
            current = controller.get();
            return current.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current;
        }
    }
}
