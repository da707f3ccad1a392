/*
 * Runs a single background consumer that downloads queued files from the remote library, records
 * each result in the local database, and hands encrypted downloads to a separate decryption
 * thread. Callers enqueue DownloadDesc items through downloadFile. run polls the bounded queue,
 * waits for Wi-Fi when required and downloads the file. It then either fills an ImageInfo for the
 * incremental list or only marks the file as encrypted. Encrypted files land in a shared temporary
 * folder that decryptDownloadedFiles later scans; it decrypts them with the group password into
 * their final folders and registers them like plain downloads. Both threads derive paths from
 * file-name patterns: a device id before the first underscore and an "_encrypt" mark before the
 * extension.
 */
package com.pelvarix.familycloud.seafileclient;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.ImageEncrypt;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.VideoThumb;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.pelvarix.plugin.PelvarixWebService;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class BackendDownloadThread extends Thread {
	public static final String D_TAG = "jdoe debug ObrenorClientUploadThread:";
	
	/**
	 * Capacity of the download queue. It is read when each instance's queue is created, so
	 * changing it later does not resize existing queues.
	 */
	public static int QUEUE_CAPACITY = 500;
	/**
	 * Set once the password prompt has been sent to the web view, so later batches of encrypted
	 * files do not prompt again. In this class it is only ever set to true.
	 */
	public static boolean passwordGUIShowed = false;
    /**
     * Pending downloads, consumed only by run. put blocks producers while 500 items are waiting.
     */
    private ArrayBlockingQueue<DownloadDesc> dload_queue
    	= new ArrayBlockingQueue<DownloadDesc>(QUEUE_CAPACITY);    
    
    private ObrenorClient sc = null;

    /**
     * The current decryption thread, or null when none is running. decryptDownloadedFiles starts a
     * new one only while this is null, and the thread clears it on each of its return paths.
     */
    private static Thread decThread = null;

    public BackendDownloadThread(ObrenorClient sc) {
        this.sc = sc;
    }

    /**
     * Enqueues a descriptor, blocking while the queue is full. If the caller is interrupted while
     * waiting, the descriptor is dropped after the stack trace is printed.
     */
    public void downloadFile(DownloadDesc dd) {
    	try {
			this.dload_queue.put(dd);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
         
    }
    
    /**
     * Tests the file name, without directory and final extension, for a trailing "_encrypt". For
     * example, "/x/H1_img_encrypt.jpg" gives "H1_img_encrypt" and so true, while "/x/H1_img.jpg"
     * gives false. A name with no dot is tested whole, since substringBeforeLast then returns its
     * input.
     */
    public static boolean isEncryptedFile(String filePath) {
		boolean iEncExt = false;
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);	
		
		if(StringUtils.substringBeforeLast(fileName, ".").endsWith("_encrypt")) {
			iEncExt = true;
		}	
		
		return iEncExt;
	}

    /**
     * Each iteration takes one descriptor, downloads it, records the result, decides whether to
     * flush notifications, and finally rechecks the global run flag. The loop also ends when the
     * thread is interrupted during any poll or sleep.
     */
    @Override
    public void run() {
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        
        Boolean bStop = false;
        // downloaded_num and encrypted_num count items since the last flush; lastNotifyTime is
        // when that flush happened.
        int downloaded_num = 0;
        Date lastNotifyTime = new Date();
        int encrypted_num = 0;

        while (!bStop) {
            try {
				// Waits at most 60 seconds, so the flush check and the run-flag check still happen
				// when nothing is queued. A null result skips straight to them.
				DownloadDesc dload_desc = dload_queue.poll(60,TimeUnit.SECONDS);
				
                if(dload_desc != null) {
                	String desPath = "";
                	String filePath = dload_desc.getRemotePath();
                	String localPath = dload_desc.getLocalPath();
                	int dtype = dload_desc.getDownload_type();
                	
                	// The device id prefix of the remote name; it is null when the name has no
                	// underscore.
                	String phoneHid = BackendDownloadThread.parseHidFromRemoteFilename(filePath);
                	boolean isEncrypted = BackendDownloadThread.isEncryptedFile(filePath);
                	
                	if (isEncrypted) {
                		desPath = BackendDownloadThread.getDecryptTmpPath(localPath);
                	}
                	
                	boolean isMyPhoto = dload_desc.isMyown();

                	String destLocalPath = localPath;
                	// Encrypted files are not written to their final path. They go, under the same
                	// file name, to the temporary folder that the decryption thread scans.
                	if (isEncrypted) {
                		destLocalPath = desPath;
                	}
                    // wait for Wi-Fi while the Wi-Fi-only setting is on
                    while (PelvarixWebService.familysnap_wifionly && !FamilyActivity.isWifiEnv()){
                        // Rechecks the setting and the network once a minute. The taken item waits
                        // here, and an interrupt ends the whole loop.
                        Thread.sleep(60000);
                    }

                    if(sc.downloadSingleFile(filePath,destLocalPath)){
                    	if(!isEncrypted) {
                    		ImageInfo ii = new ImageInfo();
                            // For thumbnails, the orientation and shared time are read from the
                            // downloaded file itself, not taken from the descriptor.
                            if(dtype == DownloadDesc.DOWNLOAD_TYPE_THUMBNAIL) {
                            	// Set SharedTime in here
                            	String sharedTime = ObrenorClient.getSharedtimeOfImage(filePath, localPath);
                            	// For thumbnail, only update thumb download status in DB
                            	String dt = dbHelper.getDatetimeByFilePath(filePath, localPath);
                            	// Falls back to the current time in yyyyMMddkkmmss form when the
                            	// DB row for this file has no date.
                            	if(StringUtils.isEmpty(dt)) {
                            		dt = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                            	}
                            	ii.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
                            	ii.setThumbnailImagePath(localPath);
                        		ii.setOrientNum(getOriFromImageHeader(localPath));
                            	ii.setDataTimeString(dt);
                            	
                            	if(StringUtils.isNotEmpty(phoneHid)) {
                                    ii.setPhoneHid(phoneHid);
                            	}
                            	
                            	ii.setIsVideo(0);                           	
                            	
                            	dbHelper.updateThumbDownloadStatus(filePath, localPath, true, sharedTime, 
                            			phoneHid, ii.getOrientNum());
                            
                            } else if(dtype == DownloadDesc.DOWNLOAD_TYPE_VIDEO_HD) {
                            	// For video, update HD && Thumbnail download status
                            	String dt = dbHelper.getDatetimeByFilePath(filePath, localPath);
                            	if(StringUtils.isEmpty(dt)) {
                            		dt = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
                            	}
                            	// For HD video, unlike thumbnails, the orientation and shared time
                            	// come from the descriptor.
                            	ii.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
                            	ii.setPath(localPath);
                            	
                            	// The descriptor's thumbnail path is kept only if both the frame
                            	// grab and the copy below fail to produce one.
                            	ii.setThumbnailImagePath(dload_desc.getThumbPath());
                            	ii.setOrientNum(dload_desc.getOri());
                            
                            	ii.setDataTimeString(dt);
                            	ii.setSharedTime(dload_desc.getSharedTime());
                            	
                            	if(StringUtils.isNotEmpty(phoneHid)) {
                                    ii.setPhoneHid(phoneHid);
                            	}
                            	ii.setIsVideo(1);

                                // A frame from the downloaded video is saved as a JPEG at the path
                                // from getRemoteVideoThumbName, unless a file already exists
                                // there. When no frame is obtained, VideoThumb.copyEncryptImage
                                // fills that path instead.
                                Bitmap bitmap = VideoThumb.getFrameAtTime(localPath);
                                String filename = getRemoteVideoThumbName(localPath,isMyPhoto);
                                if(bitmap != null) {
                                    File img = new File(filename);
                                    if(!img.exists()) {
                                        VideoThumb.saveBitmap(filename, bitmap);
                                    }
                                    ii.setThumbnailImagePath(filename);
                                    ii.setHasthumbnail(1);
                                }else {
                                    try {
                                        VideoThumb.copyEncryptImage(filename);
                                        ii.setThumbnailImagePath(filename);
                                        ii.setHasthumbnail(1);
                                    }catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                            	// The HD row receives the generated thumbnail path whichever way
                            	// it was made.
                            	dbHelper.updateHDDownloadStatus(dload_desc.getDbKey(), FamilyCloudDBHelper.HD_STATUS_DOWNLOADED, localPath, filename, true, phoneHid);
                            } else if(dtype == DownloadDesc.DOWNLOAD_TYPE_HD) {
                            	// HD images take their date, orientation, shared time and
                            	// thumbnail from the descriptor, with no DB lookup or EXIF read.
                            	// No thumbnail path is passed to updateHDDownloadStatus.
                            	ii.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
                            	ii.setPath(localPath);
                            	ii.setThumbnailImagePath(dload_desc.getThumbPath());
                            	ii.setOrientNum(dload_desc.getOri());
                            	ii.setDataTimeString(dload_desc.getDt());
                            	ii.setSharedTime(dload_desc.getSharedTime());
                            	if(StringUtils.isNotEmpty(phoneHid)) {
                                    ii.setPhoneHid(phoneHid);
                            	}
                            	dbHelper.updateHDDownloadStatus(dload_desc.getDbKey(), FamilyCloudDBHelper.HD_STATUS_DOWNLOADED, localPath, null, false, phoneHid);
                            }                	
                            
                            // Every successful plain download adds an entry. That includes types
                            // without a branch above, such as DOWNLOAD_TYPE_VIDEO_THUMBNAIL, whose
                            // ImageInfo then has none of those fields set.
                            dbHelper.addItemIntoIncrementImageList(ii);
                            
                            // This counter drives the flush below and is also shown in the status
                            // bar. seaf_downloadedNum counts only files from other devices.
                            downloaded_num++;        
                            if(!isMyPhoto){
                            	PelvarixWebService.seaf_downloadedNum++;
                            }
                            notifyStatusBarDownloadNum(downloaded_num);
                    	} else {
                    		// The downloaded file is encrypted, just set the download 
                    		// status in the DB rather than update the incremental DB
                    		encrypted_num++;
                    		
                    		// The preferences copy is written only while the shared counter equals
                    		// 1; this loop never changes that counter itself.
                    		if(FamilyActivity.encryptedDownloadedFileNum == 1) {
                    			SharedPreferencesUtility sharedUtility = new SharedPreferencesUtility(FamilyActivity.app.getContext());
                    			sharedUtility.setEncryptedDownloadedFileNum(FamilyActivity.encryptedDownloadedFileNum);
                    		}       
                    		if(!isMyPhoto){
                    			PelvarixWebService.seaf_downloadedNum++;
                    		}                    		                    		
                    		// Marks the row as an encrypted download of this type. The ImageInfo
                    		// entry is added later by the decryption thread.
                    		dbHelper.setEncryptedDownloadStatus(filePath, localPath, phoneHid, dtype);
                    	}
                    } else {
                    	// requeue the failed download, when the queue has room, to retry it a minute later
                    	dload_queue.offer(dload_desc);
                    	// The one-minute pause also holds back every other queued item.
                    	Thread.sleep(60000);

                    }
                }
                
                // Send Photo List Changed status when interval long than 1 min
                Date now = new Date();
                Calendar c1 = Calendar.getInstance();
                Calendar c2 = Calendar.getInstance();
                c1.setTime(lastNotifyTime);
                c2.setTime(now);
                c1.roll(Calendar.SECOND, 60);
                // A flush happens once 20 plain or 20 encrypted items have built up. It also
                // happens when at least one item is pending and the time check against
                // lastNotifyTime passes.
                if(downloaded_num >= 20 
                		|| encrypted_num >= 20
                		|| (c2.after(c1) && (downloaded_num > 0))
                		|| (c2.after(c1) && (encrypted_num > 0))
                		) {
                	lastNotifyTime = now;
                    if(downloaded_num > 0){
                		// Resetting this also restarts the count sent to the status bar with the
                		// next download.
                		downloaded_num = 0;
                		ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
                	}                		

                	if(encrypted_num > 0){
                		// Decryption needs the group password. Without one the files stay in the
                		// temporary folder, and encrypted_num is still reset.
                		String encPassword = StatusManager.getInstance().getGroupPassword();
                		if(StringUtils.isEmpty(encPassword)) {
                			// didn't set password, prompt user to input passwd
                			if(!passwordGUIShowed) {
                				ActNativeCallJSService.sendGeneralJavascript("g_SettingsPassword.display()");
                				passwordGUIShowed = true;
                			}
                		} else {
                			// Returns at once if a decryption thread is already running. That
                			// thread rereads the folder after each successful pass, so it can pick
                			// up these files too.
                			decryptDownloadedFiles();
                		}
                		
                		encrypted_num = 0;
                	}
                }
                
                // Checked after each item, so a cleared flag stops the loop once the current item
                // is done or one poll times out.
                bStop = !StatusManager.getInstance().isObrenorRunFlag();
				
			} catch (InterruptedException e) {
				// An interrupt during the poll or any sleep stops the loop.
				bStop = true;
			}
            
            
        }
    }
    
    /**
     * Returns ImageInfo.NORIENT when the tag is missing or the file can't be opened. The
     * IOException is logged, not rethrown.
     */
    public static int getOriFromImageHeader(String localPath) {
		int ret = ImageInfo.NORIENT;
		
		try {
			// the orientation value is read from the "WhiteBalance" tag
			ExifInterface exif = new ExifInterface(localPath);
			ret = exif.getAttributeInt("WhiteBalance", ImageInfo.NORIENT);
		} catch (IOException e) {
			Log.w("RDBG", "getOriFromImageHeader exception, " + e.toString());
			e.printStackTrace();
		}
		
		return ret; 
	}
    
    /**
     * Posts the count in arg2, with 0 in arg1, to FamilyActivity.monitorHandle. A new Message is
     * built each call rather than taken from the pool.
     */
    public static void notifyStatusBarDownloadNum(int num) {
        // Notify the download status to status bar
        Message m = new Message();
        m.what = 4665;
        m.arg1 = 0;
        m.arg2 = num;
        FamilyActivity.monitorHandle.sendMessage(m);        	        
	}
    
    /**
     * Starts at most one decryption thread; while one runs, the static decThread guard makes a
     * call return at once.
     */
    public static void decryptDownloadedFiles() {
    	if(decThread == null) {
	        decThread = new Thread(new Runnable() 
	        {
	            @Override
	            public void run() 
	            {
	            	// Without a group id the group folder paths from getDownloadEncryptPath would
	            	// lack it, so the thread clears the guard and ends.
	            	if(StringUtils.isEmpty(StatusManager.getInstance().getGroupId())) {
	            		decThread = null;
	            		return;
	            	}
	            	
	            	FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper
	            			.getDatabaseHelper();
	             	
	            	// This is the same temporary folder that getDecryptTmpPath places encrypted
	            	// downloads in.
	            	String decDir = Environment.getExternalStorageDirectory().getPath() + 
	            	"/" + "FamilySnap" +
	            	"/" + "PelvarixFamilyCloud" + 
	            	"/" + "tmpEncryptedDownloadingDir";
	            	File dirFile = new File(decDir);
	            	
	            	File[] files = dirFile.listFiles();
	            	
	            	int downloaded_num = 0;
	            	// because maybe changed the password, so need loop until can't 
	            	// find any file that decrypted success..
	            	do {
	            		// Each pass counts its own successes. The loop repeats while a pass
	            		// decrypted at least one file, rereading the folder each time because
	            		// decrypted files are deleted and new ones may have arrived.
	            		downloaded_num = 0;
	            		
		            	for (File file  : files) {
							String filePath = file.getAbsolutePath();
	
							if(file.isDirectory()) {
								continue;
							}
							
							// Only "_encrypt" files are handled; anything else in the folder is
							// left alone.
							boolean isEncrypted = BackendDownloadThread.isEncryptedFile(filePath);
							
							if(!isEncrypted)
								continue;
							
							String phoneHid = BackendDownloadThread.parseHidFromRemoteFilename(filePath);
				        	boolean isVideo = StatusManager.isVideo(file.getName());
				        	// Ownership here compares the id prefix with the hardware id for
				        	// equality, while getDownloadEncryptPath tests the name with
				        	// startsWith.
				        	String localPath = BackendDownloadThread.getDownloadEncryptPath(filePath, isVideo);
				        	boolean isMyPhoto = false;
							if (phoneHid.equals(FamilyCloudDBHelper.getHwId())) {
								isMyPhoto = true;
							}
							ImageEncrypt imageEncrypt = new ImageEncrypt();
							try {
								imageEncrypt.decryptImageEx(filePath, localPath);
								
								// use the status of the password to check whether
								// this file was decrypt successfully
								if(StatusManager.getInstance().getGroupPasswordStatus() != StatusManager.TRUESTATUS) {
									Log.w("RDBG", "decrypt fail, maybe password wrong, " + filePath + " -> " + 
											localPath);
									decThread = null;
									return;
								}
								
								// The encrypted copy is deleted only after confirmed decryption,
								// so a failed file is tried again later.
								new File(filePath).delete();
								
							} catch (Exception e) {
								// A thrown error skips only this file, which stays in the folder
								// for the next pass.
								Log.e("RDBG", "decrypt failed, " + filePath + " -> " + localPath);
								e.printStackTrace();
								continue;
							}
							
							ImageInfo ii = new ImageInfo();
							// Images are registered like thumbnail downloads in run, and videos
							// like HD video downloads. A video's shared time and date come from
							// the file and the DB, though, and its orientation is fixed at 0.
							if(!isVideo) {
		                    	// Set SharedTime in here		                    	
		                    	String sharedTime = ObrenorClient.getSharedtimeOfImage(filePath, localPath);
		                    	// For thumbnail, only update thumb download status in DB
		                    	String dt = dbHelper.getDatetimeByFilePath(filePath, localPath);
		                    	if(StringUtils.isEmpty(dt)) {
		                    		dt = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
		                    	}
		                    	ii.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
		                    	ii.setThumbnailImagePath(localPath);
		                		ii.setOrientNum(BackendDownloadThread.getOriFromImageHeader(localPath));
		                    	ii.setDataTimeString(dt);
		                    	
		                    	if(StringUtils.isNotEmpty(phoneHid)) {
		                            ii.setPhoneHid(phoneHid);
		                    	}
		                    	
		                    	ii.setIsVideo(0);                           	
		                    	
		                    	dbHelper.updateThumbDownloadStatus(filePath, localPath, true, sharedTime, 
		                    			phoneHid, ii.getOrientNum());
		                    } else {                         	
	                        	// For video, update HD && Thumbnail download status
		                    	String sharedTime = ObrenorClient.getSharedtimeOfImage(filePath, localPath);
	                        	String dt = dbHelper.getDatetimeByFilePath(filePath, localPath);
	                        	if(StringUtils.isEmpty(dt)) {
	                        		dt = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
	                        	}
	                        	ii.setImageSourceType(ImageInfo.SOURCETYPESEAFILE);
	                        	ii.setPath(localPath);
	                        	ii.setOrientNum(0);
	                        
	                        	ii.setDataTimeString(dt);
	                        	ii.setSharedTime(sharedTime);
	                        	
	                        	if(StringUtils.isNotEmpty(phoneHid)) {
	                                ii.setPhoneHid(phoneHid);
	                        	}
	                        	ii.setIsVideo(1);

	                            Bitmap bitmap = VideoThumb.getFrameAtTime(localPath);
	                            String filename = BackendDownloadThread.getRemoteVideoThumbName(localPath,isMyPhoto);
	                            if(bitmap != null) {
	                                File img = new File(filename);
	                                if(!img.exists()) {
	                                    VideoThumb.saveBitmap(filename, bitmap);
	                                }
	                                ii.setThumbnailImagePath(filename);
	                                ii.setHasthumbnail(1);
	                            }else {
	                            	Log.w("RDBG", "make thumbnail for video failed, use the default one, " + localPath);
	                                try {
	                                    VideoThumb.copyEncryptImage(filename);
	                                    ii.setThumbnailImagePath(filename);
	                                    ii.setHasthumbnail(1);
	                                }catch (IOException ex) {
	                                    ex.printStackTrace();
	                                }
	                            }
	                            // There is no descriptor here, so the DB key is derived from the
	                            // encrypted file name.
	                            String dbKey = FamilyCloudDBHelper.getKeyFromFileName(filePath);
	                        	dbHelper.updateHDDownloadStatus(dbKey, FamilyCloudDBHelper.HD_STATUS_DOWNLOADED, localPath, filename, true, phoneHid);
	                        }                	
							
							dbHelper.addItemIntoIncrementImageList(ii);
		                    
		                    // This is a per-pass count, so the status bar restarts from 1 on each
		                    // pass.
		                    downloaded_num++;
		                    BackendDownloadThread.notifyStatusBarDownloadNum(downloaded_num);	                    
						}
		            	
		            	
		            	// The web view is told once for each pass that had at least one success.
		            	if(downloaded_num > 0){
		            		ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);
		                }
		            	
		            	files = dirFile.listFiles();
	            	}while(downloaded_num > 0);
	            	
	            	// Clears the guard after the last pass so the next call can start a new
	            	// thread.
	            	decThread = null;
	            }
	        });

	        decThread.start();
    	}
    }

    /**
     * Maps an encrypted temp file to the clear file's final path and creates its folder. Names
     * starting with this device's hardware id go under .actionteccomp or actiontecvideo via
     * ObrenorClient.parsePureFileName. Others keep the full name under the group's thumb or video
     * folder. Then "_encrypt" is removed, and for videos a "_video" ending before the extension.
     * For example, ".../video/H2_5_video_encrypt.mp4" becomes ".../video/H2_5_video.mp4" and then
     * ".../video/H2_5.mp4".
     */
    public static String getDownloadEncryptPath(String filePath, boolean isVideo) {
    	String localPath = null;
		String fileName = null;
		boolean isMyPhoto = false;
		File fd = new File(filePath);
		fileName = fd.getName();
		if (fileName.startsWith(FamilyCloudDBHelper.getHwId())) {
			isMyPhoto = true;
		}
		
		if (isMyPhoto) {
			String actiontecthumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
						+ ".actionteccomp";
			if(isVideo) {
				actiontecthumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
						+ "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
							+ "actiontecvideo";
			}
			
			String pureFileName = ObrenorClient.parsePureFileName(fileName);
			localPath = actiontecthumbdir + "/" + pureFileName;
			File actthumbDir = new File(actiontecthumbdir);
			if (!actthumbDir.exists()) {
				actthumbDir.mkdirs();
			}
		} else {
			String thumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
						+ "adminactiontec" + "/" + "familycloud"
							+ "/" + StatusManager.getInstance().getGroupId() + "/" + "thumb";
			if(isVideo) {
				thumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
						+ "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
							+ "adminactiontec" + "/" + "familycloud"
								+ "/" + StatusManager.getInstance().getGroupId() + "/" + "video";
			}
			
			localPath = thumbdir + "/" + fileName;
			File thumbDir = new File(thumbdir);
			if (!thumbDir.exists()) {
				thumbDir.mkdirs();
			}
		}
		
		localPath = removeEncryptMarkFromPath(localPath);
		if(isVideo) {
			int dotIndex = localPath.lastIndexOf(".");
			String str = "_video";				
			if (localPath.substring(0, dotIndex).endsWith(str)) {
				int videoIndex = localPath.lastIndexOf("_video");
				String localPathPrefix = localPath.substring(0, videoIndex);
				localPath = localPathPrefix + localPath.substring(localPathPrefix.length() + str.length());
			}
		}		
		
		return localPath;
    }
    
    /**
     * Drops everything from the last "_encrypt" up to the last dot and keeps the extension.
     * "/d/H1_7_encrypt.jpg" becomes "/d/H1_7.jpg", and "a_encrypt_x.jpg" becomes "a.jpg". The name
     * must contain "_encrypt" and a dot, or substring throws StringIndexOutOfBoundsException.
     */
    public static String removeEncryptMarkFromPath(String localPath) {
		String preFileName = localPath.substring(localPath.lastIndexOf("/") + 1);	
		String pre = preFileName.substring(0, preFileName.lastIndexOf("_encrypt"));
		String suffix = preFileName.substring(preFileName.lastIndexOf("."));
		
		return localPath.substring(0, localPath.lastIndexOf("/")) + "/" + pre + suffix;
	}
    
    /**
     * Keeps only the file name of localPath. Two downloads with the same name from different
     * folders therefore share one temporary file.
     */
    public static String getDecryptTmpPath(String localPath) {
    	String decPath = Environment.getExternalStorageDirectory().getPath() +
    			"/" + "FamilySnap" + "/" + "PelvarixFamilyCloud" +
    			"/" + "tmpEncryptedDownloadingDir";
    	
    	String fileName = new File(localPath).getName();
    	decPath += ("/" + fileName);
    	
    	return decPath;
    }

    /**
     * Builds the JPEG path for a video's thumbnail and creates its folder. Own videos go to
     * .actiontecvideothumb and cut the name at the first dot. Others go to the group's video_thumb
     * folder and cut at the last dot, so "a.b.mp4" gives "a.jpg" or "a.b.jpg" respectively.
     */
    public static String getRemoteVideoThumbName(String localPath,boolean isMine){
        String retStr = null;
        File fd = new File(localPath);
        String filename = fd.getName();
        int idx = -1;
        if(isMine){
            String thumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
                    + ".actiontecvideothumb";
            idx = filename.indexOf('.');
            if (idx > 0) {
                retStr = filename.substring(0, idx) + ".jpg";

            }
            retStr = thumbdir + "/" + retStr;

            File actthumbDir = new File(thumbdir);
            if (!actthumbDir.exists()) {
                actthumbDir.mkdirs();
            }
        }else {
            String thumbdir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/"
                    + "adminactiontec" + "/" + "familycloud"
                    + "/" + StatusManager.getInstance().getGroupId() + "/" + "video_thumb";
            idx = filename.lastIndexOf('.');
            if (idx > 0) {
                retStr = filename.substring(0, idx) + ".jpg";

            }
            retStr = thumbdir + "/" + retStr;
            File actthumbDir = new File(thumbdir);
            if (!actthumbDir.exists()) {
                actthumbDir.mkdirs();
            }
        }
        return retStr;
    }

    /**
     * Takes the part of the file name before its first underscore. "/r/H9_20_encrypt.jpg" gives
     * "H9", "_x.jpg" gives an empty string, and a name with no underscore gives null.
     */
    public static String parseHidFromRemoteFilename(String filePath) {
    	String hid = null;
    	
    	File fd = new File(filePath);
        String name = fd.getName();
        
        int idx = name.indexOf('_');
        if (idx >= 0) {
            hid = name.substring(0, idx);
        }
    	
    	return hid;
    }
}
