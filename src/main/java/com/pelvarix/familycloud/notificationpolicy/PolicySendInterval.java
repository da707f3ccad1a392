/*
 * Passes when no send has been recorded yet, or when the two-minute threshold after the last send
 * has strictly passed.
 */
package com.pelvarix.familycloud.notificationpolicy;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PolicySendInterval implements PolicyInterface {
	
	private int thresholdTime = 2;//(min)
	
	
	@Override
	public boolean checkPolicy(CurrentNotificationStatusBean statusBean) {
		boolean result = true;
		statusBean.getLastSendNSTime();
		//null if no record
		if(statusBean.getLastSendNSTime()!=null){
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(statusBean.getLastSendNSTime());
			cal.add(Calendar.MINUTE, thresholdTime);
			GregorianCalendar now =new GregorianCalendar(); 
			// If the last send was at minute 0, the cutoff is minute 2. A check at minute 1 fails,
			// one at minute 3 passes, and a check at exactly minute 2 fails because it is not
			// before now.
			if(cal.before(now)){
				result = true;
			}else{
				result = false;
			}
		}
		
		
		return result;
	}
}
