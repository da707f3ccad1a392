package com.pelvarix.familycloudseafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obrenor.seadroid2.SeafConnection;
import com.pelvarix.familycloud.seafileclient.ObrenorClient;
import com.pelvarix.familycloudseafile.account.Account;
import com.pelvarix.familycloudseafile.account.AccountManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The station login (AccountsConnectThread, AccountDetailThread) and the Seafile client login (ObrenorClient). */
@RunWith(RobolectricTestRunner.class)
public class StationLoginTest {
    /**
     * The server address the default account carries. The tests expect it in StatusManager and in
     * the saved account, while the station URL becomes the WAN IP.
     */
    private static final String DEFAULT_SERVER = "http://cloudhost.example:8000/";

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The client counts as ready once StatusManager holds the thread started after the Seafile
     * login. It is null until then.
     */
    private static boolean clientReady() {
        return StatusManager.getInstance().getRunSeaImageManger() != null;
    }

    /**
     * Counts the ShadowLog entries of that tag whose message contains part. Tests compare the
     * count against an exact number of requests or failures.
     */
    private static long logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().filter(i -> i.msg.contains(part)).count();
    }

    /** what ObrenorClient's login task answers for the account */
    private static String clientLoginAnswer(Account account) throws Exception {
        // LoginTask is looked up by its binary name. Its constructor takes the enclosing
        // ObrenorClient first, then the Account.
        Class<?> task = Class.forName(ObrenorClient.class.getName() + "$LoginTask");
        Constructor<?> make = task.getDeclaredConstructor(ObrenorClient.class, Account.class);
        make.setAccessible(true);
        // doInBackground takes Void varargs, so it is looked up with Void[].class. It is invoked
        // with an empty Void array cast to Object, which reflection passes as the single argument
        // instead of spreading it.
        Method run = task.getDeclaredMethod("doInBackground", Void[].class);
        run.setAccessible(true);
        // Runs the task on the test thread against a fresh ObrenorClient and returns its answer
        // string.
        return (String) run.invoke(make.newInstance(new ObrenorClient(), account), (Object) new Void[0]);
    }

    private static void pointAppAt(String url) {
        // commit rather than apply, so the address is stored before the activity is launched and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(FamilyActivity.SERVERIP_KEY, url).commit();
    }

    @Test
    public void noSavedAccountLogsInWithDefaultAccount() throws Exception {
        TestApp app = TestApp.start(true);
        try {
            StatusManager sm = StatusManager.getInstance();
            assertEquals(DEFAULT_SERVER, sm.getServer());
            assertEquals(TestApp.EMAIL, sm.getEmail());
            // The station's own URL is kept as the WAN IP, apart from the default server address.
            assertEquals(app.station.getUrl(), sm.getWanIP());
            // The first login saves exactly one account, with the same server, WAN IP and token
            // that StatusManager holds.
            List<Account> saved = new AccountManager(context()).getAccountList();
            assertEquals(1, saved.size());
            assertEquals(DEFAULT_SERVER, saved.get(0).getServer());
            assertEquals(app.station.getUrl(), saved.get(0).getWanIP());
            assertEquals(sm.getToken(), saved.get(0).token);
            assertEquals("familycloud", app.activity.obrenorClient.getFamilycloud_repo().getName());
            // All client folders sit under this root in external storage.
            String root = Environment.getExternalStorageDirectory().getPath() + "/FamilySnap/PelvarixFamilyCloud/";
            assertEquals(root + "adminactiontec/familycloud", app.activity.obrenorClient.getFamilyCloudDir());
            assertTrue(new File(root + "adminactiontec/familycloud").isDirectory());
            assertTrue(new File(root + "tmpEncryptedUploadingDir/thumb").isDirectory());
            assertTrue(new File(root + "tmpEncryptedDownloadingDir").isDirectory());
            // The three worker threads are private fields, so they are read by reflection; each
            // must still be running.
            for (String name : new String[] { "backendThread", "downloadThread", "uploadThread" }) {
                Field thread = ObrenorClient.class.getDeclaredField(name);
                thread.setAccessible(true);
                assertTrue(name, ((Thread) thread.get(app.activity.obrenorClient)).isAlive());
            }
            assertTrue(sm.getRunSeaImageManger().isAlive()); // 4661 came
        } finally {
            app.stop();
        }
    }

    @Test
    public void savedAccountUsedOnNextStart() throws Exception {
        TestApp app = TestApp.start(true);
        try {
            String token = StatusManager.getInstance().getToken();
            // The first client's transfer threads are stopped before the relaunch, so they do not
            // run alongside the second client's threads.
            app.activity.obrenorClient.stopDownloadThread();
            app.activity.obrenorClient.stopUploadThread();
            // Clears the in-memory singletons, so the next launch has only the account saved on
            // storage to go by.
            TestApp.resetSingletons();
            app.launch();
            assertTrue(TestApp.idleUntil(StationLoginTest::clientReady, 20));
            StatusManager sm = StatusManager.getInstance();
            assertEquals(token, sm.getToken()); // no new station login
            assertNull(sm.getPassword()); // the default account was not built
            assertEquals(app.station.getUrl(), sm.getWanIP());
            // The message appears once in the log, from the first start only; the relaunch saved
            // nothing.
            assertEquals(1, logged("AccountManager", "save default account"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void wrongPasswordFailsAndClientRetries() throws Exception {
        // The server expects a different password, so the app's default account is rejected.
        TestApp app = TestApp.station("changed");
        try {
            app.launch();
            // A rejected station login leaves StatusManager's state at "failed". It saves no
            // account and creates no client.
            assertTrue(TestApp.idleUntil(() -> "failed".equals(StatusManager.getInstance().getRegiesting()), 20));
            assertTrue(TestApp.idleUntil(() -> logged("FamilyActivity", "station login failed") == 1, 5));
            assertTrue(new AccountManager(context()).getAccountList().isEmpty());
            assertNull(app.activity.obrenorClient);

            // an account saved before the station's password changed
            Account stale = new Account(DEFAULT_SERVER, TestApp.EMAIL, TestApp.PASSWORD, app.station.getUrl());
            // With a saved account, the next launch skips the station login and goes straight to
            // the Seafile client login, which the server now refuses.
            new AccountManager(context()).saveDefaultAccount(stale);
            TestApp.resetSingletons();
            app.launch();
            // Waits until the auth-token request has been answered with 400 twice.
            assertTrue(TestApp.idleUntil(() -> logged("SeafConnection", "auth-token/ -> 400") == 2, 20));
            assertEquals(ObrenorClient.err_wrong_user_or_passwd,
                    clientLoginAnswer(new Account(app.station.getUrl(), TestApp.EMAIL, TestApp.PASSWORD)));
            assertFalse(TestApp.idleUntil(StationLoginTest::clientReady, 1));
            // Moves the main looper's clock on by 60 seconds, so any retry posted with a delay
            // runs now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // After the clock jump, more refused logins are logged, and the client still does not
            // become ready.
            assertTrue(TestApp.idleUntil(() -> logged("SeafConnection", "auth-token/ -> 400") == 4, 20));
            assertFalse(clientReady());
        } finally {
            app.stop();
        }
    }

    @Test
    public void noNetworkFailsWithoutRequest() throws Exception {
        TestApp app = TestApp.station(TestApp.PASSWORD);
        // Port 0 takes a free port on 127.0.0.1. The socket accepts connections but never answers,
        // so any request the app sends would show up here.
        try (ServerSocket station = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            pointAppAt("http://127.0.0.1:" + station.getLocalPort() + "/");
            // With no active network info, the app sees no network.
            shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app.launch();
            assertTrue(TestApp.idleUntil(() -> logged("FamilyActivity", "station login failed") == 1, 10));
            assertEquals("failed", StatusManager.getInstance().getRegiesting());
            // accept waits at most 500 ms. A timeout is the expected result; an accepted
            // connection means the login reached the network.
            station.setSoTimeout(500);
            try {
                station.accept().close();
                throw new AssertionError("the login sent a request");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            app.stop();
        }
    }

    @Test
    public void recheckLoginAnswersFromPing() throws Exception {
        // Only the server runs here; the app is never launched.
        TestApp app = TestApp.station(TestApp.PASSWORD);
        try {
            Account account = new Account(app.station.getUrl(), TestApp.EMAIL, TestApp.PASSWORD);
            // doLogin fills account.token, which recheckLogin then uses.
            assertTrue(new SeafConnection(account).doLogin());
            // recheckLogin is true for a valid token. It is false for a null account, a token the
            // server refuses, and a server that has stopped.
            assertTrue(AccountDetailThread.recheckLogin(account));
            assertFalse(AccountDetailThread.recheckLogin(null));
            String token = account.token;
            account.token = "0000";
            assertFalse(AccountDetailThread.recheckLogin(account)); // 401
            // The valid token is restored, so the last check can fail only because the server is
            // gone.
            account.token = token;
            app.station.stop();
            assertFalse(AccountDetailThread.recheckLogin(account)); // nobody answers
        } finally {
            app.stop();
        }
    }

    @Test
    public void unknownServerFailsBothLogins() throws Exception {
        TestApp app = TestApp.station(TestApp.PASSWORD);
        try {
            String notSeafile = app.station.getUrl() + "nothing/"; // answers 404 to every call
            pointAppAt(notSeafile);
            app.launch();
            // A server path that only answers 404 fails the station login, and no account is
            // saved.
            assertTrue(TestApp.idleUntil(() -> "failed".equals(StatusManager.getInstance().getRegiesting()), 20));
            assertTrue(new AccountManager(context()).getAccountList().isEmpty());
            // The client login on the same address reports invalid_server_address.
            assertEquals(ObrenorClient.invalid_server_address,
                    clientLoginAnswer(new Account(notSeafile, TestApp.EMAIL, TestApp.PASSWORD)));
        } finally {
            app.stop();
        }
    }

    @Test
    public void noFamilycloudRepoRetriedUntilItExists() throws Exception {
        TestApp app = TestApp.station(TestApp.PASSWORD);
        try {
            // Removing the library folder removes the familycloud library from the server. The
            // library "other" is added so the server still lists one.
            assertTrue(new File(app.libraryRoot, "familycloud").delete());
            app.station.addLibrary("other");
            app.launch();
            // The station login still succeeds and saves the account, even without the library.
            assertTrue(TestApp.idleUntil(() -> !new AccountManager(context()).getAccountList().isEmpty(), 20));
            // The client login answers no_family_cloud_repo, and the client stays not ready.
            assertEquals(ObrenorClient.no_family_cloud_repo,
                    clientLoginAnswer(new Account(app.station.getUrl(), TestApp.EMAIL, TestApp.PASSWORD)));
            assertFalse(TestApp.idleUntil(StationLoginTest::clientReady, 1));
            // Once the library exists, advancing the clock by 60 seconds lets the client's retry
            // run and log in.
            app.station.addLibrary("familycloud");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertTrue(TestApp.idleUntil(StationLoginTest::clientReady, 20));
            assertEquals("familycloud", app.activity.obrenorClient.getFamilycloud_repo().getName());
        } finally {
            app.stop();
        }
    }
}
