/*
 * Sets up the app's WebView page, restores saved settings into the StatusManager singleton, and
 * starts the background threads that index, upload and watch photos, along with an SD card
 * listener, an AirChat receiver and a weekly comment alarm. Other threads report back by sending
 * messages to the static monitorHandle; onMonitorMessage handles them on the main thread, turning
 * them into Seafile login, JavaScript callbacks to the page, or status bar notices. The first
 * station-login message builds seafAccount, dataManager and obrenorClient, so onFileSelected and
 * getDataManager depend on that message having arrived.
 */
package com.pelvarix.familycloudseafile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.obrenor.seadroid2.SeafConnection;
import com.obrenor.seadroid2.SeafException;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafDirent;
import com.pelvarix.familycloud.ap.FamilystationAPStatus;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerThread;
import com.pelvarix.familycloud.butler.LocalNSBean;
import com.pelvarix.familycloud.butler.download.ObrenorDeal;
import com.pelvarix.familycloud.listen.SDCardListener;
import com.pelvarix.familycloud.seafileclient.ObrenorClient;
import com.pelvarix.familycloud.seafileclient.ObrenorClientLoginRequestInfo;
import com.pelvarix.familycloudseafile.account.Account;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.seafileui.ReposFragment;
import com.pelvarix.familycloudseafile.utility.LocalDemoImageManager;
import com.pelvarix.familycloudseafile.utility.LocalImageManager;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadImageManager;
import com.pelvarix.familycloudseafile.utility.UploadImageService;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.pelvarix.plugin.PelvarixWebService;
import com.pelvarix.plugin.SharedPreferencesPlugin;
import com.pelvarix.snapshare.Receiver;
import com.plugin.GCM.GCMPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: a WebView page, and the background pieces that index, share and
 * download the family's photos.
 */
public class FamilyActivity extends Activity {
    private static final String TAG = "FamilyActivity";
    public static final String SERVERIP_KEY = "server_ip";

    /**
     * Set in onCreate, so other code can reach the running activity; it stays null until the first
     * onCreate.
     */
    public static FamilyActivity app = null;
    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message.
     */
    public static Handler monitorHandle = null;
    /**
     * Loaded from preferences by restoreSettings.
     */
    public static int encryptedDownloadedFileNum = 0;

    /**
     * Stays null until the first 0x1235 message; whether it is null decides which branch that
     * message takes.
     */
    public ObrenorClient obrenorClient = null;

    private WebView webView;
    /**
     * Set only through setAccount; loginSeafileClient reads just its password and falls back to
     * StatusManager's password when this is null.
     */
    private Account account = null;
    /**
     * Both are built by loginSeafileClient and are null before it runs.
     */
    private Account seafAccount = null;
    private DataManager dataManager = null;
    private NavContext navContext = new NavContext();
    private ReposFragment reposFragment = new ReposFragment();
    private SDCardListener sdCardListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        monitorHandle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMonitorMessage(msg);
            }
        };

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The interfaces are added before loadUrl, so the page can see them as soon as it loads.
        webView.addJavascriptInterface(new PelvarixWebService(this), "PelvarixWebService");
        webView.addJavascriptInterface(new SharedPreferencesPlugin(this), "SharedPreferencesPlugin");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/www/index.html");

        // Runs before any of the threads below are started, so the saved values are already in
        // StatusManager when they begin.
        restoreSettings();
        FamilyCloudDBHelper.getDatabaseHelper();
        FamilyCloudDBHelper.getHwId();

        StatusManager sm = StatusManager.getInstance();
        // This mode-3 manager is started but not kept; only the mode-0 one below is stored in
        // StatusManager together with its thread.
        startThread(new LocalImageManager(3, null, this));
        LocalImageManager localImageManager = new LocalImageManager(0, null, this);
        sm.setLocalImageManager(localImageManager);
        sm.setRunImageManger(startThread(localImageManager));
        // The demo folder is made before LocalDemoImageManager starts; mkdirs simply returns false
        // if it already exists.
        new File(Environment.getExternalStorageDirectory().getPath() + "/FamilySnap/.PelvarixDemo").mkdirs();
        startThread(new LocalDemoImageManager(0, null, this));
        UploadImageManager uploadImageManager = new UploadImageManager(this);
        sm.setUploadImageManager(uploadImageManager);
        sm.setRunUploadImageManger(startThread(uploadImageManager));
        startThread(new LocalButlerThread());

        // The object is not kept, so its constructor has to do all its work.
        new AccountsConnectThread(this, this);

        String cameraDir = sm.getDefDCIMPath();
        // getDefDCIMPath can be null, in which case no listener is made; onDestroy checks for that
        // null.
        if (cameraDir != null) {
            sdCardListener = new SDCardListener(this, cameraDir);
            sdCardListener.startWatching();
        }
        startAirChatReceiver();
        scheduleCommentNotification();
    }

    @Override
    protected void onDestroy() {
        if (sdCardListener != null)
            sdCardListener.stopWatching();
        super.onDestroy();
    }

    /**
     * Returns the started thread so callers can hand it to StatusManager.
     */
    private Thread startThread(Runnable r) {
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    /** group password, its status and user type, and the encrypted-download count kept from the last run */
    private void restoreSettings() {
        SharedPreferencesUtility spu = new SharedPreferencesUtility(this);
        StatusManager sm = StatusManager.getInstance();
        // defaultIfEmpty turns an empty saved password into null, so "no password" is stored as
        // null.
        sm.setGroupPassword(StringUtils.defaultIfEmpty(spu.getGroupPassword(), null));
        sm.setGroupPasswordStatus(spu.getGroupPasswordStatus());
        // Only the exact string "admin" sets user type 1; any other value leaves StatusManager's
        // type unchanged.
        if ("admin".equals(spu.getUserType()))
            sm.setUserType(1);
        encryptedDownloadedFileNum = spu.getEncryptedDownloadedFileNum();
        FamilystationAPStatus.getInstance().setSavedApInfo(spu.getAPInfo());
    }

    /** AirChat: photos beamed by nearby phones; this phone's id marks its own */
    private void startAirChatReceiver() {
        new Receiver(this, FamilyCloudDBHelper.getHwId()).start();
    }

    private void scheduleCommentNotification() {
        Intent intent = new Intent(CommentNotificationReceiver.COMMENTNOTIFICATION_ACTION);
        // setClass makes the intent explicit, so only CommentNotificationReceiver gets it.
        intent.setClass(this, CommentNotificationReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // week is 7 × 86,400,000 = 604,800,000 ms; the first broadcast comes one week from now and
        // then repeats weekly. Because each onCreate passes an equal PendingIntent, AlarmManager
        // replaces the earlier alarm rather than adding a second one.
        long week = AlarmManager.INTERVAL_DAY * 7;
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + week, week, pi);
    }

    private void onMonitorMessage(Message msg) {
        StatusManager sm = StatusManager.getInstance();
        switch (msg.what) {
        case 0x1235:
            // 0x1235 is also 4661: the station login succeeded, then the Seafile client is ready
            if (obrenorClient == null) {
                // The first success logs the Seafile client in; a later 0x1235, once obrenorClient
                // exists, starts the mode-1 manager that watches the server.
                loginSeafileClient(sm);
            } else {
                // watch what the family shares
                LocalImageManager obrenorImageManager = new LocalImageManager(1, sm.getServer(), this);
                sm.setObrenorImageManager(obrenorImageManager);
                sm.setRunSeaImageManger(startThread(obrenorImageManager));
            }
            break;
        case 0x1236:
            Log.d(TAG, "station login failed");
            break;
        case 0x1237:
            // 0x1237 is also 4663: new local photos
            ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
            // msg.arg2 holds the count, used both in the notice text and as its message count.
            sendStatusBarNotice("localUnshared", getString(R.string.newlocal_noti, msg.arg2), msg.arg2);
            break;
        // Only a newPhoto status bar notice is shown here, with arg2 as its count; the page is not
        // called.
        case 4665:
            sendStatusBarNotice("newPhoto", getString(R.string.newshare_noti), msg.arg2);
            break;
        // Only refreshes the page's local photo list; no notice is shown.
        case 4672:
            ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
            break;
        default:
            break;
        }
    }

    private void loginSeafileClient(StatusManager sm) {
        Log.d(TAG, "station login succeeded: " + sm.getServer());
        String passwd = account != null ? account.getPasswd() : sm.getPassword();
        seafAccount = new Account(sm.getServer(), sm.getEmail(), passwd, sm.getWanIP());
        // The new account takes its token from StatusManager, not from a login made here.
        seafAccount.token = sm.getToken();
        dataManager = new DataManager(seafAccount);
        ObrenorClientLoginRequestInfo loginInfo = new ObrenorClientLoginRequestInfo();
        // Uses the WAN address when it is set, otherwise the server; for example, an empty WAN IP
        // means server is used.
        loginInfo.ipAddr(StringUtils.isNotEmpty(sm.getWanIP()) ? sm.getWanIP() : sm.getServer());
        loginInfo.userName(sm.getEmail());
        loginInfo.password(passwd);
        obrenorClient = new ObrenorClient();
        obrenorClient.login(loginInfo);
    }

    /**
     * type must be one that NotificationDeleteReceiver handles ("localUnshared", "newPhoto" or
     * "needpassword"), or clearing the notice will not lower its mark in LocalButlerMonitor.
     */
    private void sendStatusBarNotice(String type, String message, int num) {
        LocalNSBean ns = new LocalNSBean();
        ns.setType(type);
        ns.setTitle(getString(R.string.app_name));
        ns.setMessage(message);
        ns.setMsgcnt(num);
        LocalButlerMonitor.getInstance().sendNotiOnly(getApplicationContext(), this, ns);
    }

    public static boolean isWifiEnv() {
        return Utils.checkWifiConnection();
    }

    /** runs a JavaScript statement in the page, on the UI thread */
    public void sendJavascript(String statement) {
        // The "javascript:" prefix, if present, is dropped because evaluateJavascript takes plain
        // script; for example "javascript:f()" becomes "f()", while input without the prefix is
        // left as it is.
        final String js = StringUtils.removeStart(statement, "javascript:");
        Log.v(TAG, "js: " + js);
        // evaluateJavascript has to run on the UI thread, and this method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /** tells the page that new photos wait to be read */
    public void sendLocalNewToJS() {
        ActNativeCallJSService.sendJarryJavascript("newLocalImageCallback", null);
    }

    public void sendNeedDecodePasswdToJS() {
        ActNativeCallJSService.sendGeneralJavascript("g_SettingsPassword.display()");
    }

    public void sendMessageForTurntoSetting() {
        try {
            JSONObject json = new JSONObject().put("event", "message");
            json.put("type", "turntosetting");
            json.put("message", getString(R.string.turntosetting_noti));
            GCMPlugin.sendJavascript(json);
        } catch (JSONException e) {
            Log.e(TAG, "JSON exception");
        }
    }

    public void uploadSelectedImages(ArrayList<String> list) {
        // One millisecond timestamp string is shared by every file in this upload.
        String shareTime = String.valueOf(new Date().getTime());
        startThread(new UploadImageService(list, shareTime, this));
    }

    /** the video that goes with a picture: same name, .mp4 or .3gp, in the same folder */
    public String findVideo(String imagePath) {
        // imagePath must contain a dot, since lastIndexOf returns -1 otherwise and substring
        // throws. For example, "/DCIM/a.jpg" gives base "/DCIM/a", which checks "/DCIM/a.mp4" and
        // then "/DCIM/a.3gp"; if both exist, .mp4 is returned.
        String base = imagePath.substring(0, imagePath.lastIndexOf('.'));
        for (String ext : new String[] { ".mp4", ".3gp" }) {
            if (new File(base + ext).exists())
                return base + ext;
        }
        return null;
    }

    /** downloads a repo file into the cache, then indexes it */
    public void onFileSelected(String repoName, String repoID, String path, SeafDirent dirent) {
        // getLocalRepoFile creates the parent folder, so the download has a place to write.
        File localFile = dataManager.getLocalRepoFile(repoName, repoID, path);
        try {
            new SeafConnection(seafAccount).getFile(repoID, path, localFile.getPath(), dirent.id, null);
        } catch (SeafException e) {
            Log.w(TAG, "download failed: " + path + ": " + e.getMessage());
            // A failed download is logged and neither recorded in the cache nor indexed.
            return;
        }
        // The cache record is added only after getFile returned without error; any older record
        // for the same repo and path is replaced, but its file stays on disk.
        dataManager.addCachedFileWithoutDelOld(repoName, repoID, path, dirent.id, localFile);
        new ObrenorDeal(this, repoID, path, dirent.id).start();
    }

    public String getServerIP() {
        // Falls back to StatusManager.PRIVATESERVERIP when no server IP has been saved in the
        // default preferences.
        return PreferenceManager.getDefaultSharedPreferences(this).getString(SERVERIP_KEY, StatusManager.PRIVATESERVERIP);
    }

    public Context getContext() {
        return this;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public NavContext getNavContext() {
        return navContext;
    }

    public void setNavContext(NavContext navContext) {
        this.navContext = navContext;
    }

    public ReposFragment getReposFragment() {
        return reposFragment;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
