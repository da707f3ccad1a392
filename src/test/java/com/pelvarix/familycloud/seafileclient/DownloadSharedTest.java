/*
 * Checks the background download of what other phones share into the family group's folder on a
 * test station: the files land in this phone's external storage and each is recorded in the Image
 * table. start() prepares the station, sets this phone's ANDROID_ID to myphone and resets a static
 * prompt flag. launch() logs in to the group. wakeDownloadThread() reaches the client's private
 * download thread and interrupts its timed wait so that a round runs at once. The tests then read
 * Image rows keyed by phone id plus name, local files, page statements, notifications and log
 * lines. Encrypted shares are made with the same encrypt helpers the app relies on, under a chosen
 * group password.
 */
package com.pelvarix.familycloud.seafileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafDirent;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.R;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.LocalImageManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.VideoEncrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the other phones share into the family group's folder comes down to this phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadSharedTest {
    static final String GROUP = "g42";
    static final String B = "phoneB_1700000000000_"; // another phone's share: <phone id>_<share time>_<name>
    /**
     * FC is the app's folder under external storage and G the group's folder inside it; local()
     * paths are built from them.
     */
    static final String FC = "FamilySnap/PelvarixFamilyCloud/", G = "adminactiontec/familycloud/g42/";

    TestApp app;
    File group;

    /** the station, this phone "myphone" */
    void start() throws Exception {
        app = TestApp.station(TestApp.PASSWORD);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "myphone");
        // The flag is static and outlives a single test, so it is reset here before each run.
        BackendDownloadThread.passwordGUIShowed = false;
        // The group's folder in the station library, where other phones' shares are placed.
        group = new File(app.libraryRoot, "familycloud/" + GROUP);
        group.mkdirs();
    }

    /** the app logged in, in the group */
    void launch() throws Exception {
        app.launch(GROUP);
        // The app counts as ready once StatusManager has its image manager thread.
        assertTrue(TestApp.idleUntil(() -> StatusManager.getInstance().getRunSeaImageManger() != null, 20));
    }

    /** ends the download thread's first two-minute wait */
    Thread wakeDownloadThread() throws Exception {
        // The field is private, so it is read by reflection. The test waits for TIMED_WAITING
        // first, so the interrupt ends the wait it is meant for.
        Field f = ObrenorClient.class.getDeclaredField("downloadThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(app.activity.obrenorClient);
        assertTrue(TestApp.idleUntil(() -> t.getState() == Thread.State.TIMED_WAITING, 10));
        t.interrupt();
        return t;
    }

    static File local(String path) {
        // A path under the app's folder in external storage, for example local(G + "thumb/" +
        // name).
        return new File(Environment.getExternalStorageDirectory(), FC + path);
    }

    static File jpeg(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Returns the Image row for key as ContentValues, or null when no row matches; only the first
     * match is read.
     */
    static ContentValues row(String key) {
        try (Cursor c = FamilyCloudDBHelper.getDatabaseHelper().getReadableDatabase()
                .rawQuery("SELECT * FROM Image WHERE key=?", new String[] { key })) {
            ContentValues v = c.moveToFirst() ? new ContentValues() : null;
            if (v != null)
                DatabaseUtils.cursorRowToContentValues(c, v);
            return v;
        }
    }

    /**
     * True only when the row exists and the named status column holds 1.
     */
    static boolean recorded(String key, String status) {
        ContentValues v = row(key);
        return v != null && v.getAsInteger(status) == 1;
    }

    static long callbacks() {
        // Counts exact localPhotosCallback() statements, so a new one can be seen after a
        // baseline.
        return TestApp.jsStatements().stream().filter(s -> s.equals("localPhotosCallback()")).count();
    }

    static boolean notified(int textId) {
        Context c = RuntimeEnvironment.getApplication();
        // Matches notifications by ticker text against the string resource, so their ids do not
        // matter.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> c.getString(textId).equals(String.valueOf(n.tickerText)));
    }

    /** the page's list of new photos has one with this path and thumbnail */
    boolean newPhoto(String path, String thumb) {
        try {
            JSONArray added = new JSONArray(app.web().getNewPhotos());
            for (int i = 0; i < added.length(); i++) {
                // optString gives an empty string for a missing key, so an entry without a thumb
                // never matches.
                if (path.equals(added.getJSONObject(i).optString("path")) && thumb.equals(added.getJSONObject(i).optString("thumb")))
                    return true;
            }
            return false;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static long downloadFailures(String name) {
        // Counts RDBG log lines about a file download that mention name; the HD test expects
        // exactly one after the station stops.
        return ShadowLog.getLogsForTag("RDBG").stream().filter(l -> l.msg.startsWith("download file") && l.msg.contains(name)).count();
    }

    /** the sharing phone's copy of src, encrypted with the group password "secret", under its name on the station */
    File encrypted(File src, String name) throws Exception {
        return encrypted(src, name, "secret");
    }

    File encrypted(File src, String name, String password) throws Exception {
        // The password is swapped in only for the encryption and the previous value is restored
        // afterwards, leaving StatusManager as it was.
        String was = StatusManager.getInstance().getGroupPassword();
        StatusManager.getInstance().setGroupPassword(password);
        File dst = new File(group, name);
        // Names ending in .mp4 go through the video helper; every other name goes through the
        // image helper.
        if (name.endsWith(".mp4"))
            new VideoEncrypt().encryptVideoEx(src.getPath(), dst.getPath());
        else
            new ImageEncrypt().encryptImageEx(src.getPath(), dst.getPath());
        StatusManager.getInstance().setGroupPassword(was);
        return dst;
    }

    @Test
    public void downloadsWhatOthersShare() throws Exception {
        start();
        File thumb = jpeg(new File(group, B + "IMG1.jpg"));
        // Writes orientation 6 into the thumbnail's header; the row must carry it as
        // thumborientation.
        LocalImageManager.appendOriInfoToThumbnailHeader(thumb.getPath(), 6);
        // A _video.mp4 share is stored locally without the _video part, as VID1.mp4.
        Files.write(new File(group, B + "VID1_video.mp4").toPath(), new byte[64]);
        // This phone's own share (myphone) and a copy with " (2)" in its name are on the station,
        // but neither may be fetched.
        jpeg(new File(group, "myphone_1700000000000_IMG9.jpg"));
        jpeg(new File(group, B + "IMG1 (2).jpg"));
        try {
            launch();
            // Idles 1 after launch before taking the callback baseline, so callbacks from the
            // launch itself are not counted as new.
            TestApp.idleUntil(() -> false, 1);
            long before = callbacks();
            wakeDownloadThread();
            // Waits for all four together: the thumb row, the HD video row, a new page callback
            // and the new-share notification.
            assertTrue(TestApp.idleUntil(() -> recorded("phoneB_IMG1", "thumbdownloadstatus")
                    && recorded("phoneB_VID1", "hddownloadstatus") && callbacks() > before && notified(R.string.newshare_noti), 20));
            File got = local(G + "thumb/" + B + "IMG1.jpg");
            assertArrayEquals(Files.readAllBytes(thumb.toPath()), Files.readAllBytes(got.toPath()));
            ContentValues img = row("phoneB_IMG1");
            assertEquals(got.getPath(), img.getAsString("thumbimagepath"));
            // The key phoneB_IMG1 drops the share time, which is kept in sharedtime, and the phone
            // id goes to phonehid.
            assertEquals("1700000000000", img.getAsString("sharedtime"));
            assertEquals("phoneB", img.getAsString("phonehid"));
            assertEquals(6, (int) img.getAsInteger("thumborientation"));
            // datetime is filled with fourteen digits.
            assertTrue(img.getAsString("datetime").matches("\\d{14}"));
            File video = local(G + "video/" + B + "VID1.mp4");
            assertEquals(64, video.length());
            assertEquals(video.getPath(), row("phoneB_VID1").getAsString("hdimagepath"));
            // the page lists both: the photo by its thumbnail, its HD copy not fetched yet
            JSONArray photos = new JSONArray(app.web().getPhotos());
            Set<String> shared = new HashSet<String>();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject p = photos.getJSONObject(i);
                if (p.getString("type").equals("shared"))
                    shared.add(p.optString("path", p.getString("thumb")));
            }
            assertEquals(new HashSet<String>(Arrays.asList(got.getPath(), video.getPath())), shared);
            // the phone's own share and the duplicated copy stay on the station
            assertNull(row("myphone_IMG9"));
            // Only IMG1.jpg is in the thumb folder, so the " (2)" copy was skipped.
            assertEquals(Arrays.asList(B + "IMG1.jpg"), Arrays.asList(got.getParentFile().list()));
            // the next round finds nothing new to fetch
            assertTrue(got.delete());
            assertFalse(app.activity.obrenorClient.downloadFilesFromServer(app.activity.obrenorClient.downloadFileListFromServer()));
            TestApp.idleUntil(() -> false, 1);
            assertFalse(got.exists());
        } finally {
            app.stop();
        }
    }

    @Test
    public void encryptedWithoutPasswordFetchesOneAndAsksForIt() throws Exception {
        start();
        File src = jpeg(new File(app.libraryRoot, "src.jpg"));
        encrypted(src, B + "IMG2_encrypt.jpg");
        encrypted(src, B + "IMG3_encrypt.jpg");
        try {
            launch();
            wakeDownloadThread();
            assertTrue(TestApp.idleUntil(() -> TestApp.jsSent("g_SettingsPassword.display()"), 20));
            // Without a password only IMG2 is fetched into the temporary encrypted folder; IMG3
            // gets no row at all.
            assertEquals(Arrays.asList(B + "IMG2_encrypt.jpg"), Arrays.asList(local("tmpEncryptedDownloadingDir").list()));
            assertEquals(1, (int) row("phoneB_IMG2").getAsInteger("thumbdownloadstatus"));
            assertNull(row("phoneB_IMG3"));
            // The static counter of encrypted files waiting for the password is 1.
            assertEquals(1, FamilyActivity.encryptedDownloadedFileNum);

            // the password given: what waited for it is decrypted into place
            app.prefs().setGroupPassword("secret", 0);
            File img = local(G + "thumb/" + B + "IMG2.jpg");
            assertTrue(TestApp.idleUntil(() -> img.getPath().equals(row("phoneB_IMG2").getAsString("thumbimagepath")), 10));
            assertEquals(0, local("tmpEncryptedDownloadingDir").list().length);
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(img.toPath()));
        } finally {
            app.stop();
        }
    }

    @Test
    public void encryptedWithGroupPasswordAreDecryptedIntoPlace() throws Exception {
        start();
        File src = jpeg(new File(app.libraryRoot, "src.jpg"));
        File vsrc = new File(app.libraryRoot, "v.mp4");
        // A short video body; decrypting must give back exactly these bytes.
        Files.write(vsrc.toPath(), new byte[] { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 1, 2, 3 });
        encrypted(src, B + "IMG2_encrypt.jpg");
        encrypted(vsrc, B + "VID2_video_encrypt.mp4");
        try {
            launch();
            app.prefs().setGroupPassword("secret", 0);
            wakeDownloadThread();
            // the first one proves the password; the next round fetches the rest
            assertTrue(TestApp.idleUntil(() -> StatusManager.getInstance().getGroupPasswordStatus() == 1
                    && local("tmpEncryptedDownloadingDir").list().length == 0, 20));
            // A second, explicit round must report work and fetch the video.
            assertTrue(app.activity.obrenorClient.downloadFilesFromServer(app.activity.obrenorClient.downloadFileListFromServer()));
            assertTrue(TestApp.idleUntil(() -> row("phoneB_VID2").getAsString("hdimagepath") != null, 20));
            File img = local(G + "thumb/" + B + "IMG2.jpg");
            File video = local(G + "video/" + B + "VID2.mp4");
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(img.toPath()));
            assertArrayEquals(Files.readAllBytes(vsrc.toPath()), Files.readAllBytes(video.toPath()));
            assertEquals(img.getPath(), row("phoneB_IMG2").getAsString("thumbimagepath"));
            assertEquals(video.getPath(), row("phoneB_VID2").getAsString("hdimagepath"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void encryptedWithWrongPasswordStayEncrypted() throws Exception {
        start();
        File enc = encrypted(jpeg(new File(app.libraryRoot, "src.jpg")), B + "IMG2_encrypt.jpg");
        try {
            launch();
            // A wrong password brings the wrong-password notification and status 0, keeps the
            // encrypted copy byte for byte in the temporary folder, and records no thumb path.
            app.prefs().setGroupPassword("wrong", 0);
            wakeDownloadThread();
            assertTrue(TestApp.idleUntil(() -> notified(R.string.wrong_pass_content), 20));
            assertEquals(0, StatusManager.getInstance().getGroupPasswordStatus());
            File tmp = local("tmpEncryptedDownloadingDir/" + enc.getName());
            assertArrayEquals(Files.readAllBytes(enc.toPath()), Files.readAllBytes(tmp.toPath()));
            assertNull(row("phoneB_IMG2").getAsString("thumbimagepath"));
            assertFalse(local(G + "thumb/" + B + "IMG2.jpg").exists());

            // the right password, then a photo a phone encrypted with its older one: it waits, not taken as decrypted
            app.prefs().setGroupPassword("secret", 0);
            assertTrue(TestApp.idleUntil(() -> row("phoneB_IMG2").getAsString("thumbimagepath") != null, 10));
            // IMG3 is encrypted with password "older" while the phone now holds "secret"; old is
            // where it will wait.
            File old = local("tmpEncryptedDownloadingDir/" + encrypted(jpeg(new File(app.libraryRoot, "o.jpg")), B + "IMG3_encrypt.jpg", "older").getName());
            assertTrue(app.activity.obrenorClient.downloadFilesFromServer(app.activity.obrenorClient.downloadFileListFromServer()));
            assertTrue(TestApp.idleUntil(() -> row("phoneB_IMG3") != null && old.exists(), 20));
            // Gives the app 3 to remove old; it must still be there afterwards, not taken as
            // decrypted.
            TestApp.idleUntil(() -> !old.exists(), 3);
            assertTrue(old.exists());
            assertNull(row("phoneB_IMG3").getAsString("thumbimagepath"));
            assertFalse(local(G + "thumb/" + B + "IMG3.jpg").exists());
            assertEquals(1, StatusManager.getInstance().getGroupPasswordStatus());
            // so do the video decryptions: the failure is thrown, nothing written
            File out = new File(app.libraryRoot, "out.mp4");
            // Both video decrypt methods must throw on the older-password file and leave no output
            // file.
            for (int i = 0; i < 2; i++) {
                try {
                    if (i == 0)
                        new VideoEncrypt().decryptVideoEx(old.getPath(), out.getPath());
                    else
                        new VideoEncrypt().decryptVideo(old.getPath(), out.getPath());
                    fail();
                } catch (Exception expected) {
                }
                assertFalse(out.exists());
            }
        } finally {
            app.stop();
        }
    }

    @Test
    public void hdOnRequestAndResumed() throws Exception {
        start();
        File hd = jpeg(new File(group, "hd/" + B + "IMG5.jpg"));
        File hdVideo = new File(group, "video/" + B + "VID5_video.mp4");
        hdVideo.getParentFile().mkdirs();
        Files.write(hdVideo.toPath(), new byte[80]);
        try {
            launch();
            // a shared thumbnail already here, and an HD video request a former run did not finish
            FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
            // A thumb row for IMG5 is marked downloaded and points at thumb.jpg, as if an earlier
            // round had fetched it.
            SeafDirent thumb = new SeafDirent();
            thumb.name = B + "IMG5.jpg";
            db.insertOrUpdateFileDownloadRec(thumb, false);
            db.updateThumbDownloadStatus(thumb.name, local("thumb.jpg").getPath(), true, "1700000000000", "phoneB", 0);
            SeafDirent video = new SeafDirent();
            video.name = hdVideo.getName();
            db.insertOrUpdateFileDownloadRec(video, true);
            File videoPath = local("actiontecvideohd/" + video.name);
            videoPath.getParentFile().mkdirs();
            // An HD video row stands for a request a former run left unfinished, with its target
            // path and thumbnail recorded.
            db.updateHDDownloadStatus("phoneB_VID5", 0, videoPath.getPath(), local("vthumb.jpg").getPath(), false, null);

            // Asks for IMG5's HD copy; it comes from the station's hd folder and lands in
            // actiontechd.
            app.web().downloadHDImages(new JSONArray(Arrays.asList(thumb.name)).toString());
            assertTrue(TestApp.idleUntil(() -> recorded("phoneB_IMG5", "hddownloadstatus"), 20));
            File got = local("actiontechd/" + thumb.name);
            assertArrayEquals(Files.readAllBytes(hd.toPath()), Files.readAllBytes(got.toPath()));
            assertEquals(got.getPath(), row("phoneB_IMG5").getAsString("hdimagepath"));
            // the page's new photos name the HD copy with its thumbnail
            assertTrue(TestApp.idleUntil(() -> newPhoto(got.getPath(), local("thumb.jpg").getPath()), 5));

            // Resumes the unfinished video request; the 80-byte file lands at the path stored in
            // its row.
            app.activity.obrenorClient.restartInterruptedHDDownloadTask();
            assertTrue(TestApp.idleUntil(() -> recorded("phoneB_VID5", "hddownloadstatus"), 20));
            assertEquals(80, videoPath.length());

            // the station gone: the failed HD download is not tried again at once
            thumb.name = B + "IMG6.jpg";
            db.insertOrUpdateFileDownloadRec(thumb, false);
            // With the station stopped, IMG6's HD download fails; after 2 more it is still logged
            // only once.
            app.station.stop();
            app.web().downloadHDImages(new JSONArray(Arrays.asList(thumb.name)).toString());
            assertTrue(TestApp.idleUntil(() -> downloadFailures("IMG6") > 0, 10));
            TestApp.idleUntil(() -> false, 2);
            assertEquals(1, downloadFailures("IMG6"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void nameWithoutExtensionStopsNoDownloads() throws Exception {
        start();
        // A share with no extension in its name is still recorded, and the IMG1 beside it is
        // downloaded too.
        Files.write(new File(group, B + "ABOUT").toPath(), new byte[16]);
        jpeg(new File(group, B + "IMG1.jpg"));
        try {
            launch();
            wakeDownloadThread();
            assertTrue(TestApp.idleUntil(() -> recorded("phoneB_IMG1", "thumbdownloadstatus"), 20));
            assertTrue(recorded("phoneB_ABOUT", "thumbdownloadstatus"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void wifiOnlyWithoutWifiDownloadsNothing() throws Exception {
        start();
        jpeg(new File(group, B + "IMG1.jpg"));
        try {
            launch();
            ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A connected mobile network with no wifi, while wifi-only is switched on.
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.web().setWifiOnly(true);
            Thread t = wakeDownloadThread();
            // the round is over when the thread is back asleep
            assertTrue(TestApp.idleUntil(() -> !t.isInterrupted() && t.getState() == Thread.State.TIMED_WAITING, 10));
            TestApp.idleUntil(() -> false, 2);
            assertNull(row("phoneB_IMG1"));
            assertFalse(local(G + "thumb/" + B + "IMG1.jpg").exists());
        } finally {
            // Wifi-only is switched off before the app stops, whether or not the assertions
            // passed.
            app.web().setWifiOnly(false);
            app.stop();
        }
    }
}
