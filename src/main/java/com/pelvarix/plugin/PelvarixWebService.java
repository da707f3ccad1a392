/*
 * Receives the page's WebView calls. The actions are uploads, downloads, folder listing, photo
 * rescans, beaming and station Wi-Fi flows, and each is handed to a worker or manager. The read
 * methods return JSON arrays built from the top adapter, the station AP status and the image
 * database. openFolder fills the top adapter that getFolderNames and fetchFiles then work from.
 * The static counters are what getDownloadedNum and getTotalNum report.
 */
package com.pelvarix.plugin;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.webkit.JavascriptInterface;

import com.obrenor.seadroid2.SeafException;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.SeafRepo;
import com.pelvarix.familycloud.ap.ActAPManager;
import com.pelvarix.familycloud.ap.FamilystationAPStatus;
import com.pelvarix.familycloud.ap.bean.APInfo;
import com.pelvarix.familycloud.butler.download.CustomDownload;
import com.pelvarix.familycloud.butler.download.RecursionLoadDir;
import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.pelvarix.familycloudseafile.utility.DirectDownload;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.UnregisterImageManager;
import com.pelvarix.snapshare.SenderBroadcast;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The page's calls into the app: each starts one job, or reads what the jobs left for the page. */
public class PelvarixWebService {
    /**
     * The page's Wi-Fi-only choice, held in a static field for the whole process.
     */
    public static boolean familysnap_wifionly = false;
    /**
     * Download progress, read back through getDownloadedNum and getTotalNum.
     */
    public static int seaf_downloadedNum = 0;
    public static int seaf_totalnum = 0;

    private final FamilyActivity app;

    public PelvarixWebService(FamilyActivity app) {
        this.app = app;
    }

    /**
     * WebView calls interface methods on a background thread rather than the UI thread, so the
     * slow jobs below start their own threads to return at once.
     */
    @JavascriptInterface
    public void joinGroup(String groupId) {
        StatusManager.getInstance().setGroupId(groupId);
    }

    @JavascriptInterface
    public void leaveGroup() {
        new Thread(new UnregisterImageManager()).start();
    }

    @JavascriptInterface
    public void setWifiOnly(boolean wifiOnly) {
        familysnap_wifionly = wifiOnly;
    }

    /** paths: a JSON array of the picked photos and videos */
    @JavascriptInterface
    public void sharePhotos(String paths) throws JSONException {
        // list throws JSONException on text that is not a JSON array, and that exception reaches
        // the page's call.
        app.uploadSelectedImages(list(paths));
    }

    /** names: a JSON array of shared photos' names */
    @JavascriptInterface
    public void downloadHDImages(String names) throws JSONException {
        app.obrenorClient.downloadHDImages(list(names));
    }

    @JavascriptInterface
    public void downloadAlbum(String album) {
        new Thread(new CustomDownload(app, app.getDataManager(), album)).start();
    }

    /** lists the folder of that library into the top adapter and fetches its pictures */
    @JavascriptInterface
    public void openFolder(final String repoName, final String path) {
        // The listing runs on a new thread. Each repo whose name equals repoName gets a
        // NavContext, and the top adapter is cleared before reloading. If no name matches, nothing
        // changes. A SeafException from the repo list is only printed.
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (SeafRepo repo : app.getDataManager().getRepos()) {
                        if (repo.getName().equals(repoName)) {
                            NavContext nav = new NavContext();
                            nav.setRepoID(repo.id);
                            nav.setRepoName(repo.getName());
                            nav.setDir(path, repo.root);
                            app.setNavContext(nav);
                            SeafItemAdapter adapter = app.getReposFragment().getTopAdapter();
                            adapter.clear();
                            // run() is called rather than start(), so the load finishes on this
                            // worker thread before the loop goes on.
                            new RecursionLoadDir(app, app.getDataManager(), adapter, nav, null).run();
                        }
                    }
                } catch (SeafException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** the names in the folder opened last, as a JSON array */
    @JavascriptInterface
    public String getFolderNames() {
        // Called while openFolder is still loading, this returns only the names added so far.
        SeafItemAdapter adapter = app.getReposFragment().getTopAdapter();
        JSONArray names = new JSONArray();
        for (int i = 0; i < adapter.getCount(); i++)
            names.put(adapter.getItem(i).getTitle());
        return names.toString();
    }

    /** names: a JSON array of files in the folder opened last */
    @JavascriptInterface
    public void fetchFiles(String names) throws JSONException {
        new DirectDownload(app, list(names)).start();
    }

    @JavascriptInterface
    public void rescanPhotos() {
        StatusManager.getInstance().getLocalImageManager().triggerRescanImages();
    }

    @JavascriptInterface
    public void beamPhoto(String path) {
        SenderBroadcast.sendOneFile(path, FamilyCloudDBHelper.getHwId());
    }

    /** an ActAPManager flow; apName and key are the station AP the user picked and the key typed */
    @JavascriptInterface
    public void stationWifi(int flowType, String apName, String key) {
        FamilystationAPStatus status = FamilystationAPStatus.getInstance();
        APInfo apInfo = status.getApInfoBySSID(apName);
        // A null or empty key keeps the key apInfo already has. If apName is not in the status,
        // apInfo stays null and no key is set.
        if (apInfo != null && StringUtils.isNotEmpty(key))
            apInfo.setConnKey(key);
        Context context = app.getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Thread flow = new Thread(new ActAPManager(app, context, wifiManager, apInfo, flowType));
        // The thread is registered with the status before it starts, so the status holds it for
        // the whole run.
        status.setRunAPManagerThread(flow);
        flow.start();
    }

    /** the station APs of the last scan, as a JSON array */
    @JavascriptInterface
    public String getStationNames() {
        JSONArray names = new JSONArray();
        for (APInfo apInfo : FamilystationAPStatus.getInstance().getApList())
            names.put(apInfo.getApName());
        return names.toString();
    }

    /** every photo and video the app knows: the phone's, the demo ones and the shared ones, as a JSON array */
    @JavascriptInterface
    public String getPhotos() throws JSONException {
        FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
        JSONArray photos = new JSONArray();
        // The order of these types fixes the order of the array: local photos first and
        // auto-shared ones last.
        for (int type : new int[] { ImageInfo.SOURCETYPELOCAL, ImageInfo.SOURCETYPESEAFILE, ImageInfo.SOURCETYPEDEMO,
                ImageInfo.SOURCETYPEENCRYPT, ImageInfo.SOURCETYPEAUTOSHARE }) {
            for (ImageInfo info : dbHelper.getImageInfoList(type))
                photos.put(photo(info));
        }
        return photos.toString();
    }

    /** the photos and videos added since the last call, as a JSON array */
    @JavascriptInterface
    public String getNewPhotos() throws JSONException {
        // The copy makes addAll add to a new list, so StatusManager's own list is not changed. Its
        // items come before the database's.
        ArrayList<ImageInfo> added = new ArrayList<ImageInfo>(StatusManager.getInstance().getIncrementImageList());
        added.addAll(FamilyCloudDBHelper.getDatabaseHelper().getIncrementImageList());
        JSONArray photos = new JSONArray();
        for (ImageInfo info : added)
            photos.put(photo(info));
        return photos.toString();
    }

    @JavascriptInterface
    public int getDownloadedNum() {
        return seaf_downloadedNum;
    }

    @JavascriptInterface
    public int getTotalNum() {
        return seaf_totalnum;
    }

    private static JSONObject photo(ImageInfo info) throws JSONException {
        // Each entry looks like {"type":..,"fileName":..,"path":..,"thumb":..}. org.json's put
        // with a null value leaves that key out.
        return new JSONObject().put("type", info.getImageSourceTypeString()).put("fileName", info.getFileName())
                .put("path", info.getPath()).put("thumb", info.getThumbnailImagePath());
    }

    private static ArrayList<String> list(String json) throws JSONException {
        // getString turns non-string elements into text, so 5 becomes "5". "[]" gives an empty
        // list.
        JSONArray array = new JSONArray(json);
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++)
            out.add(array.getString(i));
        return out;
    }
}
