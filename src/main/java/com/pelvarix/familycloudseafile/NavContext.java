package com.pelvarix.familycloudseafile;

/**
 * Where the Seafile side is: the repo and the directory in it.
 * The first repo set on it is its default repo, which restoreRepoID() goes back to.
 */
public class NavContext {
    private String repoID = null;
    private String repoName = null;
    private String dirPath = null;
    private String dirID = null;

    private String defaultRepoID = null;
    private String defaultRepoName = null;

    public void setRepoID(String repoID) {
        if (defaultRepoID == null)
            defaultRepoID = repoID;
        this.repoID = repoID;
    }

    public void setRepoName(String repoName) {
        if (defaultRepoName == null)
            defaultRepoName = repoName;
        this.repoName = repoName;
    }

    public void setDir(String path, String dirID) {
        this.dirPath = path;
        this.dirID = dirID;
    }

    /** back to the default repo */
    public void restoreRepoID() {
        repoID = defaultRepoID;
        repoName = defaultRepoName;
    }

    public boolean inRepo() {
        return repoID != null;
    }

    public String getRepoID() {
        return repoID;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getDirPath() {
        return dirPath;
    }
}
