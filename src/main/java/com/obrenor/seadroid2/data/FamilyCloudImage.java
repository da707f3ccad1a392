/*
 * Mutable record describing one image or video item: its HD and thumbnail file paths and their
 * encrypted counterparts, per-variant upload and download status codes, orientation values, a
 * datetime string, location data and sharing fields. Every field is read and written through a
 * plain getter and setter pair, with no validation or derived values. restoreDefaultStatus clears
 * the transfer and sync bookkeeping so the same object can be processed again while it keeps its
 * identity, paths and location.
 */
package com.obrenor.seadroid2.data;

public class FamilyCloudImage {

	public static final String D_TAG = "jdoe debug FamilyCloudImage:";

	private int id;
	private String key;
	private String hdimagepath;
	private String thumbimagepath;
	/**
	 * Stored as an int rather than a boolean, and reset to 0 by restoreDefaultStatus along with
	 * the status fields.
	 */
	private int encryptedflag;
	private String encryptedhdimagepath;
	private String encryptedthumbimagepath;
	/**
	 * Status codes are plain ints with no range check. A new instance starts with all four at 0,
	 * the same value restoreDefaultStatus writes back.
	 */
	private int hduploadstatus;
	private int thumbuploadstatus;
	private int hddownloadstatus;
	private int thumbdownloadstatus;
	/**
	 * Kept as a string; no format is parsed or enforced here.
	 */
	private String datetime;
	private int hdorientation;
	private int thumborientation;
	private String phoneHid;
	private int unsyncflag;
	private int isvideo;
	private int imagetype;
	private String serverfilename;
	/**
	 * An unchecked int that restoreDefaultStatus resets to 0; in this class only setTrieduploaded
	 * changes it otherwise.
	 */
	private int trieduploaded;
	private String sharetime;

	/**
	 * Location fields start at 0 and empty strings, so a new instance reports zero coordinates and
	 * a non-null locality and position until they are set. gpsInfoGotten is an unchecked int.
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

	public int getIsvideo() {
		return isvideo;
	}

	public void setIsvideo(int isvideo) {
		this.isvideo = isvideo;
	}

	public String getSharetime() {
		return sharetime;
	}

	public void setSharetime(String sharetime) {
		this.sharetime = sharetime;
	}

	/**
	 * Resets the encryption flag, transfer statuses, orientations, unsync flag, trieduploaded and
	 * share fields to zero or empty. id, key, all paths, datetime, location, isvideo, imagetype
	 * and phoneHid keep their values. serverfilename and sharetime become empty strings here,
	 * whereas a fresh instance holds null for them, so a caller testing for null sees different
	 * results before and after a reset.
	 */
	public void restoreDefaultStatus() {
		encryptedflag = 0;
		hduploadstatus = 0;
		thumbuploadstatus = 0;
		hddownloadstatus = 0;
		thumbdownloadstatus = 0;
		hdorientation = 0;
		thumborientation = 0;
		unsyncflag =0;
		serverfilename ="";
		trieduploaded = 0;
		sharetime = "";
		

	}

	public void printfImageInfo() {
	}
	public String getServerfilename() {
		return serverfilename;
	}

	public void setServerfilename(String serverfilename) {
		this.serverfilename = serverfilename;
	}

	public int getTrieduploaded() {
		return trieduploaded;
	}

	public void setTrieduploaded(int trieduploaded) {
		this.trieduploaded = trieduploaded;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getHdimagepath() {
		return hdimagepath;
	}

	public void setHdimagepath(String hdimagepath) {
		this.hdimagepath = hdimagepath;
	}

	public String getThumbimagepath() {
		return thumbimagepath;
	}

	public void setThumbimagepath(String thumbimagepath) {
		this.thumbimagepath = thumbimagepath;
	}

	public int getEncryptedflag() {
		return encryptedflag;
	}

	public void setEncryptedflag(int encryptedflag) {
		this.encryptedflag = encryptedflag;
	}

	public String getEncryptedhdimagepath() {
		return encryptedhdimagepath;
	}

	public void setEncryptedhdimagepath(String encryptedhdimagepath) {
		this.encryptedhdimagepath = encryptedhdimagepath;
	}

	public String getEncryptedthumbimagepath() {
		return encryptedthumbimagepath;
	}

	public void setEncryptedthumbimagepath(String encryptedthumbimagepath) {
		this.encryptedthumbimagepath = encryptedthumbimagepath;
	}

	public int getHduploadstatus() {
		return hduploadstatus;
	}

	public void setHduploadstatus(int hduploadstatus) {
		this.hduploadstatus = hduploadstatus;
	}

	public int getThumbuploadstatus() {
		return thumbuploadstatus;
	}

	public void setThumbuploadstatus(int thumbuploadstatus) {
		this.thumbuploadstatus = thumbuploadstatus;
	}

	public int getHddownloadstatus() {
		return hddownloadstatus;
	}

	public void setHddownloadstatus(int hddownloadstatus) {
		this.hddownloadstatus = hddownloadstatus;
	}

	public int getThumbdownloadstatus() {
		return thumbdownloadstatus;
	}

	public void setThumbdownloadstatus(int thumbdownloadstatus) {
		this.thumbdownloadstatus = thumbdownloadstatus;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public int getHdorientation() {
		return hdorientation;
	}

	public void setHdorientation(int hdorientation) {
		this.hdorientation = hdorientation;
	}

	public int getThumborientation() {
		return thumborientation;
	}

	public void setThumborientation(int thumborientation) {
		this.thumborientation = thumborientation;
	}

	public int getUnsyncflag() {
		return unsyncflag;
	}

	public void setUnsyncflag(int unsyncflag) {
		this.unsyncflag = unsyncflag;
	}

	public int getImagetype() {
		return imagetype;
	}

	public void setImagetype(int imagetype) {
		this.imagetype = imagetype;
	}
	
	/**
	 * The parameter name differs from the field, but the value is stored unchanged into phoneHid.
	 */
	public void setPhoneHid(String hid) {
		this.phoneHid = hid;
	}
	
	public String getPhoneHid() {
		return phoneHid;
	}
}
