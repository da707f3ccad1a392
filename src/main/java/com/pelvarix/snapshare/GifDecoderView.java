/*
 * Reads the whole GIF stream into memory and decodes it with ImageDecoder, which needs API 28. The
 * decoded drawable is shown, and animation starts when the drawable is animated.
 */
package com.pelvarix.snapshare;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An ImageView playing the animated GIF read from a stream.
 */
public class GifDecoderView extends ImageView {
	private static final String TAG = "GifDecoderView";

	public GifDecoderView(Context context, InputStream stream) {
		super(context);
		playGif(stream);
	}

	private void playGif(InputStream stream) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int c;
			// Reads until read returns -1 at the end of the stream.
			while ((c = stream.read(buffer)) > 0) {
				bos.write(buffer, 0, c);
			}
			// The stream is closed here, so the caller must not read from it again.
			stream.close();

			ImageDecoder.Source source = ImageDecoder.createSource(ByteBuffer.wrap(bos.toByteArray()));
			Drawable drawable = ImageDecoder.decodeDrawable(source);
			setImageDrawable(drawable);
			// A GIF with a single frame decodes to a still drawable that is shown but not started.
			if (drawable instanceof AnimatedImageDrawable) {
				((AnimatedImageDrawable) drawable).start();
			}
		} catch (IOException e) {
			// On a read or decode failure the view stays empty.
			Log.e(TAG, "cannot decode the gif", e);
		}
	}
}
