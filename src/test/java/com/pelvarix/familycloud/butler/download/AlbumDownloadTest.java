/*
 * Runs the app under Robolectric against a test station and checks how album, folder and
 * single-file downloads land in the Holiday repo's cache on the phone, get indexed in the image
 * database, and tell the page and the status bar. Each test calls a start method first. It boots
 * TestApp, waits for the page's first new-photo callback and keeps that count in shownAtStart, so
 * told() reports only later callbacks. It also makes the station's Holiday library with a g1
 * album. The helpers poll with TestApp.idleUntil because downloads, indexing and notices finish on
 * other threads, and every test stops the app in a finally block.
 */
package com.pelvarix.familycloud.butler.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafDirent;
import com.obrenor.seadroid2.data.SeafRepo;
import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Albums and repo files fetched from the station into the phone's cache, and the notices they raise. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumDownloadTest {
    /**
     * Fixed bytes used as a clip's content: they are written to the station and later compared
     * with the fetched copy byte for byte.
     */
    private static final byte[] MP4 = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' };
    private TestApp app;
    private DataManager dm;
    private SeafRepo holiday;
    /**
     * The g1 folder inside the station's Holiday library; any file written here is what the phone
     * can download.
     */
    private File album;

    /**
     * Count of newLocalImageCallback() statements already sent when start finished; told()
     * subtracts it from the current count.
     */
    private long shownAtStart;

    /** logged in, with a "Holiday" library; the shared-photo poller is stopped, it would take the new-photo notice */
    private void start() throws Exception {
        // The poller is interrupted and joined for up to 5000 so it cannot race the test for the
        // new-photo notice that the test counts.
        start(300L);
        Thread poller = StatusManager.getInstance().getRunSeaImageManger();
        poller.interrupt();
        poller.join(5000);
    }

    /** logged in, the page told of the demo photos, with a "Holiday" library */
    private void start(long sendInterval) throws Exception {
        // The static interval is set before TestApp.start, so it is already in place when the
        // app's threads begin.
        StatusManager.sendLocalNewToJSInterval = sendInterval;
        app = TestApp.start(true);
        // The demo photos must have been announced before the baseline is taken, or that first
        // callback would be counted as one of the test's.
        assertTrue(TestApp.idleUntil(() -> jsCount("newLocalImageCallback()") > 0, 10));
        shownAtStart = jsCount("newLocalImageCallback()");
        album = new File(app.station.addLibrary("Holiday"), "g1");
        album.mkdirs();
        dm = app.activity.getDataManager();
        // If no repo is named Holiday, holiday stays null and every later use of holiday.id
        // throws.
        for (SeafRepo r : dm.getRepos())
            if (r.name.equals("Holiday"))
                holiday = r;
    }

    /** the phone joins group g1; the Seafile client then puts the activity on that folder */
    private void joinGroup() throws Exception {
        StatusManager sm = StatusManager.getInstance();
        app.web().joinGroup("g1");
        // Both checks are needed: the root context must exist, and the activity must show that
        // very object (==), not merely an equal one.
        assertTrue(TestApp.idleUntil(() -> sm.getRootNavContext() != null
                && app.activity.getNavContext() == sm.getRootNavContext(), 10));
    }

    /**
     * Writes a real 40x30 JPEG so decoding, thumbnails and EXIF all work on it; returns the file
     * so callers can chain on it.
     */
    private static File picture(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private File local(String path) {
        // Path of a repo file in the phone's cache, for example "/g1/hill.jpg"; the file need not
        // exist yet.
        return dm.getLocalRepoFile("Holiday", holiday.id, path);
    }

    private SeafDirent dirent(String dir, String name) throws Exception {
        // Lists the station's dirents for dir afresh on each call and throws an AssertionError
        // naming the file when it is absent, so a missing station file fails the test at once.
        for (SeafDirent d : dm.getDirents(holiday.id, dir, null))
            if (d.name.equals(name))
                return d;
        throw new AssertionError(name);
    }

    private void select(String name) throws Exception {
        // Acts as the user picking one file in /g1, passing its dirent so the activity can start
        // that single download.
        app.activity.onFileSelected("Holiday", holiday.id, "/g1/" + name, dirent("/g1", name));
    }

    private static ImageInfo indexed(File f) throws Exception {
        FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
        // Waits for a database row with the file's absolute path, so callers wait for indexing and
        // not just for the bytes to arrive.
        assertTrue(TestApp.idleUntil(() -> db.getLocalImageManagerByPath(f.getAbsolutePath()) != null, 10));
        return db.getLocalImageManagerByPath(f.getAbsolutePath());
    }

    private static long jsCount(String prefix) {
        // Counts every recorded page statement that starts with prefix, across the whole run.
        return TestApp.jsStatements().stream().filter(js -> js.startsWith(prefix)).count();
    }

    /** how often the page was told of new photos since the start */
    private long told() {
        return jsCount("newLocalImageCallback()") - shownAtStart;
    }

    @Test
    public void customDownloadFetchesTheAlbumIntoItsGroupFolder() throws Exception {
        start(20000L); // longer than the shared-photo watcher's turn: it takes the new-photo notice first
        try {
            // beach.jpg and sea.jpg exist only on the station. hill.jpg is also put in the phone
            // cache beforehand and must still get a thumbnail. hill (1).jpg is a numbered copy and
            // must not be fetched.
            picture(album, "beach.jpg");
            picture(album, "sea.jpg");
            picture(album, "hill.jpg");
            picture(album, "hill (1).jpg");
            picture(local("/g1/hill.jpg").getParentFile(), "hill.jpg");
            // A clip in the account's familycloud/g1 folder named phone, time, name; the
            // shared-video list keeps it as hw1_clip.mp4, while party.mp4 keeps its plain name.
            File video = new File(dm.getAccountDir() + "/familycloud/g1/hw1_1700000000_clip.mp4");
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), MP4);
            Files.write(new File(video.getParentFile(), "party.mp4").toPath(), MP4);
            joinGroup();

            // The thumbnail of the already-cached hill.jpg appearing is the sign that the album
            // download has gone through the album.
            app.web().downloadAlbum("Holiday");
            File thumb = DataManager.getThumbFile(dirent("/g1", "hill.jpg").id);
            assertTrue(TestApp.idleUntil(thumb::isFile, 10));
            NavContext nav = app.activity.getNavContext();
            // The activity ends up on Holiday's /g1 folder, checked as id, name and path together.
            assertEquals(Arrays.asList(holiday.id, "Holiday", "/g1"), Arrays.asList(nav.getRepoID(), nav.getRepoName(), nav.getDirPath()));
            assertEquals(1, indexed(local("/g1/beach.jpg")).getImageSourceType());
            assertFalse(local("/g1/hill (1).jpg").exists());
            assertNotNull(dm.getCachedFile(null, holiday.id, "/g1/hill.jpg"));
            String shared = app.activity.getSharedPreferences("shareVideo", Context.MODE_PRIVATE).getString("shareVideo", null);
            JSONArray clips = new JSONArray(shared);
            // The two entries have no fixed order, so the clip's index is found by its video path
            // and the other entry is read at 1 - at.
            int at = clips.getJSONObject(0).getString("video").equals(video.getAbsolutePath()) ? 0 : 1;
            JSONObject clip = clips.getJSONObject(at);
            assertEquals("party.mp4", clips.getJSONObject(1 - at).getString("filename")); // a name without the phone and time
            assertEquals("hw1_clip.mp4", clip.getString("filename"));
            assertEquals(video.getAbsolutePath(), clip.getString("video"));
            assertTrue(TestApp.jsSent("refreshShareVideo()"));
            // The preference read directly and the app's prefs accessor must hold the same JSON
            // string.
            assertEquals(shared, app.prefs().getShareVideo()); // what refreshShareVideo() reads
            // the shared-photo watcher runs: the page is told once, and reads the album's photos
            assertTrue(TestApp.idleUntil(() -> told() > 0, 30));
            assertTrue(TestApp.idleUntil(() -> TestApp.jsSent("localPhotosCallback()"), 25));
            assertEquals(1, told());
            // The page's new photos must include both files that were fetched from the station,
            // beach.jpg and sea.jpg.
            JSONArray added = new JSONArray(app.web().getNewPhotos());
            List<String> paths = new ArrayList<String>();
            for (int i = 0; i < added.length(); i++)
                paths.add(added.getJSONObject(i).getString("path"));
            for (String name : new String[] { "beach.jpg", "sea.jpg" })
                assertTrue(paths.toString(), paths.contains(local("/g1/" + name).getAbsolutePath()));

            // an unknown album, then none: back on the repo the activity was on first
            app.web().downloadAlbum("Nowhere");
            // An album name that matches no library puts the activity on the familycloud repo. The
            // name is then set back to Holiday so that the empty name can be seen to do the same.
            assertTrue(TestApp.idleUntil(() -> "familycloud".equals(nav.getRepoName()), 10));
            nav.setRepoName("Holiday");
            app.web().downloadAlbum("");
            assertTrue(TestApp.idleUntil(() -> "familycloud".equals(nav.getRepoName()), 10));
        } finally {
            app.stop();
        }
    }

    /**
     * Parses a JSON array of strings and sorts it, so folder listings compare whatever their
     * order.
     */
    private static List<String> names(String json) throws Exception {
        JSONArray a = new JSONArray(json);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++)
            out.add(a.getString(i));
        Collections.sort(out);
        return out;
    }

    @Test
    public void openFolderListsItAndFetchesItsPicturesThenThePickedFiles() throws Exception {
        // Uses the start that stops the shared-photo poller, so only the downloads under test
        // raise notices.
        start();
        try {
            picture(album, "beach.jpg");
            picture(album, "hill.jpg");
            Files.write(new File(album, "notes.txt").toPath(), "list".getBytes());
            new File(album, "older").mkdirs();
            picture(local("/g1/hill.jpg").getParentFile(), "hill.jpg");
            picture(album, "big.jpg"); // here already, too big for a thumbnail
            // The phone's big.jpg gets 1,000,000 zero bytes appended after its JPEG data, which
            // makes it too large for a thumbnail; the assertion below expects none for it.
            Files.write(picture(local("/g1/hill.jpg").getParentFile(), "big.jpg").toPath(), new byte[1000000], StandardOpenOption.APPEND);

            app.web().openFolder("Holiday", "/g1");
            assertEquals(1, indexed(local("/g1/beach.jpg")).getImageSourceType());
            File thumb = DataManager.getThumbFile(dirent("/g1", "hill.jpg").id);
            assertTrue(TestApp.idleUntil(thumb::isFile, 10));
            assertFalse(DataManager.getThumbFile(dirent("/g1", "big.jpg").id).exists());
            assertEquals(Arrays.asList("beach.jpg", "big.jpg", "hill.jpg", "notes.txt", "older"), names(app.web().getFolderNames()));
            assertFalse(local("/g1/notes.txt").exists());

            // the library's top: its listing replaces the last one; picked files not here yet are fetched
            for (String name : new String[] { "sea.jpg", "sun.jpg" })
                picture(album.getParentFile(), name);
            // A clip at the library's top is listed by openFolder but is not fetched until it is
            // picked.
            Files.write(new File(album.getParentFile(), "hw1_1700000000_clip.mp4").toPath(), MP4);
            // sun.jpg already has a local copy with different content, which the later fetch must
            // leave as it is.
            Files.write(local("/sun.jpg").toPath(), "mine".getBytes());
            app.web().openFolder("Holiday", "/");
            assertTrue(TestApp.idleUntil(() -> local("/sea.jpg").isFile(), 10));
            assertEquals(Arrays.asList("g1", "hw1_1700000000_clip.mp4", "sea.jpg", "sun.jpg"), names(app.web().getFolderNames()));
            assertFalse(local("/hw1_1700000000_clip.mp4").exists());
            // Registers a frame for the clip's future local path so Robolectric's metadata
            // retriever can give a thumbnail when the clip is indexed.
            ShadowMediaMetadataRetriever.addFrame(local("/hw1_1700000000_clip.mp4").getAbsolutePath(), 1,
                    Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));

            // Picks three names: the clip is fetched, sun.jpg keeps its local content, and
            // moon.jpg exists on neither side and is skipped without stopping the others.
            app.web().fetchFiles(new JSONArray(Arrays.asList("hw1_1700000000_clip.mp4", "sun.jpg", "moon.jpg")).toString());
            indexed(local("/hw1_1700000000_clip.mp4"));
            assertArrayEquals(MP4, Files.readAllBytes(local("/hw1_1700000000_clip.mp4").toPath()));
            assertEquals("mine", new String(Files.readAllBytes(local("/sun.jpg").toPath())));
            assertFalse(local("/moon.jpg").exists());
        } finally {
            app.stop();
        }
    }

    @Test
    public void obrenorDealIndexesADownloadedPhotoAndVideo() throws Exception {
        start();
        try {
            // EXIF date and orientation are set so indexing has values to read: the date becomes
            // 20240501102030, and orientation 6, the EXIF value for a quarter turn, becomes 90.
            ExifInterface exif = new ExifInterface(picture(album, "hw1_1700000000_beach.jpg").getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:20:30");
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.saveAttributes();
            Files.write(new File(album, "hw1_1700000000_clip.mp4").toPath(), MP4);
            File clip = local("/g1/hw1_1700000000_clip.mp4");
            ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));

            select("hw1_1700000000_beach.jpg");
            ImageInfo photo = indexed(local("/g1/hw1_1700000000_beach.jpg"));
            assertEquals("20240501102030", photo.getDataTimeString());
            assertEquals(90, photo.getOrientNum());
            // The thumbnail name is thumbicon_ followed by the file name, resolved through
            // getActThumbFileName.
            assertEquals(DataManager.getActThumbFileName("thumbicon_hw1_1700000000_beach.jpg"), photo.getThumbnailImagePath());
            assertTrue(new File(photo.getThumbnailImagePath()).isFile());
            // the page, then the status bar: the notice is done before the next one
            assertTrue(TestApp.idleUntil(() -> told() == 1 && LocalButlerMonitor.getInstance().getNewPhotoNS() == null, 10));

            select("hw1_1700000000_clip.mp4");
            // A video's thumbnail sits beside it, named like the clip but with .jpg in place of
            // .mp4.
            File clipThumb = new File(clip.getParent(), "hw1_1700000000_clip.jpg");
            assertEquals(clipThumb.getPath(), indexed(clip).getThumbnailImagePath());
            assertTrue(clipThumb.isFile());
            assertTrue(TestApp.idleUntil(() -> told() == 2, 10));
            // The page is handed the shared video with an empty _id, and its name is shortened to
            // hw1_clip.jpg without the time.
            assertTrue(TestApp.jsSent("addNewShareVideo({\"_id\":\"\",\"filename\":\"hw1_clip.jpg\""));
            // a video named without the phone and time is indexed too
            Files.write(new File(album, "party.mp4").toPath(), MP4);
            select("party.mp4");
            indexed(local("/g1/party.mp4"));
            assertTrue(TestApp.jsSent("addNewShareVideo({\"_id\":\"\",\"filename\":\"party.jpg\""));
        } finally {
            app.stop();
        }
    }

    @Test
    public void obrenorDealAsksOnceForThePasswordAndDecryptsWithIt() throws Exception {
        start();
        try {
            StatusManager sm = StatusManager.getInstance();
            File plain = picture(album.getParentFile(), "plain.jpg");
            // The encryption helper reads the group password from StatusManager, so the password
            // is set only while the three copies are made and is cleared before the phone joins
            // the group.
            sm.setGroupPassword("secret");
            for (String name : new String[] { "a", "b", "c" })
                new ImageEncrypt().encryptImageEx(plain.getPath(), new File(album, "hw1_1700000000_" + name + "_encrypt.jpg").getPath());
            sm.setGroupPassword(null);
            joinGroup();
            NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            // With no password known, the first encrypted pick is still indexed and a notification
            // with id 3 appears.
            select("hw1_1700000000_a_encrypt.jpg");
            assertEquals(4, indexed(local("/g1/hw1_1700000000_a_encrypt.jpg")).getImageSourceType());
            assertTrue(TestApp.idleUntil(() -> shadowOf(nm).getNotification(3) != null, 10));
            select("hw1_1700000000_b_encrypt.jpg");
            indexed(local("/g1/hw1_1700000000_b_encrypt.jpg"));
            // Idles with a condition that never holds, giving a second prompt time to appear
            // before the test asserts there was none.
            TestApp.idleUntil(() -> false, 1);
            assertNull(LocalButlerMonitor.getInstance().getNeedPWDNS());
            // The page's password dialog was shown exactly once across both picks.
            assertEquals(1, jsCount("g_SettingsPassword.display()"));

            // Once the password is saved, the next pick sets the status to 1, and the decrypted
            // copy, stored without _encrypt in its name, equals the plain source.
            app.prefs().setGroupPassword("secret", 0);
            select("hw1_1700000000_c_encrypt.jpg");
            assertTrue(TestApp.idleUntil(() -> sm.getGroupPasswordStatus() == 1, 10));
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(local("/g1/hw1_1700000000_c.jpg").toPath()));
        } finally {
            app.stop();
        }
    }

    @Test
    public void aDownloadedPhotoTellsThePageThenTheStatusBarOnce() throws Exception {
        start();
        try {
            picture(album, "hw1_1700000000_a.jpg");
            picture(album, "hw1_1700000000_b.jpg");
            NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            select("hw1_1700000000_a.jpg");
            // Notification 2 must appear and the pending new-photo notice must be cleared; only
            // then is the page count checked.
            assertTrue(TestApp.idleUntil(() -> shadowOf(nm).getNotification(2) != null
                    && LocalButlerMonitor.getInstance().getNewPhotoNS() == null, 10));
            assertEquals(1, told());

            // the page was told after this notice's sender started: it is not told again
            StatusManager.getInstance().setSendToJSTime(new Date(System.currentTimeMillis() + 60000));
            select("hw1_1700000000_b.jpg");
            indexed(local("/g1/hw1_1700000000_b.jpg"));
            // Waits with a never-true condition so that a notice sent by mistake would have time
            // to show.
            TestApp.idleUntil(() -> false, 2);
            assertNull(LocalButlerMonitor.getInstance().getNewPhotoNS());
            assertEquals(1, told());
        } finally {
            app.stop();
        }
    }
}
