package com.pelvarix.familycloudseafile.utility;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.pelvarix.familycloudseafile.FamilyActivity;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Thumbnails of videos: a frame of the video, or the "encrypted" placeholder
 * picture for a video that cannot be read (still encrypted).
 */
public class VideoThumb {
    private static final String TAG = "VideoThumb";

    /** the placeholder picture in the app's assets */
    private static final String ENCRYPTED_IMAGE = "encrypted.jpg";

    /**
     * @return a frame of the video, or null if the file cannot be read as a video
     */
    public static Bitmap getFrameAtTime(String videoPath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            Log.d(TAG, "no frame from " + videoPath + ": " + e);
        } finally {
            try {
                // Released in finally so the retriever is freed even when setDataSource fails;
                // release() declares IOException on newer API levels.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /** @return whether the picture was written */
    public static boolean saveBitmap(String filename, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            // JPEG at quality 90; compress answers false when it could not write the picture.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return written;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies the "encrypted" placeholder picture to destPath.
     */
    public static void copyEncryptImage(String destPath) throws IOException {
        // Needs FamilyActivity.app, that is, an activity already created. The asset stream opens
        // before the try, and the finally closes it even when the output file cannot be opened.
        InputStream in = FamilyActivity.app.getAssets().open(ENCRYPTED_IMAGE);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destPath);
            byte[] buffer = new byte[1024];
            int c;
            while ((c = in.read(buffer)) > 0) {
                out.write(buffer, 0, c);
            }
            out.flush();
        } finally {
            if (out != null) out.close();
            in.close();
        }
        Log.d(TAG, "encrypted placeholder copied to " + destPath);
    }

    /**
     * Makes the thumbnail of a video beside it: the same name with ".jpg".
     */
    public static void createThumb(String videoPath) {
        // videoPath needs a '.'. "/a/v.mp4" gives "/a/v.jpg", overwriting any file of that name;
        // FamilyActivity.findVideo maps the other way.
        String thumbPath = videoPath.substring(0, videoPath.lastIndexOf(".")) + ".jpg";
        Bitmap bitmap = getFrameAtTime(videoPath);
        // When there is no frame or the write fails, no thumbnail is made and nothing is logged.
        if (bitmap != null && saveBitmap(thumbPath, bitmap)) {
            Log.d(TAG, "thumbnail " + thumbPath + " made from " + videoPath);
        }
    }
}
