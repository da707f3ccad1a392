/*
 * Keeps the photo database in step with the images on the device and with a list of cached shared
 * files, and tells the JavaScript layer and the activity when new items appear. The class is a
 * Runnable, and runType picks one of three loops in run(). Type 0 loads the MediaStoreScan result
 * into the database through appendLocalImageListInfo and may queue auto-uploads. Type 1 polls
 * DataManager's cached files and diffs them against stored records in compareAndUpdateDB. Type 3
 * only forwards a pending trigger count to JS. Every sleep reads static StatusManager intervals,
 * which changeTime rewrites so idle polling slows down; a stop is requested with setbForceStop
 * and, in loop 0, confirmed through hasStopped.
 */
package com.pelvarix.familycloudseafile.utility;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloud.seafileclient.ObrenorClient;
import com.pelvarix.familycloud.seafileclient.ObrenorClientUploadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafCachedFile;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.obrenor.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The run() loop only leaves through a break, so a caller stops it by setting bForceStop and
 * interrupting the thread that runs it, which cuts any sleep short so the flag is read at once.
 */
public class LocalImageManager implements Runnable {
    private static final String D_TAG = "leeo debug LocalImageManager:";
    private static final String DEBUGFILTER = "kyu debug LocalImageManager:";

    /**
     * Picks the loop in run(): 0 scans local media, 1 polls cached shared files, 3 only forwards
     * JS callbacks.
     */
    int runType = 0;
    String hostName = null;
    /**
     * Built on first use by getExtens and shared by all instances; it holds upper-case extensions,
     * so callers must upper-case the value before the contains test.
     */
    private static LinkedList<String> extens=null;
    FamilyActivity mainActivity = null;
    /**
     * Number of image-extension cached files seen on the previous type-1 poll. It starts at 0, so
     * the first poll that finds at least one image runs a full diff, while an empty cache matches
     * 0 and leaves the records alone.
     */
    private int mLastObrenorFileCount = 0;
    /**
     * Set once a scan has found images. In loop 0 it keeps localImageInfoUpdate from running
     * again, and it is cleared on an interrupt without a stop request so the next pass scans
     * again.
     */
    public boolean isFounded = false;
    /**
     * Static, so it is shared across instances; it makes the upload-thread wake-up in
     * localImageInfoUpdate happen only after the first non-empty scan.
     */
    public static boolean bLoadLocalImageFinished = false;
    /**
     * Read between images in appendLocalImageListInfo and on each turn of loop 0, so a stop
     * request takes effect without waiting for a whole scan.
     */
    private boolean bForceStop = false;
    /**
     * Becomes true only when loop 0 exits on a stop request, which lets a caller poll for the end
     * after calling setbForceStop.
     */
    public Boolean hasStopped=false;

    public Boolean getHasStopped() {
        return hasStopped;
    }

    public void setHasStopped(Boolean hasStopped) {
        this.hasStopped = hasStopped;
    }

    public static boolean isbLoadLocalImageFinished() {
        return bLoadLocalImageFinished;
    }

    public static void setbLoadLocalImageFinished(boolean bLoadLocalImageFinished) {
        LocalImageManager.bLoadLocalImageFinished = bLoadLocalImageFinished;
    }

    public boolean isbForceStop() {
        return bForceStop;
    }

    public void setbForceStop(boolean bForceStop) {
        this.bForceStop = bForceStop;
    }

    public LocalImageManager(int runtype, String hostname, FamilyActivity mainactivity) {
        this.runType = runtype; this.hostName = hostname;
        this.mainActivity = mainactivity;
        this.isFounded = false;
    }

    /**
     * Takes the images currently held by the MediaStoreScan singleton. When there are any, it
     * records the DCIM folder from the first one, marks the scan as found and stores the new
     * images. Only on the first such load across all instances, and only while the screen flag is
     * set, it also shortens the upload thread's idle sleep. An empty list changes nothing, so
     * isFounded stays false and run() tries again after localImageInterval.
     */
    public void localImageInfoUpdate() {
        MediaStoreScan sdcardScan = MediaStoreScan.getInstance(mainActivity.getContentResolver(), mainActivity);
        ArrayList<ImageInfo> imageSrcs = sdcardScan.getImages();
        if (imageSrcs.size() > 0) {
            updateDCIMPath(imageSrcs.get(0));
            if (!this.isFounded) this.isFounded = true;
            appendLocalImageListInfo(imageSrcs);
            if (!isbLoadLocalImageFinished()) {
                setbLoadLocalImageFinished(true);
                if (StatusManager.getInstance().isScreenFlag()) {
                    // The short sleep is stored in both branches; only when the upload thread
                    // reports it is sleeping is it also interrupted, so it does not finish its
                    // current long wait first.
                    if (ObrenorClientUploadThread.getbIsSleeping()) {
                        ObrenorClient obrenorClient = mainActivity.obrenorClient;
                        ObrenorClientUploadThread.setEmptyLoopSleep(ObrenorClientUploadThread.shortLoopSleep);
                        if (obrenorClient != null) obrenorClient.interruptUploadThread();
                    } else {
                        ObrenorClientUploadThread.setEmptyLoopSleep(ObrenorClientUploadThread.shortLoopSleep);
                    }
                }
            }
        }
    }


    /**
     * Walks the scanned images and skips each one whose file-name key already maps to a stored
     * image. Every other image gets its date, orientation and thumbnail from appendLocalImageInfo
     * and is inserted. Each new insert goes to the increment list and, when auto-share is on, is
     * marked auto-share and may be queued for upload. It pauses 500 ms after every 200 skips and 3
     * s after every 50 inserts, sending a JS callback at each 50. For example, 120 new images give
     * callbacks after the 50th and 100th inserts and one more at the end for the last 20.
     */
    private void appendLocalImageListInfo(ArrayList<ImageInfo> imageSrcs) {
        int uiCount = 0;
        int skipCount = 0;
        StatusManager statusInstance = StatusManager.getInstance();
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        for (ImageInfo imageInfo : imageSrcs) {
            // Checked at the top of each pass so a stop request ends the work between two images
            // rather than after the whole list.
            if (isbForceStop()) {
                android.util.Log.v(D_TAG, "current thread is set to stopped 111");
                return;
            }
            // The key comes from the file name alone, not the full path; an empty key skips the
            // lookup and the image is treated as new.
            String keynum = FamilyCloudDBHelper.getkeyByHwIDandFileName(new File(imageInfo.getPath()).getName());
            if (StringUtils.isNotEmpty(keynum)) {
                FamilyCloudImage img = dbHelper.getImageByKey(keynum);
                if (img != null) {
                    skipCount++;
                    // skipCount is reset when it reaches 200, so the modulus test fires once per
                    // 200 skips. An interrupt during the pause ends the method only when a stop
                    // was requested; otherwise the walk goes on.
                    if (skipCount % 200 == 0) {
                        skipCount = 0;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            android.util.Log.v(D_TAG, "get sig interrupt 111");
                            if (isbForceStop()) {
                                android.util.Log.v(D_TAG, "current thread is set to stopped 222");
                                return;
                            }
                        }
                    }
                    continue;
                }
            }
            // Must run before the insert so that the stored row already carries the date,
            // orientation and thumbnail fields. takeTime holds a value only when the date string
            // was empty and had to be derived; otherwise it is null.
            Date takeTime = appendLocalImageInfo(imageInfo);
            //save to database
            int iresult = dbHelper.insertorUpdateLocalImage(imageInfo);
            // Only a result of 1 counts as a new row. Any other value is neither added to the
            // increment list, counted for callbacks nor queued for upload.
            if (iresult == 1) {
                // With auto-share on, the source type is changed both on the in-memory info and on
                // the stored record, which is saved again with false as its second argument.
                if (statusInstance.isStartAutoSharePhotos()) {
                    imageInfo.setImageSourceType(ImageInfo.SOURCETYPEAUTOSHARE);
                    String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(new File(imageInfo.getPath()).getName());
                    if (StringUtils.isNotEmpty(key)) {
                        FamilyCloudImage image = dbHelper.getImageByKey(key);
                        if (image != null) {
                            image.setImagetype(ImageInfo.SOURCETYPEAUTOSHARE);
                            dbHelper.saveImage(image, false);
                        }
                    }
                    dbHelper.addItemIntoIncrementImageList(imageInfo);

                    //only images taken after the auto upload start time are uploaded
                    LocalButlerSettingBean lSetBean = LocalButlerSettingBean.getInstance();
                    long lTakeTime = takeTime.getTime();
                    android.util.Log.w(D_TAG, imageInfo.getPath()+" lTakeTime:"+lTakeTime
                            +" getStartTime:"+lSetBean.getStartTime());
                    // Both sides are compared as long values taken from getTime() and
                    // getStartTime(); an image exactly at the start time is not queued.
                    if (lTakeTime > lSetBean.getStartTime() ) {
                        android.util.Log.w(D_TAG, "add "+imageInfo.getPath()+" to autoupload");
                        // Current epoch milliseconds as a decimal string, handed to the upload
                        // record as its share time.
                        String shareTime = String.valueOf((new Date()).getTime());
                        RecBean uploadRecBean = UploadImageService.makeUploadRecBean(imageInfo.getPath(), shareTime);
                        // A null record from makeUploadRecBean means the image is simply not
                        // queued.
                        if (uploadRecBean != null) ObrenorClientUploadThread.mediafilesListAdd(uploadRecBean);
                    }
                } else {
                    dbHelper.addItemIntoIncrementImageList(imageInfo);
                }
                uiCount++;
                // uiCount is reset at 50, so a callback and a 3 s pause happen once per 50
                // inserts; an interrupt during the pause ends the method only when a stop was
                // requested.
                if (uiCount >= 50) {
                    uiCount = 0;
                    //notify JS after every 50 new images
                    ActNativeCallJSService.sendJarryJavascript("newLocalImageCallback", null);
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        android.util.Log.v(D_TAG, "get sig interrupt 222");
                        if (isbForceStop()) {
                            android.util.Log.v(D_TAG, "current thread is set to stopped 333");
                            return;
                        }
                    }
                }
            }
        }
        // Covers the inserts left over after the last full batch of 50, so no new image goes
        // unreported.
        if (uiCount > 0) {
            //new local images, send callback from here
            ActNativeCallJSService.sendJarryJavascript("newLocalImageCallback", null);
        }
    }

    /**
     * Fills in the missing date, orientation and file name, then picks a thumbnail. In storage-box
     * mode a video gets a frame grab and a photo a generated thumbnail. Otherwise it reuses a
     * cached file, then a media-store thumbnail, then a frame grab or a new compressed copy.
     * Finally it marks the item as local, stamps this phone's hardware id and writes the
     * orientation into the thumbnail's EXIF. It returns the derived take time, or null when a date
     * string was already set.
     */
    private Date appendLocalImageInfo(ImageInfo iSrcInfo) {
        Date takeTime = null;
        if (StringUtils.isEmpty(iSrcInfo.getDataTimeString()))
            takeTime = addDataTimeForImage(iSrcInfo);
        if (ImageInfo.NORIENT == iSrcInfo.getOrientNum())
            addOriForImage(iSrcInfo);
        if (StringUtils.isEmpty(iSrcInfo.getFileName()))
            addFileNameForImage(iSrcInfo);

        // Unlike the other branch, this one leaves the thumb and HD download statuses untouched.
        if (StatusManager.getInstance().isStorageBox()) {
            //storage box do thumbnail
            if (iSrcInfo.getIsVideo() == 1) {
                Bitmap bitmap = VideoThumb.getFrameAtTime(iSrcInfo.getPath());
                if (bitmap != null) {
                    String imageName = iSrcInfo.getFileName();
                    // The extension is stripped only when the dot is not the first character:
                    // "clip.mp4" gives "clip.jpg", a name with no dot (index -1) is kept whole,
                    // and ".x" becomes ".x.jpg".
                    int nameLen = StringUtils.lastIndexOf(imageName, ".");
                    if (nameLen > 0) imageName = StringUtils.substring(imageName, 0, nameLen);
                    String filename = DataManager.getActVideoThumbFileName(imageName + ".jpg");
                    File imagefile = new File(filename);
                    // An existing file of that name is kept as it is, but its path is still
                    // recorded as the thumbnail.
                    if (!imagefile.exists()) VideoThumb.saveBitmap(filename, bitmap);
                    iSrcInfo.setThumbnailImagePath(filename);
                    iSrcInfo.setHasthumbnail(1);
                }
            } else {
                makeThumbnail(iSrcInfo);
            }
        } else {
            if (iSrcInfo.getIsVideo() == 1) {
                //make thumbnail image
                String imageVideoName = iSrcInfo.getFileName();
                int nameVideoLen = StringUtils.lastIndexOf(imageVideoName, ".");
                if (nameVideoLen > 0) imageVideoName = StringUtils.substring(imageVideoName, 0, nameVideoLen);
                String thumbStr = DataManager.getActVideoThumbFileName(imageVideoName + ".jpg");
                File thumbFile = new File(thumbStr);
                // The order of sources is the cached file in the video-thumb folder, then the
                // media-store thumbnail (copied into that folder), then a frame grabbed from the
                // video itself.
                if (!thumbFile.exists()) {
                    String path = getThumbPathFromVideoPath(iSrcInfo.getPath());
                    // The returned path is checked on disk because getThumbPathFromMediaStore
                    // returns its target path even when the copy failed.
                    if (path != null && checkFileExist(path)) {
                        iSrcInfo.setThumbnailImagePath(path);
                        iSrcInfo.setHasthumbnail(1);
                        iSrcInfo.setThumbDownloadStatus(1);
                    }

                    // A value of 0 here means the media-store step did not yield a file that
                    // exists, so a frame is grabbed from the video as a last resort.
                    if (iSrcInfo.getHasthumbnail() == 0) {
                        Bitmap bitmap = VideoThumb.getFrameAtTime(iSrcInfo.getPath());
                        if (bitmap != null) {
                            String imageName = iSrcInfo.getFileName();
                            int nameLen = StringUtils.lastIndexOf(imageName, ".");
                            if (nameLen > 0) imageName = StringUtils.substring(imageName, 0, nameLen);
                            String filename = DataManager.getActVideoThumbFileName(imageName + ".jpg");
                            File imagefile = new File(filename);
                            if (!imagefile.exists()) VideoThumb.saveBitmap(filename, bitmap);
                            iSrcInfo.setThumbnailImagePath(filename);
                            iSrcInfo.setHasthumbnail(1);
                            iSrcInfo.setThumbDownloadStatus(1);
                        }
                    }
                } else {
                    iSrcInfo.setThumbnailImagePath(thumbStr);
                    iSrcInfo.setHasthumbnail(1);
                    iSrcInfo.setThumbDownloadStatus(1);
                }
                // In this branch every video is marked HD downloaded, whether or not a thumbnail
                // was found.
                iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
            } else {
                // Photos are cached under their full file name including the extension, while
                // video thumbnails drop it and add ".jpg".
                String thumbStr = DataManager.getActCompFileName(iSrcInfo.getFileName());
                File thumbFile = new File(thumbStr);
                if (!thumbFile.exists()) {
                    String path = getThumbPathFromImagePath(iSrcInfo.getPath());
                    // A media-store result counts only if the file exists, since the copy inside
                    // getThumbPathFromMediaStore may have failed after the path was chosen.
                    if (path != null && checkFileExist(path)) {
                        iSrcInfo.setThumbnailImagePath(path);
                        iSrcInfo.setHasthumbnail(1);
                        iSrcInfo.setThumbDownloadStatus(1);
                        iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                    }
                    if (iSrcInfo.getHasthumbnail() == 0) {
                        CompressPhoto compressPhoto = new CompressPhoto();
                        // This is the same path as thumbStr; it is checked again because the
                        // media-store step above may have just written a file there.
                        String compressImagePath = DataManager.getActCompFileName(iSrcInfo.getFileName());
                        File compressimagefile = new File(compressImagePath);
                        if (compressimagefile.exists()) {
                            //already compressed once
                            addOriForImage(iSrcInfo, compressImagePath);
                            iSrcInfo.setThumbnailImagePath(compressImagePath);
                            iSrcInfo.setHasthumbnail(1);
                            iSrcInfo.setThumbDownloadStatus(1);
                            iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                        } else {
                            boolean result = false;
                            try {
                                // An exception from compression is printed and result stays false,
                                // so the image is left with no thumbnail and no status changes.
                                result = compressPhoto.creatCompressImage(iSrcInfo.getPath(), compressImagePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (result) {
                                addOriForImage(iSrcInfo, compressImagePath);
                                iSrcInfo.setThumbnailImagePath(compressImagePath);
                                iSrcInfo.setHasthumbnail(1);
                                iSrcInfo.setThumbDownloadStatus(1);
                                iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                            }
                        }

                    }
                } else {
                    //already compressed once, reuse the comp file
                    addOriForImage(iSrcInfo, thumbStr);
                    iSrcInfo.setThumbnailImagePath(thumbStr);
                    iSrcInfo.setHasthumbnail(1);
                    iSrcInfo.setThumbDownloadStatus(1);
                    iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                }
            }
        }

        // Set after the thumbnail branches, so it replaces any earlier source type;
        // appendLocalImageListInfo may then change it to auto-share after the insert.
        iSrcInfo.setImageSourceType(ImageInfo.SOURCETYPELOCAL);
        iSrcInfo.setPhoneHid(StatusManager.getInstance().getHwId());

        // Runs for every item, but the write happens only when a thumbnail path exists and the
        // orientation is known.
        appendOriInfoToThumbnailHeader(iSrcInfo.getThumbnailImagePath(), iSrcInfo.getOrientNum());

        return takeTime;
    }

    /**
     * Stores the orientation in degrees as a decimal string in the thumbnail's EXIF white-balance
     * tag and saves the file in place; 90 is written as "90". An empty path or NORIENT skips the
     * write, and I/O errors are printed and ignored.
     */
    public static void appendOriInfoToThumbnailHeader(String thumbnailImagePath, int orientNum) {
        if (!StringUtils.isEmpty(thumbnailImagePath) && orientNum != ImageInfo.NORIENT) {
            try {
                ExifInterface exi = new ExifInterface(thumbnailImagePath);
                exi.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "" + orientNum);
                exi.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The path is set only while it is empty, taken from the parent folder of the first scanned
     * image; later scans never change it.
     */
    private void updateDCIMPath(ImageInfo imageInfo) {
        StatusManager smanager = StatusManager.getInstance();
        if (StringUtils.isEmpty(smanager.getLocalDCIMPath())) {
            smanager.setLocalDCIMPath(Utils.getParentPath(imageInfo.getPath()));
        }
    }

    /**
     * Diffs the images from DebugSDCardScan against the stored demo-type records, using the same
     * remove-then-add pass as the shared-file path.
     */
    private void debugImageInfoUpdate() {
        DebugSDCardScan sdcardScan = DebugSDCardScan.getInstance();
        ArrayList<ImageInfo> imageSrcs = sdcardScan.getImages();
        if (imageSrcs.size() > 0) {
            ArrayList<ImageInfo> imageDBs = FamilyCloudDBHelper.getDatabaseHelper().getLocalImageList(null, ImageInfo.SOURCETYPEDEMO);
            compareAndUpdateDB(imageSrcs, imageDBs);
        }
    }

    /**
     * Counts cached files whose text after the last dot, upper-cased, is a known image extension:
     * "a.Jpg" counts, while "a.webp" and names with no dot do not. It uses the same filter as
     * makeImageInfosFromCacheFiles, so the count matches the number of infos that would be built.
     */
    private int getObrenorListCount(List<SeafCachedFile> listcacheFiles) {
        int count = 0;
        for (SeafCachedFile cacheFile : listcacheFiles) {
            String fext = StringUtils.substringAfterLast(cacheFile.getFileAbsolutePath(), ".");
            if (StringUtils.isNotEmpty(fext)) {
                fext = StringUtils.upperCase(fext);
                if (getExtens().contains(fext)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses the image count as a cheap change test before the full diff. An unchanged count skips
     * the diff and adjusts the intervals: with the screen on it caps them at the 30 s level, and
     * with the screen off it slows one step. A changed count stores the new count, runs the diff
     * and resets the intervals to the 30 s level.
     */
    private void obrenorSharedImageUpdateEx() {
        DataManager dmger = mainActivity.getDataManager();
        if (dmger != null) {
            List<SeafCachedFile> listcacheFiles = dmger.getCachedFiles();

            int count = getObrenorListCount(listcacheFiles);
            if (count == mLastObrenorFileCount) {
                if (StatusManager.getInstance().isScreenFlag()) changeInterval(2);
                else changeInterval(0);
            } else {
                mLastObrenorFileCount = count;
                obrenorSharedImageUpdate();
                changeInterval(1);
            }
        }
    }
    /**
     * Type 0 slows down one step at a time: below 30000 ms it goes to 30000, from 30000 up to
     * 59999 it goes to 60000, and at 60000 or more it is left alone. Type 1 always sets 30000, and
     * type 2 brings any value of 60000 or more back to 30000. For example, starting from 10000,
     * two idle screen-off polls give 30000 and then 60000.
     */
    private void changeInterval(int type) {
        StatusManager stManger = StatusManager.getInstance();
        if (type == 0) {
            //slow down step by step, up to 60s
            if (StatusManager.speedVSpower<60000) {
                if (StatusManager.speedVSpower< 30000) changeTime(stManger, 30000L);
                else changeTime(stManger, 60000L);
            }
        } else if (1 == type) {
            changeTime(stManger, 30000L);
        } else if (2 == type) {
            //max speed up check
            if (StatusManager.speedVSpower >= 60000) changeTime(stManger, 30000L);
        }
    }
    /**
     * Writes four static intervals at once: speedVSpower and localMediaDelay get the given value,
     * while the type-1 poll and local-image intervals get half of it, so 30000 ms gives 15000 ms
     * polls. The new values take effect on each loop's next sleep.
     */
    private void changeTime(StatusManager stManger, Long intervalTime) {
        StatusManager.speedVSpower = intervalTime;
        StatusManager.obrenorUpdateInterval = intervalTime/2;
        StatusManager.localImageInterval = intervalTime/2;
        StatusManager.localMediaDelay = intervalTime;
    }
    /**
     * Turns the cached image files into infos and diffs them against the records stored for this
     * hostName under the shared-file source type. An empty cache, or one with no image files,
     * skips the diff, so the stored records are kept rather than removed.
     */
    public void obrenorSharedImageUpdate() {
        DataManager dmger = mainActivity.getDataManager();
        if (dmger != null) {
            List<SeafCachedFile> listcacheFiles = dmger.getCachedFiles();
            if (listcacheFiles.size()>0) {
                ArrayList<ImageInfo> imageSrcs = makeImageInfosFromCacheFiles(listcacheFiles);
                if (imageSrcs.size() > 0) {
                    FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
                    ArrayList<ImageInfo> imageDBs = dbHelper.getLocalImageList(hostName, ImageInfo.SOURCETYPESEAFILE);
                    compareAndUpdateDB(imageSrcs, imageDBs);
                }
            }
        }
    }
    // For local file thumbnail
    static String getVideoThumbnailPathForLocalFile(Uri thumbUri, ContentResolver contentResolver, long fileId) {

        // Queries the video thumbnails table at thumbUri for the MINI_KIND row of the given video
        // id and returns its file path from the first row. It returns null when there is no row or
        // any exception occurs, and the cursor is always closed in finally. The id is put into the
        // selection as a plain number.
        String thumbnailPath = null;
        Cursor thumbCursor = null;

        try {
            String[] columnsReturn = new String[] { MediaStore.Video.Thumbnails.DATA };
            String whereimageId = MediaStore.Video.Thumbnails.KIND + " = " + MediaStore.Video.Thumbnails.MINI_KIND + " AND "
                    + MediaStore.Video.Thumbnails.VIDEO_ID + " = " + fileId;

            thumbCursor = contentResolver.query(thumbUri, columnsReturn,
                    whereimageId, null, null);

            if (thumbCursor != null) {
                int count = thumbCursor.getCount();
                if (count > 0 && thumbCursor.moveToFirst()) {
                    int dataIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
                    thumbnailPath = thumbCursor.getString(dataIndex);
                }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }

        return thumbnailPath;
    }

    // For local file thumbnail
    static String getThumbnailPathForLocalFile(Uri thumbUri, ContentResolver contentResolver, long fileId) {

        // Image counterpart of the video lookup above: returns the file path of the MINI_KIND
        // thumbnail row for this image id at thumbUri, or null.
        String thumbnailPath = null;
        Cursor thumbCursor = null;

        try {
            String[] columnsReturn = new String[] { MediaStore.Images.Thumbnails.DATA };
            String whereimageId = MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND + " AND "
                    + MediaStore.Images.Thumbnails.IMAGE_ID + " = " + fileId;

            thumbCursor = contentResolver.query(thumbUri, columnsReturn,
                    whereimageId, null, null);

            if (thumbCursor != null) {
                int count = thumbCursor.getCount();
                if (count > 0 && thumbCursor.moveToFirst()) {
                    int dataIndex = thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                    thumbnailPath = thumbCursor.getString(dataIndex);
                }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            if (thumbCursor != null) {
                thumbCursor.close();
            }
        }

        return thumbnailPath;
    }

    /**
     * Tries the external thumbnails table first and falls back to the internal one only when the
     * first gives no path.
     */
    static String getThumbnailPathForLocalFile(ContentResolver contentResolver, long fileId) {

        String thumbPath = getThumbnailPathForLocalFile(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, contentResolver, fileId);

        if (thumbPath == null) {
            thumbPath = getThumbnailPathForLocalFile(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, contentResolver, fileId);
        }

        return thumbPath;
    }

    /**
     * Video version of the external-then-internal thumbnail lookup.
     */
    static String getVideoThumbnailPathForLocalFile(ContentResolver contentResolver, long fileId) {

        String thumbPath = getVideoThumbnailPathForLocalFile(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, contentResolver, fileId);

        if (thumbPath == null) {
            thumbPath = getVideoThumbnailPathForLocalFile(MediaStore.Video.Thumbnails.INTERNAL_CONTENT_URI, contentResolver, fileId);
        }

        return thumbPath;
    }

    /**
     * Finds the media-store _ID of a video by exact match on its DATA path, trying external
     * storage first and internal second. It returns 0 when neither matches or a query fails, and
     * callers treat 0 as not found.
     */
    private long getVideoFileIDFromMediaStore(String filePath) {
        long id = 0;
        Cursor cursor = null;
        try {
            cursor = mainActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA+"=? ",
                    new String[] {filePath}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The second query runs only when the first gave no id; reusing the cursor variable works
        // because the finally block above already closed it.
        if (id==0) {
            try {
                cursor = mainActivity.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA+"=? ",
                        new String[] {filePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                }
            } catch ( Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;

    }

    /**
     * Image version of the path-to-id lookup: an exact DATA match on external storage, then
     * internal, with 0 meaning not found.
     */
    private long getFileIDFromMediaStore(String filePath) {
        long id = 0;
        Cursor cursor = null;
        try {
            cursor = mainActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA+"=? ",
                    new String[] {filePath}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                }
            }
        } catch ( Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (id==0) {
            try {
                cursor = mainActivity.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA+"=? ",
                        new String[] {filePath}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                }
            } catch ( Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;

    }

    /**
     * When the media store already holds a thumbnail file, it is copied to the app's own name for
     * it (thumb folder in storage-box mode, compressed folder otherwise). When it holds none, the
     * store is asked to build a MINI_KIND bitmap, which is written as a JPEG at quality 85 unless
     * that file already exists. Returns null when no bitmap is produced or the write fails.
     */
    private String getThumbPathFromMediaStore(long id, String filePath) {

        String thumbPath = null;
        thumbPath = getThumbnailPathForLocalFile(mainActivity.getContentResolver(), id);
        if (thumbPath == null) {
            Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(
                    mainActivity.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (bmp != null) {
                // The name is the text after the last '/', and a path with no '/' gives index -1
                // and so uses the whole string; the photo's own extension is kept.
                int index = filePath.lastIndexOf("/");
                String imageName = filePath.substring(index + 1);
                String thumbnailImagePath = null;
                if (StatusManager.getInstance().isStorageBox())
                    thumbnailImagePath = DataManager.getActThumbFileName(imageName);
                else
                    thumbnailImagePath = DataManager.getActCompFileName(imageName);
                File file = new File(thumbnailImagePath);
                if (file.exists()) {
                    thumbPath = thumbnailImagePath;
                } else {
                    // The stream is closed by try-with-resources, and on a write error thumbPath
                    // stays null so the caller falls back to its own thumbnail step.
                    try (OutputStream fOut = new FileOutputStream(file)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        thumbPath = thumbnailImagePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("SaveFile", "Get thumbnail from system error, will do thumbnail in original code");
                    }
                }
            }
        } else {
            int index = filePath.lastIndexOf("/");
            String imageName = filePath.substring(index + 1);
            String thumbnailImagePath = null;
            if (StatusManager.getInstance().isStorageBox())
                thumbnailImagePath = DataManager.getActThumbFileName(imageName);
            else
                thumbnailImagePath = DataManager.getActCompFileName(imageName);
            File sourceFile = new File(thumbPath);
            File targetFile = new File(thumbnailImagePath);
            try {
                Utils.copyFile(sourceFile, targetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The target path is returned even when the copy threw, so callers have to check that
            // the file exists.
            thumbPath = thumbnailImagePath;
        }
        return thumbPath;

    }

    /**
     * Video version of the media-store thumbnail step; the cached name drops the video extension
     * and adds ".jpg", so "VID_1.mp4" becomes "VID_1.jpg", and a new bitmap is again written as a
     * JPEG at quality 85.
     */
    private String getVideoThumbPathFromMediaStore(long id, String filePath) {
        String thumbPath = null;
        thumbPath = getVideoThumbnailPathForLocalFile(mainActivity.getContentResolver(), id);
        if (thumbPath == null) {
            Bitmap bmp = MediaStore.Video.Thumbnails.getThumbnail(
                    mainActivity.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (bmp != null) {
                int index = filePath.lastIndexOf("/");
                String imageName = filePath.substring(index + 1);
                int nameLen = StringUtils.lastIndexOf(imageName, ".");
                if (nameLen > 0) imageName = StringUtils.substring(imageName, 0, nameLen);
                String thumbnailImagePath = DataManager.getActVideoThumbFileName(imageName + ".jpg");
                File file = new File(thumbnailImagePath);
                if (file.exists()) {
                    thumbPath = thumbnailImagePath;
                } else {
                    try (OutputStream fOut = new FileOutputStream(file)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                        fOut.flush();
                        thumbPath = thumbnailImagePath;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("SaveFile", "Get thumbnail from system error, will do thumbnail in original code");
                    }
                }
            }
        } else {
            int index = filePath.lastIndexOf("/");
            String imageName = filePath.substring(index + 1);
            int nameLen = StringUtils.lastIndexOf(imageName, ".");
            if (nameLen > 0) imageName = StringUtils.substring(imageName, 0, nameLen);
            String thumbnailImagePath = DataManager.getActVideoThumbFileName(imageName + ".jpg");
            File sourceFile = new File(thumbPath);
            File targetFile = new File(thumbnailImagePath);
            try {
                Utils.copyFile(sourceFile, targetFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            thumbPath = thumbnailImagePath;
        }
        return thumbPath;
    }

    /**
     * Looks the photo up in the media store by path. An unknown file is first registered with
     * insertImage, its id is parsed from the returned URI and the thumbnail is then fetched. A
     * missing file, or an insert that returns no URI (making Uri.parse throw a
     * NullPointerException), is logged and null is returned.
     */
    public String getThumbPathFromImagePath(String filePath) {
        String thumbPath = null;
        long id = 0;
        id = getFileIDFromMediaStore(filePath);
        if (id != 0) {
            thumbPath = getThumbPathFromMediaStore(id, filePath);
        } else {
            try {
                String uriString = MediaStore.Images.Media.insertImage(mainActivity.getContentResolver(),
                        filePath, null, null);
                Uri uri = Uri.parse(uriString);
                id = ContentUris.parseId(uri);
                thumbPath = getThumbPathFromMediaStore(id, filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("GetThumb", "File not exist" + filePath);
            } catch (NullPointerException e1) {
                e1.printStackTrace();
                Log.e("GetThumb", "Can't insert file " + filePath);
            }
        }
        return thumbPath;
    }

    /**
     * Unlike photos, a video that the media store does not know is not registered, so the result
     * is null and the caller moves on to its own frame grab.
     */
    public String getThumbPathFromVideoPath(String filePath) {
        String thumbPath = null;
        long id = 0;
        id = getVideoFileIDFromMediaStore(filePath);
        if (id != 0) {
            thumbPath = getVideoThumbPathFromMediaStore(id, filePath);
        }
        return thumbPath;
    }

    /**
     * Works in two passes. The first deletes stored records whose path is missing from the scan,
     * so files removed from the source drop out of the database. The second walks the scan from
     * last to first and saves each item whose path is not yet stored, filling in its missing
     * details. Additions are counted per source type, and each count, when above zero, triggers
     * its own notice. The path matching compares every scanned item with every record.
     */
    private void compareAndUpdateDB(ArrayList<ImageInfo> imageSrcs, ArrayList<ImageInfo> imageDBs) {
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();

        if (imageDBs.size() > 0) {
            if (!this.isFounded) this.isFounded = true;
            ArrayList<Integer> reList = new ArrayList<Integer>();
            for (int i = 0; i < imageDBs.size(); i++) {
                ImageInfo iDBInfo = imageDBs.get(i);
                boolean needRemove = true;
                for (ImageInfo iSrcInfo : imageSrcs) {
                    if (StringUtils.equals(iDBInfo.getPath(), iSrcInfo.getPath())) {
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    dbHelper.removeLocalImage(iDBInfo);
                    // Indices are gathered first and removed from the highest down so the earlier
                    // indices stay valid; with hits at 1 and 3, index 3 is removed before index 1.
                    reList.add(new Integer(i));
                }
            }
            for (int i = reList.size() - 1; i >= 0; i--) {
                imageDBs.remove(reList.get(i).intValue());
            }
        }

        if (imageSrcs.size() > 0) {
            int addNewImageNum = 0;
            int addNewObrenorImageNum = 0;
            int addReviewDebugImageNum = 0;
            StatusManager statusInstance = StatusManager.getInstance();
            ArrayList<String> newLocalImagesList = new ArrayList<String>();

            // Starting the iterator at size() and stepping back with previous() handles the scan
            // list in reverse order.
            ListIterator<ImageInfo> iterator = imageSrcs.listIterator(imageSrcs.size());
            while (iterator.hasPrevious()) {
                ImageInfo iSrcInfo = iterator.previous();
                // Checked before each item against the count of local additions so far: with only
                // local items, it sleeps before the 30th, 60th and later items. While the count
                // stays at 29, for example while other source types are added, it sleeps before
                // every item.
                if (addNewImageNum % 30 == 29) {
                    try {
                        Thread.sleep(StatusManager.addNewImageInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                boolean needAdd = true;
                for (ImageInfo info : imageDBs) {
                    if (StringUtils.equals(info.getPath(), iSrcInfo.getPath())) {
                        needAdd = false;
                        break;
                    }
                }
                if (needAdd) {
                    if (StringUtils.isEmpty(iSrcInfo.getDataTimeString()))
                        addDataTimeForImage(iSrcInfo);
                    if (ImageInfo.NORIENT == iSrcInfo.getOrientNum())
                        addOriForImage(iSrcInfo);
                    if (StringUtils.isEmpty(iSrcInfo.getFileName()))
                        addFileNameForImage(iSrcInfo);
                    // A thumbnail is generated only when none is set yet; entries from the
                    // cached-file list arrive with only path, host and source type, so they always
                    // get one.
                    if (StringUtils.isEmpty(iSrcInfo.getThumbnailImagePath()))
                        makeThumbnail(iSrcInfo);
                    dbHelper.saveLocalImage(iSrcInfo);
                    if (ImageInfo.SOURCETYPESEAFILE == iSrcInfo.getImageSourceType()) {
                        //this is obrenor
                        addNewObrenorImageNum++;
                        // Shared files whose name starts with this phone's hardware id are taken
                        // to be its own uploads and are not counted as new.
                        if (StringUtils.startsWith(iSrcInfo.getFileName(), statusInstance.getHwId())) {
                            addNewObrenorImageNum--; //self image, so -1
                        }
                    } else if (ImageInfo.SOURCETYPEDEMO == iSrcInfo.getImageSourceType()) {
                        addReviewDebugImageNum++;
                    } else {
                        if (!this.isFounded) this.isFounded = true;
                        addNewImageNum++;
                        // The source type is changed after saveLocalImage has run, so the
                        // increment list gets the auto-share type while the record saved by this
                        // call keeps the earlier type.
                        if (statusInstance.isStartAutoSharePhotos()) {
                            newLocalImagesList.add(iSrcInfo.getPath());
                            iSrcInfo.setImageSourceType(ImageInfo.SOURCETYPEAUTOSHARE);
                        }
                        statusInstance.addItemIntoIncrementImageList(iSrcInfo);
                    }
                    try {
                        // Pauses after every added item to spread out the database and file work.
                        Thread.sleep(StatusManager.addNewImageIntervalBetweenEachOne);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (addNewImageNum > 0) {
                // With auto-share on, one UploadImageService thread gets all new paths with a
                // single share time. Otherwise the activity's monitor handler gets a message with
                // the count in arg2. sendLocalNewToJS runs once more after either branch.
                if (statusInstance.isStartAutoSharePhotos()) {
                    String shareTime = String.valueOf((new Date()).getTime());
                    new Thread(new UploadImageService(newLocalImagesList, shareTime, mainActivity)).start();
                } else {
                    mainActivity.sendLocalNewToJS();
                    Message m = new Message();
                    m.what = 4663;
                    m.arg1 = 0;
                    m.arg2 = addNewImageNum;
                    FamilyActivity.monitorHandle.sendMessage(m);
                }
                mainActivity.sendLocalNewToJS();
            }
            // The count here already excludes this phone's own files and goes to the monitor
            // handler in arg2.
            if (addNewObrenorImageNum > 0) {
                Message m = new Message();
                m.what = 4665;
                m.arg1 = 0;
                m.arg2 = addNewObrenorImageNum;
                FamilyActivity.monitorHandle.sendMessage(m);
            }
            // Demo-source additions from the debug path are reported the same way with their own
            // message code.
            if (addReviewDebugImageNum > 0) {
                Message m = new Message();
                m.what = 4672;
                m.arg1 = 0;
                m.arg2 = addReviewDebugImageNum;
                FamilyActivity.monitorHandle.sendMessage(m);
            }
        }
    }

    private boolean getThumbnailFile(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Builds the list on the first call and returns the same list afterwards; the names are upper
     * case to match callers that upper-case the extension.
     */
    public static LinkedList<String> getExtens() {
        if (extens == null) {
            extens = new LinkedList<String>();
            extens.add("JPEG");
            extens.add("JPG");
            extens.add("PNG");
            extens.add("GIF");
            extens.add("BMP");
        }
        return extens;
    }

    /**
     * Keeps only files with a known image extension and fills in just the path, this instance's
     * hostName and the shared-file source type; compareAndUpdateDB fills in the rest for items it
     * saves.
     */
    private ArrayList<ImageInfo> makeImageInfosFromCacheFiles(List<SeafCachedFile> listcacheFiles) {
        ArrayList<ImageInfo> imageSrcs = new ArrayList<ImageInfo>();
        for (SeafCachedFile cacheFile : listcacheFiles) {
            String fext = StringUtils.substringAfterLast(cacheFile.getFileAbsolutePath(), ".");
            if (StringUtils.isNotEmpty(fext)) {
                fext = StringUtils.upperCase(fext);
                if (getExtens().contains(fext)) {
                    ImageInfo iInfo = new ImageInfo();
                    iInfo.setPath(cacheFile.getFileAbsolutePath());
                    iInfo.setHostName(hostName);
                    iInfo.setImageSourceType(ImageInfo.SOURCETYPESEAFILE); //0-self, 1-obrenor
                    imageSrcs.add(iInfo);
                }
            }
        }
        return imageSrcs;
    }

    /**
     * Takes the name from the full path through Utils.fileNameFromPath; it runs only when the file
     * name is empty.
     */
    private void addFileNameForImage(ImageInfo iSrcInfo) {
        String path = iSrcInfo.getPath();
        iSrcInfo.setFileName(Utils.fileNameFromPath(path));
    }

    /**
     * Reads the EXIF data of the given file, usually the compressed copy, and passes any GPS
     * position to getCompleteAddressString. The info's orientation is left unchanged.
     */
    private void addOriForImage(ImageInfo iSrcInfo, String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            float[] location = new float[2];
            if (exifInterface.getLatLong(location)) {
                getCompleteAddressString(location[0], location[1], iSrcInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the EXIF orientation to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180, ROTATE_270
     * gives 270 and NORMAL gives 0. Undefined, mirrored or missing tags stay NORIENT, as does a
     * failed read. Any NORIENT result falls back to Thumbnail.getRotationDegree on the original
     * file before it is stored.
     */
    private void addOriForImage(ImageInfo iSrcInfo) {
        String path = iSrcInfo.getPath();
        int orientation = ImageInfo.NORIENT;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (tag == ExifInterface.ORIENTATION_UNDEFINED){
                orientation = ImageInfo.NORIENT;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_90){
                orientation = 90;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_180) {
                orientation = 180;
            } else if (tag == ExifInterface.ORIENTATION_ROTATE_270) {
                orientation = 270;
            } else if (tag == ExifInterface.ORIENTATION_NORMAL) {
                orientation = 0;
            } else {
                orientation = ImageInfo.NORIENT;
            }

            float[] location = new float[2];
            if (exifInterface.getLatLong(location)) {
                getCompleteAddressString(location[0], location[1], iSrcInfo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (orientation == ImageInfo.NORIENT) {
            orientation = Thumbnail.getRotationDegree(path);
        }

        iSrcInfo.setOrientNum(orientation);
    }

    public static void getCompleteAddressString(double latitude, double longitude, ImageInfo iSrcInfo)
    {
    }

    /**
     * For a video, it first asks the media store for DATE_TAKEN by matching the title to the file
     * name without its extension, and a non-zero value is used directly. Otherwise it tries the
     * EXIF date, then the file's last-modified time, then the current time. The chosen time is
     * stored as a yyyyMMddkkmmss string. It returns the chosen time, which is never null on any
     * path that reaches the end.
     */
    private Date addDataTimeForImage(ImageInfo iSrcInfo) {
        String path = iSrcInfo.getPath();

        String datetime = null;
        Date takeTime = null;
        if (iSrcInfo.getIsVideo()==1) {
            long dateTaken = 0;
            Cursor cursor = null;
            try {
                ContentResolver resolver = this.mainActivity.getContentResolver();
                String imgPath = path;
                String selection = "title = ?";
                // A path with no dot makes substring throw; that exception, a null cursor and a
                // missing column all land in the catch, so the EXIF date is tried next.
                String[] selectionArgs = new String[] {imgPath.substring(imgPath.lastIndexOf("/") + 1, imgPath.lastIndexOf("."))};
                cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor.moveToNext()) {
                    dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN));
                }
                // Only a non-zero DATE_TAKEN returns early; zero, no match or a failed query fall
                // through to the EXIF step.
                if (dateTaken != 0) {
                    datetime = DateFormat.format("yyyyMMddkkmmss", new Date(dateTaken)).toString();
                    iSrcInfo.setDataTimeString(datetime);
                    return new Date(dateTaken);
                }
            } catch ( Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        try {
            ExifInterface exifInterface = new ExifInterface(path);
            String truthDateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if(StringUtils.isNotEmpty(truthDateTime)){
                // Dashes and slashes become colons so that dates written as yyyy-MM-dd or
                // yyyy/MM/dd also parse with the EXIF yyyy:MM:dd pattern; a parse failure leaves
                // datetime null.
                truthDateTime = StringUtils.replace(truthDateTime, "-", ":");
                truthDateTime = StringUtils.replace(truthDateTime, "/", ":");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date imageDate = dateFormat.parse(truthDateTime);

                datetime = DateFormat.format("yyyyMMddkkmmss", imageDate).toString();
                takeTime = imageDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(datetime)) {
            File imageFile = new File(path);
            // A missing path, or one that is not a regular file, gets the current time so that
            // every item still has a date.
            if (imageFile.isFile()) {
                datetime = DateFormat.format("yyyyMMddkkmmss", new Date(imageFile.lastModified())).toString();
                takeTime = new Date(imageFile.lastModified());
            } else {
                datetime = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                takeTime = new Date();
            }
        }
        iSrcInfo.setDataTimeString(datetime);
        return takeTime;
    }

    /**
     * Writes a thumbnail named after the file with its extension replaced by ".jpg" into the thumb
     * folder. When creation returns false, nothing is set. When it throws, the original image path
     * itself becomes the thumbnail and it is still marked as having one.
     */
    private void makeThumbnail(ImageInfo iSrcInfo) {
        String imageName = iSrcInfo.getFileName();
        int nameLen = StringUtils.lastIndexOf(imageName, ".");
        if (nameLen > 0) imageName = StringUtils.substring(imageName, 0, nameLen);
        String thumbnailImagePath = DataManager.getActThumbFileName(imageName + ".jpg");
        Thumbnail thumnail = new Thumbnail();
        try {
            if (thumnail.creatFloatThumbnailImage(iSrcInfo.getPath(), thumbnailImagePath)) {
                iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
                iSrcInfo.setHasthumbnail(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            iSrcInfo.setThumbnailImagePath(iSrcInfo.getPath());
            iSrcInfo.setHasthumbnail(1);
        }
    }

    /**
     * Runs only when a JS callback name is set. Any pending new-photo notice is sent through the
     * butler monitor and then cleared, so each notice goes out once.
     */
    private void checkObrenorNSArray() {
        if (StringUtils.isNotEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK)) {
            LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
            if (butlerMonitor.getNewPhotoNS()!=null && butlerMonitor.getNewPhotoNS()!=null) {
                butlerMonitor.sendNotiOnly(this.mainActivity.getApplicationContext(), this.mainActivity, butlerMonitor.getNewPhotoNS());
                butlerMonitor.setNewPhotoNS(null);
            }
        }
    }

    private boolean validCheck(ImageInfo iSrcInfo) {
        Pattern pattern = Pattern.compile("^d{10,13}");
        String fileName = iSrcInfo.getFileName();
        String tempStr = StringUtils.substring(fileName, StringUtils.indexOf(fileName, "_"));
        tempStr = StringUtils.substring(tempStr, 0, StringUtils.indexOf(tempStr, "_"));
        Matcher matcher = pattern.matcher(tempStr);
        return matcher.find();
    }

    /**
     * Same as checkObrenorNSArray but for the pending unshared-photo notice; loop 0 calls it on
     * every turn once images are found.
     */
    private void checkLocalNSArray() {
        if (StringUtils.isNotEmpty(ActNativeCallJSService.LOCALPHOTOSCALLBACK)) {
            LocalButlerMonitor butlerMonitor = LocalButlerMonitor.getInstance();
            if (butlerMonitor.getUnsharedNS()!=null && butlerMonitor.getUnsharedNS()!=null) {
                butlerMonitor.sendNotiOnly(this.mainActivity.getApplicationContext(), this.mainActivity, butlerMonitor.getUnsharedNS());
                butlerMonitor.setUnsharedNS(null);
            }
        }
    }

    /**
     * The trigger count is reset before the callback is sent, so any positive count, whatever its
     * size, gives one callback per check.
     */
    private void checkNSToJS() {
        StatusManager statusManager = StatusManager.getInstance();
        if (statusManager.getLocalImagerTriggerNum() > 0) {
            statusManager.setLocalImagerTriggerNum(0);
            ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
        }
    }

    private boolean checkFileExist(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

    @Override
    public void run() {
        while(true) {
            if (runType == 0) {
                try {
                    // In this mode the media store is read only until a scan finds images; after
                    // that each turn only forwards notices and sleeps.
                    if (!isFounded) {
                        localImageInfoUpdate();
                    }

                    if (isFounded == true) {
                        // Set on every turn once images have been found.
                        MediaStoreScan.runLoop = 200;
                        checkLocalNSArray();
                        if (isbForceStop()) {
                            android.util.Log.v(D_TAG, "current thread is set to stopped 444");
                            setHasStopped(true);
                            break;
                        }
                        // The long sleep uses speedVSpower, which changeTime moves between 30 and
                        // 60 s as type-1 polling changes it.
                        Thread.sleep(StatusManager.speedVSpower);
                    } else {
                        if (isbForceStop()) {
                            android.util.Log.v(D_TAG, "current thread is set to stopped 555");
                            setHasStopped(true);
                            break;
                        }
                        Thread.sleep(StatusManager.localImageInterval);
                    }
                } catch (InterruptedException e) {
                    android.util.Log.w(D_TAG, "local image manager is interruptted!");
                    if (isbForceStop()) {
                        android.util.Log.w(D_TAG, "current thread is set to stopped 666");
                        setHasStopped(true);
                        break;
                    }
                    // An interrupt without a stop request clears isFounded, so the next turn reads
                    // the media store again; in this mode an interrupt is how a fresh load is
                    // forced.
                    isFounded = false;
                }
            } else if (runType == 1) {
                // With the screen off it sleeps first and then polls, and interrupts are ignored.
                // With the screen on it polls first and then sleeps, and an interrupt ends the
                // thread without setting hasStopped.
                if (!StatusManager.getInstance().isScreenFlag()) {
                    try {
                        Thread.sleep(StatusManager.localImageScreenOFFInterval);
                        obrenorSharedImageUpdateEx();
                        checkObrenorNSArray();
                    } catch (InterruptedException e) {

                    }
                } else {
                    obrenorSharedImageUpdateEx();
                    checkObrenorNSArray();
                    try {
                        Thread.sleep(StatusManager.obrenorUpdateInterval);
                    } catch (InterruptedException e) {
                        //interrupted while the screen is on: stop this thread
                        break;
                    }
                }
            } else if (runType == 3) {
                //just check the messages need to be callbacked to JS
                checkNSToJS();
                try {
                    Thread.sleep(StatusManager.sendLocalNewToJSInterval);
                } catch (InterruptedException e) {

                }
            }
        }
    }

    /**
     * Asks the scan singleton to clear and rebuild its image list. isFounded is left as it is, so
     * loop 0 picks up the new list only after an interrupt clears it.
     */
    public void triggerRescanImages() {
        MediaStoreScan sdcardScan = MediaStoreScan.getInstance(mainActivity.getContentResolver(), mainActivity);
        sdcardScan.clearImagesAndRerun();
    }
}
