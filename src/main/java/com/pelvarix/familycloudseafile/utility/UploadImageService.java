/*
 * Turns a list of shared media paths into upload records and queues them for the upload thread.
 * run walks the path list in batches of BATNUM, and makeUploadRecBean builds each server file name
 * from a device id, the share time and the base file name. It then finds the matching database
 * record, marks it as tried and returns a RecBean that points at the stored full-size and
 * thumbnail files. Each batch is appended to the static media list of ObrenorClientUploadThread.
 * Other helpers compress or copy files into paths from DataManager and copy the EXIF date of a
 * source onto its copy.
 */
package com.pelvarix.familycloudseafile.utility;

import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloud.seafileclient.ObrenorClientUploadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UploadImageService implements Runnable {

    /**
     * Stored by reference from the constructor; run reads it by index, so it must be non-null when
     * run is called with a non-null activity.
     */
    ArrayList<String> sourceImagePathsList = null;
    /**
     * run sets this to null before each batch, and both list builders replace it with a new list;
     * only getCompressList fills it, with the paths of copied videos.
     */
    ArrayList<String> sourceVideoPathsList = null;
    private static final String DEBUGLOG = "mroe debug:";

    FamilyActivity	    mainActivity = null;

    private static final String D_TAG = "jdoe debug:UploadImageService";
    /**
     * Batch size: run advances the index by this value and getCopressListByIndex takes at most
     * this many paths, so 12 paths give batches at 0, 5 and 10 of sizes 5, 5 and 2.
     */
    private static final int BATNUM = 5;
    /**
     * Share time string placed between the device id and the base name in every built file name.
     */
    String sharedTime;
    Map<String, String> videoName = new HashMap<String, String>();

    public  UploadImageService(ArrayList<String> sharedImagePathsList,String sharetime, FamilyActivity  mainActivity) {
        this.sourceImagePathsList = sharedImagePathsList;
        this.mainActivity = mainActivity;
        this.sharedTime = sharetime;
    }

    @Override
    public void run() {
        int index = 0;

        // With a null activity nothing is queued at all.
        if (mainActivity != null) {
            while (index < sourceImagePathsList.size()) {
                sourceVideoPathsList = null;
                ArrayList<RecBean> compressPathsList = getCopressListByIndex(index);
                Log.v(D_TAG, "sourceImagePathsList.size=" + sourceImagePathsList.size() + ";index="
                        + index + ";compressPathsList=" + compressPathsList.size());

                // A batch where every lookup failed is still added, as an empty list.
                ObrenorClientUploadThread.mediaFilesListAddAll(compressPathsList);

                index = index + BATNUM;
            }
            Log.v(D_TAG, "mediaFilesList size is: " + ObrenorClientUploadThread.mediaFilesListSize());
        }
    }

    /**
     * Copies each path to the name returned by DataManager.getActDebugFileName, overwriting any
     * existing file there.
     */
    private void beginDebugFeeling( ArrayList<String> compressPathsList  ){
        
        StringBuilder debugFolder = new StringBuilder();
        debugFolder.append(Environment.getExternalStorageDirectory().getPath()).append("/SampleDebugger");
        
        String fileName ;
        for(String imgPath:compressPathsList ){
            
            fileName = Utils.fileNameFromPath(imgPath);
            
            fileName = DataManager.getActDebugFileName( fileName );
            File fileinput=new File(imgPath);
            File fileoutput=new File( fileName);
            copyfile(fileinput, fileoutput, true);
            
        }
    }
 


    /**
     * Returns null when the key is empty, no record matches, the record is already marked as
     * tried, or any exception is thrown. With HwId "H1", share time "T1" and path "/x/pic.jpg",
     * the lookup name is "H1_T1_pic.jpg". If the name already contains HwId, as "H1_T1_pic.jpg"
     * does, the first 2+2+2=6 characters are cut, leaving "pic", so the same name is rebuilt
     * rather than prefixed twice.
     */
    public static RecBean makeUploadRecBean( String imagePath , String sharedTime ){
        FamilyCloudDBHelper fcDBHelper = FamilyCloudDBHelper.getDatabaseHelper();
        Log.v(D_TAG,  "makeUploadRecBean:imagePath:"+imagePath  );
        RecBean imageRecBean = null;

        String HwId = FamilyCloudDBHelper.getHwId();
        String updateTime = sharedTime;// 以分享時間作為filename的date
        
        String imgFullName = Utils.fileNameFromPath(imagePath);
        
        String fileSuffix =  StringUtils.substringAfterLast( imagePath, "." ) ;
        String imageName = imgFullName;

        
        int nameend = StringUtils.lastIndexOf(imgFullName, ".");
        // A name with no dot, or one whose only dot is the first character, is kept whole; the
        // suffix is still taken after the last dot of the full path.
        if (nameend > 0) {
            if (StringUtils.indexOf(imgFullName, HwId) >= 0) {
                imageName = StringUtils
                        .substring(
                                imgFullName,
                                StringUtils.length(HwId) + StringUtils.length(updateTime)
                                        + StringUtils.length("__"), nameend);
            } else {
                imageName = StringUtils.substring(imgFullName, 0, nameend);
            }
        }

        imageName = HwId  + "_" + updateTime + "_" + imageName + "." + fileSuffix;
        
        try {
            String imgKey = FamilyCloudDBHelper.getKeyFromFileName(imageName);
            if (StringUtils.isNotEmpty(imgKey)) {
                FamilyCloudImage fcImg1 = fcDBHelper.getImageByKey(imgKey);
                if (null != fcImg1) {
                    // A record already marked as tried is skipped, so sharing the same image again
                    // does not queue it twice.
                    if (fcImg1.getTrieduploaded() == 1) {
                        Log.e(D_TAG, "duplicated uploaded image:" + imageName + " ignore this");
                    } else {
                        String smallImage = fcImg1.getThumbimagepath();
                        String hdImage = fcImg1.getHdimagepath();

                        // These flags are saved below, so a later call with the same name hits the
                        // tried branch and returns null.
                        fcImg1.setUnsyncflag(0);
                        fcImg1.setTrieduploaded(1);

                        // The final name uses the base name and suffix of the stored HD file, not
                        // the shared path; a video becomes, for example, "H1_T1_clip_video.mp4".
                        String filename = Utils.fileNameFromPath(hdImage);
                        fileSuffix = StringUtils.substringAfterLast( filename, ".");
                        filename = StringUtils.substring(filename, 0,
                                StringUtils.lastIndexOf(filename, "."));

                        if (fcImg1.getIsvideo() == 1) {
                            imageName = HwId + "_" + updateTime + "_" + filename + "_video."
                                    + fileSuffix;
                        } else {
                            imageName = HwId + "_" + updateTime + "_" + filename + "." + fileSuffix;
                        }

                        fcImg1.setServerfilename(imageName);
                        fcImg1.setSharetime(sharedTime);
                        int isvideo = fcImg1.getIsvideo();
                        // The server name, share time and flags are saved before the bean is
                        // built, so the record reflects the queued upload even though the upload
                        // has not happened yet.
                        fcDBHelper.saveImage(fcImg1, false);

                        RecBean imgBean = new RecBean();
                        imgBean.setFilePath( hdImage );
                        imgBean.setFileName( imageName );
                        imgBean.setFileThumbPath( smallImage );
                        imgBean.setIsVideo( isvideo == 1 );
                        imageRecBean = imgBean;

                    }
                } else {
                    Log.e(D_TAG, "cann't find image by key:" + imgKey + " ignore this");
                }

            } else {
                Log.e(D_TAG, "key is empty! ignore this");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imageRecBean;
    }
    
    /**
     * Builds up to BATNUM beans starting at index and stops at the end of the list. Null results
     * are skipped, so the list can be shorter than the batch. It also resets sourceVideoPathsList
     * to an empty list.
     */
    private ArrayList<RecBean> getCopressListByIndex(int index) {
        ArrayList<RecBean>  uploadList = new ArrayList<RecBean>();
        sourceVideoPathsList = new ArrayList<String>();
        RecBean imageRecBean = null;
        for( int i=0 ; i< BATNUM  ; i++  ){
            if( (index + i) >= sourceImagePathsList.size() ){
                break;
            }
            
            imageRecBean = makeUploadRecBean(sourceImagePathsList.get(index + i), sharedTime);  
            if( imageRecBean != null ){
                uploadList.add( imageRecBean);
            }
        }

        return uploadList;
    }

    /**
     * For each path it builds a ".jpg" target name from the device id and share time. If
     * mainActivity.findVideo returns a non-empty path, the video is copied under the same base
     * name and recorded in sourceVideoPathsList. Otherwise the image is compressed through
     * getComPath. Each copy receives the source's taken date.
     */
    private ArrayList<String> getCompressList() {

        ArrayList<String> compressPathsList = new ArrayList<String>();
        sourceVideoPathsList = new ArrayList<String>();
        CompressPhoto compressPhoto = new CompressPhoto();

        for (String imagePath : sourceImagePathsList) {
            boolean hasvideo = true;
            String HwId = getHwId();
            String updateTime = sharedTime;// 以分享時間作為filename的date
            String filename = Utils.fileNameFromPath(imagePath);
            String imageName = filename;
            int nameend = StringUtils.lastIndexOf(filename, ".");
            if (nameend > 0) {
                if (StringUtils.indexOf(filename, HwId) >= 0) {
                    imageName = StringUtils.substring(filename, StringUtils.length(HwId)
                            + StringUtils.length(updateTime) + StringUtils.length("__"), nameend);
                } else {
                    imageName = StringUtils.substring(filename, 0, nameend);
                }
            }

            imageName = HwId + "_" + updateTime + "_" + imageName + ".jpg";
            Log.d("PAT", "PAT imageName = " + imageName);
            String tokenPath = DataManager.getActCompFileName(imageName);
            String videoPath = mainActivity.findVideo(imagePath);

            // 判断图片是否有配对的video
            if (videoPath != null && !"".equals(videoPath)) {
                // Clearing hasvideo skips the image compression below, so a paired image
                // contributes only its video.
                hasvideo = false;
                // A target ".../H1_T1_pic.jpg" and video "/v/pic.mp4" give the name
                // "H1_T1_pic.mp4", keeping the video's own suffix.
                String name = tokenPath.substring(tokenPath.lastIndexOf("/") + 1,
                        tokenPath.lastIndexOf("."));

                String videosuffix = videoPath.substring(videoPath.lastIndexOf("."),
                        videoPath.length());
                name = name + videosuffix;
                String newvideoPath = DataManager.getActCompFileName(name);
                File fileinput = new File(videoPath);
                File fileoutput = new File(newvideoPath);
                copyFile(fileinput, fileoutput);
                // 保存对应的视频路径
                sourceVideoPathsList.add(newvideoPath);

                // 把拍摄时间添加到视频的属性中
                addTakenTime(videoPath, newvideoPath);

            }

            if (hasvideo) {
                String compressFilePaht = getComPath(imagePath);
                if (StringUtils.isNotEmpty(compressFilePaht)) {
                    // 把拍摄时间添加到文件的属性中
                    addTakenTime(imagePath, compressFilePaht);
                    compressPathsList.add(compressFilePaht);
                }
            }
        }

        return compressPathsList;
    }

    /**
     * Copies the whole source through a channel transfer. An IOException is logged and leaves
     * whatever was written, and the finally block closes whichever streams were opened.
     */
    private void copyFile(File sourceFile, File targetFile) {

        FileInputStream input = null;
        FileChannel inChannel = null;
        FileOutputStream output = null;
        FileChannel outChannel = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);

            inChannel = input.getChannel();
            outChannel = output.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭流
            try {
                if (input != null) {
                    input.close();
                }
                if (inChannel != null) {
                    inChannel.close();
                }
                if (output != null) {
                    output.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reads the date from the source and writes it as the EXIF date of the destination.
     */
    private void addTakenTime(String srcImgPath, String desImgPath) {
        String dateTime = getDataTimeFromImage(srcImgPath);
        addDateTimeIntoImage(dateTime, desImgPath);
    }

    /**
     * add datetime=datetime into image(fileName)
     * 
     * @param dateTime
     *            the datetime formart is like "2013:09:23 14:03:36"
     * @param filename
     */
    private void addDateTimeIntoImage(String dateTime, String filename) {
        ExifInterface exifInterface;
        try {
            exifInterface = new ExifInterface(filename);
            
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
            // saveAttributes rewrites the destination file; an IOException is only logged.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * get DateTime From image attribute
     * 
     * @param fileFullPath
     * @return the datetime formart is like "2013:09:23 14:03:36"
     */
    private String getDataTimeFromImage(String fileFullPath) {
        // Returns the EXIF date of the file, falling back to its last-modified time, or to the
        // current time when the path is not a regular file. A value is therefore returned even
        // when the file has no EXIF date.
        String taken_data = null;
        try {
            
            ExifInterface exifInterface = new ExifInterface(fileFullPath);
            
            String trueDate = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            
            if (StringUtils.isNotEmpty(trueDate)) {
                // Dashes and slashes are turned into colons so that dates written with other
                // separators still match the yyyy:MM:dd HH:mm:ss pattern; a failed parse is logged
                // and the fallback below applies.
                trueDate = StringUtils.replace(StringUtils.replace(trueDate, "-", ":"), "/", ":");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                Date date_temp = sdf.parse(trueDate);
                // Re-formatting the parsed date gives the fixed pattern and drops any text after
                // the seconds that parse ignored.
                String imagetime = DateFormat.format("yyyy:MM:dd HH:mm:ss", date_temp).toString();
                taken_data = imagetime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(taken_data)) {

            File modified = new File(fileFullPath);
            if (modified.isFile()) {
                taken_data = DateFormat.format("yyyy:MM:dd HH:mm:ss", new Date(modified.lastModified()))
                        .toString();
            }else{
                taken_data = DateFormat.format("yyyy:MM:dd HH:mm:ss", new Date())
                        .toString();
            }
        }
        return taken_data;
    }

    /**
     * Cached in StatusManager; when the cache is empty, ANDROID_ID is read from secure settings
     * and stored, so later calls skip the lookup. The static makeUploadRecBean takes its id from
     * FamilyCloudDBHelper instead.
     */
    private String getHwId() {
        StatusManager instatnce = StatusManager.getInstance();
        String HwId = instatnce.getHwId();
        if (StringUtils.isEmpty(HwId)) {
            HwId = Settings.Secure.getString(mainActivity.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            instatnce.setHwId(HwId);
        }

        return HwId;
    }

    /**
     * Builds the same name pattern as makeUploadRecBean but always with a ".jpg" suffix, and
     * returns the path from DataManager.getActCompFileName, or null on any exception.
     */
    private String getComPath(String imagePath) {
        String HwId = getHwId();
        // 以分享時間作為filename的date
        String updateTime = sharedTime;
        String filename = Utils.fileNameFromPath(imagePath);
        String imageName = filename;

        int nameend = StringUtils.lastIndexOf(filename, ".");
        if (nameend > 0) {
            if (StringUtils.indexOf(filename, HwId) >= 0) {
                imageName = StringUtils.substring(filename, StringUtils.length(HwId)
                        + StringUtils.length(updateTime) + StringUtils.length("__"), nameend);
            } else {
                imageName = StringUtils.substring(filename, 0, nameend);
            }
        }

        imageName = HwId + "_" + updateTime + "_" + imageName + ".jpg";
        Log.d("PAT", "PAT imageName = " + imageName);
        String tokenPath = DataManager.getActCompFileName(imageName);
        
        CompressPhoto compressPhoto = new CompressPhoto();
        
        try {
            boolean compressedResult = false;
            // Compression is attempted only when the special-production setting is empty or "no";
            // otherwise compressedResult stays false and the original is copied unchanged.
            if(StringUtils.isEmpty( StatusManager.getInstance().getSpecailproduction() ) || StringUtils.equals( "no" , StatusManager.getInstance().getSpecailproduction() ) ){
                compressedResult = compressPhoto.creatCompressImage(imagePath, tokenPath);  
            }
            
            // not compressed: copy the original file instead
            if(!compressedResult){
                File fileinput=new File(imagePath);
                File fileoutput=new File( tokenPath);
                copyfile(fileinput, fileoutput, true);
            }
            
            
        } catch (Exception ex) {
            ex.printStackTrace();
            tokenPath = null;
        }

        return tokenPath;
    }

    /**
     * Returns silently if the source is missing, not a regular file or unreadable. It creates the
     * target's parent folders, deletes an existing target when rewrite is true, then copies in
     * 1024-byte chunks. Exceptions are only logged.
     */
    private void copyfile(File fromFile, File toFile, Boolean rewrite) {

        if(!fromFile.exists())
            return;

        if(!fromFile.isFile())
            return;
        if(!fromFile.canRead())
            return;
        if(!toFile.getParentFile().exists())
            toFile.getParentFile().mkdirs();
        if(toFile.exists()&&rewrite)
            toFile.delete();

        try {
            FileInputStream fosfrom=new FileInputStream(fromFile);
            FileOutputStream fosto=new FileOutputStream(toFile);
            byte bt[]=new byte[1024];
            int c;
            // read returns -1 at end of file, which ends the loop.
            while((c=fosfrom.read(bt))>0){
                fosto.write(bt,0,c); //将内容写到新文件当中
            }
            fosfrom.close();
            fosto.close();

        } catch (Exception ex) {
            Log.e("readfile", ex.getMessage());
        }

    }

}
