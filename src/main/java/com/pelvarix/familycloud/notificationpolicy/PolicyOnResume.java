package com.pelvarix.familycloud.notificationpolicy;

/*
 * check if the foreground app called this method
 */
public class PolicyOnResume implements PolicyInterface{

	/**
	 * Always passes, so the medium level never blocks on its own.
	 */
	@Override
	public boolean checkPolicy(CurrentNotificationStatusBean statusBean) {
		//false: background, 
		//true: return foreground
		return true;
	}

}
