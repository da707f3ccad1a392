/*
 * Uploads queued photos and videos to the group's directory in the server repository, one item per
 * loop pass. Items enter a static queue, either rebuilt from the database at start or added
 * through the static helpers, and run() polls it. For each item, the thumbnail is rebuilt from the
 * source file, then the HD file and the thumbnail are sent in that order. An item finished in both
 * parts is counted and recorded in the database; any other is put back at the tail. With an empty
 * queue the thread sleeps for a time chosen from screen state.
 */
package com.pelvarix.familycloud.seafileclient;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.RecBean;
import com.pelvarix.familycloudseafile.utility.CompressPhoto;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.LocalImageManager;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UploadProcessBean;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.pelvarix.plugin.PelvarixWebService;
import com.pelvarix.familycloudseafile.Utils;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;

public class ObrenorClientUploadThread extends Thread {
	public static final String D_TAG = "leeo debug ObrenorClientUploadThread:";
	public static final Long shortLoopSleep = 30 * 1000L;
	public static final Long longLoopSleep = 10 * 60 * 1000L;
	/**
	 * Idle sleep used when the queue is empty. run() switches it between shortLoopSleep (30 s) and
	 * longLoopSleep (10 min) and resets it to the long value on stop.
	 */
	public static Long emptyLoopSleep = longLoopSleep;
	/**
	 * True only while run() is in the empty-queue sleep; it is cleared when work resumes or the
	 * sleep is interrupted.
	 */
	public static Boolean bIsSleeping = false;
	public static Long loopIntervalSleep = 1 * 1000L;
	public Boolean hasStopped = false;
	
	private ObrenorClient sc = null;
	private FamilyCloudDBHelper dbHelper = null;
	/**
	 * Static, so all instances and the static helpers share one queue. The helpers lock on the
	 * queue itself, so the duplicate scan does not interleave with their adds and removes.
	 */
	private static LinkedBlockingQueue<RecBean> mediaFilesList = new LinkedBlockingQueue<RecBean>();

	public ObrenorClientUploadThread(ObrenorClient parent) {
		sc = parent;
		dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
	}

	public Boolean getHasStopped() {
		return hasStopped;
	}

	public void setHasStopped(Boolean hasStopped) {
		this.hasStopped = hasStopped;
	}

	public static Long getEmptyLoopSleep() {
		return emptyLoopSleep;
	}

	public static void setEmptyLoopSleep(Long emptyLoopSleep) {
		ObrenorClientUploadThread.emptyLoopSleep = emptyLoopSleep;
	}

	public static Boolean getbIsSleeping() {
		return bIsSleeping;
	}

	public static void setbIsSleeping(Boolean bIsSleeping) {
		ObrenorClientUploadThread.bIsSleeping = bIsSleeping;
	}

	/**
	 * Only this bulk add raises StatusManager's upload total. The single add used for re-queueing
	 * does not, so a retried item is not counted twice.
	 */
	public static void mediaFilesListAddAll(ArrayList<RecBean> newMediafilesList){
		synchronized (mediaFilesList) {
			mediaFilesList.addAll(newMediafilesList);
		}
		double statusToken = StatusManager.getInstance().getClassToken();
		StatusManager.getInstance().addUploadTotalNum(newMediafilesList.size(), statusToken);
	}
	
	public void mediaFilesListPrintAll(){
	}
	
	public static int mediaFilesListSize() {
		synchronized (mediaFilesList) {
			return mediaFilesList.size();
		}
	}

	public static void mediafilesListAdd(RecBean mediaFile) {
		synchronized (mediaFilesList) {
			mediaFilesList.add(mediaFile);
		}
	}

	public void mediafilesListRemove(RecBean mediaFile) {
		synchronized (mediaFilesList) {
			mediaFilesList.remove(mediaFile);
		}
	}

	public void mediafilesListRemoveAll() {
		synchronized (mediaFilesList) {
			mediaFilesList.clear();
		}
	}

	/**
	 * An empty name counts as a duplicate, so it is never queued. Otherwise, a match on either the
	 * source path or the thumbnail path of any queued item counts.
	 */
	public Boolean isDuplicateImediaEntry(String fileName) {
		if(StringUtils.isEmpty(fileName)) {
			return true;
		} else {
			synchronized (mediaFilesList) {
				for (RecBean bean : mediaFilesList) {
					if(StringUtils.equals(fileName, bean.getFilePath())||StringUtils.equals(fileName, bean.getFileThumbPath())) {
						//we already has this entry
						return true;
					}
				}
			}
		}
		//this is new entry
		return false;
	}

	//re-queue the unfinished uploads recorded in the database
	public void reBuildMediafilesList(){
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		int[] data={0,2,5};
		for(int index=0;index<data.length;index++){
			ArrayList<FamilyCloudImage> imageList = dbHelper.getImageList(data[index]);
			for(FamilyCloudImage iInfo:imageList){
				/*skip synced, untried, fully uploaded or already queued images*/
				iInfo.printfImageInfo();
				int unsyncFlag = iInfo.getUnsyncflag();
				int hDUploaded = iInfo.getHduploadstatus();
				int thumbUploaded = iInfo.getThumbuploadstatus();
				int triedUploade=iInfo.getTrieduploaded();
				// Example: unsync 0, tried 1, HD uploaded 1, thumb 0, with the thumb path not yet
				// queued, gives a queued item. With both parts uploaded, the image is skipped.
				if(unsyncFlag==0&&triedUploade == 1&&(hDUploaded == 0||thumbUploaded==0)&&!isDuplicateImediaEntry(iInfo.getThumbimagepath())){
					RecBean bean = dbHelper.ImageToRecBean(iInfo);
					mediafilesListAdd(bean);
				}
			}
		}
	}

	/**
	 * Writes to the thumbnail path an image built by CompressPhoto from the source, with a 1280 by
	 * 960 target and a 256 KB limit. Any exception is swallowed and reported as false.
	 */
	private boolean rebuildCompressPic(String sourceImagePath,
			String compressImagePath) {
		int destImageWidth = 1280;
		int destImageHeigth = 960;
		long limitedSize = 256 * 1024;
		CompressPhoto compressPhoto = new CompressPhoto(destImageWidth,
				destImageHeigth, limitedSize);
		boolean bIsSucess = false;
		try {
			bIsSucess = compressPhoto.creatCompressImage(sourceImagePath,
					compressImagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bIsSucess;
	}
	public void run() {
		Boolean bStop = false;
		reBuildMediafilesList();
		StatusManager sManager=StatusManager.getInstance();
		while(StringUtils.isEmpty(sManager.getGroupId())){
		    try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {e.printStackTrace();}
		}
		/*upload into the group's directory*/
		String group_dir = "/"+sManager.getGroupId();
		
		/*reuse the root nav context if there is one*/
		NavContext nav = sManager.getRootNavContext();
		if(null == nav){
		    nav=new NavContext();
		} 
        // The repository id, name and group directory are set even on an existing root context.
        // That context is stored in StatusManager only when none was there.
        nav.setRepoID(sc.getFamilycloud_repo().getID());
        nav.setRepoName(sc.getFamilycloud_repo().getName());
        nav.setDir(group_dir, sc.getFamilycloud_repo().getRootDirID());
		
        if(null == sManager.getRootNavContext()){
            sManager.setRootNavContext(nav);
        }
        
        FamilyActivity.app.setNavContext(nav);
        
        WifiManager wifiManager=(WifiManager)FamilyActivity.app.getContext().getSystemService(Context.WIFI_SERVICE);
		while (!bStop) {
			try {
					if(!PelvarixWebService.familysnap_wifionly||FamilyActivity.isWifiEnv()){
						setbIsSleeping(false);
						RecBean mediaFile = mediaFilesList.poll();
						if (mediaFile != null) {
							boolean bReBuildCompressPicSucess=true;
							// The current thumbnail is copied to a .bak file so it can be restored
							// if recompressing fails.
							File oriFile=new File(mediaFile.getFileThumbPath());
							File bakFile =new File(mediaFile.getFileThumbPath()+".bak");
							try {
								Utils.copyFile(oriFile, bakFile);
							} catch (IOException e1) {
								// no compressed copy to keep: it is made again below
							}
							bReBuildCompressPicSucess=rebuildCompressPic(mediaFile.getFilePath(),
									mediaFile.getFileThumbPath());
							if(bReBuildCompressPicSucess){
								bakFile.delete();
							}else{
								// Recompression failed, so the saved copy is put back. If that
								// also fails, the item, already taken off the queue, is not
								// re-queued.
								try {
									Utils.copyFile(bakFile, oriFile);
									bakFile.delete();
								} catch (IOException e) {
									// no compressed copy to upload: the item is left, recorded as not uploaded
									continue;
								}
								bReBuildCompressPicSucess=true;
							}
							int nFileType = 1;

							boolean bHDUpload = false;
							boolean bThumbUpload = false;
							//when not a storage box, mark one part as already uploaded
							if (StatusManager.getInstance().isStorageBox()) {
							} else {
								// Outside a storage box only one part is sent. A video's
								// thumbnail, or an image's HD file, is marked uploaded in memory
								// and in the database without being sent.
								if(mediaFile.getIsVideo()){
									//for video, the thumb counts as uploaded
									mediaFile.setThumbUploaded(true);
									dbHelper.updateFileUploadRec(mediaFile,"thumbuploadstatus",true);
								}else{//for image, the HD file counts as uploaded
									mediaFile.setHdUploaded(true);
									dbHelper.updateFileUploadRec(mediaFile,"hduploadstatus",true);
								}
							}

							double statusToken = StatusManager.getInstance().getClassToken();
							if (bReBuildCompressPicSucess) {
								if (!mediaFile.isHdUploaded()) {
									mediaFile.setSrcFile(true);
									bHDUpload = sc.uploadFilesToServer(mediaFile);
									mediaFile.setHdUploaded(bHDUpload);
									dbHelper.updateFileUploadRec(mediaFile,"hduploadstatus",bHDUpload);
								} else {
									bHDUpload = true;
								}
								// The thumbnail is tried only after the HD part succeeded, so a
								// failed HD upload leaves bThumbUpload false and the item
								// unfinished.
								if (bHDUpload) {
									if (!mediaFile.isThumbUploaded()) {
										mediaFile.setSrcFile(false);
										bThumbUpload = sc
												.uploadFilesToServer(mediaFile);
										mediaFile
												.setThumbUploaded(bThumbUpload);
										dbHelper.updateFileUploadRec(mediaFile,"thumbuploadstatus",bThumbUpload);
									} else {
										bThumbUpload = true;
									}
								}
							}
							if (bHDUpload && bThumbUpload) {
								UploadProcessBean.getInstance().addUploadNum();
								UploadProcessBean.getInstance().opFileList(mediaFile.getFileName(),UploadProcessBean.ADDTYPE);
								StatusManager.getInstance().addUploadSuccessNum(statusToken);
								// The failed count is set to total minus successes: with 10
								// counted and 7 done, it becomes 3.
								int newNum = StatusManager.getInstance().getUploadTotalNum()-StatusManager.getInstance().getUploadSuccessNum();
								StatusManager.getInstance().setUploadFailedNum(statusToken, newNum);
								String key=FamilyCloudDBHelper.getKeyFromFileName(mediaFile.getFileName());
								if(StringUtils.isNotEmpty(key)){
									FamilyCloudImage image = dbHelper.getImageByKey(key);
									if(null != image){
										// The stored image gets type 1, then is added to the
										// incremental list with a duplicate check before the front
										// end is told to refresh.
										image.setImagetype(nFileType);
										dbHelper.saveImage(image, false);
										ImageInfo imageInfo = dbHelper.ImageToImageInfo(image);
										if (null != imageInfo) {
											dbHelper.addItemIntoIncrementImageListWithDuplicatedCheck(imageInfo);
											// notify front end to update UI
											ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
										}
									}
								}
								dbHelper.printTableEntry(key);
							} else {
								// Any item with a part still unsent goes back to the tail of the
								// queue without adding to the upload total, so it is retried after
								// the other items.
								mediafilesListAdd(mediaFile);
							}
							bStop = !StatusManager.getInstance().isObrenorRunFlag();
						}else{
							// step change loop sleep time
							//try to keep power then
							if (LocalImageManager.isbLoadLocalImageFinished()
									&& !StatusManager.getInstance()
											.isScreenFlag()) {
								long nowTime = new Date().getTime();
								long screenOffTime = ObrenorClient
										.getScreenOffTime();
								// Screen-off time is compared in seconds: off 300 s ago gives the
								// 30 s sleep, off 900 s ago the 10-minute one. Until local loading
								// has finished, or while the screen is on, the previous sleep is
								// kept.
								if ((nowTime / 1000 - screenOffTime) < 10 * 60) {
									setEmptyLoopSleep(shortLoopSleep);
								} else {
									setEmptyLoopSleep(longLoopSleep);
								}
							}
							// sleep then
							setbIsSleeping(true);
							Thread.sleep(emptyLoopSleep);
							bStop = !StatusManager.getInstance()
									.isObrenorRunFlag();
						}
					}else{
						Thread.sleep(60 * 1000);
						bStop = !StatusManager.getInstance()
								.isObrenorRunFlag();
					}

			} catch (InterruptedException e) {
				// An interrupt wakes the thread from either sleep, and the run flag decides
				// whether it carries on.
				setbIsSleeping(false);
				bStop = !StatusManager.getInstance().isObrenorRunFlag();
			}
		}

		// stop upload then
		if (bStop) {
			// Stopping also empties the static queue, which every instance shares.
			setHasStopped(true);
			setEmptyLoopSleep(longLoopSleep);
			mediafilesListRemoveAll();
		}
	}

}
