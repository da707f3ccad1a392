package com.pelvarix.familycloudseafile.utility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Debug counterpart of MediaStoreScan: lists the pictures under the SD card's
 * DCIM by walking the folders instead of asking the MediaStore.
 */
public class DebugSDCardScan {
	private static final String D_TAG = "debug DebugSDCardScan:";
	private static DebugSDCardScan sdcardScan = null;
	private final String mCardPath = Environment.getExternalStorageDirectory().getPath() + "/DCIM";

	private DebugSDCardScan() {
	}

	public static DebugSDCardScan getInstance() {
		if (sdcardScan == null) {
			sdcardScan = new DebugSDCardScan();
		}
		return sdcardScan;
	}

	public ArrayList<ImageInfo> getImages() {
		ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
		getFiles(new File(mCardPath), images);
		Log.v(D_TAG, images.size() + " pictures under " + mCardPath);
		return images;
	}

	/**
	 * DFS for the pictures under one dir, skipping hidden dirs
	 */
	private void getFiles(File dir, ArrayList<ImageInfo> images) {
		File[] files = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder, which is then skipped, so a
		// missing DCIM yields an empty list.
		if (files == null)
			return;
		for (File ff : files) {
			if (ff.isDirectory()) {
				// Only folders are skipped for a leading dot; dot files still go through the
				// extension check.
				if (!ff.getName().startsWith("."))
					getFiles(ff, images);
			} else {
				// Upper-cased so an extension matches in any case; a name without a '.' gives "".
				String fext = StringUtils.upperCase(StringUtils.substringAfterLast(ff.getName(), "."));
				if (LocalImageManager.getExtens().contains(fext)) {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setPath(ff.getPath());
					images.add(imageInfo);
				}
			}
		}
	}
}
