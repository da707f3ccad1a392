/*
 * Describes a locally cached copy of a repository file by pairing the on-disk File with its
 * repository path, ids and account signature. The title is derived from the path, and the size and
 * subtitle are read from the file itself on each call.
 */
package com.obrenor.seadroid2.data;

import com.pelvarix.familycloudseafile.Utils;

import java.io.File;

public class SeafCachedFile implements SeafItem {
    // The database id of the file
    public int id = -1;

    public File file;

    public String path;
    public String repoName;
    public String repoID;
    public String fileID;

    // the signature of the account, should be like "username@servername"
    public String accountSignature;

    @Override
    public String getTitle() {
        // Takes the text after the last '/': "a/b.jpg" gives "b.jpg". A path with no '/' is
        // returned whole because lastIndexOf gives -1, and a path ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String getSubtitle() {
        // java.io.File.length returns 0 for a missing file, so a deleted cache entry shows a zero
        // size.
        return Utils.readableFileSize(file.length());
    }

    @Override
    public int getIcon() {
        return 0;
    }

    public String getFileAbsolutePath() {
        return file.getAbsolutePath();
    }

    public long getSize() {
        return file.length();
    }

    /**
     * @return the accountSignature
     */
    public String getAccountSignature() {
        return accountSignature;
    }
}
