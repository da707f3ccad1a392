/*
 * Builds one directory entry from a JSON object of a dir listing and gives a list its title, a
 * size subtitle and an icon.
 */
package com.obrenor.seadroid2.data;

import com.pelvarix.familycloudseafile.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a Seafile directory, as listed by api2/repos/{id}/dir/.
 */
public class SeafDirent implements SeafItem {
    public String id;
    public String type; // "file" or "dir"
    public String name;
    public long size;
    public long mtime;  // seconds

    public static SeafDirent fromJson(JSONObject obj) throws JSONException {
        SeafDirent dirent = new SeafDirent();
        dirent.id = obj.getString("id");
        dirent.type = obj.getString("type");
        dirent.name = obj.getString("name");
        // optLong gives 0 when size or mtime is missing.
        dirent.size = obj.optLong("size");
        dirent.mtime = obj.optLong("mtime");
        return dirent;
    }

    public boolean isDir() {
        return "dir".equals(type);
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSubtitle() {
        // Directories get an empty subtitle, and files a readable size such as "1.5 KB".
        if (isDir())
            return "";
        return Utils.readableFileSize(size);
    }

    @Override
    public int getIcon() {
        return 0;
    }
}
