/*
 * Stand-in of the third-party PhoneGap GCM plugin (com.plugin.GCM, not served by any
 * registry here). Only the member the app calls: sendJavascript hands the JSON to the
 * page's GCM callback.
 */
package com.plugin.GCM;

import com.pelvarix.familycloudseafile.FamilyActivity;

import org.json.JSONObject;

public class GCMPlugin {

    public static String gECB = "onNotificationGCM";

    public static void sendJavascript(JSONObject json) {
        if (FamilyActivity.app != null && json != null) {
            FamilyActivity.app.sendJavascript("javascript:" + gECB + "(" + json.toString() + ")");
        }
    }
}
