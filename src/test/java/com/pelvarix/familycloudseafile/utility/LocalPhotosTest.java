/*
 * Tests how the app records the phone's photos and videos. A ContentProvider registered under the
 * "media" authority stands in for the media index with an in-memory SQLite database, and photo and
 * index write real JPEGs to external storage and add rows for them, so MediaStoreScan finds them
 * through its own queries. Each test starts the app with TestApp, waits until FamilyCloudDBHelper
 * holds a row keyed by the device id and the file's base name, and checks the stored paths, dates,
 * types and thumbnails, the logged JavaScript callbacks, and the page's JSON. NATIVE graphics mode
 * makes Bitmap encoding and decoding real, so the sizes of compressed images can be checked.
 */
package com.pelvarix.familycloudseafile.utility;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.FamilyCloudImage;
import com.obrenor.seadroid2.data.SeafRepo;
import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloud.seafileclient.ObrenorClient;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.TestApp;
import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The phone's own photos: the index of the camera folder, the demo photos, deletions, leaving the group. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPhotosTest {
    /**
     * Written as ANDROID_ID and read back into row keys as HW + "_" + base name.
     */
    static final String HW = "a1b2c3d4e5f60718";

    /** the phone's media index: the images and video tables, queried with the app's own selection */
    public static class MediaRows extends ContentProvider {
        /**
         * An in-memory database, since create(null) opens no file.
         */
        SQLiteDatabase db;
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[] { "images", "video" })
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, datetaken INTEGER)");
            return true;
        }
        /**
         * Picks the table from the URI path. Any other URI gives null, and query answers null for
         * it.
         */
        String table(Uri uri) {
            String p = uri.getPath();
            return p.endsWith("/images/media") ? "images" : p.endsWith("/video/media") ? "video" : null;
        }
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            // The app's projection, selection, arguments and order are passed through unchanged,
            // so its own selection runs as SQL.
            return table(uri) == null ? null : db.query(table(uri), proj, sel, args, null, null, order);
        }
        public Uri insert(Uri uri, ContentValues v) {
            // Returns the table URI with the new row id appended.
            return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, v));
        }
        public String getType(Uri uri) { return null; }
        /**
         * delete and update change nothing and report 0 rows.
         */
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    MediaRows media;
    final File ext = Environment.getExternalStorageDirectory();
    /**
     * The camera folder the scan records photos from; other folders are indexed but left out.
     */
    final File camera = new File(ext, "DCIM/camera");

    /** a JPEG in the folder (of noise when no EXIF date), recorded in the media index when media is set */
    File photo(File dir, String name, int w, int h, String exifDate) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        // Without an EXIF date the pixels are noise from a generator seeded with 1, so each run
        // writes the same bytes. With a date, pixel i takes the value i; alpha is always opaque.
        int[] px = new int[w * h];
        Random r = new Random(1);
        for (int i = 0; i < px.length; i++)
            px[i] = 0xff000000 | (exifDate == null ? r.nextInt(0xffffff) : i);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        if (exifDate != null) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
            // ORIENTATION_ROTATE_90 is read back by the scan as an orientation of 90.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
            exif.saveAttributes();
        }
        // Every photo goes into the images table with datetaken 0.
        index(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, f, 0);
        return f;
    }

    void index(Uri table, File f, long dateTaken) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        // The title is the name without its extension, so the name must contain a dot.
        v.put("title", f.getName().substring(0, f.getName().lastIndexOf('.')));
        v.put("datetaken", dateTaken);
        media.insert(table, v);
    }

    /** a phone with its id and media index; the scan's statics are left over from the last test */
    @Before
    public void phone() throws Exception {
        TestApp.resetSingletons();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, HW);
        // The scan's statics survive between tests, so its loop counter and image list are reset
        // here.
        MediaStoreScan.runLoop = 0;
        field(MediaStoreScan.class, "images").set(null, new ArrayList<ImageInfo>());
        // Registers MediaRows under the "media" authority, where the app's MediaStore queries go.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static TestApp start(boolean loggedIn) throws Exception {
        // The shared database helper is closed before the app starts.
        FamilyCloudDBHelper.getDatabaseHelper().close();
        return TestApp.start(loggedIn);
    }

    static FamilyCloudImage row(String name) {
        return FamilyCloudDBHelper.getDatabaseHelper().getImageByKey(HW + "_" + name);
    }

    /**
     * Decodes the whole file and reports its pixel size as "WxH".
     */
    static String size(String picture) {
        Bitmap b = BitmapFactory.decodeFile(picture);
        return b.getWidth() + "x" + b.getHeight();
    }

    static long count(String jsPrefix) {
        return TestApp.jsStatements().stream().filter(s -> s.startsWith(jsPrefix)).count();
    }

    /** the item of that file name in the page's JSON list of photos, null when it is not there */
    static JSONObject item(String photos, String fileName) throws Exception {
        JSONArray a = new JSONArray(photos);
        for (int i = 0; i < a.length(); i++)
            if (fileName.equals(a.getJSONObject(i).optString("fileName")))
                return a.getJSONObject(i);
        return null;
    }

    /**
     * Asserts that the row appears within 20 seconds, then returns it.
     */
    static FamilyCloudImage await(String name) throws InterruptedException {
        assertTrue(name + " recorded", TestApp.idleUntil(() -> row(name) != null, 20));
        return row(name);
    }

    @Test
    public void scanRecordsCameraPhotosAndVideos() throws Exception {
        // The 2000x1500 photo is recorded with a 1280x960 thumbnail, which keeps its 4:3 shape.
        File p1 = photo(camera, "IMG_1.jpg", 2000, 1500, "2023:05:06 12:30:00");
        File p2 = photo(camera, "IMG_2.jpg", 300, 200, null);
        // Without an EXIF date, the row's date comes from the file's modified time, formatted
        // yyyyMMddkkmmss in the local zone.
        p2.setLastModified(1612345678000L);
        // Already in the database with an old thumbnail. The scan keeps that row and writes no
        // compressed copy for it.
        File known = photo(camera, "IMG_known.jpg", 300, 200, null);
        // Files in the app's own folder and in Pictures are indexed too, but are never recorded.
        photo(new File(ext, "FamilySnap/PelvarixFamilyCloud/DCIM"), "own.jpg", 30, 20, null);
        photo(new File(ext, "Pictures"), "web.jpg", 30, 20, null);
        File v1 = new File(camera, "VID_1.mp4");
        // The video is 1000 zero bytes. The registered frame is what the metadata retriever
        // returns, so the video thumbnail is 320x240.
        Files.write(v1.toPath(), new byte[1000]);
        ShadowMediaMetadataRetriever.addFrame(v1.getPath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The video's datetaken, 1600000000000 ms, becomes the row's date.
        index(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v1, 1600000000000L);
        StatusManager.getInstance().setHwId(HW);
        ImageInfo knownInfo = new ImageInfo();
        knownInfo.setPath(known.getPath());
        knownInfo.setThumbnailImagePath("/old/thumb.jpg");
        FamilyCloudDBHelper.getDatabaseHelper().insertorUpdateLocalImage(knownInfo);

        TestApp app = start(false);
        try {
            FamilyCloudImage r1 = await("IMG_1"), r2 = await("IMG_2"), rv = await("VID_1");
            assertEquals(p1.getPath(), r1.getHdimagepath());
            assertEquals(DataManager.getActCompFileName("IMG_1.jpg"), r1.getThumbimagepath());
            assertEquals("1280x960", size(r1.getThumbimagepath()));
            // "2023:05:06 12:30:00" is stored with its separators removed as "20230506123000".
            assertEquals("20230506123000", r1.getDatetime());
            assertEquals(90, r1.getHdorientation());
            assertEquals(0, r1.getImagetype());
            assertEquals(DateFormat.format("yyyyMMddkkmmss", new Date(1612345678000L)).toString(), r2.getDatetime());
            assertEquals(1, rv.getIsvideo());
            assertEquals(DataManager.getActVideoThumbFileName("VID_1.jpg"), rv.getThumbimagepath());
            assertEquals("320x240", size(rv.getThumbimagepath()));
            assertEquals(DateFormat.format("yyyyMMddkkmmss", new Date(1600000000000L)).toString(), rv.getDatetime());
            assertEquals("/old/thumb.jpg", row("IMG_known").getThumbimagepath());
            assertFalse(new File(DataManager.getActCompFileName("IMG_known.jpg")).exists());
            assertNull(row("own"));
            assertNull(row("web"));
            // one call from the demo photos, one from the camera scan
            assertTrue(TestApp.idleUntil(() -> count("newLocalImageCallback(") == 2, 10));

            // the page lists what the scans recorded, the phone's and the demo photos, with their thumbnails
            String photos = app.web().getPhotos();
            JSONObject shown = item(photos, "IMG_1.jpg");
            assertEquals(Arrays.asList("local", p1.getPath(), r1.getThumbimagepath()),
                    Arrays.asList(shown.get("type"), shown.get("path"), shown.get("thumb")));
            // The first demo asset is listed with type "demo" and a thumbnail file that exists.
            JSONObject demo = item(photos, app.activity.getAssets().list("photos")[0]);
            assertEquals("demo", demo.get("type"));
            assertTrue(new File(demo.getString("thumb")).isFile());
            assertNotNull(item(app.web().getNewPhotos(), "IMG_1.jpg"));

            // a photo taken after the first scan is found when the page asks, and read as new once
            photo(camera, "IMG_3.jpg", 300, 200, null);
            // A condition that is never true makes idleUntil simply run the looper for one second;
            // IMG_3 is not recorded in that time without a rescan.
            TestApp.idleUntil(() -> false, 1);
            assertNull(row("IMG_3"));
            app.web().rescanPhotos();
            await("IMG_3");
            assertTrue(TestApp.idleUntil(() -> count("newLocalImageCallback(") == 3, 10));
            // getNewPhotos returns IMG_3 alone and then "[]", so each new photo is handed out
            // once.
            String added = app.web().getNewPhotos();
            assertEquals(1, new JSONArray(added).length());
            assertEquals(camera + "/IMG_3.jpg", item(added, "IMG_3.jpg").get("path"));
            assertEquals("[]", app.web().getNewPhotos());
        } finally {
            app.stop();
        }
    }

    @Test
    public void autoShareQueuesPhotosTakenAfterItsStart() throws Exception {
        photo(camera, "IMG_old.jpg", 300, 200, "2021:06:01 10:00:00");
        photo(camera, "IMG_new.jpg", 300, 200, "2023:06:01 10:00:00");
        LocalButlerSettingBean.getInstance().setAutoUploadTime(25);
        // Both photos are recorded with image type 5. Only the one dated after the start time is
        // marked as tried for upload.
        LocalButlerSettingBean.getInstance().setStartTime(1640995200000L); // 2022-01-01
        TestApp app = start(false);
        try {
            FamilyCloudImage old = await("IMG_old"), fresh = await("IMG_new");
            assertEquals(5, old.getImagetype());
            assertEquals(0, old.getTrieduploaded());
            assertEquals(5, fresh.getImagetype());
            assertEquals(1, fresh.getTrieduploaded());
            // Its server file name is the device id, a number and the original name, joined by
            // underscores.
            assertTrue(fresh.getServerfilename(), fresh.getServerfilename().matches(HW + "_\\d+_IMG_new\\.jpg"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void demoPhotosAreCopiedOnceWithTheirDates() throws Exception {
        TestApp app = start(false);
        try {
            String[] names = app.activity.getAssets().list("photos");
            for (String name : names) {
                // Each asset is copied into FamilySnap/.PelvarixDemo and recorded with type 2. Its
                // date is the copy's EXIF date with colons and spaces removed.
                FamilyCloudImage r = await(name.substring(0, name.lastIndexOf('.')));
                File copy = new File(ext, "FamilySnap/.PelvarixDemo/" + name);
                assertEquals(copy.getPath(), r.getHdimagepath());
                assertEquals(2, r.getImagetype());
                assertTrue(new File(r.getThumbimagepath()).exists());
                String exifDate = new ExifInterface(copy.getPath()).getAttribute(ExifInterface.TAG_DATETIME);
                assertEquals(exifDate.replaceAll("[: ]", ""), r.getDatetime());
            }
            File first = new File(ext, "FamilySnap/.PelvarixDemo/" + names[0]);
            // Marks the first copy's modified time before the demo manager runs again on this
            // thread.
            first.setLastModified(1000000000000L);
            long calls = count("newLocalImageCallback(");
            new LocalDemoImageManager(0, null, app.activity).run();
            // The unchanged time and callback count show that copies already present are neither
            // rewritten nor reported again.
            assertEquals(1000000000000L, first.lastModified());
            assertEquals(calls, count("newLocalImageCallback("));
        } finally {
            app.stop();
        }
    }

    @Test
    public void deletingACameraPhotoPointsItsRowAtTheThumbnail() throws Exception {
        File p1 = photo(camera, "IMG_1.jpg", 300, 200, null);
        TestApp app = start(false);
        try {
            String thumb = await("IMG_1").getThumbimagepath();
            assertTrue(p1.delete());
            // Once the original is deleted, the row's full-size path points at its thumbnail, and
            // the page is told to reload.
            assertTrue(TestApp.idleUntil(() -> thumb.equals(row("IMG_1").getHdimagepath()), 10));
            assertTrue(TestApp.idleUntil(() -> TestApp.jsSent("localPhotosCallback()"), 5));
        } finally {
            app.stop();
        }
    }

    @Test
    public void leavingTheGroupClearsAndRescans() throws Exception {
        photo(camera, "IMG_1.jpg", 300, 200, null);
        StatusManager.localMediaDelay = 200L;
        TestApp app = start(true);
        try {
            await("IMG_1");
            StatusManager sm = StatusManager.getInstance();
            // Joins group g1, then fills the group folder and the download folder, both of which
            // leaving must remove.
            app.web().joinGroup("g1");
            File group = new File(ext, "FamilySnap/PelvarixFamilyCloud/groupowner/familycloud/g1");
            File tmp = new File(ext, "FamilySnap/PelvarixFamilyCloud/tmpEncryptedDownloadingDir");
            for (File d : new File[] { group, tmp }) {
                d.mkdirs();
                Files.write(new File(d, "a.jpg").toPath(), new byte[10]);
            }
            ObrenorClient client = app.activity.obrenorClient;
            // Captured before leaving, so their end can be checked once the fields are cleared.
            Thread backend = (Thread) field(ObrenorClient.class, "backendThread").get(client);
            Thread oldRun = sm.getRunImageManger();
            // A row of type 1, which leaving must delete while the camera photo is recorded again.
            FamilyCloudImage shared = new FamilyCloudImage();
            shared.setKey("peer_IMG_9");
            shared.setImagetype(1);
            FamilyCloudDBHelper.getDatabaseHelper().saveImage(shared, true);

            app.web().leaveGroup();
            // Leaving starts a new image manager thread, distinct from the old one.
            assertTrue(TestApp.idleUntil(() -> sm.getRunImageManger() != null && sm.getRunImageManger() != oldRun, 15));
            assertNull(FamilyActivity.app.obrenorClient);
            assertFalse(sm.isObrenorRunFlag());
            for (String name : new String[] { "backendThread", "downloadThread", "uploadThread" })
                assertNull(name, field(ObrenorClient.class, name).get(client));
            assertTrue(TestApp.idleUntil(() -> !backend.isAlive() && !oldRun.isAlive(), 10));
            assertFalse(group.exists());
            assertFalse(tmp.exists());
            assertNull(sm.getGroupId());
            assertTrue(sm.getRunImageManger().isAlive());
            assertNull(FamilyCloudDBHelper.getDatabaseHelper().getImageByKey("peer_IMG_9"));
            assertEquals(camera + "/IMG_1.jpg", await("IMG_1").getHdimagepath());
        } finally {
            app.stop();
        }
    }

    @Test
    public void sharedPhotosLeaveTheCameraScanGoing() throws Exception {
        StatusManager.localMediaDelay = 200L;
        // The two intervals are saved here and restored in finally, because they are statics
        // shared with later tests.
        Long interval = StatusManager.speedVSpower, scanInterval = StatusManager.localImageInterval;
        StatusManager.localImageInterval = 200L;
        StatusManager.speedVSpower = 30000L; // short enough that the shared-photo watcher keeps the intervals
        TestApp app = start(true);
        try {
            StatusManager sm = StatusManager.getInstance();
            Thread watcher = sm.getRunSeaImageManger();
            watcher.interrupt();
            watcher.join(5000); // it takes its turn below; its own would slow the scan down
            // a photo the family shared is downloaded and recorded while the phone has no camera photo yet
            photo(app.station.addLibrary("Holiday"), "peer_IMG_9.jpg", 30, 20, null);
            DataManager dm = app.activity.getDataManager();
            SeafRepo repo = dm.getRepos().stream().filter(r -> r.name.equals("Holiday")).findFirst().get();
            // Selecting the file downloads it, and the app records one local row for it.
            app.activity.onFileSelected("Holiday", repo.id, "/peer_IMG_9.jpg", dm.getDirents(repo.id, "/", null).get(0));
            FamilyCloudDBHelper db = FamilyCloudDBHelper.getDatabaseHelper();
            assertTrue(TestApp.idleUntil(() -> db.getLocalImageList(null, 1).size() == 1, 10));
            // the watcher's turn over the shared photos, then the camera scan's
            new LocalImageManager(1, sm.getServer(), app.activity).obrenorSharedImageUpdate();
            TestApp.idleUntil(() -> false, 1);

            // A camera photo taken afterwards is still recorded, so the camera scan kept going.
            photo(camera, "IMG_1.jpg", 300, 200, null);
            assertEquals(camera + "/IMG_1.jpg", await("IMG_1").getHdimagepath());
        } finally {
            StatusManager.speedVSpower = interval;
            StatusManager.localImageInterval = scanInterval;
            app.stop();
        }
    }

    @Test
    public void compressPhotoAndThumbnailKeepTheirBoxAndLimit() throws Exception {
        File dir = Files.createTempDirectory("pics").toFile();
        String src = photo(dir, "wide.jpg", 1600, 800, null).getPath();
        String comp = dir + "/comp.jpg", thumb = dir + "/thumb.jpg";
        // The 1600x800 photo fits into the 400x300 box as 400x200, keeping its 2:1 shape, and
        // stays within 30000 bytes.
        assertTrue(new CompressPhoto(400, 300, 30000).creatCompressImage(src, comp));
        assertEquals("400x200", size(comp));
        assertTrue(new File(comp).length() + " bytes", new File(comp).length() <= 30000);
        // The thumbnail of the same photo is 200x100.
        assertTrue(new Thumbnail().creatFloatThumbnailImage(src, thumb));
        assertEquals("200x100", size(thumb));

        File text = new File(dir, "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        // For a file that is not a picture, both calls return false and neither output file is
        // written.
        assertFalse(new CompressPhoto().creatCompressImage(text.getPath(), dir + "/c2.jpg"));
        assertFalse(new Thumbnail().creatFloatThumbnailImage(text.getPath(), dir + "/t2.jpg"));
        assertFalse(new File(dir, "c2.jpg").exists() || new File(dir, "t2.jpg").exists());
    }
}
