package com.pelvarix.familycloud.notificationpolicy;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Walks levels from the bean's priority toward high: 2 (low), then 1 (medium), then 0 (high). Each
 * level must pass for the next to run, and a failure sets the level to -1 and ends the walk.
 */
public abstract class PolicyAbs {
	//illustrate priority list: the same lists as PolicyFactory's
	private static ArrayList<String> highProClassList = new ArrayList<String>(Arrays.asList(
			"com.pelvarix.familycloud.notificationpolicy.PolicySendInterval"));
	private static ArrayList<String> meduProClassList = new ArrayList<String>(Arrays.asList(
			"com.pelvarix.familycloud.notificationpolicy.PolicyOnResume"));
	private static ArrayList<String> lowProClassList = new ArrayList<String>(Arrays.asList(
			"com.pelvarix.familycloud.notificationpolicy.PolicySendInterval",
			"com.pelvarix.familycloud.notificationpolicy.PolicyNewPhotos",
			"com.pelvarix.familycloud.notificationpolicy.PolicyNewPhotoTime"));
	
	/**
	 * Example: priority 2 needs every low, medium and high policy to pass, while priority 0 checks
	 * only the high list. Any other value runs no check and returns the bean's existing level
	 * status.
	 */
	public boolean checkPolicyLevel(CurrentNotificationStatusBean nsStatusBean) throws InstantiationException, IllegalAccessException{
		PolicyInterface pInterface = null;
		int pInt=nsStatusBean.getPriorityLevel();
		// 2:low
		if(pInt==2){
			nsStatusBean.initLevelStatus();//1. init level status
			for(String className:lowProClassList){
				try {
					// A new instance is created reflectively for every check, so each listed class
					// needs a public no-argument constructor.
					pInterface=(PolicyInterface)Class.forName(className).newInstance();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				nsStatusBean.setLevelStatus(pInterface.checkPolicy(nsStatusBean));
				if(!nsStatusBean.isLevelStatus()){
					break;//a level passes when all its policies pass
				}
			} //2. get list and loop check policy(class), Call class's policy method
			
			// Passing moves to the next level; -1 matches no later block, so nothing else runs.
			if(nsStatusBean.isLevelStatus()){//3. The priority lower and check the higher
				pInt=pInt-1;
			}else{
				pInt=-1;
			}
		}
		
		//1:medium
		if(pInt==1){
			nsStatusBean.initLevelStatus();//1. init level status
			for(String className:meduProClassList){
				try {
					pInterface=(PolicyInterface)Class.forName(className).newInstance();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				nsStatusBean.setLevelStatus(pInterface.checkPolicy(nsStatusBean));
				if(!nsStatusBean.isLevelStatus()){
					break;//a level passes when all its policies pass
				}
			}
			if(nsStatusBean.isLevelStatus()){
				pInt=pInt-1;
			}else{
				pInt=-1;
			}
		}
		
		//0:high
		if(pInt==0){
			nsStatusBean.initLevelStatus();//1. init level status
			for(String className:highProClassList){
				try {
					pInterface=(PolicyInterface)Class.forName(className).newInstance();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				nsStatusBean.setLevelStatus(pInterface.checkPolicy(nsStatusBean));
				if(!nsStatusBean.isLevelStatus()){
					break;//a level passes when all its policies pass
				}
			}
		}
		
		return nsStatusBean.isLevelStatus();
	}
	
	
	public abstract boolean checkPolicy(CurrentNotificationStatusBean nsStatusBean);

}
