/*
 * Keeps state that separate ActAPManager runs share through one lazily created instance. It holds
 * the scanned station APs, the previous network id used for reconnecting, the chosen saved AP, and
 * some flags. A network id of -1 means none is known.
 */
package com.pelvarix.familycloud.ap;

import com.pelvarix.familycloud.ap.bean.APInfo;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class FamilystationAPStatus {

	public static final int FALSESTATUS = 0;
	public static final int TRUESTATUS = 1;
	public static final int UNKNOWNSTATUS = 2;
	/**
	 * Scan results are kept only when their SSID contains this text, matched without regard to
	 * case.
	 */
	public static final String APPREFIX = "familystation";
	private static FamilystationAPStatus instatnce = null;
	private APInfo savedApInfo = null;
	private boolean regToServer = false;
	private ArrayList<APInfo> apList = null;
	private int oldNetId = -1;
    private int stationNetId = -1;
    private Thread runAPManagerThread = null;

	private FamilystationAPStatus() {
		apList = new ArrayList<APInfo>();
	}

	public static FamilystationAPStatus getInstance() {
		if (instatnce == null) {
			instatnce = new FamilystationAPStatus();
		}
		return instatnce;
	}

    public int getStationNetId() {
        return stationNetId;
    }

    public void setStationNetId(int stationNetId) {
        this.stationNetId = stationNetId;
    }

    public Thread getRunAPManagerThread() {
        return runAPManagerThread;
    }

    public void setRunAPManagerThread(Thread runAPManagerThread) {
        this.runAPManagerThread = runAPManagerThread;
    }

    public int getOldNetId() {
		return oldNetId;
	}

	public void setOldNetId(int oldNetId) {
		this.oldNetId = oldNetId;
	}

	public void clearInfo() {
		this.apList.clear();
	}

	public void addInfoIntoList(APInfo apInfo) {
		this.apList.add(apInfo);
	}

	public void setApList(ArrayList<APInfo> apList) {
		this.apList = apList;
	}

	/**
	 * Changes only the first entry with an exactly equal name, and copies only the fields that
	 * hold a value: an empty MAC or IP, or a network id of -1, leaves the old value in place.
	 */
	public void updateApList(APInfo apInfo) {
		for (int i = 0; i < this.apList.size(); i++) {
			APInfo apInfo1 = this.apList.get(i);
			if (StringUtils.equals(apInfo1.getApName(), apInfo.getApName())) {
				if (StringUtils.isNotEmpty(apInfo.getApMac())) {
					apInfo1.setApMac(apInfo.getApMac());
				}
				if (StringUtils.isNotEmpty(apInfo.getApIp())) {
					apInfo1.setApIp(apInfo.getApIp());
				}
                if(-1 != apInfo.getNetworkId()) {
                    apInfo1.setNetworkId(apInfo.getNetworkId());
                }
				break;
			}
		}
	}

	public ArrayList<APInfo> getApList() {
		return apList;
	}

	/**
	 * Name match is case-sensitive and does not stop at the first hit, so the last matching entry
	 * is returned; null if none matches.
	 */
	public APInfo getApInfoBySSID(String ssid) {
		APInfo apInfo = null;
		for (APInfo apInfo1 : this.apList) {
			if (StringUtils.equals(apInfo1.getApName(), ssid)) {
				apInfo = apInfo1;
			}
		}
		return apInfo;
	}

	public static String getApprefix() {
		return APPREFIX;
	}

	public boolean isRegToServer() {
		return regToServer;
	}

	public void setRegToServer(boolean regToServer) {
		this.regToServer = regToServer;
	}

	public APInfo getSavedApInfo() {
		return savedApInfo;
	}

	public void setSavedApInfo(APInfo savedApInfo) {
		this.savedApInfo = savedApInfo;
	}

	/**
	 * If no entry matches, the saved AP keeps its previous value; with duplicate names the last
	 * one wins.
	 */
	public void setSavedApInfoBySSID(String ssid) {
		for (APInfo apInfo : this.apList) {
			if (StringUtils.equals(apInfo.getApName(), ssid)) {
				savedApInfo = apInfo;
			}
		}
	}

}
