/*
 * Holds one queued download for BackendDownloadThread: the remote source, the local destination
 * and the type. It also carries metadata (date, orientation, thumbnail path, shared time, DB key,
 * ownership flag) that the thread writes to the database for HD downloads.
 */
package com.pelvarix.familycloud.seafileclient;

public class DownloadDesc {
	/**
	 * Type codes matched with == in BackendDownloadThread.run. Only THUMBNAIL, HD and VIDEO_HD
	 * have a branch there.
	 */
	public static int DOWNLOAD_TYPE_THUMBNAIL = 0;
	public static int DOWNLOAD_TYPE_HD = 1;
	public static int DOWNLOAD_TYPE_VIDEO_THUMBNAIL = 2;
	public static int DOWNLOAD_TYPE_VIDEO_HD = 3;
	
	private String remotePath = null;
	private String localPath = null;
	/**
	 * The default is the thumbnail type, though the constructor always sets it.
	 */
	private int download_type = DOWNLOAD_TYPE_THUMBNAIL;
	
	private String dt = null;	
	private int ori = 0;	
	private String thumbPath = null;
	private int imgType = 0;
	private String dbKey = null;
	private String sharedTime = null;
	private boolean isVideo = false;
	/**
	 * Decides whether the thread counts the file in seaf_downloadedNum and which folder a video's
	 * thumbnail goes to.
	 */
	private boolean isMyown = false;
	
	public boolean isVideo() {
		return isVideo;
	}

	public void setIsVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	public boolean isMyown() {
		return isMyown;
	}

	public void setIsMyown(boolean isMyown) {
		this.isMyown = isMyown;
	}

	public String getSharedTime() {
		return sharedTime;
	}

	public void setSharedTime(String sharedTime) {
		this.sharedTime = sharedTime;
	}

	public String getDbKey() {
		return dbKey;
	}

	public void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public int getImgType() {
		return imgType;
	}

	public void setImgType(int imgType) {
		this.imgType = imgType;
	}

	public String getDt() {
		return dt;
	}

	public void setDt(String dt) {
		this.dt = dt;
	}

	public int getOri() {
		return ori;
	}

	public void setOri(int ori) {
		this.ori = ori;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public int getDownload_type() {
		return download_type;
	}

	public void setDownload_type(int download_type) {
		this.download_type = download_type;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
	/**
	 * Only the paths and type are set here; the metadata stays null or 0 until its setter is
	 * called.
	 */
	public DownloadDesc(String filePath, String localPath, int type) {
		this.remotePath = filePath;
		this.localPath = localPath;
		this.download_type = type;
	}
}
