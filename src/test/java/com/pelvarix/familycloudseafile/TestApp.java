package com.pelvarix.familycloudseafile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvarix.familycloudseafile.utility.LocalDemoImageManager;
import com.pelvarix.familycloudseafile.utility.MediaStoreScan;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.PelvarixWebService;
import com.pelvarix.plugin.SharedPreferencesPlugin;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.seafile.SeafileStandIn;

/** The app started as the launcher does, against the Seafile stand-in on 127.0.0.1. */
public final class TestApp {
    /**
     * The account the server is created with. start uses PASSWORD, so its login succeeds; station
     * can be given another password so the login fails.
     */
    public static final String EMAIL = "admin@cloudhost.example";
    public static final String PASSWORD = "password";

    /**
     * The running server; getUrl gives the base address stored in the preferences.
     */
    public final SeafileStandIn station;
    /**
     * The temporary folder holding the server's libraries. Deleting a subfolder, as one test does
     * with familycloud, removes that library.
     */
    public final File libraryRoot;
    /**
     * The activity of the latest launch; it stays null until launch is called.
     */
    public FamilyActivity activity;

    private TestApp(String password) throws Exception {
        // Runs before the server starts, so no earlier test's singletons are picked up by this
        // app.
        resetSingletons();
        libraryRoot = Files.createTempDirectory("station").toFile();
        station = new SeafileStandIn(EMAIL, password, libraryRoot, 0);
        station.start();
        // commit writes the server URL synchronously, before any launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(FamilyActivity.SERVERIP_KEY, station.getUrl()).commit();
    }

    /** the station and its library, the app not started yet */
    public static TestApp station(String password) throws Exception {
        return new TestApp(password);
    }

    /** starts the app; when loggedIn, waits until the Seafile client is logged in and ready */
    public static TestApp start(boolean loggedIn) throws Exception {
        TestApp t = new TestApp(PASSWORD);
        t.launch();
        // Uses the same readiness check as the login tests. Failing it after 20 seconds aborts the
        // test.
        if (loggedIn && !idleUntil(() -> StatusManager.getInstance().getRunSeaImageManger() != null, 20))
            throw new AssertionError("the app did not log in to the station");
        return t;
    }

    public FamilyActivity launch() {
        return launch(null);
    }

    /** starts the app; its page hands over the group id it keeps, when there is one, as it loads */
    public FamilyActivity launch(String groupId) {
        // Only create runs first. This lets joinGroup reach the page's interface before start and
        // resume, when the page loads.
        ActivityController<FamilyActivity> controller = Robolectric.buildActivity(FamilyActivity.class).create();
        activity = controller.get();
        if (groupId != null)
            web().joinGroup(groupId);
        controller.start().postCreate(null).resume().visible();
        return activity;
    }

    /** the app's page */
    public WebView page() {
        // The page is the first child of the activity's content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** the objects the page calls the app through, as the page finds them */
    public PelvarixWebService web() {
        // Returns the object registered on the WebView under that name, cast to its class.
        return (PelvarixWebService) shadowOf(page()).getJavascriptInterface("PelvarixWebService");
    }

    public SharedPreferencesPlugin prefs() {
        return (SharedPreferencesPlugin) shadowOf(page()).getJavascriptInterface("SharedPreferencesPlugin");
    }

    /** runs the main looper until the condition holds or the time is up */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds * 1000L is computed in long, so large values do not overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // idle runs the main-looper tasks that are due. The 50 ms sleep lets background
            // threads make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        // One last idle and check after the deadline. A condition met at the very end still
        // counts, and a timeout returns false instead of throwing.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /** the JavaScript statements the app sent to its page so far */
    public static List<String> jsStatements() {
        // The app logs each JavaScript statement under FamilyActivity with the prefix "js: ", and
        // substring(4) strips it. Statements come back in log order.
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FamilyActivity")) {
            if (item.msg.startsWith("js: "))
                out.add(item.msg.substring(4));
        }
        return out;
    }

    /**
     * True when any statement sent so far starts with prefix.
     */
    public static boolean jsSent(String prefix) {
        for (String js : jsStatements()) {
            if (js.startsWith(prefix))
                return true;
        }
        return false;
    }

    /** stops the client's threads, the image managers and the scans, which would go on into the next test */
    public void stop() throws InterruptedException {
        // The client's transfer threads are stopped only when a launch created a client.
        if (activity != null && activity.obrenorClient != null) {
            activity.obrenorClient.stopDownloadThread();
            activity.obrenorClient.stopUploadThread();
        }
        StatusManager sm = StatusManager.getInstance();
        MediaStoreScan.runLoop = 200;
        // The local image manager is told to stop before its thread is interrupted.
        if (sm.getLocalImageManager() != null)
            sm.getLocalImageManager().setbForceStop(true);
        // Up to five rounds. Each round collects the two image-manager threads and any thread with
        // MediaStoreScan or LocalDemoImageManager frames on its stack, interrupts each and waits
        // up to 5 s for it. The loop ends early once none is found; a thread surviving all rounds
        // is left running.
        for (int round = 0; round < 5; round++) {
            List<Thread> running = new ArrayList<Thread>();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (t.getKey() == sm.getRunImageManger() || t.getKey() == sm.getRunSeaImageManger() || Arrays.stream(t.getValue())
                        .anyMatch(e -> e.getClassName().startsWith(MediaStoreScan.class.getName())
                                || e.getClassName().equals(LocalDemoImageManager.class.getName())))
                    running.add(t.getKey());
            }
            if (running.isEmpty())
                break;
            for (Thread t : running) {
                t.interrupt();
                t.join(5000);
            }
        }
        // The server is stopped last, after the threads that might still call it.
        station.stop();
    }

    /** the app's singletons outlive a test in Robolectric's class loader */
    public static void resetSingletons() throws Exception {
        // Pairs of class name and static field. Each field is set to null, so the next
        // getInstance-style access builds a fresh object inside Robolectric's class loader.
        String[][] fields = {
                { "com.obrenor.seadroid2.data.FamilyCloudDBHelper", "dbHelper" },
                { "com.pelvarix.familycloudseafile.utility.StatusManager", "instatnce" },
                { "com.pelvarix.familycloudseafile.utility.UploadProcessBean", "instatnce" },
                { "com.pelvarix.familycloud.butler.LocalButlerMonitor", "instatnce" },
                { "com.pelvarix.familycloud.butler.LocalButlerSettingBean", "instatnce" },
                { "com.pelvarix.familycloud.ap.FamilystationAPStatus", "instatnce" },
                { "com.pelvarix.familycloudseafile.utility.MediaStoreScan", "mediaStoreScan" } };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // FamilyActivity's own statics are cleared the same way.
        FamilyActivity.app = null;
        FamilyActivity.encryptedDownloadedFileNum = 0;
    }
}
