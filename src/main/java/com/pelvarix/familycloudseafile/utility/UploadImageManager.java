/*
 * Runs a background polling loop that uploads prepared files. Each cycle checks whether a group id
 * is set. If it is, the loop lists the regular files in the compress directory, skips any whose
 * path contains "_encrypt", and passes a non-empty list to the activity's uploadSelectedImages. It
 * then sleeps for StatusManager.speedVSpower (two minutes) before the next cycle.
 */
package com.pelvarix.familycloudseafile.utility;

import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.data.DataManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class UploadImageManager implements Runnable {

	FamilyActivity mainActivity = null;

	public UploadImageManager(FamilyActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {

		while (true) {
			if(StringUtils.isNotEmpty(StatusManager.getInstance().getGroupId())){
			ArrayList<String> uploadFileList = getCompressList();
              Log.v("CPU Power", "DebugPower: UploadImageManager.run thread in UploadImageManager.java");
			// An empty list skips the upload call, so a cycle with nothing to send only sleeps.
			if (uploadFileList.size() > 0) {
				mainActivity.uploadSelectedImages(uploadFileList);
			}}

			try {
				
				// Interrupting the thread while it sleeps is the only exit from this loop: the
				// catch returns and the thread ends.
				Thread.sleep(StatusManager.speedVSpower);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private ArrayList<String> getCompressList() {
		ArrayList<String> uploadFileList = new ArrayList<String>();
		String path = DataManager.getActCompressDirectory();
		File f = new File(path);
		File[] files = f.listFiles();
		// listFiles() returns null when the directory is missing or unreadable
		if (files == null) {
			return uploadFileList;
		}
		for (int i = 0; i < files.length; i++) {
			File ff = files[i];
			// Subdirectories are excluded. The "_encrypt" test looks at the whole path rather than
			// just the file name, so a matching directory name anywhere in the path also excludes
			// the file.
			if( ff.isFile() && !ff.getPath().contains("_encrypt") ){
				uploadFileList.add(ff.getPath());
			}
		}
		return uploadFileList;
	}



}
