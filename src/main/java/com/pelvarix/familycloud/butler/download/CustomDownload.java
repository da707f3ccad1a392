/*
 * Runs as a background task that, for the current group, points the activity's navigation at the
 * library whose name matches the given name, then lists the group folder in it and prepares each
 * file. autoDownLoadItem resolves the library through DataManager and the shared root NavContext
 * kept in StatusManager, then passes the listing to scheduleThumbnailTask. That method queues
 * thumbnails for files already on disk and hands the rest to the activity. prepareVideoDate scans
 * local video folders, publishes them as JSON to a static plugin field and to private preferences,
 * and tells the web page to refresh.
 */
package com.pelvarix.familycloud.butler.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.obrenor.seadroid2.SeafException;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.SeafDirent;
import com.obrenor.seadroid2.data.SeafRepo;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;
import com.pelvarix.familycloudseafile.utility.StatusManager;
import com.pelvarix.familycloudseafile.utility.Video;
import com.pelvarix.plugin.SharedPreferencesPlugin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomDownload implements Runnable
{	
	public static final String BROADCAST_ACTION = "com.pelvarix.familycloudseafile.TX_BROADCAST";
	private static final String DEBUG_TAG = "kyu debug:CustomDownload";

	FamilyActivity mActivity = null;
	String myPath;
	SeafItemAdapter tempadapter;
	NavContext nav1;
	DataManager dataManager;	
	/**
	 * Compared with library names, not used as a filesystem path.
	 */
	String dirPath = null;
	
	
	/**
	 * A null DataManager also leaves dirPath null, so autoDownLoadItem then only takes the restore
	 * branch.
	 */
	public CustomDownload(FamilyActivity activity, DataManager dMan, String dir) {
		mActivity = activity;
		if (null != dMan) {
			dataManager = dMan;
			this.dirPath = dir;
		}
	}

	/**
	 * Any exception is printed and swallowed, so the thread ends quietly instead of failing.
	 */
	public void run()
	{
		try
		{
			autoDownLoadItem();						
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	
	}

	public void autoDownLoadItem(){
		
		Log.v(DEBUG_TAG, "autoDownLoadItem, thread="+this);
		// For a group id of 42 this gives "/42", the directory set on both NavContexts below.
		String group_dir = "/"+StatusManager.getInstance().getGroupId();

		// With no group id nothing happens at all, not even a repo restore.
		if(!StringUtils.isEmpty(StatusManager.getInstance().getGroupId())){

			// no dir given: fall back to the default repo
			if (StringUtils.isEmpty(dirPath)) {
				mActivity.getNavContext().restoreRepoID();
			} else {

				NavContext nav = null;
				if(StatusManager.getInstance().getRootNavContext() != null){
					nav = StatusManager.getInstance().getRootNavContext();
				}

				List<SeafRepo> repos = null;
				try {
					// A failed fetch leaves repos null, which leads to the restore-and-return
					// branch below.
					repos = dataManager.getRepos();
				} catch (SeafException e) {
					e.printStackTrace();
				}
				if(repos != null){

					// With no stored root context the activity's repo is restored first and a
					// blank NavContext is used.
					if(nav == null){
						mActivity.getNavContext().restoreRepoID();
						nav = new NavContext();
					}

					int allCount = repos.size();
					boolean findDirFlag = false;
					for (int position = 0; position < allCount; position++) {            	
						SeafRepo repo = repos.get(position);
						// Exact name match; the first matching library wins and the loop stops.
						if(StringUtils.equals(dirPath, repo.getName())){

							nav.setRepoID(repo.id);
							nav.setRepoName(repo.getName());
							nav.setDir(group_dir, repo.root);
							// Only stored when none exists, so later runs keep updating the same
							// shared object.
							if(StatusManager.getInstance().getRootNavContext() == null){
								StatusManager.getInstance().setRootNavContext(nav);
							}
							
							findDirFlag = true;
							mActivity.getNavContext().setRepoID(repo.id);
	            			mActivity.getNavContext().setRepoName(repo.getName());
	            			mActivity.getNavContext().setDir(group_dir, repo.root);

							break;
						} 
					}
					
					// On no match the shared file list is emptied, but the listing below still
					// runs with nav's current values.
					if(!findDirFlag){
	        			mActivity.getNavContext().restoreRepoID();
	        			StatusManager.getInstance().getFilelist().clear();
	        			StatusManager.getInstance().setFilelist(null);
					}	
					
				} else{
					mActivity.getNavContext().restoreRepoID();
					return;
				}
				List<SeafDirent> dirFileList = null;
				try {					
		        	// A failure leaves dirFileList null, which skips the thumbnail step while the
		        	// video scan still runs.
		        	dirFileList = dataManager.getDirents(nav.getRepoID(), nav.getDirPath(),nav.getRepoID());
		        } catch (SeafException e) {
		            e.printStackTrace();
		        }
							
				prepareVideoDate(nav.getDirPath());
				
				  if (dirFileList != null)
	                    scheduleThumbnailTask(nav.getRepoName(),
	                            nav.getRepoID(), nav.getDirPath(), dirFileList, nav);

				
			}
		}

	}


	/**
	 * Detects copy-style names: "photo (2).jpg" has " (" at 5 and ")." after it, "2" parses, so
	 * true; "photo (a).jpg" fails to parse and "photo.jpg" has no " (", both false.
	 */
	private boolean isDuplicatedImage(String filename){
		boolean isDuplicate = false;
		int index1 = filename.lastIndexOf(" (");
	    if(index1 >= 0){
	    	// The search starts at the last " (", so ")." must come after it.
	    	int index2 = filename.indexOf(").", index1);
	    	if(index2 >= 0){
	    		Log.v(DEBUG_TAG, "CustomDownload.java: filename="+filename+", index1="+index1);
	    		try{
	    			String str = filename.substring(index1+2, index2);
	    			int num = Integer.valueOf(str);
	    			Log.v(DEBUG_TAG, "CustomDownload.java: str="+str+", num="+num);
	    			isDuplicate = true;
	    		}catch(Exception e){
	    			
	    		}
	    	}
	    }		
		return isDuplicate;
	}
	
	private void scheduleThumbnailTask(String repoName, String repoID, String path, List<SeafDirent> dirents, NavContext nav) {
        ArrayList<SeafDirent> needThumb = new ArrayList<SeafDirent>();
        
        for (SeafDirent dirent : dirents) {
            // Directories and copy-named files are skipped entirely.
            if (!dirent.isDir() && !isDuplicatedImage(dirent.name)) {
                // Non-images are only logged; videos go through the same steps as pictures.
                if (!Utils.isViewableImage(dirent.name)) {
                	Log.d("scheduleThumbnailTask", "there is a video");
                }
                String filePath = Utils.pathJoin(path, dirent.name);
                File file = mActivity.getDataManager().getLocalRepoFile(repoName, repoID, filePath);
                if (file.exists()) {
                    
                    File thumb = DataManager.getThumbFile(dirent.id);
                    if (!thumb.exists()) {
                    	needThumb.add(dirent);
                    }
                    
            		String dir = nav.getDirPath();            			
            		String repnavPath = Utils.pathJoin(dir, dirent.name);
            		// Files present locally are registered in the cache for this nav path even
            		// when a thumbnail already exists.
            		mActivity.getDataManager().addCachedFileWithoutDelOld(nav.getRepoName(), nav.getRepoID(), repnavPath, dirent.id, file);
                    
                } else {
                	
            		// Joined by hand so a path ending in "/" does not get a second slash, then the
            		// activity fetches the missing file.
            		String fpath;
            		
            		if (path.endsWith("/")) {
            			fpath = path + dirent.name;
            		} 
            		else {
            			fpath = path + "/" + dirent.name;
            		}       	            		    
            		
            		mActivity.onFileSelected(repoName, repoID, fpath, dirent);
                    
                }
            }
        }
        // Thumbnail generation runs only when at least one local file lacked a cached thumbnail.
        if (needThumb.size() == 0) {
        	
        	return;
        }
        for (SeafDirent dirent : dirents){
			
			final String pathTmp = Utils.pathJoin(path, dirent.name);
		
			mActivity.getDataManager().calculateThumbnail(repoName, repoID, pathTmp, dirent.id);
		}
        
           
    }

	/**
	 * Collects .mp4 and .3gp files from the account's familycloud folder for this album and from
	 * the external videoThumb folder, with no recursion into subfolders.
	 */
	public void prepareVideoDate(String album) {
		String shareVideoPath = mActivity.getDataManager().getAccountDir() + "/familycloud" + album;
		File shareVideo = new File(shareVideoPath);
		File[] mySafeVideos = shareVideo.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".mp4") || pathname.getName().endsWith(".3gp");
			}
		});

		String myVideoPath = DataManager.getExternalRootDirectory() + "/videoThumb/";
		File myVideo = new File(myVideoPath);
		File[] myVideos = myVideo.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".mp4") || pathname.getName().endsWith(".3gp");
			}
		});

		List<File> filelist = new ArrayList<File>();
		// listFiles returns null for a missing folder, so that source just adds nothing.
		if (null != mySafeVideos) {
			filelist.addAll(Arrays.asList(mySafeVideos));
		}
		if (null != myVideos) {
			filelist.addAll(Arrays.asList(myVideos));
		}

		List<com.pelvarix.familycloudseafile.utility.Video> videoList = new ArrayList<com.pelvarix.familycloudseafile.utility.Video>();
		for (File file : filelist) {
			int id = 0;
			String title = file.getName();
			// Each entry gets id 0, date 0, size 0 and duration 0.
			String album_tab = shareVideoPath;
			String artist = "";
			String displayName = file.getName();
			String mimeType = "video";
			String path = file.getAbsolutePath();
			long duration = 0;
			long size = 0;
			// For "/a/clip.mp4" the slice is "/clip", giving shareVideoPath + "/clip.jpg".
			String album_thumb = album_tab + path.substring(path.lastIndexOf("/"), path.lastIndexOf(".")) + ".jpg";
			com.pelvarix.familycloudseafile.utility.Video video = new com.pelvarix.familycloudseafile.utility.Video(id,
					title, album_thumb, artist, displayName, mimeType, path, size, duration);
			video.setDate(0);
			videoList.add(video);
		}

		JSONArray shareJson = new JSONArray();
		for (com.pelvarix.familycloudseafile.utility.Video videoItem : videoList) {
			JSONObject item = new JSONObject();
			try {
				String filename = videoItem.getDisplayName();
				// a name without the phone and time keeps its own
				if (filename.indexOf("_", filename.indexOf("_") + 1) >= 0) {
					filename = filename.substring(0, filename.indexOf("_")) + filename.substring(filename.indexOf("_", filename.indexOf("_") + 1), filename.length());
				}
				item.put("_id", videoItem.getId());
				item.put("filename", filename);
				// fullpath and thumb both take the same album value.
				item.put("fullpath", videoItem.getAlbum());
				item.put("thumb", videoItem.getAlbum());
				item.put("video", videoItem.getPath());
				item.put("date", 0);
				item.put("rotation_angle", 0);
				item.put("status", 0);
				item.put("owner", "");
				makeGif(videoItem.getPath(), videoItem.getAlbum() + ".gif");
			}
			catch (JSONException ignore) {
				ignore.printStackTrace();
			}
			// The item is added even if a put threw partway, so it may be only partly filled.
			shareJson.put(item);
		}
		// Published both in memory and in the "shareVideo" preferences so readers of either see
		// the same list.
		SharedPreferencesPlugin.shareVideojson = shareJson;
		SharedPreferences.Editor editor = mActivity.getSharedPreferences("shareVideo", Context.MODE_PRIVATE).edit();
		editor.putString("shareVideo", shareJson.toString());
		// commit writes synchronously, so the preference is saved before the page is told to
		// refresh.
		editor.commit();

		mActivity.sendJavascript("javascript:refreshShareVideo()");
	}

	public void makeGif(String videoPath, String gifPath) {

	}

	 /**
	  * Writes the bitmap as JPEG at quality 90 only if no file exists there; an existing file is
	  * left untouched and errors are only printed.
	  */
	 public void saveBitmap(String filePath, Bitmap bm) {
       File f = new File(filePath);
       if (!f.exists()) {
           FileOutputStream out;
           try {
               out = new FileOutputStream(f);
               try {
                   bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                   out.flush();
               } finally {
                   out.close();
               }
           } catch (FileNotFoundException e) {
               e.printStackTrace();
           } catch (IOException e) {
               e.printStackTrace();
           }
       }
   }
	
}
