/*
 * Groups file paths for one image folder with a count; the list starts empty.
 */
package com.pelvarix.familycloudseafile.utility;

import java.util.ArrayList;

public class ImageFolderInfo {
	public ArrayList<String> filePathes;
	private String path;
	public int pisNum = 0;
	public ImageFolderInfo(){
		filePathes = new ArrayList<String>();
	}
}
