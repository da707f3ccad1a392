package com.pelvarix.familycloud.butler;

import android.util.Log;

import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;

import java.util.Date;

/**
 * Singleton settings holder. Getters backed by the database prefer the stored row and use the
 * in-memory field only when none exists.
 */
public class LocalButlerSettingBean {
	
	private static final String TAG = "kyu debug:LocalButlerSettingBean";
	
	private static LocalButlerSettingBean instatnce = null;
	
	private String mode = MODEWAITTIME;
	
	private int waitTime = 0;
	
	private int smartRuleType = 0;
	
	/**
	 * Mode, wait time and fixed time live only in memory and are never saved.
	 */
	private String fixedTime = "17:00";
	
	private int autoUploadTime = 0; // (hours)
	
	private static String airChatConnect = "auto";
	
	private long startTime = 0;
	
	public static final String MODEWAITTIME = "waiting_time";
	
	public static final String MODEFIXEDTIME = "fixed_time";
	
	public static final String MODESMART = "smart_rule";
	
	private LocalButlerSettingBean(){
		
	}
	
	public static LocalButlerSettingBean getInstance(){
		if(instatnce == null){
			instatnce = new LocalButlerSettingBean();
		}
		return instatnce;
	}
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}

	public int getSmartRuleType() {
		String smartRuleTypeStr = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("smartRuleType");
		if(smartRuleTypeStr == null){
			return smartRuleType;
		}
		// Integer.valueOf throws NumberFormatException if the stored text is not a whole number.
		return Integer.valueOf(smartRuleTypeStr);
	}

	/**
	 * Save the setting
	 * @param smartRuleType
	 */
	public void setSmartRuleType(int smartRuleType) {
		this.smartRuleType = smartRuleType;
		
		FamilyCloudDBHelper familyCloudDBHelperInstance = FamilyCloudDBHelper.getDatabaseHelper();
		familyCloudDBHelperInstance.saveButlerSetting("smartRuleType", String.valueOf(smartRuleType));
	}

	public String getFixedTime() {
		return fixedTime;
	}

	public void setFixedTime(String fixedTime) {
		this.fixedTime = fixedTime;
	}
	
	public int getAutoUploadTime() {
		String autoUploadTimeStr = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("autoUploadTime");
		if(autoUploadTimeStr == null){
			return autoUploadTime;
		}
		return Integer.valueOf(autoUploadTimeStr);
	}

	public void setAutoUploadTime(int autoUploadTime) {
		Log.d("AutoUpload", "setAutoUploadTime to:"+autoUploadTime);
	
		// This must read the old stored value before the save below. The share flag changes only
		// when moving to or from 0, so going from 3 to 5 hours leaves it alone.
		if(getAutoUploadTime()==0||autoUploadTime==0){
			StatusManager statusInstance = StatusManager.getInstance();
			statusInstance.setStartAutoSharePhotos(autoUploadTime!=0?true:false);
		}
		this.autoUploadTime = autoUploadTime;
		
		FamilyCloudDBHelper familyCloudDBHelperInstance = FamilyCloudDBHelper.getDatabaseHelper();
		familyCloudDBHelperInstance.saveButlerSetting("autoUploadTime", String.valueOf(autoUploadTime));
		
		Date now = new Date();
		long nowTime = now.getTime();
		Log.d("AutoUpload", "###Time:"+nowTime);
		// Every change, including setting 0, restarts the upload window from now.
		this.setStartTime(nowTime);
	}

	
	
	public long getStartTime() {
		
		String autoStartTime = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("startTime");
		if(autoStartTime==null){
			return startTime;
		}
		// Long.parseLong throws if the stored text is not a number.
		return Long.parseLong(autoStartTime);
	}

	public void setStartTime(long startTime) {
		FamilyCloudDBHelper familyCloudDBHelperInstance = FamilyCloudDBHelper.getDatabaseHelper();
		familyCloudDBHelperInstance.saveButlerSetting("startTime", String.valueOf(startTime));
		
		Log.d("AutoUpload", "####startTime:"+String.valueOf(startTime));
		this.startTime = startTime;
	}

	/**
	 * Falls back to the static default "auto" when nothing is stored.
	 */
	public static String getAirChatConnect() {
		
		String airSaveChatConnect = FamilyCloudDBHelper.getDatabaseHelper().getButlerSetting("airchat_connect");
		if(airSaveChatConnect==null){
			return airChatConnect;
		}
		
		return airSaveChatConnect;
		
	}

	public static void setAirChatConnect(String airChatConnect) {
	
		FamilyCloudDBHelper familyCloudDBHelperInstance = FamilyCloudDBHelper.getDatabaseHelper();
		familyCloudDBHelperInstance.saveButlerSetting("airchat_connect", airChatConnect);
		
		LocalButlerSettingBean.airChatConnect = airChatConnect;

	}
	
}
