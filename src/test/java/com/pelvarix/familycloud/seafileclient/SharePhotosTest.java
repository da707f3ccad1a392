package com.pelvarix.familycloud.seafileclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.FamilyCloudImage;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.pelvarix.familycloudseafile.utility.CompressPhoto;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;
import com.pelvarix.familycloudseafile.utility.VideoEncrypt;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.seafile.SeafileStandIn;

/** Sharing the phone's photos and videos into the family group's folder on the station. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharePhotosTest {
    /**
     * Written as the secure ANDROID_ID in launch; it prefixes every row key and every expected
     * server file name, so all expectations follow it.
     */
    private static final String HWID = "phone7";

    /** the app logged in to a new station, this phone's id set, then the family group and its password as the page sets them */
    private static TestApp launch(String groupPassword) throws Exception {
        TestApp app = TestApp.station(TestApp.PASSWORD);
        Context c = RuntimeEnvironment.getApplication();
        // Done before start, so the id is already in place when the app launches.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, HWID);
        start(app);
        // Null leaves the group without a password, which gives the plain upload path; a value
        // gives the encrypted path that sharesEncryptedWithGroupPassword checks.
        if (groupPassword != null)
            app.prefs().setGroupPassword(groupPassword, 1);
        return app;
    }

    private static void start(TestApp app) throws Exception {
        // A short empty-loop sleep keeps the upload thread checking its queue often, so the waits
        // below stay short.
        ObrenorClientUploadThread.setEmptyLoopSleep(300L);
        app.launch();
        // The group is joined only once the manager thread is registered in StatusManager.
        assertTrue(TestApp.idleUntil(() -> StatusManager.getInstance().getRunSeaImageManger() != null, 20));
        app.web().joinGroup("g1");
    }

    /** as the app's unregister does: the upload thread ends, then the app stops */
    private static void stop(TestApp app) throws InterruptedException {
        StatusManager.getInstance().setObrenorRunFlag(false);
        app.stop();
    }

    /** a camera picture (or video) indexed as LocalImageManager indexes it, its thumbnail made */
    private static String media(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        f.getParentFile().mkdirs();
        ImageInfo ii = new ImageInfo();
        ii.setPath(f.getPath());
        // Source type 0 and a fixed capture time; both videos and photos are indexed with the same
        // values.
        ii.setImageSourceType(0);
        ii.setDataTimeString("20240101120000");
        if (name.endsWith(".mp4")) {
            // Seeding Random with 7 gives the same 5000 bytes on each run, and the uploaded copy
            // is later compared with them byte for byte.
            byte[] video = new byte[5000];
            new Random(7).nextBytes(video);
            Files.write(f.toPath(), video);
            ii.setIsVideo(1);
            // The thumbnail name swaps .mp4 for .jpg, for example VID_1.mp4 gives VID_1.jpg,
            // written as a 320 x 240 JPEG.
            ii.setThumbnailImagePath(DataManager.getActVideoThumbFileName(name.replace(".mp4", ".jpg")));
            jpeg(new File(ii.getThumbnailImagePath()), 320, 240);
        } else {
            // The 1600 x 1200 original is what sharesPhotoAndVideoIntoGroup later finds at 1280 x
            // 960 after compression, the same 4:3 shape scaled by 0.8.
            jpeg(f, 1600, 1200);
            ii.setThumbnailImagePath(DataManager.getActCompFileName(name));
            // A failed compression stops the test here, instead of surfacing later as an upload
            // timeout.
            assertTrue(new CompressPhoto().creatCompressImage(f.getPath(), ii.getThumbnailImagePath()));
        }
        // The share call and row both read this table, so a file that is not indexed here cannot
        // be found by them.
        FamilyCloudDBHelper.getDatabaseHelper().insertorUpdateLocalImage(ii);
        return f.getPath();
    }

    private static void jpeg(File f, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // One solid colour at JPEG quality 95 keeps the files simple to build and repeatable.
        b.eraseColor(Color.rgb(200, 40, 90));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static FamilyCloudImage row(String name) {
        // Callers pass the name without its extension, so IMG_1.jpg is looked up as phone7_IMG_1.
        return FamilyCloudDBHelper.getDatabaseHelper().getImageByKey(HWID + "_" + name);
    }

    /** waits until the upload thread has marked the picture shared */
    private static FamilyCloudImage shared(String name) throws Exception {
        // Image type 1 is the shared mark. The name is the failure message, so a timeout names the
        // picture that stalled.
        assertTrue(name, TestApp.idleUntil(() -> row(name).getImagetype() == 1, 20));
        return row(name);
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** the photos and videos picked on the page */
    private static void share(TestApp app, String... paths) throws Exception {
        // All picked paths travel to the page bridge as one JSON array string.
        app.web().sharePhotos(new JSONArray(Arrays.asList(paths)).toString());
    }

    @Test
    public void sharesPhotoAndVideoIntoGroup() throws Exception {
        TestApp app = launch(null);
        try {
            String video = media("VID_1.mp4");
            share(app, media("IMG_1.jpg"), video);
            FamilyCloudImage img = shared("IMG_1"), vid = shared("VID_1");
            File g1 = new File(app.libraryRoot, "familycloud/g1");
            String t = img.getSharetime();
            // Both names use the one share time read from the photo's row. With time T the photo
            // becomes phone7_T_IMG_1.jpg, and the video adds _video before .mp4.
            assertEquals(HWID + "_" + t + "_IMG_1.jpg", img.getServerfilename());
            assertEquals(HWID + "_" + t + "_VID_1_video.mp4", vid.getServerfilename());
            // a photo goes up as its compressed copy, a video as itself
            File up = new File(g1, img.getServerfilename());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Only the bounds are decoded, which is enough to read the size.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(up.getPath(), o);
            assertEquals(1280, o.outWidth);
            assertEquals(960, o.outHeight);
            // The upload must equal the compressed copy byte for byte, not merely have its size.
            assertArrayEquals(bytes(img.getThumbimagepath()), bytes(up.getPath()));
            assertArrayEquals(bytes(video), bytes(g1 + "/" + vid.getServerfilename()));
            // Tried, hd and thumb status all end at 1 for the photo and the video alike.
            for (FamilyCloudImage r : new FamilyCloudImage[] { img, vid }) {
                assertEquals(1, r.getTrieduploaded());
                assertEquals(1, r.getHduploadstatus());
                assertEquals(1, r.getThumbuploadstatus());
            }
            StatusManager sm = StatusManager.getInstance();
            // Two shares give a total of two, two successes and no failures.
            assertEquals(2, sm.getUploadTotalNum());
            assertEquals(2, sm.getUploadSuccessNum());
            assertEquals(0, sm.getUploadFailedNum());
            // The progress list read with CLEARTYPE holds both server names in share order, photo
            // first.
            assertEquals(Arrays.asList(img.getServerfilename(), vid.getServerfilename()),
                    UploadProcessBean.getInstance().opFileList(null, UploadProcessBean.CLEARTYPE));
            // The page is called back once sharing is done.
            assertTrue(TestApp.jsSent("localPhotosCallback()"));
            // a photo whose compressed copy is gone is compressed again and shared
            String photo5 = media("IMG_5.jpg");
            // Deleting the compressed copy makes the share path compress the photo again before
            // uploading it.
            assertTrue(new File(row("IMG_5").getThumbimagepath()).delete());
            share(app, photo5);
            assertTrue(new File(g1, shared("IMG_5").getServerfilename()).isFile());
            // the photo removed from the phone is recorded deleted
            FamilyCloudDBHelper.getDatabaseHelper().removeLocalImageFileByPath(img.getHdimagepath());
            assertEquals(FamilyCloudDBHelper.HD_STATUS_DELETED, row("IMG_1").getHddownloadstatus());

            // a storage box keeps both parts: the full picture in hd, the compressed one in thumb
            sm.setSpecailproduction("storagebox");
            share(app, media("IMG_2.jpg"), media("VID_2.mp4"));
            FamilyCloudImage img2 = shared("IMG_2"), vid2 = shared("VID_2");
            // Each part keeps the same server file name in its own subfolder: hd and thumb for
            // photos, video and video_thumb for videos.
            assertArrayEquals(bytes(img2.getHdimagepath()), bytes(g1 + "/hd/" + img2.getServerfilename()));
            assertArrayEquals(bytes(img2.getThumbimagepath()), bytes(g1 + "/thumb/" + img2.getServerfilename()));
            assertArrayEquals(bytes(vid2.getHdimagepath()), bytes(g1 + "/video/" + vid2.getServerfilename()));
            assertArrayEquals(bytes(vid2.getThumbimagepath()), bytes(g1 + "/video_thumb/" + vid2.getServerfilename()));
        } finally {
            stop(app);
        }
    }

    @Test
    public void sharesEncryptedWithGroupPassword() throws Exception {
        TestApp app = launch("secret");
        try {
            StatusManager sm = StatusManager.getInstance();
            // With a group password set, the status reports user type 1.
            assertEquals(1, sm.getUserType());
            share(app, media("IMG_1.jpg"), media("VID_1.mp4"));
            FamilyCloudImage img = shared("IMG_1"), vid = shared("VID_1");
            File g1 = new File(app.libraryRoot, "familycloud/g1");
            String t = img.getSharetime();
            // Encrypted uploads add _encrypt before the extension, after _video for a video.
            File upImg = new File(g1, HWID + "_" + t + "_IMG_1_encrypt.jpg");
            File upVid = new File(g1, HWID + "_" + t + "_VID_1_video_encrypt.mp4");
            // The sorted listing must be exactly these two, so no unencrypted copy may reach the
            // folder; the IMG name sorts before the VID name.
            String[] arrived = g1.list();
            Arrays.sort(arrived);
            assertArrayEquals(new String[] { upImg.getName(), upVid.getName() }, arrived);
            // the DB keeps where the encrypted copies were made; the copies are gone
            assertEquals(1, img.getEncryptedflag());
            // A photo is encrypted from its compressed copy (the thumb dir), while a video is
            // encrypted from the full file (the hd dir).
            assertTrue(img.getEncryptedthumbimagepath().endsWith("/tmpEncryptedUploadingDir/thumb/IMG_1_encrypt.jpg"));
            assertTrue(vid.getEncryptedhdimagepath().endsWith("/tmpEncryptedUploadingDir/hd/VID_1_encrypt.mp4"));
            assertFalse(new File(img.getEncryptedthumbimagepath()).exists());
            assertFalse(new File(vid.getEncryptedhdimagepath()).exists());

            File outImg = new File(app.libraryRoot, "img.jpg"), outVid = new File(app.libraryRoot, "vid.mp4");
            // Decrypting must give back the compressed photo and the original video exactly.
            new ImageEncrypt().decryptImageEx(upImg.getPath(), outImg.getPath());
            new VideoEncrypt().decryptVideoEx(upVid.getPath(), outVid.getPath());
            assertArrayEquals(bytes(img.getThumbimagepath()), bytes(outImg.getPath()));
            assertArrayEquals(bytes(vid.getHdimagepath()), bytes(outVid.getPath()));

            // another password typed in, not confirmed yet
            app.prefs().setGroupPassword("wrong", 1);
            // With the unconfirmed password, decryption must leave the earlier output as it was.
            new ImageEncrypt().decryptImageEx(upImg.getPath(), outImg.getPath());
            assertArrayEquals(bytes(img.getThumbimagepath()), bytes(outImg.getPath())); // nothing written over it
            // Password status is 0, and a notification with id 2 has been posted.
            assertEquals(0, sm.getGroupPasswordStatus());
            NotificationManager nm = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(2));
        } finally {
            stop(app);
        }
    }

    @Test
    public void failedUploadIsQueuedAgainAndResumedOnRestart() throws Exception {
        TestApp app = launch(null);
        // The port is kept so the station can be rebuilt at the same address after the restart.
        int port = app.station.getPort();
        String name;
        try {
            // The station is stopped before the share, so every upload attempt fails.
            app.station.stop();
            String photo = media("IMG_3.jpg");
            share(app, photo);
            // tried again and again while the station is gone
            assertTrue(TestApp.idleUntil(() -> ShadowLog.getLogsForTag("leeo debug ObrenorClient:").stream()
                    .filter(l -> l.msg.contains("IMG_3")).count() >= 2, 20));
            // The server name is already assigned while the upload keeps failing; it is kept to
            // compare after the restart.
            name = row("IMG_3").getServerfilename();
            assertEquals(1, row("IMG_3").getTrieduploaded());
            assertEquals(0, row("IMG_3").getThumbuploadstatus());
            // shared again: already tried, not queued twice
            share(app, photo);
            assertTrue(TestApp.idleUntil(() -> ShadowLog.getLogsForTag("jdoe debug:UploadImageService").stream()
                    .anyMatch(l -> l.msg.startsWith("duplicated uploaded image:") && l.msg.contains("_IMG_3.jpg")), 10));
            // The second share is reported as a duplicate, so the total stays at 1.
            assertEquals(1, StatusManager.getInstance().getUploadTotalNum());
        } finally {
            stop(app);
        }
        // the station back, the app started again
        TestApp.resetSingletons();
        // Same credentials, library root and port as the stopped station.
        SeafileStandIn station = new SeafileStandIn(TestApp.EMAIL, TestApp.PASSWORD, app.libraryRoot, port);
        station.start();
        try {
            start(app);
            shared("IMG_3");
            // The folder holds only the name assigned before the restart, so the resumed upload
            // reused it and did not add a copy.
            assertEquals(Arrays.asList(name), Arrays.asList(new File(app.libraryRoot, "familycloud/g1").list()));
        } finally {
            stop(app);
            station.stop();
        }
    }

    @Test
    public void uploadImageManagerSharesCompressFolder() throws Exception {
        // The interval is shortened so the manager cycles quickly, and the finally block restores
        // the old value for other tests.
        Long interval = StatusManager.speedVSpower;
        StatusManager.speedVSpower = 300L;
        TestApp app = launch(null);
        try {
            // No share call here: the manager finds the indexed photo on its own.
            media("IMG_4.jpg");
            FamilyCloudImage img = shared("IMG_4");
            assertTrue(new File(app.libraryRoot, "familycloud/g1/" + img.getServerfilename()).isFile());
            // handed over again and again, shared once
            assertTrue(TestApp.idleUntil(() -> ShadowLog.getLogsForTag("jdoe debug:UploadImageService").stream()
                    .filter(l -> l.msg.startsWith("duplicated uploaded image:") && l.msg.contains("_IMG_4.jpg")).count() >= 3, 10));
            assertEquals(1, new File(app.libraryRoot, "familycloud/g1").list((d, n) -> n.endsWith("_IMG_4.jpg")).length);
            // interrupted to stop, the manager ends
            Thread manager = StatusManager.getInstance().getRunUploadImageManger();
            // The interrupt must end the manager within the 5000 ms join.
            manager.interrupt();
            manager.join(5000);
            assertFalse(manager.isAlive());
        } finally {
            StatusManager.speedVSpower = interval;
            stop(app);
        }
    }

    @Test
    public void sharesMoreThanFiveThousandAtOnce() throws Exception {
        TestApp app = launch(null);
        try {
            // on mobile data with Wi-Fi only set, the shares wait in the queue
            shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.web().setWifiOnly(true);
            FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
            ArrayList<String> paths = new ArrayList<String>();
            // A single transaction keeps 5003 inserts quick; only rows are made, no files.
            db.beginTransaction();
            // 5003 goes three past 5000, to cover a share larger than that.
            for (int i = 0; i < 5003; i++) {
                ImageInfo ii = new ImageInfo();
                ii.setPath(Environment.getExternalStorageDirectory() + "/DCIM/Camera/P" + i + ".jpg");
                ii.setThumbnailImagePath(DataManager.getActCompFileName("P" + i + ".jpg"));
                db.insertorUpdateLocalImage(ii);
                paths.add(ii.getPath());
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            share(app, paths.toArray(new String[0]));
            // The total reaches 5003, and the queue holds all of them because none can leave on
            // mobile data.
            assertTrue(TestApp.idleUntil(() -> StatusManager.getInstance().getUploadTotalNum() == 5003, 60));
            assertEquals(5003, ObrenorClientUploadThread.mediaFilesListSize());
        } finally {
            // Wi-Fi only is reset before the stop, so the setting does not carry into later tests.
            app.web().setWifiOnly(false);
            stop(app);
        }
    }
}
