/*
 * Runs on its own thread and asks the activity to open each listed file of the current repository
 * that has no local copy yet. Nothing happens outside a repository, and a name is passed to
 * onFileSelected only if it matches a file entry shown in the repos fragment's top adapter.
 */
package com.pelvarix.familycloudseafile.utility;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.NavContext;
import com.obrenor.seadroid2.data.SeafDirent;
import com.obrenor.seadroid2.data.SeafItem;
import com.pelvarix.familycloudseafile.seafileui.ReposFragment;
import com.pelvarix.familycloudseafile.seafileui.SeafItemAdapter;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DirectDownload extends Thread {
	FamilyActivity familyActivity = null;
	private List<String> downloadFileList = null;
	public DirectDownload(FamilyActivity familyActivity,List<String> downloadFileList)
	{
		this.familyActivity = familyActivity;
		this.downloadFileList = downloadFileList;
	}
	public void run()
	{
		startDown();
	}
	private void startDown()
	{
		NavContext nav = familyActivity.getNavContext();
		if (nav == null || !nav.inRepo())
			return;
		for(String filePath:downloadFileList)
		{
			File file = familyActivity.getDataManager().getLocalRepoFile(nav.getRepoName(), nav.getRepoID(), filePath);
			if (!file.exists())
			{
				SeafDirent dirent = getDirentByFileName(filePath);
				// The leading slash turns the name into a path from the repository root: "a.jpg"
				// becomes "/a.jpg".
				if (dirent != null)
					familyActivity.onFileSelected(nav.getRepoName(), nav.getRepoID(), "/"+filePath, dirent);
			}
		}
	}
	/**
	 * Returns the first non-directory entry whose title equals the name exactly, or null when the
	 * fragment is absent or nothing matches.
	 */
	private SeafDirent getDirentByFileName(String filePath)
	{
		SeafDirent resultDirent = null;
		ReposFragment reposFragment = familyActivity.getReposFragment();
		if (reposFragment != null) {
			SeafItemAdapter tempadapter = reposFragment.getTopAdapter();
			int allCount = tempadapter.getCount();
			SeafDirent dirent;
			SeafItem item;
			for(int position = 0; position < allCount; position++)
			{
				item = tempadapter.getItem(position);
				if (!(item instanceof SeafDirent))
					continue;
				dirent = (SeafDirent)tempadapter.getItem(position);
				if(dirent.isDir())
					continue;
				String title = dirent.getTitle();
				if(StringUtils.equals(title, filePath))
				{
					resultDirent = dirent;
					break;
				}
			}
		}
		return resultDirent;
	}
}
