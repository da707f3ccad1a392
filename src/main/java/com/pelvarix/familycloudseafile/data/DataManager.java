package com.pelvarix.familycloudseafile.data;

import android.os.Environment;
import android.util.Log;
import android.util.Pair;

import com.obrenor.seadroid2.SeafConnection;
import com.obrenor.seadroid2.SeafException;
import com.obrenor.seadroid2.data.SeafCachedFile;
import com.obrenor.seadroid2.data.SeafDirent;
import com.obrenor.seadroid2.data.SeafRepo;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.account.Account;
import com.pelvarix.familycloudseafile.utility.Thumbnail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The account's files on this phone, under FamilySnap/PelvarixFamilyCloud on external storage:
 * the repos' downloaded files, the cache of them, their thumbnails, and the app's own picture folders.
 */
public class DataManager {
    private static final String DEBUG_TAG = "DataManager";

    // the folder of the station account's repos (ObrenorClient and BackendDownloadThread name it too)
    private static final String ACCOUNT_DIR = "adminactiontec";
    private static final String THUMB_DIR = "thumb";
    private static final String TEMP_DIR = "temp";
    private static final String ACT_COMP_DIR = ".actionteccomp";
    private static final String ACT_THUMB_DIR = ".actiontecthumb";
    private static final String ACT_VIDEO_THUMB_DIR = ".actiontecvideothumb";
    private static final String DEBUG_DIR = "SampleDebugger";

    private SeafConnection sc;
    private Account account;
    // the downloaded repo files, one per repo and path
    private final List<SeafCachedFile> cachedFiles = new ArrayList<SeafCachedFile>();

    public DataManager(Account act) {
        account = act;
        sc = new SeafConnection(act);
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return path;
    }

    public static String getExternalRootDirectory() {
        return makeDir(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/FamilySnap/PelvarixFamilyCloud");
    }

    public static String getExternalTempDirectory() {
        return makeDir(getExternalRootDirectory() + "/" + TEMP_DIR);
    }

    private static String getExternalThumbnailDirectory() {
        return makeDir(getExternalRootDirectory() + "/" + THUMB_DIR);
    }

    /** the compressed copies of the local pictures that are shared */
    public static String getActCompressDirectory() {
        return makeDir(getExternalRootDirectory() + "/" + ACT_COMP_DIR);
    }

    public static String getActCompFileName(String fileName) {
        return getActCompressDirectory() + "/" + fileName;
    }

    public static String getActThumbFileName(String fileName) {
        return makeDir(getExternalRootDirectory() + "/" + ACT_THUMB_DIR) + "/" + fileName;
    }

    public static String getActVideoThumbFileName(String fileName) {
        return makeDir(getExternalRootDirectory() + "/" + ACT_VIDEO_THUMB_DIR) + "/" + fileName;
    }

    public static String getActDebugFileName(String fileName) {
        return makeDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DEBUG_DIR)
                + "/" + fileName;
    }

    /** the thumbnail of the repo file with object id oid */
    public static File getThumbFile(String oid) {
        return new File(getExternalThumbnailDirectory(), oid + ".jpg");
    }

    public String getAccountDir() {
        return makeDir(getExternalRootDirectory() + "/" + ACCOUNT_DIR);
    }

    /** where the file at path in the repo is kept on this phone (its folder is made) */
    public File getLocalRepoFile(String repoName, String repoID, String path) {
        File file = new File(Utils.pathJoin(getAccountDir() + "/" + repoName, path));
        File parent = file.getParentFile();
        if (!parent.exists())
            parent.mkdirs();
        return file;
    }

    public List<SeafRepo> getRepos() throws SeafException {
        String json = sc.getRepos();
        JSONArray array = Utils.parseJsonArray(json);
        if (array == null)
            return null;
        List<SeafRepo> repos = new ArrayList<SeafRepo>();
        try {
            for (int i = 0; i < array.length(); i++)
                repos.add(SeafRepo.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            Log.w(DEBUG_TAG, "repos: bad JSON " + e);
            return null;
        }
        return repos;
    }

    public List<SeafDirent> getDirents(String repoID, String path, String objectID) throws SeafException {
        Pair<String, String> result = sc.getDirents(repoID, path, objectID);
        JSONArray array = Utils.parseJsonArray(result.second);
        if (array == null)
            return null;
        List<SeafDirent> dirents = new ArrayList<SeafDirent>();
        try {
            for (int i = 0; i < array.length(); i++)
                dirents.add(SeafDirent.fromJson(array.getJSONObject(i)));
        } catch (JSONException e) {
            Log.w(DEBUG_TAG, "dirents of " + path + ": bad JSON " + e);
            return null;
        }
        return dirents;
    }

    /** records file as the cached copy of path in the repo; the file of an older record stays on disk */
    public void addCachedFileWithoutDelOld(String repoName, String repoID, String path, String fileID, File file) {
        SeafCachedFile item = new SeafCachedFile();
        item.repoName = repoName;
        item.repoID = repoID;
        item.path = path;
        item.fileID = fileID;
        item.file = file;
        item.accountSignature = account.email;
        synchronized (cachedFiles) {
            SeafCachedFile old = findCachedFile(repoID, path);
            if (old != null)
                cachedFiles.remove(old);
            cachedFiles.add(item);
        }
    }

    private SeafCachedFile findCachedFile(String repoID, String path) {
        for (SeafCachedFile cf : cachedFiles) {
            if (cf.repoID.equals(repoID) && cf.path.equals(path))
                return cf;
        }
        return null;
    }

    /** the cached copy of path in the repo, or null; repoName is not needed to find it */
    public SeafCachedFile getCachedFile(String repoName, String repoID, String path) {
        synchronized (cachedFiles) {
            return findCachedFile(repoID, path);
        }
    }

    public List<SeafCachedFile> getCachedFiles() {
        synchronized (cachedFiles) {
            return new ArrayList<SeafCachedFile>(cachedFiles);
        }
    }

    /** makes the thumbnail of the downloaded repo file at path, if it is a picture and has none yet */
    public void calculateThumbnail(String repoName, String repoID, String path, String oid) {
        File file = getLocalRepoFile(repoName, repoID, path);
        if (!file.isFile())
            return;
        File thumb = getThumbFile(oid);
        if (thumb.exists())
            return;
        try {
            if (!new Thumbnail().creatFloatThumbnailImage(file.getAbsolutePath(), thumb.getAbsolutePath()))
                Log.d(DEBUG_TAG, "no thumbnail for " + path);
        } catch (IOException e) {
            Log.w(DEBUG_TAG, "thumbnail of " + path + " failed: " + e);
            thumb.delete();
        }
    }
}
