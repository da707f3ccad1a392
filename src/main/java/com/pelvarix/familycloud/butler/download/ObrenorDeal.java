/*
 * Runs on its own thread to register one downloaded library file in the local image table. It
 * waits for the activity's data manager, resolves the cached file's absolute path, and stops if
 * the table already holds that path. A new record gets a file name and a source type chosen by
 * whether the name contains "_encrypt". Plain files also get a date string, an EXIF orientation
 * and a thumbnail. After the insert, plain files push the record into the shared StatusManager
 * increment list and hand a notice to LocalButlerMonitor for a SendNSThread to deliver, while
 * encrypted files go through the group-password checks.
 */
package com.pelvarix.familycloud.butler.download;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.butler.LocalButlerMonitor;
import com.pelvarix.familycloud.butler.LocalNSBean;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.R;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafCachedFile;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.Thumbnail;
import com.pelvarix.familycloudseafile.utility.VideoThumb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * when download OBRENOR file, add it into LocalImageManager
 */
public class ObrenorDeal extends Thread {
    private static final String DEBUGFILTER = "jdoe debug:ObrenorDeal";
    FamilyActivity familyActivity = null;

    /**
     * Library id and in-library path, passed as they are to getCachedFile to find the downloaded
     * copy on disk.
     */
    String repoID = null;
    String path = null;
    String fileID = null;

    /**
     * Only stores the arguments; the work starts when start() makes the new thread call run().
     */
    public ObrenorDeal(FamilyActivity familyActivity, String repoID, String path, String fileID){
        this.familyActivity=familyActivity;
        this.repoID=repoID;
        this.path=path;
        this.fileID=fileID;
    }

    @Override
    public void run() {
        // Any exception thrown during registration is printed and ends the thread; nothing is
        // retried.
        try {
            addSeafIntoDB();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void addSeafIntoDB(){
        String HOSTNAME="http://photohub.example:8000/";
        DataManager dm=null;
        // Polls every 2 seconds until the activity returns a data manager. There is no limit, so
        // the thread waits as long as it takes, and an interrupt only cuts one wait short.
        while(true){
            dm=familyActivity.getDataManager();
            if(dm!=null){
                break;
            }else{
                try {
                    Thread.sleep(2*1000l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.v(DEBUGFILTER,"sleep for getDataManager()==null ");
            }
        }

        // Both counters start at zero for this single file, so each is 0 or 1 before the
        // own-device adjustment below.
        int addNewObrenorImageNum=0;
        int addNewObrenorVideoNum=0;

        FamilyCloudDBHelper dbm=FamilyCloudDBHelper.getDatabaseHelper();
        StatusManager sm=StatusManager.getInstance();

        SeafCachedFile cache = dm.getCachedFile(null, repoID, path);
        // Duplicate check by absolute path: a non-null record means the file was registered
        // before, and the method ends without changes.
        ImageInfo iSrcInfo =dbm.getLocalImageManagerByPath(cache.getFileAbsolutePath());

        if(iSrcInfo== null){
            ImageInfo newImage= new ImageInfo();
            newImage.setPath(cache.getFileAbsolutePath());
            newImage.setHostName(HOSTNAME);
            // The file name is filled from the path when it is empty, because the encrypt check
            // below reads it.
            if(StringUtils.isEmpty(newImage.getFileName())){
                addFileNameForImage(newImage);
            }
            // Names containing "_encrypt" skip the date, orientation and thumbnail work and are
            // not counted.
            if(checkEncryptFileName(newImage.getFileName())){
                newImage.setImageSourceType(ImageInfo.SOURCETYPEENCRYPT);
            }else{
                newImage.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
                if(StringUtils.isEmpty(newImage.getDataTimeString())){
                    addDataTimeForImage(newImage);
                }
                // Orientation is read from EXIF only while it still holds the NORIENT marker.
                if(ImageInfo.NORIENT==newImage.getOrientNum()){
                    addOriForImage(newImage);
                }
                if(StringUtils.isEmpty(newImage.getThumbnailImagePath())){
                    // Files ending in .mp4 or .3gp get a sibling .jpg frame; every other file gets
                    // a scaled thumbnail.
                    if(checkVideo(newImage.getPath())){
                        checkAndMakeVideoThumb(newImage);
                    }else{
                        makeThumbnail(newImage);
                    }
                }
                if(checkVideo(newImage.getPath())){
                    addNewObrenorVideoNum++;
                }else{
                    addNewObrenorImageNum++;
                }
            }
            // On a storage box the file on disk is replaced by its thumbnail when one is recorded.
            // That is why this step runs after thumbnail creation and before the insert.
            if(sm.isStorageBox()){
                changeSharedPhoto(newImage);
            }
            dbm.insertorUpdateLocalImage(newImage);
            Log.v(DEBUGFILTER, "there is  new image, datetime="+new Date().toGMTString());
            if(ImageInfo.SOURCETYPESEAFILE == newImage.getImageSourceType()){
                Log.v(DEBUGFILTER,"there is  new obrenor image");
                // A file whose name starts with this device's hardware id drops its counter from 1
                // back to 0. The record is still queued and the trigger counted, but the checks
                // below see 0 and send no notice.
                if(StringUtils.startsWith(newImage.getFileName(), sm.getHwId())){
                    if(checkVideo(newImage.getPath())){
                        addNewObrenorVideoNum--;
                    }else{
                        addNewObrenorImageNum--;
                    }
                    sm.addItemIntoIncrementImageList(newImage);
                    sm.addLocalImagerTriggerNum();
                }
                // For a file from another device the count stays 1, so the record is queued, a
                // notice posted and the trigger count raised.
                if(addNewObrenorImageNum>0){
                    sm.addItemIntoIncrementImageList(newImage);
                    sendObrenorNewPhoto(addNewObrenorImageNum);
                    sm.addLocalImagerTriggerNum();
                }
                if(addNewObrenorVideoNum>0){
                    sm.addItemIntoIncrementImageList(newImage);
                    sendObrenorNewVideo(addNewObrenorImageNum);
                    sm.addLocalImagerTriggerNum();
                }
            }else if(ImageInfo.SOURCETYPEENCRYPT == newImage.getImageSourceType()){
                Log.v(DEBUGFILTER, "need password flow, statusInstance.getGroupPasswordStatus()="+sm.getGroupPasswordStatus());
                // No stored group password, or a status of FALSESTATUS, leads straight to asking
                // the user.
                if(StringUtils.isEmpty(sm.getGroupPassword()) ||  StatusManager.FALSESTATUS==sm.getGroupPasswordStatus()){
                    Log.v(DEBUGFILTER,"need passowrd,groupid="+sm.getGroupId()+";iSrcInfo.getPath()="+newImage.getPath());
                    // The need-password notice is queued only for users whose type isn't 1 and
                    // whose group id is non-empty and appears in the file path.
                    // checkPasswrodNSArray then sends whatever is queued.
                    if(sm.getUserType() != 1 &&
                            StringUtils.isNotEmpty(sm.getGroupId()) &&
                            StringUtils.contains(newImage.getPath(), sm.getGroupId())){
                        sendNeedPWDNSPhoto();
                    }
                    checkPasswrodNSArray();
                }else{
                    // With a password and an unknown status, an image is decrypted beside itself,
                    // e.g. /d/a_encrypt.jpg gives /d/a.jpg. A failure is only printed. The status
                    // is read again afterwards, so a FALSESTATUS set by then still leads to the
                    // password request.
                    if(sm.getGroupPasswordStatus() == StatusManager.UNKNOWNSTATUS && sm.isImage(newImage.getPath())) {
                        ImageEncrypt eD = new ImageEncrypt();
                        String encodeFile = newImage.getPath();
                        int idx = encodeFile.lastIndexOf('.');
                        // strip the 8-character "_encrypt" tag in front of the extension
                        String realftile = encodeFile.substring(0, idx - 8) + encodeFile.substring(idx);
                        try{
                            eD.decryptImageEx(encodeFile, realftile);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(StatusManager.FALSESTATUS==sm.getGroupPasswordStatus()){
                        Log.v(DEBUGFILTER,"need passowrd,groupid="+sm.getGroupId()+";iSrcInfo.getPath()="+newImage.getPath());
                        if(sm.getUserType() != 1 &&
                                StringUtils.isNotEmpty(sm.getGroupId()) &&
                                StringUtils.contains(newImage.getPath(), sm.getGroupId())){
                            sendNeedPWDNSPhoto();
                        }
                        checkPasswrodNSArray();
                    }
                    Log.v(DEBUGFILTER, "need password flow, check status again="+sm.getGroupPasswordStatus());
                }
            }
        }else{
            Log.v(DEBUGFILTER,"repeat as DB info, so use DB info , not create a new data");
        }

    }

    /**
     * The original is deleted only when it exists and a thumbnail path is set. A copy of the
     * thumbnail is then written at the original path.
     */
    private void changeSharedPhoto(ImageInfo imageInfo ){
        Log.v(DEBUGFILTER, "iSrcInfo->changeSharedPhoto"+imageInfo.getPath());

        File fOrign =new File(imageInfo.getPath());
        if(fOrign.exists() && StringUtils.isNotEmpty(imageInfo.getThumbnailImagePath())){
            fOrign.delete();
            copyFile(imageInfo.getThumbnailImagePath(), imageInfo.getPath());
        }
    }
    /**
     * Copies the whole file through channels. An IOException is printed, not thrown, so the caller
     * can't tell that a copy failed. The finally block closes every handle that was opened.
     */
    private  void copyFile(String infile,String outfile) {

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis =new FileInputStream(infile);
            fos=new FileOutputStream(outfile);
            inChannel = fis.getChannel();
            outChannel = fos.getChannel();
            long fileSize = inChannel.size();
            inChannel.transferTo(0, fileSize, outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(fis!=null)
                    fis.close();
                if(inChannel!=null)
                    inChannel.close();
                if(fos!=null)
                    fos.close();
                if(outChannel!=null)
                    outChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Hands a "newPhoto" notice to LocalButlerMonitor, then starts a SendNSThread that delivers it
     * after its wait.
     */
    private void sendObrenorNewPhoto(int numPhoto){
        LocalNSBean newPhotoNS= new LocalNSBean();
        newPhotoNS.setType("newPhoto");
        newPhotoNS.setTitle(familyActivity.getString(R.string.app_name).toString());
        newPhotoNS.setMessage(familyActivity.getString(R.string.newshare_noti).toString());
        LocalButlerMonitor.getInstance().setNewPhotoNS(newPhotoNS);
        new SendNSThread(familyActivity).start();
    }
    /**
     * Same as the photo notice except for the video message text; the type is still "newPhoto".
     */
    private void sendObrenorNewVideo(int numVideo){
        LocalNSBean newPhotoNS= new LocalNSBean();
        newPhotoNS.setType("newPhoto");
        newPhotoNS.setTitle(familyActivity.getString(R.string.app_name).toString());
        newPhotoNS.setMessage(familyActivity.getString(R.string.newshare_video_noti).toString());
        LocalButlerMonitor.getInstance().setNewPhotoNS(newPhotoNS);
        new SendNSThread(familyActivity).start();
    }
    /**
     * Only stores the need-password notice; checkPasswrodNSArray sends and clears it.
     */
    private void sendNeedPWDNSPhoto(){

        LocalNSBean needPWDNS=new LocalNSBean();
        needPWDNS.setType("needpassword");
        needPWDNS.setTitle(familyActivity.getString(R.string.app_name).toString());
        needPWDNS.setMessage(familyActivity.getString(R.string.needdecodepwd_noti).toString());

        LocalButlerMonitor.getInstance().setNeedPWDNS(needPWDNS);
    }
    /**
     * Plain substring test, so "_encrypt" anywhere in the name counts, not just before the
     * extension. A null name gives false.
     */
    private boolean checkEncryptFileName(String filename){
        boolean bRet=false;
        if(StringUtils.contains(filename,"_encrypt"))
            bRet=true;
        return bRet;
    }
    private void addFileNameForImage(ImageInfo iSrcInfo){
        String fileName=iSrcInfo.getPath();
        iSrcInfo.setFileName(Utils.fileNameFromPath(fileName));
    }
    /*
    get orientation degree from photo EXIF
     */
    private void addOriForImage(ImageInfo iSrcInfo){
        // Maps EXIF orientation to degrees: ROTATE_90, 180 and 270 become 90, 180 and 270, and
        // NORMAL becomes 0. A missing tag (-1), undefined, flips and transposes become NORIENT. If
        // the file can't be read, NORIENT is stored.
        String fileName=iSrcInfo.getPath();
        int nImgori=ImageInfo.NORIENT;
        try {
            ExifInterface oExif = new ExifInterface(fileName);
            nImgori = oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (nImgori == ExifInterface.ORIENTATION_UNDEFINED){
                nImgori=ImageInfo.NORIENT;
            }
            else if (nImgori == ExifInterface.ORIENTATION_ROTATE_90){
                nImgori=90;
            }
            else if (nImgori == ExifInterface.ORIENTATION_ROTATE_180){
                nImgori=180;
            }
            else if (nImgori == ExifInterface.ORIENTATION_ROTATE_270){
                nImgori=270;
            }
            else if (nImgori == ExifInterface.ORIENTATION_NORMAL){
                nImgori=0;
            }else{
                nImgori=ImageInfo.NORIENT;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        iSrcInfo.setOrientNum(nImgori);
    }

    /**
     * The EXIF DateTime has dashes and slashes turned into colons, so either separator parses with
     * the colon pattern. It is then rewritten as yyyyMMddkkmmss. Any parse failure falls back to
     * the file's modification time, or to the current time when the path isn't a file.
     */
    private void addDataTimeForImage(ImageInfo iSrcInfo){
        String fileName=iSrcInfo.getPath();
        String dateTime=null;
        try {
            ExifInterface oExif = new ExifInterface(fileName);
            String strEXIFTime = oExif.getAttribute(ExifInterface.TAG_DATETIME);
            if (StringUtils.isNotEmpty(strEXIFTime) ){
                strEXIFTime = StringUtils.replace(strEXIFTime, "-", ":");
                strEXIFTime = StringUtils.replace(strEXIFTime, "/", ":");

                SimpleDateFormat oFrom = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date oDate = oFrom.parse(strEXIFTime);

                dateTime = DateFormat.format("yyyyMMddkkmmss", oDate).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(StringUtils.isEmpty(dateTime)){
            File fileOstatus=new File(fileName);
            if(fileOstatus.isFile()){
                dateTime=DateFormat.format("yyyyMMddkkmmss", new Date(fileOstatus.lastModified())).toString();
            }else{
                dateTime=DateFormat.format("yyyyMMddkkmmss",new Date()).toString();
            }
        }
        iSrcInfo.setDataTimeString(dateTime);
    }
    private void checkAndMakeVideoThumb(ImageInfo iSrcInfo){
        String sPath = iSrcInfo.getPath();
        // The thumbnail path swaps the last extension for .jpg, e.g. /x/clip.mp4 becomes
        // /x/clip.jpg, and an existing file there is reused. If creation throws, the placeholder
        // from copyEncryptImage is tried. If that fails too, the thumbnail path stays the video
        // path and no thumbnail flag is set.
        String photoPath = sPath.substring(0, sPath.lastIndexOf("."))+".jpg";

        File file = new File(photoPath);
        if(file.exists()){
            iSrcInfo.setThumbnailImagePath(photoPath);
            iSrcInfo.setHasthumbnail(1);
        }else{
            try {
                makeVideoThumb(sPath, photoPath);
                iSrcInfo.setThumbnailImagePath(photoPath);
                iSrcInfo.setHasthumbnail(1);
            } catch (Exception e) {
                e.printStackTrace();
                iSrcInfo.setThumbnailImagePath(iSrcInfo.getPath());
                try {
                    VideoThumb.copyEncryptImage(photoPath);
                    iSrcInfo.setThumbnailImagePath(photoPath);
                    iSrcInfo.setHasthumbnail(1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }

        // Whatever the thumbnail outcome, the page is told about the video through
        // addNewShareVideo.
        JSONObject json = new JSONObject();
        String newphotopath = photoPath;
        try {
            newphotopath = newphotopath.substring(newphotopath.lastIndexOf("/") + 1, newphotopath.length());
            // a name without the phone and time keeps its own
            if (newphotopath.indexOf("_", newphotopath.indexOf("_") + 1) >= 0) {
                newphotopath = newphotopath.substring(0, newphotopath.indexOf("_"))
                        + newphotopath.substring(newphotopath.indexOf("_", newphotopath.indexOf("_") + 1), newphotopath.length());
            }
            json.put("_id", "");
            json.put("filename", newphotopath);
            json.put("fullpath", photoPath);
            json.put("thumb", photoPath);
            json.put("video", sPath);
            json.put("date", 0);
            json.put("rotation_angle", 0);
            json.put("status", 0);
            json.put("owner", "");


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON is spliced straight into a javascript: call that the activity runs in its page.
        String command = "javascript:addNewShareVideo(" + json.toString() + ")";
        Log.e("ObrenorDeal", command);
        familyActivity.sendJavascript(command);
    }
    @SuppressLint("NewApi")
    private void makeVideoThumb(String videoPath, String destthumb) throws Exception{
        // Encrypted videos, and videos whose frame can't be grabbed, get the placeholder image
        // instead of a frame.
        if(videoPath.contains("_encrypt."))
        {
            VideoThumb.copyEncryptImage(destthumb);
        }
        else
        {
            Bitmap btMap = VideoThumb.getFrameAtTime(videoPath);

            if(btMap != null)
            {
                VideoThumb.saveBitmap(destthumb, btMap);
            }
            else
                VideoThumb.copyEncryptImage(destthumb);
        }
    }
    /**
     * The thumbnail name is "thumbicon_" plus the file name without its last extension, resolved
     * by getActThumbFileName. For example, a.b.jpg becomes thumbicon_a.b.jpg. A name whose only
     * dot is its first character keeps it, since the index must be above 0.
     */
    private void makeThumbnail(ImageInfo iSrcInfo){
        String fileName=iSrcInfo.getFileName();

        int nFileIndex=StringUtils.lastIndexOf(fileName,".");
        if(nFileIndex>0){
            fileName=StringUtils.substring(fileName,0,nFileIndex);
        }

        String thumbnailImagePath=DataManager.getActThumbFileName("thumbicon_" + fileName + ".jpg");
        com.pelvarix.familycloudseafile.utility.Thumbnail oThumbnail=new Thumbnail();
        try{
            // A false return leaves the thumbnail fields unset. An exception instead points the
            // thumbnail at the original file and marks it present.
            if(oThumbnail.creatFloatThumbnailImage(iSrcInfo.getPath(), thumbnailImagePath)){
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
     * Case-insensitive extension test, so only .mp4 and .3gp count as video.
     */
    private boolean checkVideo(String path){
        return path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".3gp");
    }

    /**
     * Sends and clears any queued need-password notice. The page is then prompted only once: the
     * first-time flag is cleared so later files don't repeat the prompt, and the prompt goes out
     * only while the activity flag is set.
     */
    private void checkPasswrodNSArray(){
        LocalButlerMonitor btLM=LocalButlerMonitor.getInstance();
        if(btLM.getNeedPWDNS() != null){
            btLM.sendNotiOnly(familyActivity.getApplicationContext(), familyActivity, btLM.getNeedPWDNS());
            btLM.setNeedPWDNS(null);

        }
        if(btLM.isTheFirstToGUINeedPasswd()&&StatusManager.getInstance().isOnActivityFlag()){
            btLM.setTheFirstToGUINeedPasswd(false);
            familyActivity.sendNeedDecodePasswdToJS();
        }
    }
}
