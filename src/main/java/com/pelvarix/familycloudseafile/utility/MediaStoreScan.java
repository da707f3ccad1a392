/*
 * Scans the device MediaStore on a low-priority background thread for camera videos and for camera
 * or screenshot images. The scan repeats with a sleep of StatusManager.localMediaDelay between
 * passes until the shared static counter runLoop reaches 200. Each pass builds one ImageFolderInfo
 * of image paths and publishes it as the only entry of imageFolders. It then swaps in a new images
 * list that holds the image entries first and the video entries after them. When that list is not
 * empty, it interrupts the StatusManager image manager thread so that thread can pick up the new
 * media.
 */
package com.pelvarix.familycloudseafile.utility;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MediaStoreScan{
	
	public static final float DISPLAY_WIDTH=200;
	public static final float DISPLAY_HEIGHT=200;
	
	/**
	 * photoIndex, photoPath and cursor are scratch state written by threadScan and read by
	 * showImage; they only hold meaning during one synchronized scan.
	 */
	private int photoIndex;
	private String photoPath;
	private Cursor cursor;
	Bitmap bitMap = null;
	private static MediaStoreScan mediaStoreScan = null;
	/**
	 * After each scan this list holds exactly one folder entry; it is cleared and refilled in
	 * place, so callers of getImageFolders keep seeing the same list object.
	 */
	private static ArrayList<ImageFolderInfo> imageFolders = new ArrayList<ImageFolderInfo>();
	ContentResolver resolver = null;
	/**
	 * Pass counter shared by every scan thread; each loop stops once it reaches 200.
	 */
	public static int runLoop = 0;
	private static final String D_TAG = "leeo debug MediaStoreScan:";
	/**
	 * Each scan replaces this list with a new object instead of changing it, so a list returned
	 * earlier by getImages is not updated by later scans.
	 */
	private static ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
	
	private MediaStoreScan(ContentResolver resolver)
	{
		this.resolver = resolver;
		// The first getInstance call therefore starts scanning right away.
		scanRun();
	}
	
	/**
	 * Only the first resolver is kept; later calls return the existing instance and ignore both
	 * arguments.
	 */
	public static MediaStoreScan getInstance(ContentResolver resolver, FamilyActivity mainActivity){
		
		if(mediaStoreScan == null){
			mediaStoreScan = new MediaStoreScan(resolver);
		}
		return mediaStoreScan;
	}

	public ArrayList<ImageFolderInfo> getImageFolders() {
		return imageFolders;
	}	
	
	public ArrayList<ImageInfo> getImages() {
		return images;
	}

	public void clearImagesAndRerun()
	{
		synchronized (images) {
			// Readers see an empty list until the next scan publishes; the lock is held on the
			// list being replaced.
			images = new ArrayList<ImageInfo>();
		}
		// Starting at 190 gives the new thread at most ten passes; a thread still looping from
		// before advances the same counter, so together they stop at 200.
		runLoop = 190;
		scanRun();
	}
	
	public boolean isEmpty(File f){
		
		// A missing file or a zero-length file counts as empty.
		if(!f.exists() || f.length()==0)
			return true;
		
		return false;	
	}
	
	/**
	 * Scan the MediaStore repeatedly, sleeping between scans, until runLoop reaches 200
	 */
	public void scanRun(){

		Thread thread = new Thread(){
			@Override
			public void run(){
				// Each pass scans, sleeps and then increments runLoop, so starting from 0 there
				// are 200 passes. A failed scan or an interrupted sleep is printed, and the loop
				// carries on.
				while(true)
				{
					if(runLoop < 200)
					{
						try {							
							threadScan();
						}catch(Exception e){
							e.printStackTrace();
						}
						
						try {
							Thread.sleep(StatusManager.localMediaDelay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else
						break;
					runLoop++;
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
							
	/**
	 * MediaStore Scan Method
	 * @throws Exception 
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1) 
	private synchronized void threadScan() throws Exception  {
		ImageFolderInfo folderInfo = new ImageFolderInfo();
		ArrayList<ImageInfo> tempVideoImages = new ArrayList<ImageInfo>();

		/*********************** video picture ***************************/
		final String[] columnsVideo = { MediaStore.Video.Media.DATA };
		// Keeps videos whose path has a /DCIM/ folder but no /PelvarixFamilyCloud/ folder, newest
		// DATE_TAKEN first.
		final String selectionVideo = MediaStore.Video.Media.DATA + " LIKE ?  AND " +
				MediaStore.Video.Media.DATA + " NOT LIKE ? ";
		final String[] selectionVideoArgs = { "%/DCIM/%", "%/PelvarixFamilyCloud/%" };	
		final String orderByVideo=MediaStore.Video.Media.DATE_TAKEN+" DESC";
		Cursor cursorVideo = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columnsVideo, selectionVideo, selectionVideoArgs,orderByVideo);
		if (cursorVideo != null) {
			photoIndex = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursorVideo.moveToPosition(-1);
			while (cursorVideo.moveToNext()) {
				String path = cursorVideo.getString(photoIndex);
				// This check is case-sensitive and matches the name anywhere in the path, while
				// the DCIM check below ignores case and needs no slashes.
				if(StringUtils.contains(path, "PelvarixFamilyCloud"))
					continue;
				photoPath = path;
				if(StringUtils.containsIgnoreCase(photoPath, "DCIM") ){
					File f_img = new File(photoPath);
					if(f_img.exists() && !isEmpty(f_img)){
						ImageInfo imageInfo = new ImageInfo();
						imageInfo.setPath(photoPath);
						imageInfo.setIsVideo(1);
						tempVideoImages.add(imageInfo);
					}
				}
			}
			cursorVideo.close();
		}
		/************************** End video picture ********************************************/

		
		final String[] columns = { MediaStore.Images.Media.DATA };
		// In SQL, AND binds tighter than OR, so both NOT LIKE exclusions apply only to the
		// Screenshots branch; showImage repeats the exclusions in Java so that DCIM rows under
		// those folders are dropped as well.
		final String selection = MediaStore.Images.Media.DATA + " LIKE ?  OR " + 
								MediaStore.Images.Media.DATA + " LIKE ?  AND " +
								MediaStore.Images.Media.DATA + " NOT LIKE ? AND " + 
								MediaStore.Images.Media.DATA + " NOT LIKE ? ";
		final String[] selectionArgs = { "%/DCIM/%", "%/Screenshots/%", "%/PelvarixFamilyCloud/%", "%/videoThumb/%" };
		final String orderBy=MediaStore.Images.Media.DATE_TAKEN+" DESC";
		cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection,selectionArgs,orderBy);
		
		if (cursor != null) {

			photoIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			// moveToFirst handles the first row, then moveToNext walks the rest, so showImage sees
			// each row exactly once.
			if (cursor.moveToFirst()) {
				showImage(folderInfo);
				while (cursor.moveToNext()) {
					showImage(folderInfo);
				}
			}
			cursor.close();
			
			// The loop below reads exactly pisNum paths from each folder.
			folderInfo.pisNum = folderInfo.filePathes.size();
			
			synchronized(imageFolders){
				imageFolders.clear();	
				imageFolders.add(folderInfo);
			}

			ArrayList<ImageInfo> tempImages = new ArrayList<ImageInfo>();
			ImageInfo imageInfo = null;
			String tPath = null;
			int index = 0;
			for (ImageFolderInfo iInfo : imageFolders)
			{
				for(index = 0; index < iInfo.pisNum; index++)
				{
					imageInfo = new ImageInfo();
                 	tPath = iInfo.filePathes.get(index);
					imageInfo.setPath(tPath);
					tempImages.add(imageInfo);
				}
			}
			synchronized (images) {
				// Images come before videos; for example, 3 images and 2 videos give 5 entries,
				// where indices 3 and 4 have isVideo set to 1.
				tempImages.addAll(tempVideoImages);
				images = tempImages;
				if(!images.isEmpty())
				{
					StatusManager sManager = StatusManager.getInstance();
					Thread runImageManger = sManager.getRunImageManger();
			    	// The interrupt is only sent when a non-empty list is published.
			    	if(runImageManger != null)
					{
			    		Log.v(D_TAG, "new media, interrupt ImageManger");
						runImageManger.interrupt();
					}
				}
			}
		}
	}
	
	public void saveBitmap(String filename, Bitmap bitmap){
		 
		 File f = new File(filename);
		 if (!f.exists()) {
			 // The bitmap is written only when no file exists at that name, so an existing file is
			 // never overwritten; try-with-resources closes the stream, and errors are only
			 // printed.
			 try (FileOutputStream out = new FileOutputStream(f)) {
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				 out.flush();
			 } catch (FileNotFoundException e) {
				 e.printStackTrace();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		 }	 
	 } 
	 
	 /**
	  * Reads the current cursor row and adds its path to folderInfo only if it has a /DCIM/ or
	  * /Screenshots/ folder (case ignored), has neither PelvarixFamilyCloud nor videoThumb in it
	  * (case-sensitive), and names an existing non-empty file.
	  */
	 private void showImage(ImageFolderInfo folderInfo) {

		    photoPath = cursor.getString(photoIndex);
		 
		    if(StringUtils.contains(photoPath, "PelvarixFamilyCloud"))
		    	return;
		    
		    if(StringUtils.contains(photoPath, "videoThumb"))
			    return;
		    
		    if((StringUtils.containsIgnoreCase(photoPath, "/DCIM/") || StringUtils.containsIgnoreCase(photoPath, "/Screenshots/"))){
		    	File f_img = new File(photoPath);
		    	if(f_img.exists() && !isEmpty(f_img)){
		    		folderInfo.filePathes.add(photoPath);
		    	}
		    }
		    else{
		    	return;
		    }   
		}
	 
}
