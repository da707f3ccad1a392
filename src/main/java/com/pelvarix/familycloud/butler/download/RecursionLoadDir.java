/*
 * Background task that lists one directory of a library, adds each entry to an item adapter, and
 * prepares the picture files in it. The constructor copies the repo ID, name and directory path
 * from the given NavContext; run lists that directory, fills the adapter, writes the copied repo
 * values back and schedules thumbnails.
 */
package com.pelvarix.familycloud.butler.download;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.obrenor.seadroid2.SeafException;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.data.DataManager;
import com.obrenor.seadroid2.data.SeafDirent;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecursionLoadDir implements Runnable
{
	FamilyActivity mActivity = null;
	String myRepoID;
	String myRepoName; 
	String myPath;
	String objectID = null;
	SeafItemAdapter tempadapter;
	NavContext nav1;
	DataManager dataManager;
	

	
	public RecursionLoadDir(FamilyActivity activity, DataManager dMan, SeafItemAdapter adpater, NavContext nav, String ObjectID) {
		mActivity = activity;
		dataManager = dMan;
		tempadapter = adpater;
		nav1 = nav;
		objectID = ObjectID;
		myRepoID = nav.getRepoID();
		myRepoName = nav.getRepoName();
		myPath = nav.getDirPath();
	}

	/**
	 * A listing failure is printed and nothing is added to the adapter.
	 */
	public void run()
	{
		try
		{
			beginDownload(getDirList());			
		}
		catch (SeafException e)
		{
			e.printStackTrace();
		}	
	}

	private void beginDownload(List<SeafDirent> dirs)  {
	    if (dirs != null) {
	    	for(SeafDirent dirent : dirs){	    		
	    		tempadapter.add(dirent);	    		
	    	}
	    	// Writes back the repo ID and name captured at construction, overriding any change
	    	// made to nav1 since then.
	    	nav1.setRepoID(myRepoID);
	    	nav1.setRepoName(myRepoName);
	    	scheduleThumbnailTask(myRepoName, myRepoID, myPath, dirs, nav1);
	    }
	}

	private List<SeafDirent> getDirList() throws SeafException {
	    return dataManager.getDirents(myRepoID, myPath, objectID);
	}
	
	private void scheduleThumbnailTask(String repoName, String repoID, String path, List<SeafDirent> dirents, NavContext nav) {
      ArrayList<SeafDirent> needThumb = new ArrayList<SeafDirent>();
      
      for (SeafDirent dirent : dirents) {
          // Only viewable images are handled here; videos and directories are ignored.
          if (!dirent.isDir() && Utils.isViewableImage(dirent.name) ) {
              String filePath = Utils.pathJoin(path, dirent.name);
              File file = mActivity.getDataManager().getLocalRepoFile(repoName, repoID, filePath);
              if (file.exists()) {
                  // The limit is 1,000,000 bytes: a file of exactly 1,000,000 bytes can still get
                  // a thumbnail, 1,000,001 cannot.
                  if (file.length() > 1000000) 
      			    continue; // no thumbnail for pictures that are too big
                  File thumb = DataManager.getThumbFile(dirent.id);
                  if (!thumb.exists()) {
                  	needThumb.add(dirent);
                  }            
              } else {
              	// Images not yet on disk are handed to the activity to fetch.
              	mActivity.onFileSelected(repoName, repoID, filePath, dirent);
              }
          }
      }
      if (needThumb.size() == 0) {
      	
      	return;
      }
      // Only files queued above are processed, each one by its own dirent id.
      for (SeafDirent dirent : needThumb){
			
			final String pathTmp = Utils.pathJoin(path, dirent.name);
		
			mActivity.getDataManager().calculateThumbnail(repoName, repoID, pathTmp, dirent.id);		
		}     
       
  }
	

	
  
		
}
