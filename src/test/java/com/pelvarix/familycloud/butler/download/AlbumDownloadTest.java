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
import com.pelvarix.familycloud.butler.LocalNSBean;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.R;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.pelvarix.familycloudseafile.utility.DirectDownload;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.SharedPreferencesPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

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
    private static final byte[] MP4 = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p' };
    private TestApp app;
    private DataManager dm;
    private SeafRepo holiday;
    private File album;

    /** logged in, with a "Holiday" library; the shared-photo poller is stopped, it would take the new-photo notice */
    private void start() throws Exception {
        StatusManager.sendLocalNewToJSInterval = 300L;
        app = TestApp.start(true);
        Thread poller = StatusManager.getInstance().getRunSeaImageManger();
        poller.interrupt();
        poller.join(5000);
        album = new File(app.station.addLibrary("Holiday"), "g1");
        album.mkdirs();
        dm = app.activity.getDataManager();
        for (SeafRepo r : dm.getRepos())
            if (r.name.equals("Holiday"))
                holiday = r;
    }

    /** the phone joins group g1; the Seafile client then puts the activity on that folder */
    private void joinGroup() throws Exception {
        StatusManager sm = StatusManager.getInstance();
        sm.setGroupId("g1");
        assertTrue(TestApp.idleUntil(() -> sm.getRootNavContext() != null
                && app.activity.getNavContext() == sm.getRootNavContext(), 10));
    }

    private static File picture(File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private File local(String path) {
        return dm.getLocalRepoFile("Holiday", holiday.id, path);
    }

    private SeafDirent dirent(String dir, String name) throws Exception {
        for (SeafDirent d : dm.getDirents(holiday.id, dir, null))
            if (d.name.equals(name))
                return d;
        throw new AssertionError(name);
    }

    private void select(String name) throws Exception {
        app.activity.onFileSelected("Holiday", holiday.id, "/g1/" + name, dirent("/g1", name));
    }

    private static ImageInfo indexed(File f) throws Exception {
        FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
        assertTrue(TestApp.idleUntil(() -> db.getLocalImageManagerByPath(f.getAbsolutePath()) != null, 10));
        return db.getLocalImageManagerByPath(f.getAbsolutePath());
    }

    private static long jsCount(String prefix) {
        return TestApp.jsStatements().stream().filter(js -> js.startsWith(prefix)).count();
    }

    private boolean newPhotoNotice(int message) {
        LocalNSBean ns = LocalButlerMonitor.getInstance().getNewPhotoNS();
        return ns != null && ns.getMessage().equals(app.activity.getString(message));
    }

    @Test
    public void customDownloadFetchesTheAlbumIntoItsGroupFolder() throws Exception {
        start();
        try {
            picture(album, "beach.jpg");
            picture(album, "hill.jpg");
            picture(album, "hill (1).jpg");
            picture(local("/g1/hill.jpg").getParentFile(), "hill.jpg");
            File video = new File(dm.getAccountDir() + "/familycloud/g1/hw1_1700000000_clip.mp4");
            video.getParentFile().mkdirs();
            Files.write(video.toPath(), MP4);
            joinGroup();

            new CustomDownload(app.activity, dm, "Holiday").run();
            NavContext nav = app.activity.getNavContext();
            assertEquals(Arrays.asList(holiday.id, "Holiday", "/g1"), Arrays.asList(nav.getRepoID(), nav.getRepoName(), nav.getDirPath()));
            assertEquals(1, indexed(local("/g1/beach.jpg")).getImageSourceType());
            assertFalse(local("/g1/hill (1).jpg").exists());
            assertNotNull(dm.getCachedFile(null, holiday.id, "/g1/hill.jpg"));
            assertTrue(DataManager.getThumbFile(dirent("/g1", "hill.jpg").id).isFile());
            String shared = app.activity.getSharedPreferences("shareVideo", Context.MODE_PRIVATE).getString("shareVideo", null);
            JSONObject clip = new JSONArray(shared).getJSONObject(0);
            assertEquals("hw1_clip.mp4", clip.getString("filename"));
            assertEquals(video.getAbsolutePath(), clip.getString("video"));
            assertEquals(shared, SharedPreferencesPlugin.shareVideojson.toString());
            assertTrue(TestApp.jsSent("refreshShareVideo()"));

            // an unknown album, then none: back on the repo the activity was on first
            new CustomDownload(app.activity, dm, "Nowhere").run();
            assertEquals("familycloud", nav.getRepoName());
            nav.setRepoName("Holiday");
            new CustomDownload(app.activity, dm, "").run();
            assertEquals("familycloud", nav.getRepoName());
        } finally {
            app.stop();
        }
    }

    @Test
    public void recursionLoadDirListsTheFolderAndFetchesItsPictures() throws Exception {
        start();
        try {
            picture(album, "beach.jpg");
            picture(album, "hill.jpg");
            Files.write(new File(album, "notes.txt").toPath(), "list".getBytes());
            new File(album, "older").mkdirs();
            picture(local("/g1/hill.jpg").getParentFile(), "hill.jpg");
            NavContext nav = new NavContext();
            nav.setRepoID(holiday.id);
            nav.setRepoName("Holiday");
            nav.setDir("/g1", holiday.root);
            SeafItemAdapter adapter = app.activity.getReposFragment().getTopAdapter();

            new RecursionLoadDir(app.activity, dm, adapter, nav, null).run();
            assertEquals(4, adapter.getCount());
            assertEquals(1, indexed(local("/g1/beach.jpg")).getImageSourceType());
            assertFalse(local("/g1/notes.txt").exists());
            assertTrue(DataManager.getThumbFile(dirent("/g1", "hill.jpg").id).isFile());
        } finally {
            app.stop();
        }
    }

    @Test
    public void directDownloadFetchesTheListedFilesNotHereYet() throws Exception {
        start();
        try {
            for (String name : new String[] { "sea.jpg", "sky.jpg", "sun.jpg" })
                picture(album.getParentFile(), name);
            Files.write(local("/sun.jpg").toPath(), "mine".getBytes());
            app.activity.getNavContext().setRepoID(holiday.id);
            app.activity.getNavContext().setRepoName("Holiday");
            for (SeafDirent d : dm.getDirents(holiday.id, "/", null))
                app.activity.getReposFragment().getTopAdapter().add(d);

            new DirectDownload(app.activity, Arrays.asList("sea.jpg", "sun.jpg", "moon.jpg")).run();
            assertEquals(1, indexed(local("/sea.jpg")).getImageSourceType());
            assertFalse(local("/sky.jpg").exists());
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
            assertEquals(DataManager.getActThumbFileName("thumbicon_hw1_1700000000_beach.jpg"), photo.getThumbnailImagePath());
            assertTrue(new File(photo.getThumbnailImagePath()).isFile());
            assertTrue(TestApp.idleUntil(() -> newPhotoNotice(R.string.newshare_noti), 10));

            select("hw1_1700000000_clip.mp4");
            indexed(clip);
            assertTrue(new File(clip.getParent(), "hw1_1700000000_clip.jpg").isFile());
            assertTrue(TestApp.idleUntil(() -> newPhotoNotice(R.string.newshare_video_noti), 10));
            assertTrue(TestApp.jsSent("addNewShareVideo({\"_id\":\"\",\"filename\":\"hw1_clip.jpg\""));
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
            sm.setGroupPassword("secret");
            for (String name : new String[] { "a", "b", "c" })
                new ImageEncrypt().encryptImageEx(plain.getPath(), new File(album, "hw1_1700000000_" + name + "_encrypt.jpg").getPath());
            sm.setGroupPassword(null);
            joinGroup();
            NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            select("hw1_1700000000_a_encrypt.jpg");
            assertEquals(4, indexed(local("/g1/hw1_1700000000_a_encrypt.jpg")).getImageSourceType());
            assertTrue(TestApp.idleUntil(() -> shadowOf(nm).getNotification(3) != null, 10));
            select("hw1_1700000000_b_encrypt.jpg");
            indexed(local("/g1/hw1_1700000000_b_encrypt.jpg"));
            TestApp.idleUntil(() -> false, 1);
            assertNull(LocalButlerMonitor.getInstance().getNeedPWDNS());
            assertEquals(1, jsCount("g_SettingsPassword.display()"));

            sm.setGroupPassword("secret");
            select("hw1_1700000000_c_encrypt.jpg");
            assertTrue(TestApp.idleUntil(() -> sm.getGroupPasswordStatus() == 1, 10));
            assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(local("/g1/hw1_1700000000_c.jpg").toPath()));
        } finally {
            app.stop();
        }
    }

    @Test
    public void sendNSThreadTellsThePageThenTheStatusBarOnce() throws Exception {
        start();
        try {
            LocalNSBean ns = new LocalNSBean();
            ns.setType("newPhoto");
            ns.setMessage("Your family shared new photos");
            LocalButlerMonitor.getInstance().setNewPhotoNS(ns);
            NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

            String told = "onNotificationGCM({\"event\":\"message\",\"type\":\"newPhoto\",\"message\":\"Your family shared new photos\",\"msgcnt\":0})";
            SendNSThread sender = new SendNSThread(app.activity);
            sender.start();
            sender.join(5000);
            assertEquals(1, jsCount(told));
            assertNotNull(shadowOf(nm).getNotification(2));
            assertNull(LocalButlerMonitor.getInstance().getNewPhotoNS());

            // the page was told after this sender started: it is not told again
            LocalButlerMonitor.getInstance().setNewPhotoNS(ns);
            StatusManager.getInstance().setSendToJSTime(new Date(System.currentTimeMillis() + 60000));
            sender = new SendNSThread(app.activity);
            sender.start();
            sender.join(5000);
            assertEquals(1, jsCount(told));
        } finally {
            app.stop();
        }
    }
}
