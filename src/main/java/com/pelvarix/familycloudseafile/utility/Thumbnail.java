package com.pelvarix.familycloudseafile.utility;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Small JPEG thumbnails of local pictures. The picture is not turned here:
 * its orientation is kept apart (ImageInfo.orientNum) and written into the
 * thumbnail's header by LocalImageManager.appendOriInfoToThumbnailHeader.
 */
public class Thumbnail {
    private static final int THUMB_WIDTH = 200;
    private static final int THUMB_HEIGHT = 200;
    private static final long THUMB_LIMITED_SIZE = 32 * 1024;

    /**
     * Writes a thumbnail of srcPath, scaled to float inside THUMB_WIDTH x THUMB_HEIGHT
     * with its aspect kept, as a JPEG to dstPath.
     * @return false if srcPath is not a picture
     */
    public boolean creatFloatThumbnailImage(String srcPath, String dstPath) throws IOException {
        return new CompressPhoto(THUMB_WIDTH, THUMB_HEIGHT, THUMB_LIMITED_SIZE).creatCompressImage(srcPath, dstPath);
    }

    /**
     * The rotation the picture's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getRotationDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }
}
