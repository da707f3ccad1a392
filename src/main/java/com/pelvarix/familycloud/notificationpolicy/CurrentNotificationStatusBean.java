/*
 * Mutable holder for the notification state that the policy checks read. It keeps the priority
 * level, app and wifi status, the last send time, and the number of new photos. The policy runner
 * also uses it as a pass/fail flag, resetting and overwriting it for each priority tier it
 * evaluates.
 */
package com.pelvarix.familycloud.notificationpolicy;

import java.util.Date;

/*
 * mainly recording status code
 */
public class CurrentNotificationStatusBean {
	//status of notification
	private int priorityLevel;//send by which level policy
	private int appStatus;
	/**
	 * Null means no send has been recorded. PolicySendInterval treats that case as passing.
	 */
	private Date LastSendNSTime;
	private int wifiStatus;
	private int newPhotoNum;
	private boolean levelStatus = false;//passed this level or not
	
	/**
	 * Resets the flag before a tier is evaluated, so an earlier tier's result does not leak into
	 * the next one.
	 */
	public void initLevelStatus(){
		this.levelStatus = false;
	}
	
	public boolean isLevelStatus() {
		return levelStatus;
	}
	public void setLevelStatus(boolean levelStatus) {
		this.levelStatus = levelStatus;
	}
	public int getPriorityLevel() {
		return priorityLevel;
	}
	public void setPriorityLevel(int priorityLevel) {
		this.priorityLevel = priorityLevel;
	}
	public int getAppStatus() {
		return appStatus;
	}
	public void setAppStatus(int appStatus) {
		this.appStatus = appStatus;
	}
	public Date getLastSendNSTime() {
		return LastSendNSTime;
	}
	public void setLastSendNSTime(Date lastSendNSTime) {
		LastSendNSTime = lastSendNSTime;
	}
	public int getWifiStatus() {
		return wifiStatus;
	}
	public void setWifiStatus(int wifiStatus) {
		this.wifiStatus = wifiStatus;
	}
	public int getNewPhotoNum() {
		return newPhotoNum;
	}
	public void setNewPhotoNum(int newPhotoNum) {
		this.newPhotoNum = newPhotoNum;
	}
	
	
}
