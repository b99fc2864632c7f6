package com.lorranix.android;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.lorranix.device.Device;
import com.lorranix.stubserver.StubServer;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that drive the app as its user does: the stand-in server on port 80 and the
 * app started from its launcher activity on the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;
    protected Device device;

    @BeforeClass
    public static void startServer() throws IOException {
        server = StubServer.start(80);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newDevice() {
        device = Device.forTest(null);
        Device.newProcess(); // a new phone runs the app in a new process
    }

    /** Starts the app and answers its permission requests until the home screen shows. */
    protected Activity startToHome() throws IOException {
        return startToHome(null);
    }

    /** Starts the app, from a link with the data URI when uri is not null, until the home screen shows. */
    protected Activity startToHome(String uri) throws IOException {
        if (uri == null) {
            device.launch();
        } else {
            device.launch(uri);
        }
        return toHome();
    }

    /** Answers the app's permission requests until the home screen shows. */
    protected Activity toHome() throws IOException {
        for (int i = 0; i < 5 && !(device.top() instanceof AppActivity); i++) {
            device.waitUntil(() -> device.top() instanceof AppActivity || askingPermission(), 10000);
            if (askingPermission()) {
                device.command("allow");
            }
        }
        device.waitUntil(() -> device.top() instanceof AppActivity && !loading(), 10000);
        return device.top();
    }

    /** Starts the app, accepts the terms on a first run, and returns the home screen. */
    protected Activity home() throws IOException {
        return home(null);
    }

    /** Like home(), started from a link with the data URI when uri is not null. */
    protected Activity home(String uri) throws IOException {
        Activity home = startToHome(uri);
        if (dialogText().contains("Terms")) {
            device.command("dialog Accept");
            device.waitUntil(() -> !loading(), 10000);
        }
        return home;
    }

    /** Logs in on the login screen shown; returns when its answer shows. */
    protected void login(String user, String password) throws IOException {
        device.command("type userName " + user);
        device.command("type password " + password);
        device.command("tap loginButton");
        device.waitUntil(() -> device.shownDialog() != null && !loading(), 10000);
    }

    protected boolean askingPermission() {
        Activity top = device.top();
        return top != null && org.robolectric.Shadows.shadowOf(top).getLastRequestedPermission() != null
                && device.pendingPermission();
    }

    /** Whether the screen shows that text or an icon of that name. */
    protected boolean shows(String text) {
        try {
            device.find(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Whether the address suggester shows the server's suggestions (not the recent searches). */
    protected boolean serverSuggestionsShown() {
        android.widget.ExpandableListAdapter list = ((android.widget.ExpandableListView) device.find("suggestionList")).getExpandableListAdapter();
        return list != null && list.getGroupCount() > 0 && !(list.getGroup(0) instanceof String);
    }

    protected boolean loading() {
        return dialogText().contains("Loading");
    }

    /** The texts of the dialog on screen, or "" without one. */
    protected String dialogText() {
        Dialog dialog = device.shownDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the screen on top. */
    protected String screen() {
        return texts(device.top().getWindow().getDecorView());
    }

    /** The newest intent the app sent out of itself. */
    protected android.content.Intent lastOutside() {
        return device.outside.get(device.outside.size() - 1);
    }

    protected static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
