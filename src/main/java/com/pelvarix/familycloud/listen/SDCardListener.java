/*
 * Watches one directory with a FileObserver and reacts only to file deletions. For each deleted
 * file it looks up the image record in the family cloud database by file name and points the
 * record's HD path at its thumbnail. It then saves the record, adds it to the incremental image
 * list and tells the JavaScript side that the local photo list changed. Other helpers can delete a
 * record and its thumbnail and report the removal to JavaScript as a JSON object.
 */
package com.pelvarix.familycloud.listen;

import android.os.FileObserver;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;
import com.pelvarix.familycloudseafile.Utils;
import com.pelvarix.familycloudseafile.utility.ImageInfo;
import com.pelvarix.plugin.ActNativeCallJSService;
import com.obrenor.seadroid2.data.FamilyCloudDBHelper;
import com.obrenor.seadroid2.data.FamilyCloudImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SDCardListener extends FileObserver {

	/**
	 * Watched directory. onEvent joins it with "/" and the relative name it receives to build the
	 * full path.
	 */
	private String mAbsolutePath;
	private static final String TAG="jsmith debug:" + SDCardListener.class.getSimpleName();
	private static final String D_TAG="mjones debug:"+SDCardListener.class.getSimpleName();
	private FamilyActivity mainActivity=null;
	/**
	 * Static, so one list is shared by every listener instance.
	 */
	public static List <String>syncLock = new ArrayList<String>();
	private static final String DELETEIMAGEJSFUNC="updateLocalImageCallback";//JS return callback when deleting images.

	/**
	 * The single-argument FileObserver constructor observes all events. onEvent then filters them
	 * down to deletions.
	 */
	public SDCardListener(FamilyActivity mainActivity,String path) 
	{
		super(path);
		mAbsolutePath = path;
		this.mainActivity=mainActivity;
		
	}
	/**
	 * Passes a custom event mask to FileObserver and stores neither the directory path nor the
	 * activity.
	 */
	public SDCardListener(String path, int mask){
		super(path, mask);
	}

	@Override
	public void onEvent(int event, String path) {
		// Extra high bits, such as a directory flag, could otherwise stop the switch from matching
		// DELETE. For example, 0x40000200 masked with 0xfff gives 0x200.
		event = event & FileObserver.ALL_EVENTS;//use lower 12 bit to tell event type.
		switch(event){
		case FileObserver.DELETE:
			// The path argument is relative to the watched directory. Watching "/sdcard/DCIM" and
			// deleting "a.jpg" gives "/sdcard/DCIM/a.jpg", and only the file-name part is used for
			// the lookup.
			changePicPathToThumb(mAbsolutePath+"/"+path);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Any exception from the JavaScript bridge is caught and printed, so it never reaches the
	 * caller.
	 */
	private void sendDelVideoToJS(String path){
		try {
			ActNativeCallJSService.sendDelVideoJavascript(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If no key is found, imageInfo stays null and nothing is done. If a key is found but its
	 * record is missing, the method logs and returns.
	 */
	private void sendDelPhtoToJS(String path){
		
		FamilyCloudDBHelper dbHelper;
		FamilyCloudDBHelper.getHwId();
		String imageName = Utils.fileNameFromPath(path);
		FamilyCloudImage image;
		ImageInfo imageInfo=null;
		dbHelper = FamilyCloudDBHelper.getDatabaseHelper();

		String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(imageName);
		if ( StringUtils.isNotEmpty(key) ){
			image = dbHelper.getImageByKey(key);
			
			if (image == null){
				Log.e(D_TAG, "cann't find image by key:"+key+" ignore this");
				return;//error
			}
			imageInfo = dbHelper.ImageToImageInfo(image);

		}
		
		// Only demo and local images get their thumbnail and record removed. Shared images and any
		// other source type are left untouched.
		if ( imageInfo != null && 
				( ImageInfo.SOURCETYPEDEMO == imageInfo.getImageSourceType() ||  imageInfo.getImageSourceType()==ImageInfo.SOURCETYPELOCAL )){
			
			String thumbPath = imageInfo.getThumbnailImagePath();
			if (!StringUtils.isEmpty(thumbPath)){
				try{
					File f = new File(thumbPath);
					if ( f.exists()) {
						Log.d(D_TAG, "delete "+thumbPath+" which is deleted from garally");
						f.delete();
					}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			// key is non-empty here, because imageInfo can only be non-null when the key branch
			// ran.
			dbHelper.removeImageByKey(key);
			Log.v(D_TAG, "removed file "+path+" from DB");
			JSONObject jObj = getJSONFromObj(imageInfo);
			sendNotificationToJS(jObj);
		}
	}
	
	
	/**
	 * Keeps the database record but redirects its HD path to the thumbnail path. The
	 * incremental-list add checks for duplicates, so repeated deletions of one name do not add it
	 * twice. Nothing happens when the key is empty or no record matches.
	 */
	private void changePicPathToThumb(String path){
		String imageName = Utils.fileNameFromPath(path);
		FamilyCloudDBHelper dbHelper = FamilyCloudDBHelper.getDatabaseHelper();
		String key = FamilyCloudDBHelper.getkeyByHwIDandFileName(imageName);
		if ( StringUtils.isNotEmpty(key) ){
			FamilyCloudImage image = dbHelper.getImageByKey(key);
			if ( image != null ){
				image.setHdimagepath(image.getThumbimagepath());
				dbHelper.saveImage(image, false);
				
				ImageInfo imageInfo = dbHelper.ImageToImageInfo(image);
				if (imageInfo != null ){
					dbHelper.addItemIntoIncrementImageListWithDuplicatedCheck(imageInfo);
					ActNativeCallJSService.sendJarryJavascript(ActNativeCallJSService.LOCALPHOTOSCALLBACK, null);/**tell js that photo list is incremental changed*/
				}

				
			}
		}
	}
	
	
	/**
	 * Source types that match none of the three branches keep the default "local". A JSONException
	 * is printed, and the possibly partial object is still returned.
	 */
	private JSONObject getJSONFromObj(ImageInfo imageInfo) {
		
		JSONObject jObj = new JSONObject();
		try {
			String typeStr = "local";
			if (imageInfo.getImageSourceType() == ImageInfo.SOURCETYPELOCAL) {
				//local images
				typeStr = "local";
			} else if ( ImageInfo.SOURCETYPESEAFILE == imageInfo.getImageSourceType() ){
				//shared images
				typeStr = "shared";
			} else if ( ImageInfo.SOURCETYPEDEMO == imageInfo.getImageSourceType() ){
				//demo(storage) images
				typeStr = "demo";
			}
			jObj.put("type", typeStr);
			jObj.put("fileName", imageInfo.getFileName());
			jObj.put("path",imageInfo.getPath() );	
			Log.v(D_TAG, "updateLocalImageCallback. type:"+typeStr+" fileName:"+imageInfo.getFileName()+" path:"+imageInfo.getPath());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}
	
	/**
	 * Always uses the same callback name, and swallows any exception from the bridge.
	 */
	private void sendNotificationToJS(JSONObject jsObj){
		try {
			ActNativeCallJSService.sendJavascript(DELETEIMAGEJSFUNC,jsObj);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
