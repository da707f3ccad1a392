/*
 * Shows one image file sized to part of the screen, over the lock screen, then deletes the file
 * and closes. onCreate reads the path from the "imagePath" intent extra and shows the file either
 * through GifDecoderView or as a bitmap decoded by BitmapFactory. onStart schedules deletion of
 * that same path, so the imagePath field is the state both methods share.
 */
package com.pelvarix.familycloudseafile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelvarix.snapshare.GifDecoderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SnapPhotoActivity extends Activity{
	String imagePath = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		imagePath = intent.getStringExtra("imagePath");
		
		super.onCreate(savedInstanceState);
		Window win = getWindow();
		// Together these flags let the activity show over the keyguard, wake the screen and keep
		// it on while the image is visible.
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.snap_photo);
		ImageView snapImageView = (ImageView) findViewById(R.id.snapImageView);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) snapImageView.getLayoutParams();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		
		// The view box is 70% of each display dimension, e.g. a 1080x1920 display gives 756x1344.
		width = (int)(width * 0.7);
		height = (int)(height * 0.7);
		
		lp.width = width;
		lp.height = height;
		
		// The check is case-sensitive, so a path ending in ".GIF" takes the bitmap branch.
		if (imagePath.endsWith(".gif")) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(imagePath);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			GifDecoderView snapImageViewGIF = new GifDecoderView(this, stream);
			snapImageView.setVisibility(View.GONE);
			// The GIF view is added to the ImageView's parent, which the cast requires to be a
			// RelativeLayout, and it reuses the same params so it fills the same box.
			RelativeLayout rl = (RelativeLayout) snapImageView.getParent();
			rl.addView(snapImageViewGIF);
			snapImageViewGIF.setLayoutParams(lp);
		} else {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(new File(imagePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				finish();
			}
			Bitmap bitmap  = BitmapFactory.decodeStream(fis);
			// The stream is closed right after decoding, since the bitmap already holds the pixels
			// in memory.
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			snapImageView.setImageBitmap(bitmap);
			snapImageView.setLayoutParams(lp);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Created in onStart on the main thread, so the posted Runnable also runs on that thread;
		// each onStart posts another one.
		Handler h = new Handler();
		// Show the photo for five seconds, then delete it and close
		h.postDelayed(new Runnable() {
			public void run() {
				File photoToBedDelete = new File(imagePath);
				// The result of delete() is ignored, so finish() runs whether or not the file was
				// removed.
				photoToBedDelete.delete();
				finish();
			}
		}, 5000);
	}
}
