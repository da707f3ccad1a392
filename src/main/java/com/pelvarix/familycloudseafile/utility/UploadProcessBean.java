/*
 * Process-wide singleton holding upload progress counters, a temporary list of file names and a
 * smoothed link status. setObrenorStatus keeps a sliding window of the last LISTNUM readings and
 * reports connected while any reading in it is connected. opFileList either adds a name or hands
 * back the whole list and clears it, under the object lock.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.SuppressLint;

import com.pelvarix.familycloud.ap.bean.LinkStatusBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class UploadProcessBean {
	private static UploadProcessBean instatnce=null;
	
	private int allTheNum=0;
	private int uploadedNum=0;
	
	private boolean obrenorStatus=false;//seafile链路状态
	private ArrayList<String> uploadFileTempList=new ArrayList<String>();//文件临时存放List
	public static int ADDTYPE=0;
	public static int CLEARTYPE=1;
	public static int LISTNUM=3;//监听seafile链路状态的List个数
	private LinkedList<LinkStatusBean> statusList=new LinkedList<LinkStatusBean>();//监听seafile链路状态的List
	
	private UploadProcessBean() {
		 init();
	}
	
	/**
	 * Created lazily on first call; the constructor resets both counters and empties the file
	 * list.
	 */
	public static UploadProcessBean getInstance(){
		if(instatnce==null){
			instatnce=new UploadProcessBean();
		}
		return instatnce;
	}
	
	public void init(){
		allTheNum=0;
		uploadedNum=0;
		opFileList(null,CLEARTYPE);
	}
	
	public boolean isObrenorStatus() {
		return obrenorStatus;
	}
	public void setObrenorStatus(boolean obrenorStatus) {
		this.obrenorStatus = checkAndSetStatusList(obrenorStatus);
	}
	
	@SuppressLint("NewApi")
	private boolean checkAndSetStatusList(boolean status){
		boolean flag=false;
		LinkStatusBean bean=new LinkStatusBean();
		bean.setDate(new Date());
		if(status){
			bean.setLinkStatus(LinkStatusBean.CONNSTATUSTYPE);
		}else{
			bean.setLinkStatus(LinkStatusBean.DISCONNSTATUSTYPE);
		}
		// Until the window is full, every reading reports true. After that, with LISTNUM 3,
		// readings false, false, false give false, while true, false, false gives true.
		if(statusList.size()<LISTNUM){
			flag=true;
			statusList.add(bean);
		}else{
			statusList.pollFirst();
			statusList.addLast(bean);
			flag=checkList();
		}
		return flag;
	}
	
	/**
	 * Reads all LISTNUM entries, which holds because it runs only once the window is full.
	 */
	private boolean checkList(){
		boolean flag=false;
		for(int i=0;i<LISTNUM;i++){
			if(LinkStatusBean.CONNSTATUSTYPE==statusList.get(i).getLinkStatus()){
				flag=true;
				break;
			}
		}
		return flag;
	}
	/**
	 * Any op other than ADDTYPE drains the list, returning a copy or null when the list is empty.
	 */
	public synchronized ArrayList<String> opFileList(String fileName, int op){
		ArrayList<String> temp=null;
		if(ADDTYPE==op){
			uploadFileTempList.add(fileName);
		}else{
			if(uploadFileTempList.size()>0){
				temp=(ArrayList<String>) uploadFileTempList.clone();
				uploadFileTempList.clear();
			}
		}
		return temp;
	}
	
	public int getAllTheNum() {
		return allTheNum;
	}
	/**
	 * Setting a new total restarts the uploaded count at zero.
	 */
	public void setAllTheNum(int allTheNum) {
		this.allTheNum = allTheNum;
		uploadedNum=0;
	}
	public int getUploadedNum() {
		return uploadedNum;
	}
	public void setUploadedNum(int uploadedNum) {
		this.uploadedNum = uploadedNum;
	}
	/**
	 * Capped at the total: with a total of 4, a fifth call leaves the count at 4.
	 */
	public void addUploadNum(){
		this.uploadedNum++;
		if(uploadedNum>allTheNum){
			uploadedNum=allTheNum;
		}
	}
	
}
