package com.pelvarix.familycloud.notificationpolicy;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

public class PolicyNewPhotos implements PolicyInterface {
	private int thresholdNum = 15;
	
	@Override
	public boolean checkPolicy(CurrentNotificationStatusBean statusBean) {
		int notReviewFlag = 0;
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		// Passes only when more than 15 unreviewed local images exist; exactly 15 fails.
		int resultNum = dbHelper.getNumberOfLocalImage(notReviewFlag);
		boolean checkResult;
		if(resultNum > thresholdNum){
			checkResult = true;
		}else{
			checkResult = false;
		}
		
		return checkResult;
	}

}
