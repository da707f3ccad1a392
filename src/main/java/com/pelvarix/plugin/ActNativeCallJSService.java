/*
 * Runs JavaScript in the activity's page by building a "javascript:" statement that calls a named
 * page function.
 */
package com.pelvarix.plugin;

import com.pelvarix.familycloudseafile.FamilyActivity;

import org.json.JSONObject;

public class ActNativeCallJSService {
    public static String LOCALPHOTOSCALLBACK = "localPhotosCallback";
    public static final String DELVIDEOCALLBACK = "delShareVideo";

    public static void sendJarryJavascript(String callback, JSONObject jsonObj) {
        // Example: callback "localPhotosCallback" with {"n":1} gives localPhotosCallback({"n":1}).
        // A null object gives localPhotosCallback().
        sendGeneralJavascript(callback + "(" + (jsonObj == null ? "" : jsonObj.toString()) + ")");
    }

    public static void sendJavascript(String callback, JSONObject jsonObj) {
        sendJarryJavascript(callback, jsonObj);
    }

    public static void sendDelVideoJavascript(String path) {
        // quote turns the path into a quoted, escaped JavaScript string literal.
        sendGeneralJavascript(DELVIDEOCALLBACK + "(" + JSONObject.quote(path) + ")");
    }

    public static void sendGeneralJavascript(String statement) {
        // When there is no FamilyActivity.app, the statement is dropped.
        if (FamilyActivity.app != null) {
            FamilyActivity.app.sendJavascript("javascript:" + statement);
        }
    }
}
