package com.pelvarix.plugin;

import android.webkit.JavascriptInterface;

import com.pelvarix.familycloud.ap.FamilystationAPStatus;
import com.pelvarix.familycloud.butler.LocalButlerSettingBean;
import com.pelvarix.familycloud.seafileclient.BackendDownloadThread;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.utility.SharedPreferencesUtility;
import com.pelvarix.familycloudseafile.utility.StatusManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/** The settings the page sets: kept in the app's preferences and in force at once. */
public class SharedPreferencesPlugin {
    public static JSONArray shareVideojson = null;

    private final FamilyActivity app;

    public SharedPreferencesPlugin(FamilyActivity app) {
        this.app = app;
    }

    /** userType 1 is the group's admin; the shared files that wait for the password are decrypted */
    @JavascriptInterface
    public void setGroupPassword(String password, int userType) {
        new SharedPreferencesUtility(app).setGroupPasswordAndType(password, userType);
        StatusManager sm = StatusManager.getInstance();
        sm.setGroupPassword(StringUtils.defaultIfEmpty(password, null));
        sm.setGroupPasswordStatus(StatusManager.UNKNOWNSTATUS);
        sm.setUserType(userType);
        BackendDownloadThread.decryptDownloadedFiles();
    }

    /** the station AP the user joined, from the last scan */
    @JavascriptInterface
    public void saveStationAP(String apName) {
        FamilystationAPStatus status = FamilystationAPStatus.getInstance();
        status.setSavedApInfoBySSID(apName);
        new SharedPreferencesUtility(app).setAPInfo(status.getSavedApInfo());
    }

    @JavascriptInterface
    public void forgetStationAP() {
        new SharedPreferencesUtility(app).clearAPInfo();
        FamilystationAPStatus.getInstance().setSavedApInfo(null);
    }

    /** 0 stops auto-sharing; the hours count from now */
    @JavascriptInterface
    public void setAutoShareHours(int hours) {
        LocalButlerSettingBean.getInstance().setAutoUploadTime(hours);
    }

    @JavascriptInterface
    public void setSmartRule(int ruleType) {
        LocalButlerSettingBean.getInstance().setSmartRuleType(ruleType);
    }

    /** the videos of the album downloaded last, as a JSON array */
    @JavascriptInterface
    public String getShareVideo() {
        return String.valueOf(shareVideojson);
    }
}
