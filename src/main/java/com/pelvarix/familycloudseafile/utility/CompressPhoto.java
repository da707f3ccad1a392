/*
 * Decodes a picture at a power-of-two sample size and scales it down to fit the box with its
 * aspect kept. It then re-encodes it as JPEG, lowering the quality until the bytes fit limitedSize
 * or the lowest quality is reached, and writes them to dstPath. Thumbnail calls it with a 200x200
 * box and a 32 KB limit.
 */
package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the compressed copy of a picture that is shared: scaled to fit
 * a box with its aspect kept, written as a JPEG no bigger than limitedSize.
 */
public class CompressPhoto {
    private static final String TAG = "CompressPhoto";

    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 960;
    /**
     * 256 KB, which is 262144 bytes.
     */
    private static final long DEFAULT_LIMITED_SIZE = 256 * 1024;

    private static final int START_QUALITY = 90;
    private static final int QUALITY_STEP = 10;
    private static final int LOWEST_QUALITY = 10;

    private int destWidth;
    private int destHeight;
    private long limitedSize;

    public CompressPhoto() {
        this(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_LIMITED_SIZE);
    }

    public CompressPhoto(int width, int height, long limitedSize) {
        this.destWidth = width;
        this.destHeight = height;
        this.limitedSize = limitedSize;
    }

    /**
     * @return false if srcPath is not a picture
     */
    public boolean creatCompressImage(String srcPath, String dstPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only decode fills outWidth and outHeight without loading pixels; a file that
        // is not an image leaves them at zero or below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.d(TAG, "not a picture: " + srcPath);
            return false;
        }

        int sample = 1;
        // Doubles the sample only while the halved picture still covers the box on both sides, so
        // the decoded bitmap is never smaller than the box. Example: 4000x3000 into 1280x960 stops
        // at 2 and decodes about 2000x1500.
        while (options.outWidth / (sample * 2) >= destWidth
                && options.outHeight / (sample * 2) >= destHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            Log.d(TAG, "decode failed: " + srcPath);
            return false;
        }

        // The smaller ratio makes both sides fit: for 2000x1500 both ratios are 0.64, giving
        // 1280x960. A scale of 1 or more keeps the decoded size, so a small picture is not
        // enlarged.
        float scale = Math.min((float) destWidth / bitmap.getWidth(),
                (float) destHeight / bitmap.getHeight());
        Bitmap scaled = bitmap;
        if (scale < 1) {
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = START_QUALITY;
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        // The quality goes 90, 80 and so on down to 10, so there are at most nine encodes. At 10
        // the bytes are written even if they are still over limitedSize.
        while (bos.size() > limitedSize && quality > LOWEST_QUALITY) {
            quality -= QUALITY_STEP;
            bos.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        Log.d(TAG, "compressed " + srcPath + " to " + scaled.getWidth() + "x" + scaled.getHeight()
                + ", quality " + quality + ", " + bos.size() + " bytes");

        FileOutputStream out = new FileOutputStream(dstPath);
        try {
            bos.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
        // The check stops the same bitmap from being recycled twice when no scaling was done.
        if (scaled != bitmap) {
            scaled.recycle();
        }
        bitmap.recycle();
        return true;
    }
}
