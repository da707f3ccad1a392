/*
 * Holds the metadata for one image or video entry as plain mutable fields with getters and
 * setters. Its only logic maps a numeric source type to a text label. setImageSourceType(int)
 * stores both the number and its label on the instance, while the static type2string gives the
 * label for any number without an instance. Most numeric fields start at zero, while id and
 * orientNum start at -1.
 */
package com.pelvarix.familycloudseafile.utility;

public class ImageInfo {
	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;
	/**
	 * Source-type codes run 0, 1, 2, 4, 5, 6 and no constant has the value 3, so a 3 falls to the
	 * unmatched branch in both setImageSourceType(int) and type2string.
	 */
	public static final int SOURCETYPELOCAL = 0;
	public static final int SOURCETYPESEAFILE = 1;
	public static final int SOURCETYPEDEMO = 2;
	public static final int SOURCETYPEENCRYPT = 4; //encrypted image in obrenor
	public static final int SOURCETYPEAUTOSHARE = 5; //auto shared image in obrenor
	public static final int SOURCETYPEHD = 6; //hd image in obrenor
	private String dataTimeString;
	private String thumbnailImagePath;
	private int hasthumbnail = 0;
	private String path;
	private String fileName;
	/**
	 * These start as SOURCETYPELOCAL with an empty label rather than "local", so
	 * getImageSourceTypeString returns "" until a setter runs.
	 */
	private int imageSourceType = 0;
	private String imageSourceTypeString = "";
	private int imagereviewflag = 0;
	

	public int getThumbDownloadStatus() {
		return thumbDownloadStatus;
	}


	public void setThumbDownloadStatus(int thumbDownloadStatus) {
		this.thumbDownloadStatus = thumbDownloadStatus;
	}


	public int getIsVideo() {
		return isVideo;
	}


	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}


	/**
	 * Starts at NORIENT (-1). The reference works although NORIENT is declared further down,
	 * because an instance initializer may read a static field.
	 */
	private int orientNum = NORIENT;
	/**
	 * These reference fields start as null, unlike photoDesc, locality and capturingPosition
	 * further down, which start as empty strings.
	 */
	private String autoShareTime = null;
	private String video = null;
	private String remoteImage = null;
	private String dbKey = null;
	private int hdDownloadStatus = 0;
	private int thumbDownloadStatus = 0;
	private int isVideo = 0;
	private String phoneHid = null;
	private String sharedTime;
	public int getHdDownloadStatus() {
		return hdDownloadStatus;
	}


	public void setHdDownloadStatus(int hdDownloadStatus) {
		this.hdDownloadStatus = hdDownloadStatus;
	}


	public String getPhoneHid() {
		return phoneHid;
	}


	public void setPhoneHid(String phoneHid) {
		this.phoneHid = phoneHid;
	}


	public String getSharedTime() {
		return sharedTime;
	}


	public void setSharedTime(String sharedTime) {
		this.sharedTime = sharedTime;
	}

	public static final int NORIENT = -1;

	public String getDbKey() {
		return dbKey;
	}


	public void setDbKey(String dbKey) {
		this.dbKey = dbKey;
	}


	public String getRemoteImage() {
		return remoteImage;
	}


	public void setRemoteImage(String remoteImage) {
		this.remoteImage = remoteImage;
	}


	public String getVideo() {
		return video;
	}


	public void setVideo(String video) {
		this.video = video;
	}


	public String getAutoShareTime() {
		return autoShareTime;
	}


	public void setAutoShareTime(String shareTime) {
		this.autoShareTime = shareTime;
	}


	public int getOrientNum() {
		return orientNum;
	}


	public void setOrientNum(int orientNum) {
		this.orientNum = orientNum;
	}


	public int getImagereviewflag() {
		return imagereviewflag;
	}



	public void setImagereviewflag(int imagereviewflag) {
		this.imagereviewflag = imagereviewflag;
	}


	private String actComPath;
	private String hostName;
	
	
	public String getActComPath() {
		return actComPath;
	}



	public void setActComPath(String actComPath) {
		this.actComPath = actComPath;
	}



	public String getHostName() {
		return hostName;
	}



	public void setHostName(String hostName) {
		this.hostName = hostName;
	}



	public int getImageSourceType() {
		return imageSourceType;
	}
	
	public String getImageSourceTypeString() {
		return imageSourceTypeString;
	}

	/**
	 * Stores the code and, for a known code, the matching label from the same pairs type2string
	 * uses. For an unmatched code such as 3, imageSourceType becomes 3 but the label keeps its
	 * previous value, e.g. "" on a fresh instance, while type2string(3) returns "unknown".
	 */
	public void setImageSourceType(int imageSourceType) {
		this.imageSourceType = imageSourceType;
		switch (this.imageSourceType) {
		case ImageInfo.SOURCETYPELOCAL:
			this.imageSourceTypeString = "local";
			break;
				
		case ImageInfo.SOURCETYPESEAFILE:
			this.imageSourceTypeString = "shared";
			break;
						
		case ImageInfo.SOURCETYPEDEMO:
			this.imageSourceTypeString = "demo";
			break;

		case ImageInfo.SOURCETYPEENCRYPT:
			this.imageSourceTypeString = "encrypted";
			break;
				
		case ImageInfo.SOURCETYPEAUTOSHARE:
			this.imageSourceTypeString = "autoshared";
			break;

		case ImageInfo.SOURCETYPEHD:
			this.imageSourceTypeString = "hd";
			break;
			
		// An unmatched code leaves imageSourceTypeString as it was instead of setting "unknown".
		default:
			break;
		}
	}
	
	/**
	 * This overload changes only the label and leaves imageSourceType at its old number, so after
	 * setImageSourceType("hd") on a fresh instance, getImageSourceType still returns 0.
	 */
	public void setImageSourceType(String sourceTypeString) {
		this.imageSourceTypeString = sourceTypeString;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDataTimeString() {
		return dataTimeString;
	}

	public void setDataTimeString(String dataTimeString) {
		this.dataTimeString = dataTimeString;
	}

	public String getThumbnailImagePath() {
		return thumbnailImagePath;
	}

	public void setThumbnailImagePath(String thumbnailImagePath) {
		this.thumbnailImagePath = thumbnailImagePath;
	}

	public int getHasthumbnail() {
		return hasthumbnail;
	}

	public void setHasthumbnail(int hasthumb) {
		this.hasthumbnail = hasthumb;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * Uses the same code-to-label pairs as setImageSourceType(int), so a label changed in one
	 * place must be changed in the other to keep them matching. Any code outside those pairs,
	 * including negatives, yields "unknown".
	 */
	public static String type2string(int type) {
		String result = "unknown";
		if (type == SOURCETYPELOCAL){
			result = "local";
		} else if (type == SOURCETYPESEAFILE) {
			result = "shared";
		} else if (type == SOURCETYPEDEMO) {
			result = "demo";
		} else if (type == SOURCETYPEENCRYPT) {
			result = "encrypted";
		} else if (type == SOURCETYPEAUTOSHARE) {
			result = "autoshared";
		} else if (type == SOURCETYPEHD) {
			result = "hd";
		} 
		return result;
	}
	
	private int unsyncFlag = 0;


	public int getUnsyncFlag() {
		return unsyncFlag;
	}


	public void setUnsyncFlag(int unsyncFlag) {
		this.unsyncFlag = unsyncFlag;
	}

	private String photoDesc = "";
	/**
	 * Coordinates default to 0.0, and the description, locality and position strings default to
	 * "", so reading them before any setter runs gives zeros and empty strings rather than null.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private int gpsInfoGotten = 0;
	private String locality = "";
	private String capturingPosition = "";
	
	public double getLatitude() {
		return latitude;
	}


	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}


	public double getLongitude() {
		return longitude;
	}


	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}


	public int getGpsInfoGotten() {
		return gpsInfoGotten;
	}


	public void setGpsInfoGotten(int gpsInfoGotten) {
		this.gpsInfoGotten = gpsInfoGotten;
	}


	public String getLocality() {
		return locality;
	}


	public void setLocality(String locality) {
		this.locality = locality;
	}


	public String getCapturingPosition() {
		return capturingPosition;
	}


	public void setCapturingPosition(String capturingPosition) {
		this.capturingPosition = capturingPosition;
	}


	public String getPhotoDesc() {
		return photoDesc;
	}

	
	public void setPhotoDesc(String photoDesc) {
		this.photoDesc = photoDesc;
	}
}
