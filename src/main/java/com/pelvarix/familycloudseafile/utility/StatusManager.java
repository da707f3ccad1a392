/*
 * Holds the app-wide runtime state in one lazily created instance that other classes reach through
 * getInstance. It stores account, group and device settings, flags, timing constants, references
 * to the image-manager runnables and their threads, and upload counters. The counters are guarded
 * by a random token: cleanStatus zeroes them and draws a new token, and each counter update must
 * pass the current token or it is ignored. The status reported by getObrenorStatus is recomputed
 * from those counters on every call. A synchronized buffer collects ImageInfo items that
 * getIncrementImageList later drains, and helper methods classify file names by extension.
 */
package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;

import com.pelvarix.familycloudseafile.NavContext;
import com.obrenor.seadroid2.data.SeafDirent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StatusManager {
	
	
	// thumbnail box server constants
	public final static String PRIVATESERVERIP = "http://192.168.1.1:8000";
	public final static String PUBLICSERVERIP = "http://server1.cloud-host.example:443";
	public final static int RETRYNUM = 5;
	
	public final static String STATUS_UPLOADING = "uploading";
	public final static String STATUS_WAITING = "waiting";
	/**
	 * Three-state values for groupPasswordStatus, which starts at UNKNOWNSTATUS until a caller
	 * sets it to FALSESTATUS or TRUESTATUS.
	 */
	public final static int FALSESTATUS = 0;
	public final static int TRUESTATUS = 1;
	public final static int UNKNOWNSTATUS=2;
	
	public final static String STORAGE_BOX_THUM_FOLDER = "thumb";
	public final static String STORAGE_BOX_FULLSIZE_FOLDER = "hd";
	public final static String STORAGE_BOX_VIDEO_FOLDER = "video";
	public final static String STORAGE_BOX_VIDEO_THUM_FOLDER = "video_thumb";
	public static boolean DEBUGFLAG = false;
	/**
	 * Interval in milliseconds: 1000 * 60 * 2 = 120000, so two minutes. UploadImageManager sleeps
	 * for this long between its scans of the compress directory.
	 */
	public static  Long speedVSpower =     1000L * 60 * 2 ;//speed and power
	public static  Long obrenorUpdateInterval = 1000L * 5;
	public static  Long addNewImageInterval = 1000L * 2;
	public static  Long addNewImageIntervalBetweenEachOne = 500L;
	public static  Long sendLocalNewToJSInterval = 1000L * 15;
	public static  Long localImageInterval = 1000L*5;
	
	/**
	 * 1000 * 3600 = 3600000 ms, so one hour.
	 */
	public static  Long localImageScreenOFFInterval = 1000L*3600;
	
	public static  Long localMediaDelay = 1000L * 10;//10秒钟
	
	/**
	 * The single shared instance, created on the first call to getInstance and then reused.
	 */
	private static StatusManager instatnce = null;
	private String hwId = null;
	private String nrId = null;
	private int uploadTotalNum = 0;
	private int uploadSuccessNum = 0;
	private int uploadFailedNum = 0;

	private String server = null;
	private String email = null;

	private String token = null;
	private String regiesting = null;

	private String wanIP = null;
	
	private String password = null;

	private String theClickedMessage = null;
	private String theClieckedType = null;
	private Date lastSendTime = null;

	private boolean onActivityFlag = true;
	private boolean openLocalButlerFlag = false;
	private boolean stopDownloadTask = false;
	private boolean startAutoSharePhotos = false;
	LocalImageManager localImageManager = null;
	LocalImageManager obrenorImageManager = null;
	UploadImageManager uploadImageManager = null;

	Thread runImageManger = null;
	Thread runSeaImageManger = null;
	Thread runUploadImageManger = null;

	private int newPhotoNum = 0;
	private Date newPhotoNotiTime = null;
	private List<SeafDirent> filelist = null;
	private NavContext rootNavContext = null;
	private boolean screenFlag = true;
	private int downloadLoopTimes = 0;
	private int upLoopTimes = 0;
	
	private String obrenorDir = "familycloud";
	private int loopNum = 5;
	
	public static final int LOOPTIMES = 3;
	
	//save group id 
	private String groupId = "";
	//save group password
	private String groupPassword = null;
	//save group password status
	private int groupPasswordStatus = UNKNOWNSTATUS;
	
	private int userType = -1;
	private Date sendToJSTime = null;
	/**
	 * Random value drawn by createToken whenever cleanStatus runs. The counter-changing methods
	 * only apply an update when the caller passes this exact value, so callers holding a token
	 * from before a reset cannot change the new counts.
	 */
	private double classToken = 0.0;
	private int localImagerTriggerNum = 0;
	
	private int obrenorImagerTriggerNum = 0;
	/**
	 * Pending items, guarded by synchronizing on this list itself. They are moved into
	 * returnIncrementImageList when getIncrementImageList drains them.
	 */
	private ArrayList<ImageInfo> incrementImageList = new ArrayList<ImageInfo>();
	private static ArrayList<ImageInfo> returnIncrementImageList = new ArrayList<ImageInfo>();
	private String specailproduction = null;
	private Date runTime = null;
	private String appVersion = null;
	private String androidVersion = null;
	
	private boolean obrenorRunFlag = true;
  
	private String obrenorStatus = STATUS_WAITING;
	private boolean wanipChangedFlag = false;
  private static LinkedList<String> extens = null;
  private static LinkedList<String> video_extens = null;
  
  private String localDCIMPath = null;
	
  /**
   * Private, so getInstance is the only way to get an instance. Calling cleanStatus here means a
   * token exists and the counters are zero before any caller can update them.
   */
  private StatusManager() {
		cleanStatus();
	}
  
  /**
   * Tries three locations in order and stops at the first one that exists: the external storage
   * DCIM/camera folder, then the external storage DCIM folder, then DCIM under the system root
   * directory. The result is cached in localDCIMPath, so getLocalDCIMPath returns it later without
   * probing the disk again. If none of the three exists, both the cache and the return value are
   * null.
   */
  public String getDefDCIMPath(){
      String mCardPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/camera";
	  if(!new File(mCardPath).exists()){
		mCardPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM";
	    if(!new File(mCardPath).exists()){
	        mCardPath = Environment.getRootDirectory() + "/DCIM";
	        if( !new File(mCardPath).exists()){
	        	mCardPath = null ;
	        }
	    }
	  }
	  localDCIMPath = mCardPath;
	  return mCardPath;
  }
  public String getLocalDCIMPath() {
	return localDCIMPath;
}

	public void setLocalDCIMPath(String localDCIMPath) {
		this.localDCIMPath = localDCIMPath;
	}

	public boolean isWanipChangedFlag() {
		return wanipChangedFlag;
	}

	public void setWanipChangedFlag(boolean wanipChangedFlag) {
		this.wanipChangedFlag = wanipChangedFlag;
	}
  public String getGroupId() {
	return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public boolean isObrenorRunFlag() {
		return obrenorRunFlag;
	}

	public void setObrenorRunFlag(boolean obrenorRunFlag) {
		this.obrenorRunFlag = obrenorRunFlag;
	}

	public String getAndroidVersion() {
		return androidVersion;
	}

	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public Date getRunTime() {
		return runTime;
	}

	public void setRunTime(Date runTime) {
		this.runTime = runTime;
	}
	
	public boolean isStorageBox(){
		// True only when specailproduction is exactly "storagebox". The result is false when the
		// value is null or any other string.
		return StringUtils.isNotEmpty(getSpecailproduction())&&StringUtils.equals("storagebox", getSpecailproduction());
	}

	public String getSpecailproduction() {
		return specailproduction;
	}

	public void setSpecailproduction(String specailproduction) {
		this.specailproduction = specailproduction;
	}
	/**
	 * Always returns true. The lock matches the one in getIncrementImageList, so an add cannot
	 * interleave with a drain.
	 */
	public boolean addItemIntoIncrementImageList(ImageInfo imageInfo){
		boolean result = true;
		synchronized (incrementImageList) {
			incrementImageList.add(imageInfo);
		}
		return result;
	}
	/**
	 * Drains the buffer. Under the lock it copies the pending items into the static return list
	 * and then empties the buffer, so each item is handed out once. For example, three adds
	 * followed by this call return those three items, and an immediate second call returns an
	 * empty list.
	 */
	public ArrayList<ImageInfo> getIncrementImageList() {
		synchronized (incrementImageList) {
			// This empties the list object returned by the previous call before the field is
			// pointed at a fresh copy. A caller must therefore finish with an earlier result
			// before calling again.
			returnIncrementImageList.clear();
			returnIncrementImageList = (ArrayList<ImageInfo>) incrementImageList.clone();
			incrementImageList.clear();
		}
		
		return returnIncrementImageList;
	}	

	public void setLocalImagerTriggerNum(int localImagerTriggerNum) {
		this.localImagerTriggerNum = localImagerTriggerNum;
	}

	public void setObrenorImagerTriggerNum(int obrenorImagerTriggerNum) {
		this.obrenorImagerTriggerNum = obrenorImagerTriggerNum;
	}
	public int getLocalImagerTriggerNum() {
		return localImagerTriggerNum;
	}

	public void addLocalImagerTriggerNum() {
		this.localImagerTriggerNum++;
	}
	public int getObrenorImagerTriggerNum() {
		return obrenorImagerTriggerNum;
	}
	public void addObrenorImagerTriggerNum() {
		this.obrenorImagerTriggerNum++;
	}
	public Date getSendToJSTime() {
		return sendToJSTime;
	}
	public void setSendToJSTime(Date sendToJSTime) {
		this.sendToJSTime = sendToJSTime;
	}
	public int getGroupPasswordStatus() {
		return groupPasswordStatus;
	}
	public void setGroupPasswordStatus(int groupPasswordStatus) {
		this.groupPasswordStatus = groupPasswordStatus;
	}
	public String getGroupPassword() {
		return groupPassword;
	}
	public void setGroupPassword(String groupPassword) {
		this.groupPassword = groupPassword;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
	public int getLoopNum() {
		return loopNum;
	}

	public void setLoopNum(int loopNum) {
		this.loopNum = loopNum;
	}
	public void reduceLoopNum(){
		this.loopNum--;
	}
	
	/**
	 * Reports whether loop budget remains. When loopNum is zero or below, it clamps loopNum to 0
	 * and returns false. For example, from the default of 5, five reduceLoopNum calls bring it to
	 * 0 and canLoop then returns false.
	 */
	public boolean canLoop(){
		boolean result = false;
		if( this.loopNum > 0 ){
			result = true;
		}else{
			this.loopNum = 0;
		}
		return result;
	}
	public String getNrId() {
		return nrId;
	}

	public void setNrId(String nrId) {
		this.nrId = nrId;
	}

	public String getObrenorDir() {
		return obrenorDir;
	}

	public void setObrenorDir(String obrenorDir) {
		this.obrenorDir = obrenorDir;
	}

	public boolean isScreenFlag() {
		return screenFlag;
	}

	public void setScreenFlag(boolean screenFlag) {
		this.screenFlag = screenFlag;
	}

	public int getUpLoopTimes() {
		return upLoopTimes;
	}

	/**
	 * Uses post-decrement, so it returns the value from before the decrement. If upLoopTimes is 3,
	 * the call returns 3 and leaves the field at 2.
	 */
	public int decreaseUpLoopTimes() {
		return upLoopTimes--;
	}

	public void setUpLoopTimes(int upLoopTimes) {
		this.upLoopTimes = upLoopTimes;
	}

	public int getDownloadLoopTime() {
		return downloadLoopTimes;
	}

	public void setDownloadLoopTime(int downloadLoopTimes) {
		this.downloadLoopTimes = downloadLoopTimes;
	}

	public NavContext getRootNavContext() {
		return rootNavContext;
	}

	public void setRootNavContext(NavContext rootNavContext) {
		this.rootNavContext = rootNavContext;
	}

	public int getNewPhotoNum() {
		return newPhotoNum;
	}

	public void setNewPhotoNum(int newPhotoNum) {
		this.newPhotoNum = newPhotoNum;
	}

	public Date getNewPhotoNotiTime() {
		return newPhotoNotiTime;
	}

	public void setNewPhotoNotiTime(Date newPhotoNotiTime) {
		this.newPhotoNotiTime = newPhotoNotiTime;
	}

	public boolean isOnActivityFlag() {
		return onActivityFlag;
	}

	public void setOnActivityFlag(boolean onActivityFlag) {
		this.onActivityFlag = onActivityFlag;
	}

	public Date getLastSendTime() {
		return lastSendTime;
	}

	public void setLastSendTime(Date lastSendTime) {
		this.lastSendTime = lastSendTime;
	}

	/**
	 * Returns true when nothing has been sent yet (lastSendTime is null) or when more than one
	 * minute has passed since lastSendTime. For example, with a last send at 10:00:00, a check at
	 * 10:00:30 gives false and a check at 10:01:05 gives true. Exactly one minute later is not
	 * "before now", so it still returns false.
	 */
	public boolean checkSendFilter() {
		boolean checkResult = false;
		if (getLastSendTime() == null) {
			checkResult = true;
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(getLastSendTime());
			cal.add(GregorianCalendar.MINUTE, 1);

			GregorianCalendar now = new GregorianCalendar();

			if (cal.before(now)) {
				checkResult = true;
			} else {
				checkResult = false;
			}
		}
		return checkResult;
	}

	public boolean isOpenLocalButlerFlag() {
		return openLocalButlerFlag;
	}

	public void setOpenLocalButlerFlag(boolean openLocalButlerFlag) {
		this.openLocalButlerFlag = openLocalButlerFlag;
	}

	public boolean isStopDownloadTask() {
		return stopDownloadTask;
	}

	public void setStopDownloadTask(boolean stopDownloadTask) {
		this.stopDownloadTask = stopDownloadTask;
	}

	public boolean isStartAutoSharePhotos() {
		return startAutoSharePhotos;
	}

	public void setStartAutoSharePhotos(boolean startAutoSharePhotos) {
		this.startAutoSharePhotos = startAutoSharePhotos;
	}

	public String getTheClickedMessage() {
		return theClickedMessage;
	}

	public void setTheClickedMessage(String theClickedMessage) {
		this.theClickedMessage = theClickedMessage;
	}

	public String getTheClieckedType() {
		return theClieckedType;
	}

	public void setTheClieckedType(String theClieckedType) {
		this.theClieckedType = theClieckedType;
	}

	public void clearNotification() {
		theClickedMessage = null;
		theClieckedType = null;
	}

	public String getHwId() {
		return hwId;
	}

	public void setHwId(String hwId) {
		this.hwId = hwId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public List<SeafDirent> getFilelist() {
		return filelist;
	}

	public void setFilelist(List<SeafDirent> filelist) {
		this.filelist = filelist;
	}

	public String getRegiesting() {
		return regiesting;
	}

	public void setRegiesting(String regiesting) {
		this.regiesting = regiesting;
	}

	public String getWanIP() {
		return wanIP;
	}

	public void setWanIP(String wanIP) {
		this.wanIP = wanIP;
	}

	public double getClassToken() {
		return classToken;
	}
	
	/**
	 * Math.random returns a value in [0, 1). Each reset therefore gets a new token, which callers
	 * must read with getClassToken before they update any counter.
	 */
	private void createToken(){
		this.classToken = Math.random();
	}
	
	/**
	 * Creates the instance on the first call and returns the same object on every later call.
	 */
	public static StatusManager getInstance() {
		if (instatnce == null) {
			instatnce = new StatusManager();
		}
		return instatnce;
	}

	/**
	 * Derives the status from the counters instead of returning a stored value. When every counted
	 * upload has either succeeded or failed, the status is waiting; otherwise it is uploading. For
	 * example, with total 5, success 3 and failed 1, 5 does not equal 4, so it returns uploading.
	 * With all three counters at 0, it returns waiting.
	 */
	public String getObrenorStatus() {
		
		if( this.uploadTotalNum == (this.uploadSuccessNum + this.uploadFailedNum)){
			this.obrenorStatus =  StatusManager.STATUS_WAITING;
		}else{
			this.obrenorStatus =  StatusManager.STATUS_UPLOADING;
		}
		
		
		return obrenorStatus;
	}

	public int getUploadTotalNum() {
		return uploadTotalNum;
	}

	

	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Adds a whole batch size to the total rather than adding 1. It returns false and leaves the
	 * total unchanged when the token is stale.
	 */
	public boolean addUploadTotalNum(int uploadTotalNum, double token) {
		boolean result = false;
		if( this.classToken == token ){
			this.uploadTotalNum += uploadTotalNum;
			result = true;
		}
		return result;
	}

	public int getUploadSuccessNum() {
		return uploadSuccessNum;
	}

	public boolean addUploadSuccessNum(double token) {
		boolean result = false;
		if( this.classToken == token ){
			this.uploadSuccessNum ++;
			result = true;
		}
		return result;
	}

	public int getUploadFailedNum() {
		return uploadFailedNum;
	}

	public boolean addFailedNum(double token) {
		boolean result = false;
		if( this.classToken == token ){
			this.uploadFailedNum ++;
			result = true;
		}
		return result;
	}
	
	/**
	 * Overwrites the failed count instead of incrementing it. This directly changes what
	 * getObrenorStatus computes next.
	 */
	public boolean setUploadFailedNum(double token,int num) {
		boolean result = false;
		if( this.classToken == token ){
			this.uploadFailedNum =  num;
			result = true;
		}
		return result;
	}
	
	public LocalImageManager getLocalImageManager() {
		return localImageManager;
	}

	public void setLocalImageManager(LocalImageManager localImageManager) {
		this.localImageManager = localImageManager;
	}

	public LocalImageManager getObrenorImageManager() {
		return obrenorImageManager;
	}

	public void setObrenorImageManager(LocalImageManager obrenorImageManager) {
		this.obrenorImageManager = obrenorImageManager;
	}

	public UploadImageManager getUploadImageManager() {
		return uploadImageManager;
	}

	public void setUploadImageManager(UploadImageManager uploadImageManager) {
		this.uploadImageManager = uploadImageManager;
	}

	public Thread getRunImageManger() {
		return runImageManger;
	}

	public void setRunImageManger(Thread runImageManger) {
		this.runImageManger = runImageManger;
	}

	public Thread getRunSeaImageManger() {
		return runSeaImageManger;
	}

	public void setRunSeaImageManger(Thread runSeaImageManger) {
		this.runSeaImageManger = runSeaImageManger;
	}

	public Thread getRunUploadImageManger() {
		return runUploadImageManger;
	}

	public void setRunUploadImageManger(Thread runUploadImageManger) {
		this.runUploadImageManger = runUploadImageManger;
	}

	/**
	 * Built once on the first call and reused after that. The entries are uppercase because
	 * isImage uppercases the extension before it looks it up here.
	 */
	public static LinkedList<String> getExtens() {
		if(extens==null){
		  extens = new LinkedList<String>();
		  extens.add("JPEG");
		  extens.add("JPG");
		  extens.add("PNG");
		  extens.add("GIF");
		  extens.add("BMP");
		}
		return extens;
	}
  /**
   * Takes the text after the last dot, uppercases it and looks it up in getExtens. For example,
   * "a.jpeg" gives "JPEG", which is true. "a.tar.gz" gives "GZ", which is false. A name with no
   * dot, or a null name, gives no extension, so the result is false.
   */
  public boolean isImage(String fileName) {
    String fext =StringUtils.substringAfterLast( fileName, ".");
	boolean isImage=false;
	if(StringUtils.isNotEmpty(fext)){
		fext = StringUtils.upperCase(fext);
		  if(getExtens().contains(fext)){
			isImage = true;
		  }
	}
    return isImage;
  }
  
  public static LinkedList<String> getVideoExtens() {
	  if(video_extens==null){
		  video_extens = new LinkedList<String>();
		  video_extens.add("MP4");
		  video_extens.add("3GP");
		}
		return video_extens;
	}
	  
  
  /**
   * Static, unlike isImage, but it uses the same rule: take the text after the last dot, uppercase
   * it and match it against getVideoExtens. For example, "clip.3gp" gives "3GP", which is true.
   */
  public static boolean isVideo(String fileName) {
	    String fext =StringUtils.substringAfterLast( fileName, ".");
		boolean isVideo=false;
		if(StringUtils.isNotEmpty(fext)){
			fext = StringUtils.upperCase(fext);
			  if(getVideoExtens().contains(fext)){
				isVideo = true;
			  }
		}
	    return isVideo;
	  }
  
  /**
   * The new token is created first. Any caller still holding the previous token then gets false
   * from the counter methods and cannot add to the freshly zeroed counts. This method also clears
   * the stored notification message and its type.
   */
  public void cleanStatus(){
	  createToken();
	this.uploadTotalNum = 0;
	this.uploadSuccessNum = 0;
    this.uploadFailedNum = 0;
    this.obrenorStatus = StatusManager.STATUS_WAITING;
    clearNotification();
  }

}
