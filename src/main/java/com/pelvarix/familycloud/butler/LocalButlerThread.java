/*
 * Endless loop, meant to run on its own thread, that wakes every StatusManager.speedVSpower
 * milliseconds and updates two StatusManager flags. Downloads are stopped when the smart rule type
 * is 0 and there is no Wi-Fi. Auto photo sharing is on or off depending on the upload hours and
 * start time in LocalButlerSettingBean.
 */
package com.pelvarix.familycloud.butler;

import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import java.util.Date;

public class LocalButlerThread implements Runnable {
	
	String [] specialDays = {"01/01/13", "02/18/13", "05/27/13", "07/04/13", "09/02/13",
			"11/28/13", "11/29/13", "12/24/13", "12/25/13", "12/31/13"};
	
	public static final int uploadInterval =1;
	
	@Override
    public void run() {
		
		LocalButlerSettingBean lSetBean = LocalButlerSettingBean.getInstance();
		StatusManager statusInstance = StatusManager.getInstance();
		int autoShareTime = lSetBean.getAutoUploadTime();
		if(autoShareTime == 0){
			statusInstance.setStartAutoSharePhotos(false);
		}else{
			statusInstance.setStartAutoSharePhotos(true);
		}
		int timeCount = 0;
		while(true){
			try {
				//Get smart settings from DB,judge if needed to stop hashing sync local photos
				if(lSetBean.getSmartRuleType() == 0 && !checkWifiConnection()){
					// Smart Mode
					statusInstance.setStopDownloadTask(true);
				}else{
					statusInstance.setStopDownloadTask(false);
				}
					
					// Auto upload photo
					autoShareTime = lSetBean.getAutoUploadTime();
					if(autoShareTime == 0){
						statusInstance.setStartAutoSharePhotos(false);
					}else{
						// Trace from 0: pass 1 gives 1 and pass 2 gives 2. Pass 3 takes the else
						// branch, resets to 1 and runs the expiry check. After that the check runs
						// on every second pass (5, 7, …).
						if(timeCount>=0 && timeCount<2){
							timeCount++;
						}else{
							timeCount=1;
							//compare current time with start working time, judge if it's expired							
							if(autoShareTime>=25){
								statusInstance.setStartAutoSharePhotos(true);
							}else{
								Date now = new Date();
								long nowTime = now.getTime();
								if(nowTime-lSetBean.getStartTime() <= lSetBean.getAutoUploadTime()*60*1000*60){
									statusInstance.setStartAutoSharePhotos(true);
								}else{
									//if the service expired, reset the status
									
									statusInstance.setStartAutoSharePhotos(false);
									// Writing 0 back means later passes take the disabled branch
									// until a new upload time is set.
									lSetBean.setAutoUploadTime(0);
								}
							}		
						}
					}

				
				Thread.sleep(StatusManager.speedVSpower); // time interval
			} catch (InterruptedException e) {
				// The exception is caught inside the while loop, so an interrupt only cuts one
				// sleep short and the loop goes on.
				e.printStackTrace();
			} 
			}
	}
        
    private boolean checkWifiConnection (){
		return Utils.checkWifiConnection();
	}
}
