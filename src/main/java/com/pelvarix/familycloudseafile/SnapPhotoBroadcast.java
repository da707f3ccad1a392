/*
 * Shows an image file whose path arrives in the "img" extra of a broadcast, then removes it. If
 * the keyguard is not in restricted input mode, the image appears in a system-alert dialog: paths
 * ending in ".gif" are played through a GifDecoderView, and other files are decoded to a Bitmap in
 * the ZoomableImageView. Both dialog paths post a Handler callback that deletes the file and
 * cancels the dialog 5000 ms later. Otherwise SnapPhotoActivity is started with the same path
 * under "imagePath".
 */
package com.pelvarix.familycloudseafile;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelvarix.snapshare.GifDecoderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SnapPhotoBroadcast extends BroadcastReceiver{
	private final static String TAG = "SnapPhotoBroadcast";
	@Override
	public void onReceive(final Context context, Intent intent) {
		final String path = intent.getStringExtra("img");
		
		// The extension test below is case-sensitive, so a path ending in ".GIF" is handled by
		// showBox.
		if (isScreenUnlocked(context)) {
			// 以系统弹窗显示图片
			if (path.endsWith(".gif")) {
				showGif(context, path);
			} else {
				showBox(context, path);
			}
		} else {
			// 打开图片页面
	    	Intent newIntent = new Intent(context, SnapPhotoActivity.class);
	    	// A receiver's context is not an Activity, so the new-task flag is required for
	    	// startActivity to succeed.
	    	newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	newIntent.putExtra("imagePath", intent.getStringExtra("img"));
	    	context.startActivity(newIntent);
		}
	}
	
    /** 键盘锁未处于受限输入模式时返回 true */
    public final static boolean isScreenUnlocked(Context c){   
	    KeyguardManager mKeyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);  
	    return !mKeyguardManager.inKeyguardRestrictedInputMode(); 
    }
	
	private void showGif(Context context, String path) {
		View v = View.inflate(context.getApplicationContext(), R.layout.snap_photo, null);
		final String FileName = path;
		ZoomableImageView snapImageView = (ZoomableImageView) v.findViewById(R.id.snapImageView);
		// These params belong to the static image view and are reused for the GIF view added
		// below, so the GIF takes the same place in the layout.
		RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) snapImageView.getLayoutParams();

		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// Scales the display to 70%, for example 1080x1920 becomes 756x1344 (int cast truncates).
		width = (int) (width * 0.7);
		height = (int) (height * 0.7);

		lp.width = width;
		lp.height = height;
		// Hides the static view so only the animated GIF view is visible in the shared parent.
		snapImageView.setVisibility(View.GONE);

		InputStream stream = null;
		try {
		  stream = new FileInputStream(path);
		} catch (IOException e) {
		  e.printStackTrace();
		}
		
		GifDecoderView snapImageViewGIF = new GifDecoderView(context, stream);
		RelativeLayout rl = (RelativeLayout) snapImageView.getParent();
		rl.addView(snapImageViewGIF);			
		snapImageViewGIF.setLayoutParams(lp);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setCancelable(true);
		final AlertDialog MDialog = dialog.create();
		// 解决AlertDialog无法弹出问题
		MDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Zero spacing lets the inflated layout fill the dialog content area.
		MDialog.setView(v, 0, 0, 0, 0);
		MDialog.show();

		// A no-argument Handler binds to the current thread's Looper, which here is the receiver's
		// main thread, so the callback runs there after 5000 ms. The file is deleted before the
		// dialog is cancelled.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			public void run() {
				File photoToBedDelete = new File(FileName);
				photoToBedDelete.delete();
				MDialog.cancel();
			}
		}, 5000);  
	}
	
	private void showBox(Context context,final String path) { 
		View v = View.inflate(context.getApplicationContext(), R.layout.snap_photo, null);	
		final String FileName = path;
		Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();   
        options.inJustDecodeBounds = false;  
		// With inJustDecodeBounds false the whole bitmap is decoded at full size. decodeFile
		// returns null if the file is missing or cannot be decoded, and then no dialog is shown
		// and the file is not deleted.
		bm = BitmapFactory.decodeFile(path, options);
		if (bm != null) {
			ZoomableImageView snapImageView = (ZoomableImageView) v.findViewById(R.id.snapImageView);
			snapImageView.setImageBitmap(bm);	
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			dialog.setCancelable(true);
	        final AlertDialog MDialog = dialog.create();
	        //解决AlertDialog无法弹出问题 
	        MDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	        MDialog.setView(v,0,0,0,0);
	        MDialog.show();
	        // The window attributes are changed after show(), when the window exists, to stretch
	        // the dialog to the parent's width.
	        WindowManager.LayoutParams lp =  MDialog.getWindow().getAttributes();  
		    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    int width = wm.getDefaultDisplay().getWidth();
		    int height = wm.getDefaultDisplay().getHeight();
		    width = (int) (width * 0.7);
		    height = (int) (height * 0.7);
		    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		    MDialog.getWindow().setAttributes(lp); 
	        Handler h = new Handler();
	        h.postDelayed(new Runnable() {
	                public void run() {
	                	File photoToBedDelete = new File(FileName);
		    		   	photoToBedDelete.delete();
	                    MDialog.cancel();
	                }
	        }, 5000);  		               
		}
	}
	
	/**
	 * Expects outHeight and outWidth to be filled already, for example by a bounds-only decode.
	 * The larger rounded ratio is picked, so the sampled image fits within both limits. For
	 * example, height 3000 and width 2000 with a 1000x1000 request gives ratios 3 and 2, so the
	 * result is 3. An image already within both limits returns 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options,
	        int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {

	        // Calculate ratios of height and width to requested height and
	        // width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);

	        // Choose the larger ratio as inSampleSize value.
	        inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
	    }

	    return inSampleSize;
	}
}
