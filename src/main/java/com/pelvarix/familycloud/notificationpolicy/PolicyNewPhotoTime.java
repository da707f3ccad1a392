package com.pelvarix.familycloud.notificationpolicy;

import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Passes once the newest unreviewed image is more than 60 minutes old.
 */
public class PolicyNewPhotoTime implements PolicyInterface {
		
	private int thresholdTime = 60;//(min)
	
	@Override
	public boolean checkPolicy(CurrentNotificationStatusBean statusBean) {
		int notReviewFlag = 0;
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		String dt= dbHelper.getLastestDTByReview(notReviewFlag);
		try{
		//judge by latest image date
		SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");  
		Date imageDate = dateFormat.parse(dt);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(imageDate);
		cal.add(Calendar.MINUTE, thresholdTime);
		GregorianCalendar now =new GregorianCalendar();
		if(cal.before(now)){
			return true;
		}
		}catch (ParseException e){
			
			e.printStackTrace();
		}
		
		
		return false;
	}

}
