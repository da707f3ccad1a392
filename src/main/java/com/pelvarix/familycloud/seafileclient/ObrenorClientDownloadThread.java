/*
 * Polls the server for shared files in a background loop run through the ObrenorClient passed in.
 * Once StatusManager reports a group id, it waits a further two minutes. Each round then runs when
 * wifi-only mode is off or wifi is present: it fetches the file list, stores in
 * PelvarixWebService.seaf_totalnum the count of entries from other devices, and downloads them.
 * The flag returned by the download sets how soon the next round starts.
 */
package com.pelvarix.familycloud.seafileclient;

import android.database.sqlite.SQLiteException;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.plugin.PelvarixWebService;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafDirent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ObrenorClientDownloadThread extends Thread{
	private static final String DEBUG_TAG = "ObrenorClientDownloadThread";
	
    private ObrenorClient   sc = null;
    public	static	final String D_TAG = "leeo debug ObrenorClientUploadThread:";
    /**
     * Static and public, so every instance shares it. It starts true and keeps its last value
     * through rounds skipped for lack of wifi.
     */
    public	static boolean	hasMoreSharedFiles = true;
	
    public ObrenorClientDownloadThread(ObrenorClient parent) {
        this.sc = parent;
    }
	public void run() {
		int downLoopSleep = 120000;
		int	downLoopFastSleep = 60000;
		// With the 60 s fast sleep, this caps the wait between rounds at 30 × 60 s, which is 30
		// minutes.
		int maxDownLoopCount = 30;
		
	    // wait until the group id is ready
	    while(StringUtils.isEmpty(StatusManager.getInstance().getGroupId())) {
	        try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
	    }
		try {
			Thread.sleep(downLoopSleep);
		} catch (InterruptedException e) {
		}
		Boolean bStop = false;           
		while (!bStop) {
		 // only download files when wifionly is false or it's wifi environment
			try {
				if (!PelvarixWebService.familysnap_wifionly || FamilyActivity.isWifiEnv()) {
				    List<SeafDirent> repo_files = sc.downloadFileListFromServer();
                    if(repo_files != null) {
                        PelvarixWebService.seaf_totalnum = calcTotalNum(repo_files);
                    }
	                hasMoreSharedFiles =sc.downloadFilesFromServer(repo_files);
                }
                bStop=!StatusManager.getInstance().isObrenorRunFlag();
			} catch(SQLiteException sqlex) {
			    sqlex.printStackTrace();
			    break;
			}
			// wait before the next round; stop waiting early when more shared files remain
			for(int i=0; i<maxDownLoopCount; i++) {
				try {
					Thread.sleep(downLoopFastSleep);
					// This is checked only after a sleep, so even with more files pending a round
					// waits at least one minute.
					if (hasMoreSharedFiles) {
						break;
					}
				} catch (InterruptedException e) {
					bStop = true;
					break;
				}
			}
		}			
	}
    /**
     * Counts entries by name prefix: with getHwId() returning "ab", the names "ab1.jpg" and
     * "cd2.jpg" give a total of 1.
     */
    private int calcTotalNum(List<SeafDirent> repo_files) {
        /*count the entries not created by this device*/
        int total = 0;
        for(SeafDirent dirent : repo_files) {
            if(!dirent.name.startsWith(FamilyCloudDBHelper.getHwId())) {
                total++;
            }
        }
        return total;
    }

    @SuppressWarnings("deprecation")
	private void restartInterruptedHDDownloadTask()
	{
		sc.restartInterruptedHDDownloadTask();
	}
}
