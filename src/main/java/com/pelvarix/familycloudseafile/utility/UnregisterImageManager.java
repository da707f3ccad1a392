/*
 * Undoes group membership and rebuilds local state from scratch. First it flags the client service
 * to stop, stops the client's download and upload threads and drops the client reference. It then
 * deletes the group folder and the temporary encrypted-download folder. Next it stops the current
 * local image manager, polls for up to about four seconds for it to finish, clears the group id,
 * and drops and recreates the database tables. Finally it starts a demo-image thread and a new
 * low-priority local image scanning thread, and records that new thread and its manager in
 * StatusManager.
 */
package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;
import android.util.Log;

import com.pelvarix.familycloud.seafileclient.ObrenorClient;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.io.File;

public class UnregisterImageManager  implements Runnable{
    public static final String D_TAG = "dev debug UnregisterImageManager:";

	@Override
	public void run() {
		ObrenorClient obrenorClient = FamilyActivity.app.obrenorClient;
	
		StatusManager.getInstance().setObrenorRunFlag(false); //make obrenor service exit
		// 1. kill obrenor watching thread
		if (obrenorClient != null)
		{
			obrenorClient.stopDownloadThread();
			// stop upload
			obrenorClient.stopUploadThread();
		}
		// 2. kill obrenor run thread
		FamilyActivity.app.obrenorClient = null;
		// 3. delete obrenor dir
		String group_dir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "FamilySnap" + "/" + "PelvarixFamilyCloud" + "/" + "groupowner" + "/" 
				+ "familycloud" + "/" + StatusManager.getInstance().getGroupId();
		// The group folder path includes the current group id, so it must be built before step 6
		// sets the id to null.
		File old_dir = new File(group_dir);
		if (old_dir.exists() && old_dir.isDirectory()){
			Log.v(D_TAG,"delete group: " +old_dir);
			Utils.deleteAllFiles(old_dir);

		}
		// 4. delete encrypted dir
		String mCardPath = Environment.getExternalStorageDirectory().getPath() +"/"+"FamilySnap"+"/" +"PelvarixFamilyCloud"+"/"
				+"tmpEncryptedDownloadingDir";
		
		File mFile = new File(mCardPath);
		if (mFile.exists() && mFile.isDirectory()) {
			Log.v(D_TAG,"delete dir: " +mFile);
			Utils.deleteAllFiles(mFile);

		}
		// 5. stop local image manager
		
    	StatusManager sManager = StatusManager.getInstance();
    	Thread oldRunImageManger = sManager.getRunImageManger();
        LocalImageManager oldLocalImageManager = sManager.getLocalImageManager();
		
		if (oldLocalImageManager != null) {
			// The force-stop flag is set before the thread is interrupted, so the manager is
			// already marked to stop when it wakes from any sleep.
			oldLocalImageManager.setbForceStop(true);
			sManager.setLocalImageManager(null);
		}
		
		
		if (oldRunImageManger != null) {
			Log.v(D_TAG,"unregister, interrupt image manager");
			oldRunImageManger.interrupt();	
			sManager.setRunImageManger(null);
		}
		
		// wait for the image manager to stop
		Boolean bStop = false;
		// Waits at most 8 polls of 500 ms, about four seconds, and then moves on whether or not
		// the manager has stopped. If there was no old manager, the loop still sleeps once and
		// then ends, because bStop becomes true.
		int maxWaitCnt = 8;
		int cnt = 0;
		if (oldLocalImageManager != null)
			bStop = oldLocalImageManager.getHasStopped();
		while (bStop == false && cnt < maxWaitCnt) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (oldLocalImageManager != null)
				bStop = oldLocalImageManager.getHasStopped();
			else
				bStop = true;
			cnt++;
		} 
		Log.v(D_TAG,"local image manager thread has stopped!" + " cnt="+ cnt + " bStop=" + bStop);
		// 6. clear group id
		StatusManager.getInstance().setGroupId(null);
		// 7. clear DB
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		Log.v(D_TAG,"drop DB tables");
		dbHelper.dropTables();
		Log.v(D_TAG,"create DB tables");
		dbHelper.createTables();		
		// 8. rescan local image
		mCardPath = Environment.getExternalStorageDirectory().getPath() + "/"+"FamilySnap"+ "/" + ".PelvarixDemo";
		mFile = new File(mCardPath);
		// The demo thread starts when the folder already exists or when mkdirs succeeds. It is
		// skipped only when the folder is missing and cannot be created.
		if (false == mFile.exists()) {
			if (false == mFile.mkdirs()) {
				Log.e(D_TAG,"loadServiceFromStatusManager create PelvarixDemo failed");
			} else {
				Thread downloadDemoImageManager = new Thread(new LocalDemoImageManager(0,null,FamilyActivity.app));
				downloadDemoImageManager.start();
			}
		} else {
			Thread downloadDemoImageManager = new Thread(new LocalDemoImageManager(0,null,FamilyActivity.app));
			downloadDemoImageManager.start();
		}
		Log.v(D_TAG,"rebuild DB table entries for local images");
		// rebuild DB entries for local images
		LocalImageManager.setbLoadLocalImageFinished(false);
		// The rescan is triggered before the thread starts, so the new manager's first pass
		// rebuilds the database entries that were just wiped.
		LocalImageManager localImager = new LocalImageManager(0, null, FamilyActivity.app);
		localImager.triggerRescanImages();
		Thread runImageManger = new Thread(localImager, "Local Image Scanning Manager");
		runImageManger.setPriority(Thread.MIN_PRIORITY);
		runImageManger.start();
		// Storing the new manager and its thread lets a later unregister find, force-stop and
		// interrupt them in the same way.
		sManager.setLocalImageManager(localImager);
		sManager.setRunImageManger(runImageManger);
		
	}

}
