package com.lorranix.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorranix.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for a phone: hosts the app in Robolectric from its launcher activity, follows every
 * activity the app starts through the manifest, and takes typed commands, one a line, from a file
 * (system property device.script) or standard input. After each command it prints the screen it
 * lands on. Commands:
 * <pre>
 *   tap ID|TEXT            click the view with that id name, or showing that text (an icon: its item's name)
 *   type ID|- TEXT         put TEXT into the field with that id name (- = the focused one, else the first)
 *   stroke ID X,Y X,Y ...  a finger put on the view at the first point (pixels in the view), moved
 *                          through the others and lifted at the last (a drag, or a shape drawn)
 *   enter ID               the keyboard's action key (search/go/done) on that field
 *   pick ID|- ROW          choose row ROW (0-based) of the list, spinner or grid (- = the first one)
 *   scroll ID|- ROW        a finger moves the list (- = the first one) until row ROW shows
 *   menu TITLE             choose the options-menu item with that title
 *   dialog BUTTON|ROW      press a dialog's button (its text, or positive/negative/neutral) or row
 *   allow | deny           answer the permission request on screen
 *   back                   the back key
 *   open URI               a link (a VIEW intent) opens the app's activity for it; as a command
 *                          file's first command, the app starts from the link, not the launcher
 *   restart                the app's process ends and its launcher starts it again (prefs and files kept)
 *   location LAT LON       the device's position: a new GPS fix (its last known, and handed to location requests)
 *   say TEXT               the speech recognizer's answer to the app's request: TEXT was heard
 *   wait [MS]              let background work and the main thread run (default 3000 ms)
 *   print                  print the screen again
 *   png FILE               save a picture of the screen
 *   push KEY=VALUE&...     a push message with that data reaches the app (Google Play services' part)
 *   token TOKEN            the app's push service is given a new token
 *   notification           tap the newest notification
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /** Where screens are printed; tests that drive the app through a Device may keep it quiet. */
    private PrintStream out = System.out;

    /** One started activity of the back stack, with what its starter asked for. */
    private static final class Frame {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Frame(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final Deque<Frame> stack = new ArrayDeque<>();
    private Application app;
    private ShadowActivity.PermissionsRequest answered;
    private String homeTemplate;

    /** The intents the app sent out of itself (browser, mail, store, dialer, ...), oldest first. */
    public final List<Intent> outside = new ArrayList<>();

    /** Starts the stand-in server (stubs/server) on port 80, then the app on this device. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("device.script", args[0]);
        }
        StubServer server = StubServer.start(80);
        Result result = JUnitCore.runClasses(Device.class);
        server.stop();
        result.getFailures().forEach(f -> System.out.println("device stopped: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A device for a test (inside a Robolectric test), printing to out, or nowhere when out is null. */
    public static Device forTest(PrintStream out) {
        Device device = new Device();
        device.out = out != null ? out : new PrintStream(OutputStream.nullOutputStream());
        return device;
    }

    @Test
    public void run() throws IOException {
        String script = System.getProperty("device.script");
        try (BufferedReader in = new BufferedReader(script != null
                ? new FileReader(script) : new InputStreamReader(System.in))) {
            String line = script != null ? nextCommand(in) : null;
            if (line != null && line.startsWith("open ")) { // the app's first start is from a link
                out.println("> " + line);
                launch(line.substring(5).trim());
                line = null;
            } else {
                launch();
            }
            for (; !stack.isEmpty() && (line != null || (line = nextCommand(in)) != null); line = null) {
                out.println("> " + line);
                try {
                    command(line);
                } catch (RuntimeException | IOException e) {
                    out.println("! " + e);
                    settle();
                }
            }
        }
        out.println(stack.isEmpty() ? "the app has closed" : "end of commands");
    }

    /** The next command line, blank lines and # comments passed over; null at the end. */
    private static String nextCommand(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                return line.trim();
            }
        }
        return null;
    }

    /** Starts the app as the home screen's launcher icon does. */
    public void launch() {
        launch((Intent) null);
    }

    /** Starts the app with that intent (null: the launcher's), on a device made ready as a phone is. */
    private void launch(Intent intent) {
        app = RuntimeEnvironment.getApplication();
        installProviders(app);
        // the device's speech recognizer, outside the app (answered with "say TEXT")
        ResolveInfo speech = new ResolveInfo();
        speech.activityInfo = new android.content.pm.ActivityInfo();
        speech.activityInfo.packageName = "com.android.speech";
        speech.activityInfo.name = "com.android.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), speech);
        installPlayServices(app);
        start(intent != null ? intent : app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    /** Makes this device run the app as built with another home_template (-Dhome.template=...). */
    public Device withHomeTemplate(String homeTemplate) {
        this.homeTemplate = homeTemplate;
        return this;
    }

    /** Opens the app's screen for the intent, as the app itself would start it. */
    public void open(Intent intent) {
        start(intent, -1);
    }

    /** Starts the app from a link (a VIEW intent with the data URI), as a browser or a notification does. */
    public void launch(String uri) {
        launch(link(uri));
    }

    /** A link as a browser, a message or a QR code reader sends it: a VIEW intent with the URI. */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * Ends the app's process: its activities are destroyed and its statics are as a new process
     * has them; then the launcher starts it again, the application first. Prefs and files stay.
     */
    public void restart() {
        for (Frame frame : stack) {
            (frame == stack.peek() ? frame.controller.pause().stop() : frame.controller).destroy();
        }
        stack.clear();
        newProcess();
        launch();
    }

    /**
     * Starts the app's process anew: its statics as a new process has them, then its application's
     * onCreate. Robolectric keeps the statics from the last run in this JVM but not the prefs they
     * were read from, so the REST session id the app caches from pref suid would outlive the pref:
     * the launcher would fetch none, and requests that read the pref (USID) would not carry the
     * session the searches ran under. Nor has a new process a listing picked or results held from
     * before, a prefs key made, or a language other than the system's.
     */
    public static void newProcess() {
        try {
            for (String name : new String[] {"cachedSuid", "encryptor"}) {
                java.lang.reflect.Field field = com.lorranix.android.util.ProjectUtil.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        com.lorranix.android.results.enhancedui.SearchResultsActivity.selectedIndex = 0;
        com.lorranix.android.results.enhancedui.SearchResultsActivity.currentResults = null;
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        android.content.res.Configuration config = resources.getConfiguration();
        config.setLocale(android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0));
        resources.updateConfiguration(config, null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** The activity on screen, or null once the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    /**
     * Google Play services and the Play Store, installed as on a phone: the two packages, enabled,
     * signed with Google's certificate, that the Play services library's availability check
     * (GooglePlayServicesUtilLight) reads. The certificate is the first one that library
     * (play-services-basement 18.1.0, pinned) knows, taken from it.
     */
    static void installPlayServices(Application app) {
        android.content.pm.Signature google;
        try {
            java.lang.reflect.Field known = Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza");
            known.setAccessible(true);
            java.lang.reflect.Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
            bytes.setAccessible(true);
            google = new android.content.pm.Signature((byte[]) bytes.invoke(((Object[]) known.get(null))[0]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            info.versionCode = 240913000; // a recent release
            info.signatures = new android.content.pm.Signature[] {google};
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM | android.content.pm.ApplicationInfo.FLAG_INSTALLED;
            info.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /** Creates the app's content providers (Firebase's start-up among them), as Android does at start. */
    @SuppressWarnings("unchecked")
    static void installProviders(Application app) {
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one typed command, then lets the app settle and prints the screen. */
    public void command(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        String verb = words[0];
        String arg = words.length > 1 ? line.substring(line.indexOf(words[1])) : "";
        switch (verb) {
            case "tap":
                click(find(arg));
                break;
            case "type":
                ("-".equals(words[1]) ? field() : (TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "stroke":
                stroke(find(words[1]), words[2].trim().split("\\s+"));
                break;
            case "enter":
                TextView field = (TextView) find(arg);
                int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
                break;
            case "pick":
                pick(words[1], Integer.parseInt(words[2]));
                break;
            case "scroll":
                scroll((AbsListView) list(words[1]), Integer.parseInt(words[2]));
                break;
            case "menu":
                menu(arg);
                break;
            case "dialog":
                dialog(arg);
                break;
            case "allow":
            case "deny":
                answerPermissions(verb.equals("allow"));
                break;
            case "back":
                Dialog shown = shownDialog();
                if (shown != null) {
                    shown.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "open":
                open(link(arg));
                break;
            case "restart":
                restart();
                break;
            case "say":
                Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(arg)));
                shadowOf(top()).receiveResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK, heard);
                break;
            case "location":
                location(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "wait":
                run(arg.isEmpty() ? 3000 : Long.parseLong(arg));
                break;
            case "print": // every command ends with the screen printed
                break;
            case "png":
                png(arg);
                break;
            case "push":
                Bundle data = new Bundle();
                for (String pair : arg.split("&")) {
                    data.putString(Uri.decode(pair.substring(0, pair.indexOf('='))), Uri.decode(pair.substring(pair.indexOf('=') + 1)));
                }
                deliver(service -> service.onMessageReceived(new RemoteMessage(data)));
                break;
            case "token":
                deliver(service -> service.onNewToken(arg));
                break;
            case "notification":
                openNotification();
                break;
            default:
                out.println("! unknown command " + verb);
        }
        settle();
    }

    /**
     * Moves the list until the row shows. A selection waits for the list's next layout, and a
     * redraw asked for before it (a row's photo arriving) keeps the list where it was; a finger's
     * scroll is not undone so, so the selection is set again until the row shows.
     */
    private void scroll(AbsListView list, int row) {
        for (int tries = 0; tries < 20 && (row < list.getFirstVisiblePosition() || row > list.getLastVisiblePosition()); tries++) {
            list.setSelection(row);
            run(50);
        }
    }

    /** Puts the device at a position: the platform's GPS fix, which the location services hand on. */
    private static void location(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
    }

    // ---- the back stack -------------------------------------------------------------------

    /** Opens the app's activity for the intent; false when the intent leaves the app. */
    @SuppressWarnings("unchecked")
    private boolean start(Intent intent, int requestCode) {
        PackageManager pm = app.getPackageManager();
        String builtTemplate = app.getString(app.getResources().getIdentifier("home_template", "string", app.getPackageName()));
        if (homeTemplate != null && intent.hasCategory(builtTemplate)) {
            intent.removeCategory(builtTemplate);
            intent.addCategory(homeTemplate);
        }
        String className = null;
        if (intent.getComponent() != null) {
            className = intent.getComponent().getClassName();
            try { // an activity-alias starts its target
                String target = pm.getActivityInfo(intent.getComponent(), 0).targetActivity;
                className = target != null ? target : className;
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: started by its class name
            }
        } else {
            ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                className = info.activityInfo.name;
            }
        }
        if (className == null) {
            // a permission request shows as a question on the screen (allow/deny)
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                out.println("[outside the app] " + intent);
                outside.add(intent);
            }
            return false;
        }
        if (holdIf != null && holdIf.test(className)) {
            held.add(intent);
            out.println("[held " + className + "]");
            return false;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            out.println("! no activity " + className + " for " + intent);
            return false;
        }
        if (!stack.isEmpty()) {
            stack.peek().controller.windowFocusChanged(false).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(new Frame(controller, intent, requestCode));
        controller.setup();
        focus(controller);
        settle();
        return true;
    }

    /** The window of the activity on top gets the focus, as the phone's window manager gives it. */
    private static void focus(ActivityController<? extends Activity> controller) {
        if (!controller.get().isFinishing()) {
            controller.windowFocusChanged(true);
        }
    }

    /** Activities (by class name) a test stops at: their intents are kept in held, not started. */
    public java.util.function.Predicate<String> holdIf;
    public final List<Intent> held = new ArrayList<>();

    /** Runs the main thread until idle, then follows started and finished activities. */
    private void settle() {
        for (int round = 0; round < 50 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
                if (start(next, forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1)) {
                    return;
                }
                continue;
            }
            Frame finished = null;
            for (Frame frame : stack) {
                if (frame.activity().isFinishing()) {
                    finished = frame;
                    break;
                }
            }
            if (finished == null) {
                printScreen();
                return;
            }
            boolean wasTop = finished == stack.peek();
            stack.remove(finished);
            ShadowActivity shadow = shadowOf(finished.activity());
            finished.controller.pause().stop().destroy();
            out.println("[finished " + finished.activity().getClass().getSimpleName() + "]");
            if (wasTop && !stack.isEmpty()) {
                Frame back = stack.peek();
                if (finished.requestCode >= 0) {
                    shadowOf(back.activity()).callOnActivityResult(finished.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                if (!back.activity().isFinishing()) { // a phone resumes no activity that finished on its result
                    focus(back.controller.restart().resume());
                }
            }
        }
    }

    /** Runs the app until the condition holds or maxMillis pass; true when it holds. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        for (long passed = 0; passed < maxMillis && !condition.getAsBoolean(); passed += 50) {
            run(50);
            settle();
        }
        return condition.getAsBoolean();
    }

    /** Lets real time pass for background work, moving the main thread's clock along with it. */
    private void run(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---- push messages and notifications ---------------------------------------------------

    /**
     * Does Google Play services' part: creates the app's push service (the manifest's
     * com.google.firebase.MESSAGING_EVENT service) and hands it a message or token on a thread of
     * its own, as Firebase does.
     */
    @SuppressWarnings("unchecked")
    private void deliver(java.util.function.Consumer<FirebaseMessagingService> delivery) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(event, 0);
        FirebaseMessagingService service;
        try {
            service = (FirebaseMessagingService) Robolectric.buildService(
                    (Class<? extends Service>) Class.forName(info.serviceInfo.name), event).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Thread thread = new Thread(() -> delivery.accept(service), "Firebase-Messaging-Intent-Handle");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Taps the newest notification: its content intent is sent. */
    private void openNotification() {
        Notification newest = null;
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (newest == null || n.when >= newest.when) {
                newest = n;
            }
        }
        if (newest == null) {
            throw new IllegalStateException("no notification");
        }
        try {
            newest.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- finding and acting on views ------------------------------------------------------

    /** The dialog showing over the app, or null. */
    public Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && ours(dialogs.get(i))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Whether the dialog belongs to an activity of this device (not one left by an earlier run). */
    private boolean ours(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            return true;
        }
        // an activity shown inside another (a tab's) belongs to its parent's frame
        for (Activity activity = (Activity) context; activity != null; activity = activity.getParent()) {
            for (Frame frame : stack) {
                if (frame.activity() == activity) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The root the user sees: a showing dialog over the top activity. */
    private View root() {
        Dialog dialog = shownDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The view on screen (a dialog over the activity first) with that id name or text. */
    public View find(String target) {
        View root = root();
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(target, "id", "android");
        }
        View view = id != 0 ? findShown(root, id) : null;
        if (view == null) {
            view = findByText(root, target);
        }
        if (view == null) {
            throw new IllegalArgumentException("nothing on screen called " + target);
        }
        return view;
    }

    private static View findShown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What an icon shows: the name of the item in its tag (menu icons carry their menu item), else
     * its content description.
     */
    private static String tagName(View view) {
        Object tag = view.getTag();
        try {
            Object name = tag == null ? null : tag.getClass().getMethod("getName").invoke(tag);
            if (name instanceof String) {
                return (String) name;
            }
        } catch (ReflectiveOperationException e) {
            // no name in the tag
        }
        return view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || text.equalsIgnoreCase(tagName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable parent, or the list row that holds it. */
    private static void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView && !(v.getParent() instanceof AbsSpinner)) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v instanceof Checkable) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** The list with that id name, or the first on screen for "-". */
    private AdapterView<?> list(String target) {
        AdapterView<?> list = "-".equals(target) ? firstShown(root(), AdapterView.class) : (AdapterView<?>) find(target);
        if (list == null) {
            throw new IllegalArgumentException("no list on screen");
        }
        return list;
    }

    /** The text field that has the focus, else the first on screen. */
    private TextView field() {
        View focused = root().findFocus();
        TextView field = focused instanceof EditText ? (EditText) focused : firstShown(root(), EditText.class);
        if (field == null) {
            throw new IllegalArgumentException("no text field on screen");
        }
        return field;
    }

    private void pick(String target, int row) {
        AdapterView<?> list = list(target);
        if (list instanceof AbsSpinner) {
            list.setSelection(row);
        } else if (list instanceof ListView) {
            shadowOf((ListView) list).performItemClick(row);
        } else {
            View child = list.getChildAt(row - list.getFirstVisiblePosition());
            list.performItemClick(child, row, list.getItemIdAtPosition(row));
        }
    }

    private void stroke(View view, String[] points) {
        long down = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static <T> T firstShown(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = firstShown(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void menu(String title) {
        Activity activity = top();
        if (activity instanceof android.app.ActivityGroup && ((android.app.ActivityGroup) activity).getCurrentActivity() != null) {
            activity = ((android.app.ActivityGroup) activity).getCurrentActivity(); // the menu key reaches the tab shown
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    private void dialog(String button) {
        Dialog dialog = shownDialog();
        if (!(dialog instanceof AlertDialog)) {
            throw new IllegalStateException("no dialog on screen");
        }
        AlertDialog alert = (AlertDialog) dialog;
        int which;
        switch (button.toLowerCase()) {
            case "positive": which = AlertDialog.BUTTON_POSITIVE; break;
            case "negative": which = AlertDialog.BUTTON_NEGATIVE; break;
            case "neutral": which = AlertDialog.BUTTON_NEUTRAL; break;
            default:
                if (button.matches("\\d+")) {
                    shadowOf(alert).clickOnItem(Integer.parseInt(button));
                    return;
                }
                which = 0;
                for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    View b = alert.getButton(w);
                    if (b instanceof TextView && b.getVisibility() == View.VISIBLE
                            && button.equalsIgnoreCase(String.valueOf(((TextView) b).getText()))) {
                        which = w;
                    }
                }
                if (which == 0) {
                    click(find(button));
                    return;
                }
        }
        alert.getButton(which).performClick();
    }

    /** True while the app waits for an answer to a permission request. */
    public boolean pendingPermission() {
        ShadowActivity.PermissionsRequest request = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
        return request != null && request != answered;
    }

    private void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("no permission request");
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        answered = request;
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    // ---- showing the screen ---------------------------------------------------------------

    private void printScreen() {
        Activity activity = top();
        out.println("== " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        dump(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = shownDialog();
        if (dialog != null) {
            out.println("  -- dialog");
            dump(dialog.getWindow().getDecorView(), "    ");
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.println("  -- asks for permission: " + String.join(", ", request.requestedPermissions) + " (allow/deny)");
        }
        if (ShadowToast.getLatestToast() != null) {
            out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        List<String> parts = new ArrayList<>();
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                parts.add("#" + view.getResources().getResourceEntryName(view.getId()));
            } catch (android.content.res.Resources.NotFoundException e) {
                // an id made in code
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                parts.add("\"" + text.toString().replace('\n', ' ') + "\"");
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                parts.add("hint \"" + ((EditText) view).getHint() + "\"");
            }
        }
        if (!(view instanceof TextView) && tagName(view) != null) {
            parts.add("(" + tagName(view) + ")");
        }
        if (view instanceof Checkable) {
            parts.add(((Checkable) view).isChecked() ? "[x]" : "[ ]");
        }
        if (!view.isEnabled()) {
            parts.add("(disabled)");
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            parts.add("rows " + ((AdapterView<?>) view).getAdapter().getCount());
        }
        boolean shown = !parts.isEmpty() || view instanceof AbsListView;
        if (shown) {
            out.println(indent + view.getClass().getSimpleName() + " " + String.join(" ", parts));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }

    private void png(String file) throws IOException {
        View root = root();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("saved " + file + " (" + width + "x" + height + ")");
    }
}
