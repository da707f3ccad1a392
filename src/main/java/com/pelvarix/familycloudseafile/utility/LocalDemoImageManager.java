/*
 * Copies the demo photos bundled in the app's "photos" assets into a hidden demo folder on
 * external storage and records each copy as a demo-source image in the local FamilyCloud database.
 * run() calls domoImageInfoUpdate, which gets the database helper, copies each asset that has no
 * database row yet, stamps an EXIF capture date on it, and fills in date, orientation, name and
 * thumbnail or compressed copy through appendDemoImageInfo before inserting it. Once the loop
 * ends, the JavaScript side is told about new images. localImageInfoUpdate copies a random asset
 * subset with dates from the fixed dataStr table. makeImageList and compareAndUpdateDB work from
 * files found by the recursive getFiles scan or from database lists.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.SuppressLint;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.obrenor.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

@SuppressLint("SimpleDateFormat")
public class LocalDemoImageManager implements Runnable{
    private static final String DEBUGFILTER = "dev1 debug LocalDemoImageManager:";
    private static final String D_TAG = "dev2 debug LocalDemoImageManager:";
    /**
     * Built lazily by getExtens and shared by all instances; holds upper-case extensions, so
     * callers must upper-case a file's extension before calling contains.
     */
    private static LinkedList<String> extens = null;
    /**
     * Demo folder under external storage; its last segment starts with a dot. getFiles is handed
     * this path as its root, so that dot does not stop the scan.
     */
    final String mCardPath = Environment.getExternalStorageDirectory().getPath()+"/"+"FamilySnap"+"/"+".PelvarixDemo";
    public static ArrayList<String> origImages = new ArrayList<String>();
    
    int runType = 0;
    String hostName = null;
    FamilyActivity mainActivity = null;
    
    /**
     * Only mainActivity is read by the code here: it supplies the asset manager used by
     * getPackageList and moveToSDcard.
     */
    public LocalDemoImageManager(int type, String hName, FamilyActivity mainactivity){
        runType = type;
        hostName = hName;
        mainActivity = mainactivity;
    }

    /**
     * Returns null if the asset listing throws; domoImageInfoUpdate and localImageInfoUpdate both
     * stop early on null.
     */
    private String[] getPackageList() {
        String[] fileList = null;
        try {
            fileList = mainActivity.getResources().getAssets().list("photos");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileList;
    }
    
    /**
     * Copies one bundled asset to the given absolute path and, when dateString is non-empty,
     * writes it as the EXIF DateTime. Returns null in every case, and every caller ignores the
     * result.
     */
    private String moveToSDcard(String assetFileName, String SDFullFilePathAndName, String dateString) throws IOException {
        
        String packageName = null;
        final InputStream in = mainActivity.getResources().getAssets().open("photos/" + assetFileName);
        File f = new File(SDFullFilePathAndName);
        // Throws IOException when the parent folder does not exist; that reaches the caller, which
        // logs it and skips the file.
        f.createNewFile();
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
            int c;
            final byte[] bt = new byte[1024];
            // read returns -1 at end of stream, so the loop stops there. A zero-length read would
            // also end it.
            while ((c = in.read(bt)) > 0) {
                fOut.write(bt, 0, c);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The asset stream is closed even when opening the output file fails. A
            // FileNotFoundException from FileOutputStream is only logged, and the EXIF step below
            // still runs.
            in.close();
            if (fOut != null) {
                try {
                    fOut.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        // dateString must already be in "yyyy:MM:dd HH:mm:ss" form, as in dataStr and
        // dyDataStrList. compareAndUpdateDB passes null, so no EXIF tag is written there.
        if(StringUtils.isNotEmpty(dateString)){
            ExifInterface exifInterface = new ExifInterface(SDFullFilePathAndName);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateString);
            exifInterface.saveAttributes();
        }
        return packageName;
        
    }
    
    /**
     * Sixteen fixed capture times. localImageInfoUpdate picks one with j % 16, and the
     * three-argument addDataTimeForImage picks one with positionNum % 16. For example, index 5 is
     * "2013:07:05 06:06:06".
     */
    final private String[] dataStr = {
            "2012:07:05 06:06:06",
            "2012:07:15 06:06:06",
            "2012:08:05 06:06:06",
            "2012:09:05 06:06:06",
            
            
            "2013:07:01 06:06:06",
            "2013:07:05 06:06:06",
            "2013:07:10 06:06:06",
            "2013:07:15 06:06:06",
            "2013:07:20 06:06:06",
            
            "2013:08:05 06:06:06",
            "2013:08:10 06:06:06",
            "2013:08:15 06:06:06",
            "2013:08:21 06:06:06",
            
            "2013:09:01 06:06:06",
            "2013:09:05 06:06:06",
            "2013:09:10 06:06:06" 
    };
    
    /**
     * Filled by makeDemoDateList. Each call appends four more entries and never clears the list,
     * so a second call on the same instance leaves eight.
     */
    private ArrayList<String> dyDataStrList = new ArrayList<String>();
    
    // Demo photo dates: today, then 1, 4 and 11 days back
    private void makeDemoDateList(){
        Date dt = new Date();
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(dt);
        // Uses the EXIF DateTime layout, with colons in the date, so the strings can go straight
        // into ExifInterface.TAG_DATETIME.
        SimpleDateFormat matter1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        dyDataStrList.add(matter1.format(dt));
        cal.add(Calendar.DAY_OF_YEAR, -1);

        dyDataStrList.add(matter1.format(cal.getTime()));
        cal.add(Calendar.DAY_OF_YEAR, -3);
        
        dyDataStrList.add(matter1.format(cal.getTime()));
        cal.add(Calendar.DAY_OF_YEAR, -7);
        
        dyDataStrList.add(matter1.format(cal.getTime()));
    }
    
    /**
     * Runs on the thread that calls run(). The database helper must be available: the method gives
     * up silently after the retries below. The asset list must be non-null and at least one date
     * must exist.
     */
    public void domoImageInfoUpdate(){
        final int sourceType=ImageInfo.SOURCETYPEDEMO;
        Boolean haveNewDemo = false;
        
        FamilyCloudDBHelper dbHelper = null;
        
        // If the first lookup throws, the code waits 100 ms and tries again. An exception from
        // that second try is not caught and ends the method.
        try {
            dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        }catch(Exception e){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        }
        
        // A null helper gets one more attempt after 500 ms before the method returns without doing
        // anything.
        if (dbHelper == null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        }
        
        if(dbHelper == null){
            return;
        }
        
        final String[] fileList = getPackageList();
        if (fileList == null)
            return;
        
        makeDemoDateList();
        final int dyDtSize = dyDataStrList.size();
        if (dyDtSize <= 0) {
            return;
        }
        
        for (int i = 0; i < fileList.length; i++) {
            final String fileName = fileList[i];
            
            // The key is derived from the asset file name. An empty key means the file cannot be
            // matched to a row, so it is logged and skipped.
            String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(fileName);
            
            if(StringUtils.isNotEmpty(key)){
                FamilyCloudImage image = dbHelper.getImageByKey(key);
                
                // Only assets without a database row are copied, so running this again does not
                // duplicate demo images that were already stored.
                if(image == null){
                    final ImageInfo imInfo = new ImageInfo();
                    imInfo.setPath(getAbsFileName(fileName));
                    imInfo.setFileName(fileName);
                    imInfo.setImageSourceType(sourceType);
                    // Dates cycle by asset index. With four dates, asset 5 gets entry 5 % 4 = 1,
                    // which is yesterday. Asset 4 wraps back to today.
                    final String photoTime = dyDataStrList.get(i % dyDtSize);
                    try {
                        moveToSDcard(fileName,imInfo.getPath(), photoTime);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        continue;
                    }
                    // Runs after the copy, so the EXIF date just written is what
                    // addDataTimeForImage reads back.
                    appendDemoImageInfo(imInfo);
                    // The row joins the increment list, and triggers the callback, only when the
                    // insert call returns 1.
                    if(dbHelper.insertorUpdateLocalImage(imInfo) == 1){
                        dbHelper.addItemIntoIncrementImageList(imInfo);
                        haveNewDemo = true;
                    }
                }
            }else{
                Log.e(D_TAG, "cann't get key by file "+fileName);
            }
        }
        
        // The JavaScript callback fires once per run, not once per image.
        if(haveNewDemo){
            ActNativeCallJSService.sendJarryJavascript("newLocalImageCallback", null);
        }
    }
    
    /**
     * Posts message code 0x1237 to the activity's monitor handler, with the count in arg2 and arg1
     * set to 0. compareAndUpdateDB builds the same message inline.
     */
    private void sendMessageToJS(int num){
        Message m = new Message();
        m.what = 0x1237;
        m.arg1 = 0;
        m.arg2 = num;
        FamilyActivity.monitorHandle.sendMessage(m);
    }
    
    /**
     * Each step fills a field only when it is still missing. Source type and phone hardware id are
     * overwritten every time.
     */
    private void appendDemoImageInfo(ImageInfo iSrcInfo){
    
        if(StringUtils.isEmpty(iSrcInfo.getDataTimeString())){
            addDataTimeForImage(iSrcInfo);
        }
        
        if(ImageInfo.NORIENT == iSrcInfo.getOrientNum()){
            addOriForImage(iSrcInfo);
        }
        
        if(StringUtils.isEmpty(iSrcInfo.getFileName())){
            addFileNameForImage(iSrcInfo);
        }
        
        // Storage-box mode builds a real thumbnail. Otherwise the thumbnail path points at a
        // compressed copy of the photo, which is also marked as fully downloaded in HD.
        if(StatusManager.getInstance().isStorageBox()){
            if(StringUtils.isEmpty(iSrcInfo.getThumbnailImagePath())){
                makeDemoThumbnail(iSrcInfo);
            }
        }else{
            CompressPhoto compressPhoto = new CompressPhoto();
            final String compressImagePath = DataManager.getActCompFileName(iSrcInfo.getFileName());
            File f = new File(compressImagePath);
            // An existing compressed file is reused without being rebuilt, so a stale file with
            // the same name is kept.
            if(f.exists()){
                iSrcInfo.setThumbnailImagePath(compressImagePath);
                iSrcInfo.setHasthumbnail(1);    
                iSrcInfo.setThumbDownloadStatus(1);
                iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                
            }else{
                // creatCompressImage may return false or throw. Both lead to the plain-copy
                // fallback.
                boolean result=false;
                try{
                    result = compressPhoto.creatCompressImage(iSrcInfo.getPath(), compressImagePath);
                }catch(Exception e){
                    e.printStackTrace();
                }
                if(result){
                    iSrcInfo.setThumbnailImagePath(compressImagePath);
                    iSrcInfo.setHasthumbnail(1);    
                    iSrcInfo.setThumbDownloadStatus(1);
                    iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                }else{
                    // The flags below are set even when copyFile throws, so the thumbnail path can
                    // name a file that was never written.
                    File fromFile = new File(iSrcInfo.getPath());
                    File toFile = new File(compressImagePath);
                    try {
                        Utils.copyFile(fromFile, toFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    iSrcInfo.setThumbnailImagePath(compressImagePath);
                    iSrcInfo.setHasthumbnail(1);    
                    iSrcInfo.setThumbDownloadStatus(1);
                    iSrcInfo.setHdDownloadStatus(FamilyCloudDBHelper.HD_STATUS_DOWNLOADED);
                }
            }
        }
        // Fixes the source type and the device id on every record, including ones that came in
        // with other values.
        iSrcInfo.setImageSourceType(ImageInfo.SOURCETYPEDEMO);
        iSrcInfo.setPhoneHid(StatusManager.getInstance().getHwId());
    }
    
    /**
     * Same filling steps as appendDemoImageInfo, applied to every image file found under the demo
     * folder. It does not set HD status or phone id, and it does not check for existing rows
     * first.
     */
    private void makeImageList(FamilyCloudDBHelper dbHelper){
        final ArrayList<ImageInfo> imageSrcs = getDemoInfoList();
        for(final ImageInfo iSrcInfo : imageSrcs){
            if(StringUtils.isEmpty(iSrcInfo.getDataTimeString())){
                addDataTimeForImage(iSrcInfo);
            }
            
            if(ImageInfo.NORIENT == iSrcInfo.getOrientNum()){
                addOriForImage(iSrcInfo);
            }
            
            if(StringUtils.isEmpty(iSrcInfo.getFileName())){
                addFileNameForImage(iSrcInfo);
            }
            
            if(StatusManager.getInstance().isStorageBox()){
                if(StringUtils.isEmpty(iSrcInfo.getThumbnailImagePath())){
                    makeDemoThumbnail(iSrcInfo);
                }
            }else{
                CompressPhoto compressPhoto = new CompressPhoto();
                final String compressImagePath = DataManager.getActCompFileName(iSrcInfo.getFileName());
                File f = new File(compressImagePath);
                if(f.exists()){
                    iSrcInfo.setThumbnailImagePath(compressImagePath);
                    iSrcInfo.setHasthumbnail(1);    
                    iSrcInfo.setThumbDownloadStatus(1);
                }else{
                    boolean result=false;
                    try{
                        result = compressPhoto.creatCompressImage(iSrcInfo.getPath(), compressImagePath);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    if(result){
                        iSrcInfo.setThumbnailImagePath(compressImagePath);
                        iSrcInfo.setHasthumbnail(1);    
                        iSrcInfo.setThumbDownloadStatus(1);
                    }else{
                        File fromFile = new File(iSrcInfo.getPath());
                        File toFile = new File(compressImagePath);
                        try {
                            Utils.copyFile(fromFile, toFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        iSrcInfo.setThumbnailImagePath(compressImagePath);
                        iSrcInfo.setHasthumbnail(1);    
                        iSrcInfo.setThumbDownloadStatus(1);
                    }
                }
            }
            iSrcInfo.setImageSourceType(ImageInfo.SOURCETYPEDEMO);
            // Unlike domoImageInfoUpdate, the insert result is not checked: each scanned image is
            // added to the increment list.
            dbHelper.insertorUpdateLocalImage(iSrcInfo);
            dbHelper.addItemIntoIncrementImageList(iSrcInfo);
        }
        // Sent once after the loop, even when the scan found no images.
        ActNativeCallJSService.sendJarryJavascript("newLocalImageCallback", null);
    }
    
    /**
     * Maps the EXIF orientation tag to degrees. For example, ORIENTATION_ROTATE_90 becomes 90 and
     * ORIENTATION_NORMAL becomes 0. A missing tag (default -1), an unknown value or a read error
     * leaves ImageInfo.NORIENT.
     */
    private void addOriForImage(ImageInfo iSrcInfo){
        String path = iSrcInfo.getPath();
        int picOrientation = ImageInfo.NORIENT;
        try  
        {  
               
             ExifInterface sourceInterface = new ExifInterface(path);  
             int tag = sourceInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  
                    -1);  
             if(tag == ExifInterface.ORIENTATION_UNDEFINED)
                 picOrientation = ImageInfo.NORIENT;
             else if(tag == ExifInterface.ORIENTATION_ROTATE_90)
                 picOrientation = 90;
             else if(tag == ExifInterface.ORIENTATION_ROTATE_180)
                 picOrientation = 180;
             else if(tag == ExifInterface.ORIENTATION_ROTATE_270){
                 picOrientation = 270;
                 
             }else if(tag == ExifInterface.ORIENTATION_NORMAL){
                 picOrientation = 0;
                 
             }else
                 picOrientation = ImageInfo.NORIENT;
        }  
        catch (IOException e)  
        {  
                e.printStackTrace();  
        }  
        iSrcInfo.setOrientNum(picOrientation);
    }
    
    /**
     * Produces a 14-digit yyyyMMdd plus hour, minute and second string. The sources are tried in
     * order: the EXIF DateTime, then the file's modification time, then the current time.
     */
    private void addDataTimeForImage(ImageInfo iSrcInfo){
        String path = iSrcInfo.getPath();
        
        String datetime = null;
        try {
            ExifInterface exif = new ExifInterface(path);      
            String truthDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            
            if (StringUtils.isNotEmpty(truthDateTime)) {
                // Dashes and slashes become colons so that both "2013-07-05 06:06:06" and
                // "2013/07/05 06:06:06" parse with the colon pattern below.
                truthDateTime = StringUtils.replace(truthDateTime,"-", ":");
                truthDateTime = StringUtils.replace(truthDateTime,"/", ":");

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date imageDate = dateFormat.parse(truthDateTime);
                // "2013:07:05 06:06:06" becomes "20130705060606". A parse failure is caught,
                // leaving datetime null for the fallback.
                datetime = DateFormat.format("yyyyMMddkkmmss", imageDate)
                        .toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(StringUtils.isEmpty(datetime)){
            File imageFile = new File(path);
            if(imageFile.isFile()) {
               Date imageDate = new Date(imageFile.lastModified());
               datetime = DateFormat.format("yyyyMMddkkmmss", imageDate)
                 .toString();
            } else {
               Date imageDate = new Date();
               datetime = DateFormat.format("yyyyMMddkkmmss", imageDate).toString();
            }
        }
        iSrcInfo.setDataTimeString(datetime);
    }
    
    /**
     * Cuts the name at the first dot, so "IMG_1.large.png" gives thumbnail "IMG_1.jpg". A name
     * starting with a dot keeps its full text, for example ".a.png.jpg". On a false result nothing
     * is set. On an exception the original photo path stands in as the thumbnail.
     */
    private void makeDemoThumbnail(ImageInfo iSrcInfo){
        String imageName = iSrcInfo.getFileName();

        final int nameLen = StringUtils.indexOf(imageName, ".");

        if(nameLen > 0){
            imageName = StringUtils.substring(imageName, 0,
                nameLen);
        }
        
        final String thumbnailImagePath = DataManager.getActThumbFileName(imageName+".jpg");
        final Thumbnail thumnail = new Thumbnail();
        try {
            if(thumnail.creatFloatThumbnailImage(iSrcInfo.getPath(),thumbnailImagePath)){
                iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
                iSrcInfo.setHasthumbnail(1);
            }
        }catch(Exception e){
            e.printStackTrace();
            iSrcInfo.setThumbnailImagePath(iSrcInfo.getPath());
            iSrcInfo.setHasthumbnail(1);
        }
    }

    private ArrayList<ImageInfo> getDemoInfoList() {
        return rungetFiles(mCardPath);
    }
    
    /**
     * Flattens the per-folder path lists into ImageInfo objects that have only their path set. The
     * other fields are filled later by makeImageList.
     */
    private ArrayList<ImageInfo> rungetFiles(String path){
        final ArrayList<ImageFolderInfo> tempImageFolders = new ArrayList<ImageFolderInfo>();
        getFiles(path, tempImageFolders);
        final ArrayList<ImageInfo> tempImages = new ArrayList<ImageInfo>();
        for (ImageFolderInfo iInfo : tempImageFolders) {
            for (int i = 0; i < iInfo.pisNum; i++) {
                final ImageInfo imageInfo = new ImageInfo();
                final String tPath = iInfo.filePathes.get(i);
                imageInfo.setPath(tPath);
                tempImages.add(imageInfo);
            }
        }
        return tempImages;
    }
    
    /**
     * DFS get all image files under one dir, skipping hidden dirs
     * 
     * @param path
     * @param tempImageFolders
     */
    private void getFiles(String path,
            ArrayList<ImageFolderInfo> tempImageFolders) {
        // listFiles returns null for a missing or unreadable folder, and that folder then
        // contributes nothing.
        File f = new File(path);
        File[] files = f.listFiles();
        ImageFolderInfo ifi = new ImageFolderInfo();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                File ff = files[i];
                if (ff.isDirectory()) {
                    final String tempPath = ff.getPath();
                    // The last segment is taken with its leading slash, for example "/.thumbs".
                    // Any subfolder whose name contains a dot is skipped, including names like
                    // "a.b".
                    final int lindex = StringUtils.lastIndexOfAny(tempPath, "/");
                    final String heidenPath = StringUtils.substring(tempPath,lindex);
                    
                    if(StringUtils.indexOf(heidenPath, ".") > -1){
                        continue;
                    }else{
                        // Recursing before the current folder's entry is added means subfolders
                        // appear in tempImageFolders ahead of their parent.
                        getFiles(ff.getPath(), tempImageFolders);
                    }
                } else {
                    String fName = ff.getName();
                    // The extension is the text after the last dot, upper-cased: "photo.jpg"
                    // matches JPG and "a.tar.gz" gives GZ, which is rejected. Names without a dot
                    // are ignored.
                    if (fName.indexOf(".") > -1) {
                        String end = fName.substring(
                                fName.lastIndexOf(".") + 1, fName.length()).toUpperCase();
                        if (getExtens().contains(end)) {
                            ifi.filePathes.add(ff.getPath());
                        }
                    }
                }
            } // for (int i = 0; i < files.length; i++)
        } // if (files != null)
        // Folders with no matching images add no entry. pisNum always equals the size of
        // filePathes.
        if (!ifi.filePathes.isEmpty()) {
            ifi.pisNum = ifi.filePathes.size();
            tempImageFolders.add(ifi);
        }
    }
    
    /**
     * Runs only while the database holds no demo-source rows. It copies up to ten randomly chosen
     * assets with EXIF dates but inserts no database rows.
     */
    public void localImageInfoUpdate() {
        final ArrayList<Integer> indexList = new ArrayList<Integer>();
        final int sourceType=ImageInfo.SOURCETYPEDEMO;
        
        final ArrayList<ImageInfo> imageDBs = FamilyCloudDBHelper.getDatabaseHelper().getLocalImageList(null,sourceType);
        if (imageDBs.size() > 0) {
            return;
        }

        final String[] fileList = getPackageList();
        if (fileList == null)
            return;
        
        // Ten draws in 0..199; repeated values are dropped, so fewer than ten files may be copied.
        for (int i = 0; i < 10; i++) {
            final int j = (int) (Math.random() * 200);
            if (!indexList.contains(j))
                indexList.add(j);
        }
        for (int i = 0; i < indexList.size(); i++) {
            int j = indexList.get(i);
            // Indexes the asset list directly, so it needs at least 200 entries, since j can reach
            // 199.
            final String fileName = fileList[j];
            final ImageInfo imInfo = new ImageInfo();
            imInfo.setPath(getAbsFileName(fileName));
            imInfo.setFileName(fileName);
            imInfo.setImageSourceType(sourceType);
            // The date follows the asset index: j = 37 gives 37 % 16 = 5, which is "2013:07:05
            // 06:06:06".
            final String photoTime = dataStr[j % dataStr.length];
            try {
                moveToSDcard(fileName,imInfo.getPath(), photoTime);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return;
    }
    
    /**
     * Reconciles by path. Database rows whose path is not among the sources are removed from the
     * database. Sources whose path is not among the database rows are copied, given metadata,
     * inserted, and reported one message each.
     */
    private void compareAndUpdateDB(ArrayList<ImageInfo> imageSrcs, ArrayList<ImageInfo> imageDBs){
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        int i;
        if(imageDBs.size()>0){
            final ArrayList<Integer> reList = new ArrayList<Integer>();
            for(i=0;i<imageDBs.size();i++){
                ImageInfo iDBInfo = imageDBs.get(i);
                boolean needRemove = true;
                for(ImageInfo iSrcInfo : imageSrcs){
                    if(StringUtils.equals(iDBInfo.getPath(), iSrcInfo.getPath())){
                        needRemove = false;
                        break;
                    }
                }
                if(needRemove){
                    dbHelper.removeLocalImage(iDBInfo);
                    reList.add(new Integer(i));
                }
            }
            for(i=0;i<reList.size();i++){
                imageDBs.remove(reList.get(i));
            }
        }
        
        int addNum = 0;
        // Membership is tested by string equality of paths, so paths that differ only in form
        // count as different images.
        if(imageSrcs.size()>0){
            for(ImageInfo iSrcInfo : imageSrcs){
                boolean needAdd = true;
                for(ImageInfo iDBInfo : imageDBs){
                    if(StringUtils.equals(iDBInfo.getPath(), iSrcInfo.getPath())){
                        needAdd = false;
                        break;
                    }
                }
                if(needAdd){
                    // addNum is counted before the copy, so a failed copy still uses up a number
                    // and moves the next image's date and message count along.
                    addNum++;
                    try {
                        moveToSDcard(iSrcInfo.getFileName(),iSrcInfo.getPath(), null);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        continue;
                    }
                    if(StringUtils.isEmpty(iSrcInfo.getFileName())){
                        addFileNameForImage(iSrcInfo);
                    }
                    if(StringUtils.isEmpty(iSrcInfo.getDataTimeString())){
                        // Picks the date by position: the third new image gets dataStr[3] % 16,
                        // which is "2012:09:05 06:06:06", stored as "20120905060606".
                        addDataTimeForImage(iSrcInfo, iSrcInfo.getFileName(), addNum);
                    }
                    if(StringUtils.isEmpty(iSrcInfo.getThumbnailImagePath())){
                        makeThumbnail(iSrcInfo);
                    }
                    
                    dbHelper.insertorUpdateLocalImage(iSrcInfo);
                    Message m = new Message();
                    m.what = 0x1237;
                    m.arg1 = 0;
                    m.arg2 = addNum;
                    // arg2 carries the running count of new images handled so far, not a total.
                    FamilyActivity.monitorHandle.sendMessage(m);
                }
            }
        }
    }
    
    /**
     * Checking for null without a lock means two threads could each build the list at the same
     * moment. The contents would be the same either way.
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
    
    private void addFileNameForImage(ImageInfo iSrcInfo){
        final String path = iSrcInfo.getPath();
        iSrcInfo.setFileName(Utils.fileNameFromPath(path));
    }
    
    /**
     * Picks a dataStr entry by positionNum % 16 and removes colons and spaces, so "2013:08:10
     * 06:06:06" becomes "20130810060606". That 14-digit form is written to the EXIF DateTime and
     * stored on the record.
     */
    private void addDataTimeForImage(ImageInfo iSrcInfo, String fileName, int positionNum){
    
        int poI = positionNum % dataStr.length;
        String datetime = StringUtils.replace(StringUtils.replace(dataStr[poI],":",""), " ", "");
        
        
        final String path = iSrcInfo.getPath();
        
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME, datetime);
            exif.saveAttributes();
            exif.getAttribute(ExifInterface.TAG_DATETIME); 
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(StringUtils.isEmpty(datetime)){
            File imageFile = new File(path);
            if(imageFile.isFile()) {
               Date imageDate = new Date(imageFile.lastModified());
               datetime = DateFormat.format("yyyyMMddkkmmss", imageDate)
                 .toString();
            } else {
               Date imageDate = new Date();
               datetime = DateFormat.format("yyyyMMddkkmmss", imageDate).toString();
            }
        }
        iSrcInfo.setDataTimeString(datetime);
    }
    
    /**
     * Every demo copy lives directly under mCardPath, named after its asset.
     */
    private String getAbsFileName(String fileName) {
        return Utils.pathJoin(mCardPath, fileName);
    }

    /**
     * Same as makeDemoThumbnail except that the name is cut at the last dot: "IMG_1.large.png"
     * gives "IMG_1.large.jpg".
     */
    private void makeThumbnail(ImageInfo iSrcInfo) {
        String imageName = iSrcInfo.getFileName();

        final int nameLen = StringUtils.lastIndexOf(imageName, ".");

        if (nameLen > 0) {
            imageName = StringUtils.substring(imageName, 0,
                    nameLen);
        }
        
        final String thumbnailImagePath = DataManager.getActThumbFileName(imageName+".jpg");
        final Thumbnail thumnail = new Thumbnail();
        try {
            if(thumnail.creatFloatThumbnailImage(iSrcInfo.getPath(),thumbnailImagePath)){
                iSrcInfo.setThumbnailImagePath(thumbnailImagePath);
                iSrcInfo.setHasthumbnail(1);
            }
        }catch(Exception e){
            e.printStackTrace();
            iSrcInfo.setThumbnailImagePath(iSrcInfo.getPath());
            iSrcInfo.setHasthumbnail(1);
        }
    }

    /**
     * The thread entry point runs only domoImageInfoUpdate. The other update paths must be called
     * directly.
     */
    @Override
    public void run() {
        domoImageInfoUpdate();
    }
}
