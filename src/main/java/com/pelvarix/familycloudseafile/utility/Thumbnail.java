package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small JPEG thumbnails of local pictures. The picture is not turned here:
 * its orientation is kept apart (ImageInfo.orientNum) and written into the
 * thumbnail's header by LocalImageManager.appendOriInfoToThumbnailHeader.
 */
public class Thumbnail {
    private static final String TAG = "Thumbnail";

    private static final int THUMB_WIDTH = 200;
    private static final int THUMB_HEIGHT = 200;
    private static final int THUMB_QUALITY = 80;

    /**
     * Writes a thumbnail of srcPath, scaled to float inside THUMB_WIDTH x THUMB_HEIGHT
     * with its aspect kept, as a JPEG to dstPath.
     * @return false if srcPath is not a picture
     */
    public boolean creatFloatThumbnailImage(String srcPath, String dstPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.d(TAG, "not a picture: " + srcPath);
            return false;
        }

        int sample = 1;
        while (options.outWidth / (sample * 2) >= THUMB_WIDTH
                && options.outHeight / (sample * 2) >= THUMB_HEIGHT) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            Log.d(TAG, "decode failed: " + srcPath);
            return false;
        }

        float scale = Math.min((float) THUMB_WIDTH / bitmap.getWidth(),
                (float) THUMB_HEIGHT / bitmap.getHeight());
        Bitmap thumb = bitmap;
        if (scale < 1) {
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            thumb = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        FileOutputStream out = new FileOutputStream(dstPath);
        try {
            thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, out);
            out.flush();
        } finally {
            out.close();
        }
        if (thumb != bitmap) {
            thumb.recycle();
        }
        bitmap.recycle();
        Log.d(TAG, "thumbnail " + dstPath + " made from " + srcPath);
        return true;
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
