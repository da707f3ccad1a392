/*
 * Robolectric tests follow notices from GCM intents, the butler monitor, handler messages, the
 * weekly comment alarm and image decryption. They check what reaches the page's onNotificationGCM
 * log and what reaches the shadow NotificationManager, whose notice ids the assertions read. Most
 * tests launch the app against a station that refuses its login, which keeps the shared-photo
 * watcher from changing the intervals. The rest reset the singletons and work on the database and
 * the butler settings directly: policy levels counted from Image rows, settings that survive a
 * reset, and the butler thread's auto-share expiry and smart download rule.
 */
package com.pelvarix.familycloud.butler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.pelvarix.familycloud.notificationpolicy.CurrentNotificationStatusBean;
import com.pelvarix.familycloud.notificationpolicy.PolicyAbs;
import com.pelvarix.familycloud.notificationpolicy.PolicyFactory;
import com.pelvarix.familycloud.notificationpolicy.PolicyNewPhotos;
import com.pelvarix.familycloudseafile.CommentNotificationReceiver;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.GCMIntentService;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Every test either launches a TestApp and stops it in finally, or resets the singletons itself.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * One hour in milliseconds, used to date rows and last-send times.
     */
    private static final long HOUR = 3600_000L;
    /**
     * The action an incoming GCM message carries; the registration test uses the REGISTRATION
     * action instead.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** the app against a station refusing its login: no shared-photo watcher changes the intervals */
    private static TestApp launch() throws Exception {
        TestApp app = TestApp.station("not-the-app-password");
        app.launch();
        return app;
    }

    private static NotificationManager nm() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notice(int id) {
        // Null when no notice with that id is showing, which makes title and text fail.
        return shadowOf(nm()).getNotification(id);
    }

    private static String title(int id) {
        // String.valueOf turns a missing title or text into "null" instead of throwing.
        return String.valueOf(shadowOf(notice(id)).getContentTitle());
    }

    private static String text(int id) {
        return String.valueOf(shadowOf(notice(id)).getContentText());
    }

    /**
     * Extras come in key and value pairs, so an odd count would read past the end; the service is
     * created and handles the intent synchronously.
     */
    private static void gcm(String action, String... extras) {
        Intent i = new Intent(action);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        Robolectric.buildIntentService(GCMIntentService.class, i).create().handleIntent();
    }

    private static boolean pageGot(String part) {
        // True when any statement sent to the page is an onNotificationGCM call containing part.
        return TestApp.jsStatements().stream().anyMatch(js -> js.startsWith("onNotificationGCM(") && js.contains(part));
    }

    private static LocalNSBean ns(String type, String message) {
        // Built as the monitor's callers would; msgcnt 4 appears in the JSON that the page
        // receives.
        LocalNSBean ns = new LocalNSBean();
        ns.setType(type);
        ns.setTitle("FamilyCloud");
        ns.setMessage(message);
        ns.setMsgcnt(4);
        return ns;
    }

    private static void network(int type) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** an Image row as the local scan (type 0) or a download (type 1) writes it */
    private static void addImage(String name, int type, long time) {
        ImageInfo info = new ImageInfo();
        info.setPath("/sdcard/DCIM/Camera/" + name);
        info.setImageSourceType(type);
        info.setDataTimeString(new SimpleDateFormat("yyyyMMddkkmmss").format(new Date(time)));
        // Inserts or updates a row keyed by the path, so adding the same name twice overwrites it.
        FamilyCloudDBHelper.getDatabaseHelper().insertorUpdateLocalImage(info);
    }

    @Test
    public void gcmMessagesGoToPageAndStatusBar() throws Exception {
        TestApp app = launch();
        try {
            gcm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "reg-42");
            assertTrue(TestApp.jsSent("onNotificationGCM({\"event\":\"registered\",\"regid\":\"reg-42\"})"));
            for (String type : new String[] { "newPhoto", "unSharedPhoto", "welcome" }) {
                gcm(RECEIVE, "type", type, "message", "m", "title", "t");
                // These three types never reach the page.
                assertFalse(pageGot("\"type\":\"" + type + "\""));
            }
            gcm(RECEIVE, "type", "SEAF_DOWNLOAD", "message", "3 downloaded", "msgcnt", "3");
            assertTrue(pageGot("\"type\":\"SEAF_DOWNLOAD\",\"message\":\"3 downloaded\""));
            // A SEAF_DOWNLOAD message reaches the page but posts no notice and leaves the last
            // send time unset.
            assertEquals(0, shadowOf(nm()).size());
            assertNull(StatusManager.getInstance().getLastSendTime());

            gcm(RECEIVE, "type", "comment", "title", "Grandma", "message", "Nice photo!", "uniqueid", "u7", "msgcnt", "1");
            assertTrue(pageGot("\"type\":\"comment\",\"message\":\"Nice photo!\",\"uniqueid\":\"u7\",\"msgcnt\":\"1\""));
            assertEquals("Grandma", title(0));
            assertEquals("Nice photo!", text(0));
            // Tapping the comment notice opens FamilyActivity with the message, type and unique id
            // as extras; info was not sent, so it reads none.
            Intent open = shadowOf(notice(0).contentIntent).getSavedIntent();
            assertEquals(FamilyActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("Nice photo!|comment|none|u7", open.getStringExtra("notificationMsg") + "|"
                    + open.getStringExtra("notificationType") + "|" + open.getStringExtra("notificationInfo") + "|"
                    + open.getStringExtra("notificationUniqueid"));
            // Only the comment, which posted a notice, set the last send time.
            assertNotNull(StatusManager.getInstance().getLastSendTime());
        } finally {
            app.stop();
        }
    }

    @Test
    public void butlerNoticesPerTypeTwoHourRuleAndDismissing() throws Exception {
        TestApp app = launch();
        try {
            LocalButlerMonitor m = LocalButlerMonitor.getInstance();
            Context ctx = app.activity.getApplicationContext();
            // sendNotification both tells the page and posts a notice; sendNotiOnly only posts.
            // The three types land on ids 1, 2 and 3.
            m.sendNotification(ctx, app.activity, ns("localUnshared", "4 photos not shared"));
            assertTrue(pageGot("{\"event\":\"message\",\"type\":\"localUnshared\",\"message\":\"4 photos not shared\",\"msgcnt\":4}"));
            Notification unshared = notice(1);
            m.sendNotiOnly(ctx, app.activity, ns("newPhoto", "new from family"));
            m.sendNotiOnly(ctx, app.activity, ns("needpassword", "password please"));
            assertEquals(3, shadowOf(nm()).size());
            assertEquals("4 photos not shared|new from family|password please", text(1) + "|" + text(2) + "|" + text(3));

            // not again while one is showing; dismissing it (after other types were posted) lets the next one show
            m.sendNotiOnly(ctx, app.activity, ns("localUnshared", "again"));
            assertEquals("4 photos not shared", text(1));
            unshared.deleteIntent.send();
            // The delete intent resets the counter asynchronously, so the test waits for it to
            // reach 0.
            assertTrue(TestApp.idleUntil(() -> m.getUnshareNSSystemBar() == 0, 5));
            m.sendNotiOnly(ctx, app.activity, ns("localUnshared", "again"));
            assertEquals("again", text(1));

            // after two hours a type shows again, but never newPhoto on a storage box
            StatusManager.getInstance().setSpecailproduction("storagebox");
            // The last send time is three hours back, past the two-hour rule; on a storagebox
            // product newPhoto still keeps its old text.
            StatusManager.getInstance().setLastSendTime(new Date(System.currentTimeMillis() - 3 * HOUR));
            m.sendNotiOnly(ctx, app.activity, ns("newPhoto", "on the box"));
            assertEquals("new from family", text(2));
            StatusManager.getInstance().setSpecailproduction(null);
            m.sendNotiOnly(ctx, app.activity, ns("newPhoto", "two hours later"));
            assertEquals("two hours later", text(2));
        } finally {
            app.stop();
        }
    }

    @Test
    public void handlerMessagesBecomeNotices() throws Exception {
        TestApp app = launch();
        try {
            // The third argument (3 and 2) is the photo count; the first notice's text carries the
            // 3.
            Message.obtain(FamilyActivity.monitorHandle, 4663, 0, 3).sendToTarget();
            Message.obtain(FamilyActivity.monitorHandle, 4665, 0, 2).sendToTarget();
            assertTrue(TestApp.idleUntil(() -> shadowOf(nm()).size() == 2, 5));
            // The page is also asked to reload its local photos.
            assertTrue(TestApp.jsSent("localPhotosCallback()"));
            assertEquals("FamilyCloud", title(1));
            assertEquals("3 new photos are not shared yet", text(1));
            assertEquals("Your family shared new photos", text(2));
        } finally {
            app.stop();
        }
    }

    @Test
    public void weeklyCommentNotice() throws Exception {
        TestApp app = launch();
        try {
            ScheduledAlarm alarm = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE))
                    .getNextScheduledAlarm();
            // The weekly alarm must fire about a week after launch; one minute of slack covers the
            // time the launch took.
            long week = 7 * AlarmManager.INTERVAL_DAY;
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(week, alarm.interval);
            assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - week) < 60_000);
            assertEquals(CommentNotificationReceiver.COMMENTNOTIFICATION_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());

            // the demo photos the app adds at its start are dated this week: wait for them, then empty the table
            FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
            // Waits for three rows of type 2, then empties the table so that only the rows added
            // below count.
            assertTrue(TestApp.idleUntil(() -> db.getLocalImageList(null, 2).size() == 3, 10));
            db.dropTables();
            db.createTables();
            alarm.operation.send();
            assertTrue(TestApp.idleUntil(() -> shadowOf(nm()).size() == 1, 5));
            // With no photos this week, the generic reminder text shows under the comment notice
            // id.
            assertEquals("要去回忆下老照片么？", text(CommentNotificationReceiver.notify_id));

            long now = System.currentTimeMillis();
            addImage("IMG_1.jpg", 0, now - 48 * HOUR);
            addImage("IMG_2.jpg", 1, now - 100 * HOUR);
            // Rows 48 h and 100 h old fall inside the seven days, and the ten-day-old one does
            // not; the title's count of 2 takes in the downloaded row as well.
            addImage("IMG_3.jpg", 0, now - 10 * 24 * HOUR);
            alarm.operation.send();
            assertTrue(TestApp.idleUntil(() -> text(CommentNotificationReceiver.notify_id).startsWith("是否"), 5));
            assertEquals("本周您的相册中有2张拍摄的照片", title(CommentNotificationReceiver.notify_id));
        } finally {
            app.stop();
        }
    }

    @Test
    public void wrongGroupPasswordNotice() throws Exception {
        TestApp app = launch();
        try {
            File dir = Files.createTempDirectory("enc").toFile();
            File jpg = new File(dir, "p.jpg"), enc = new File(dir, "p_encrypt.jpg"), out = new File(dir, "out.jpg");
            byte[] jpeg = new byte[40];
            jpeg[0] = (byte) 0xFF; // a JPEG's first byte tells the right password
            Files.write(jpg.toPath(), jpeg);
            StatusManager sm = StatusManager.getInstance();
            // User type 0; each call replaces the password the encryptor and decryptor read from
            // StatusManager and resets its status to unknown.
            app.prefs().setGroupPassword("family-secret", 0);
            new ImageEncrypt().encryptImageEx(jpg.getPath(), enc.getPath());
            app.prefs().setGroupPassword("wrong", 0);
            new ImageEncrypt().decryptImageEx(enc.getPath(), out.getPath());
            // Decrypting with the wrong password sets status 0 and posts notice id 2; the right
            // one sets 1 and posts nothing.
            assertEquals(0, sm.getGroupPasswordStatus());
            assertEquals("Wrong group password", title(2));
            assertEquals("The shared photos could not be decrypted with this password", text(2));

            nm().cancelAll();
            app.prefs().setGroupPassword("family-secret", 0);
            new ImageEncrypt().decryptImageEx(enc.getPath(), out.getPath());
            assertEquals(1, sm.getGroupPasswordStatus());
            assertEquals(0, shadowOf(nm()).size());
        } finally {
            app.stop();
        }
    }

    @Test
    public void policyLevelsReadTheDatabase() throws Exception {
        TestApp.resetSingletons();
        long now = System.currentTimeMillis();
        // 15 local rows, plus 5 rows from the other source added below, are not enough: those 5 do
        // not count, and a 16th local row makes the policy pass.
        for (int k = 0; k < 15; k++)
            addImage("IMG_" + k + ".jpg", ImageInfo.SOURCETYPELOCAL, now - k * HOUR);
        for (int k = 0; k < 5; k++)
            addImage("shared_" + k + ".jpg", ImageInfo.SOURCETYPESEAFILE, now);
        assertFalse(new PolicyNewPhotos().checkPolicy(new CurrentNotificationStatusBean()));
        addImage("IMG_15.jpg", ImageInfo.SOURCETYPELOCAL, now);
        assertTrue(new PolicyNewPhotos().checkPolicy(new CurrentNotificationStatusBean()));

        // every level loads and runs its policy classes against the DB: a level passes when all its policies
        // pass, then the level above is checked; the top one asks for two minutes since the last notice
        FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
        // Newest-photo times of now and two hours ago make the low level fail and pass in turn.
        for (long newest : new long[] { now, now - 2 * HOUR }) { // the low level asks for 16 new photos, an hour old
            db.dropTables();
            db.createTables();
            for (int k = 0; k < 16; k++)
                addImage("IMG_" + k + ".jpg", ImageInfo.SOURCETYPELOCAL, newest);
            for (int level = 2; level >= 0; level--) {
                for (long sent : new long[] { now - HOUR, now - 60_000 }) {
                    // Only a last notice an hour back can pass; a minute back always fails. Level
                    // 2 with photos dated now fails, while levels 0 and 1 pass.
                    boolean passes = sent == now - HOUR && (level < 2 || newest != now);
                    CurrentNotificationStatusBean bean = new CurrentNotificationStatusBean();
                    bean.setPriorityLevel(level);
                    bean.setLastSendNSTime(new Date(sent));
                    assertEquals(passes, new PolicyFactory().checkPolicy(bean));
                    assertEquals(passes, bean.isLevelStatus());
                    // An anonymous subclass whose own checkPolicy always fails still gives the
                    // level result, so checkPolicyLevel works from the bean and the database.
                    assertEquals(passes, new PolicyAbs() {
                        public boolean checkPolicy(CurrentNotificationStatusBean b) { return false; }
                    }.checkPolicyLevel(bean));
                }
            }
        }
    }

    @Test
    public void butlerSettingsKeptInTheDatabase() throws Exception {
        TestApp.resetSingletons();
        LocalButlerSettingBean bean = LocalButlerSettingBean.getInstance();
        bean.setSmartRuleType(1);
        bean.setAutoUploadTime(5);
        LocalButlerSettingBean.setAirChatConnect("manual");
        // A positive auto-upload time turns auto-sharing on at once, and 0 below turns it off.
        assertTrue(StatusManager.getInstance().isStartAutoSharePhotos());
        long started = bean.getStartTime();

        // Rebuilding the bean from the database must return the rule, the hours, the start time
        // and the AirChat mode unchanged.
        TestApp.resetSingletons();
        bean = LocalButlerSettingBean.getInstance();
        assertEquals(1, bean.getSmartRuleType());
        assertEquals(5, bean.getAutoUploadTime());
        assertEquals(started, bean.getStartTime());
        assertEquals("manual", LocalButlerSettingBean.getAirChatConnect());
        bean.setAutoUploadTime(0);
        assertFalse(StatusManager.getInstance().isStartAutoSharePhotos());
        TestApp.resetSingletons();
        assertEquals(0, LocalButlerSettingBean.getInstance().getAutoUploadTime());
    }

    @Test
    public void butlerThreadAutoShareAndSmartMode() throws Exception {
        // Shortened so the butler thread loops fast; the original value is restored in finally, so
        // later tests keep their own timing.
        Long interval = StatusManager.speedVSpower;
        StatusManager.speedVSpower = 50L;
        TestApp app = TestApp.station("not-the-app-password");
        try {
            LocalButlerSettingBean bean = LocalButlerSettingBean.getInstance();
            bean.setAutoUploadTime(2);
            StatusManager sm = StatusManager.getInstance();
            sm.setStartAutoSharePhotos(false);
            app.launch();
            assertTrue(TestApp.idleUntil(sm::isStartAutoSharePhotos, 5));
            // With the start three hours back, the two-hour window has ended: the thread turns
            // sharing off and clears the hours.
            bean.setStartTime(System.currentTimeMillis() - 3 * HOUR);
            assertTrue(TestApp.idleUntil(() -> !sm.isStartAutoSharePhotos() && bean.getAutoUploadTime() == 0, 5));

            // smart mode (rule 0) stops downloads off Wi-Fi
            assertTrue(TestApp.idleUntil(sm::isStopDownloadTask, 5));
            network(ConnectivityManager.TYPE_WIFI);
            assertTrue(TestApp.idleUntil(() -> !sm.isStopDownloadTask(), 5));
            network(ConnectivityManager.TYPE_MOBILE);
            assertTrue(TestApp.idleUntil(sm::isStopDownloadTask, 5));
            // Rule 1 lifts the stop even on mobile data.
            app.prefs().setSmartRule(1);
            assertTrue(TestApp.idleUntil(() -> !sm.isStopDownloadTask(), 5));
        } finally {
            StatusManager.speedVSpower = interval;
            app.stop();
        }
    }
}
