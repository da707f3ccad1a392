/*
 * Decides whether a notification may be sent by running policy classes in priority tiers.
 * Evaluation starts at the bean's priority level (2 low, 1 medium, 0 high). For each tier, it
 * instantiates every class named in that tier's list by reflection and calls checkPolicy. A tier
 * passes only when all of its policies return true; a pass moves evaluation to the next higher
 * tier, and a failure stops it. The answer is the bean's levelStatus after the last tier that ran.
 */
package com.pelvarix.familycloud.notificationpolicy;

import java.util.ArrayList;

/*
 * 1. init list
 * 2.Loop
 * 3.Excute
 */
public class PolicyFactory {
	/**
	 * These static lists stay null until initClassList fills them, and are then shared by all
	 * instances.
	 */
	private static ArrayList<String> highProClassList = null;//illustrate priority list
	private static ArrayList<String> meduProClassList = null;
	private static ArrayList<String> lowProClassList = null;
	
	/**
	 * Example at level 2: if all three low-tier checks pass, pInt becomes 1 and PolicyOnResume
	 * runs. If it passes too, pInt becomes 0 and PolicySendInterval runs once more. A level
	 * outside 0–2 runs no tier and returns whatever flag the bean already held.
	 */
	public boolean checkPolicy(CurrentNotificationStatusBean nsStatusBean) throws InstantiationException, IllegalAccessException{
		PolicyInterface pInterface = null;
		// Must run before any tier loop, because the lists start out null.
		initClassList();
		int pInt=nsStatusBean.getPriorityLevel();
		
		// 2:low
		if(pInt==2){
			nsStatusBean.initLevelStatus();
			for(String className:lowProClassList){
				try {
					// A fresh instance is created on every call, which requires a public
					// no-argument constructor.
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
				// The if blocks are sequential rather than else-if, so lowering pInt lets
				// execution fall straight into the next tier.
				pInt=pInt-1;
			}else{
				// -1 matches no tier, so the remaining blocks are skipped and false is returned.
				pInt=-1;
			}
		}
		
		//1:medium
		if(pInt==1){
			nsStatusBean.initLevelStatus();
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
			nsStatusBean.initLevelStatus();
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
	
	/**
	 * Creates each list only when it is still null, so the class names are added only once.
	 */
	private void initClassList(){
		
		//high list
		if(highProClassList==null){
			highProClassList = new ArrayList<String>();
			highProClassList.add("com.pelvarix.familycloud.notificationpolicy.PolicySendInterval");
		}
        //med list
        if(meduProClassList==null){
        	meduProClassList = new ArrayList<String>();
        	meduProClassList.add("com.pelvarix.familycloud.notificationpolicy.PolicyOnResume");
        }
        //low list
        if(lowProClassList==null){
        	lowProClassList = new ArrayList<String>();
        	lowProClassList.add("com.pelvarix.familycloud.notificationpolicy.PolicySendInterval");
        	lowProClassList.add("com.pelvarix.familycloud.notificationpolicy.PolicyNewPhotos");
        	lowProClassList.add("com.pelvarix.familycloud.notificationpolicy.PolicyNewPhotoTime");
        }
	}
	
	public static void main(String args[]){
	}

}
