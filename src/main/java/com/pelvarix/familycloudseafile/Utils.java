/*
 * Static helpers with no shared state: JSON array parsing, readable file sizes, path strings,
 * copying and deleting files, and a Wi-Fi check.
 */
package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {
    private static final String DEBUG_TAG = "Utils";

    /** the JSON array in json, or null when json is not one */
    public static JSONArray parseJsonArray(String json) {
        // Both null input and text that is not a JSON array give null, so callers check one case.
        if (json == null)
            return null;
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            Log.d(DEBUG_TAG, "not a JSON array: " + json);
            return null;
        }
    }

    public static String readableFileSize(long size) {
        if (size <= 0)
            return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The power of 1024 picks the unit: 1536 gives log ratio 1.06, so group 1, and 1536/1024
        // prints "1.5 KB"; 1023 stays group 0 and prints "1,023 B".
        int group = (int) (Math.log10(size) / Math.log10(1024));
        // Sizes of 1024^5 or more stay in TB, e.g. "2,048 TB".
        if (group >= units.length)
            group = units.length - 1;
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /** joins two path parts with exactly one '/' between them */
    public static String pathJoin(String first, String second) {
        // At most one slash is stripped from each side: "a/" and "/b" give "a/b", but "a//" and
        // "b" give "a//b".
        if (first.endsWith("/"))
            first = first.substring(0, first.length() - 1);
        if (second.startsWith("/"))
            second = second.substring(1);
        return first + "/" + second;
    }

    /** null for a row with no local copy yet, such as a shared photo whose HD image is not downloaded */
    public static String fileNameFromPath(String path) {
        if (path == null)
            return null;
        // A path without '/' makes lastIndexOf return -1, so the whole string comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getParentPath(String path) {
        int i = path.lastIndexOf('/');
        // A top-level path or a bare name has the root as its parent: "/a" and "a" both give "/",
        // while "/a/b" gives "/a".
        if (i <= 0)
            return "/";
        return path.substring(0, i);
    }

    public static boolean isViewableImage(String name) {
        int i = name.lastIndexOf('.');
        if (i < 0)
            return false;
        // Compared in lower case, so "IMG.JPG" counts as an image; a name ending in '.' has an
        // empty extension and does not.
        String ext = name.substring(i + 1).toLowerCase();
        return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png")
                || ext.equals("gif") || ext.equals("bmp") || ext.equals("webp");
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        // The nested try blocks close out and then in, even when a read or a write throws.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** deletes dir with everything in it */
    public static void deleteAllFiles(File dir) {
        // listFiles is null for a plain file or an unreadable directory; the final delete still
        // runs, so a plain file passed in is removed too.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Children go first because a directory can only be deleted once it is empty.
                // Failed deletes are not reported.
                if (f.isDirectory())
                    deleteAllFiles(f);
                else
                    f.delete();
            }
        }
        dir.delete();
    }

    public static boolean checkWifiConnection() {
        ConnectivityManager cm = (ConnectivityManager) FamilyActivity.app.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // True only when there is an active network, it is connected, and it is Wi-Fi; a connected
        // mobile network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
