package com.pelvarix.familycloud.notificationpolicy;

import java.util.ArrayList;

public abstract class PolicyAbs {
	private static ArrayList<String> highProClassList = null;//illustrate priority list
	private static ArrayList<String> meduProClassList = null;
	private static ArrayList<String> lowProClassList = null;
	
	public void checkPolicyLevel(CurrentNotificationStatusBean nsStatusBean) throws InstantiationException, IllegalAccessException{
		PolicyInterface pInterface = null;
		int pInt=nsStatusBean.getPriorityLevel();
		// 2:low
		if(pInt==2){
			nsStatusBean.initLevelStatus();//1. init level status
			for(String className:lowProClassList){
				try {
					pInterface=(PolicyInterface)Class.forName(className).newInstance();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				pInterface.checkPolicy(nsStatusBean);
			} //2. get list and loop check policy(class), Call class's policy method
			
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
				pInterface.checkPolicy(nsStatusBean);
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
				pInterface.checkPolicy(nsStatusBean);
			}
		}
		
		nsStatusBean.isLevelStatus();
	}
	
	
	public abstract boolean checkPolicy(CurrentNotificationStatusBean nsStatusBean);

}
