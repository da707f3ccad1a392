/*
 * Holds a video's MediaStore-style fields: id, names, MIME type, path, size, duration and a date.
 */
package com.pelvarix.familycloudseafile.utility;

/**
 * A shared video as listed for the web UI.
 */
public class Video {
    private int id;
    private String title;
    private String album;
    private String artist;
    private String displayName;
    private String mimeType;
    private String path;
    private long size;
    private long duration;
    /**
     * Stays 0 until setDate is called, because the constructor does not take it.
     */
    private long date;

    /**
     * Takes every field except date.
     */
    public Video(int id, String title, String album, String artist, String displayName,
            String mimeType, String path, long size, long duration) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.path = path;
        this.size = size;
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public String getAlbum() {
        return album;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
