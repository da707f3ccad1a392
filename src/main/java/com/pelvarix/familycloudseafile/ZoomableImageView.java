package com.pelvarix.familycloudseafile;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can pinch to zoom. It shows the picture as the
 * layout says until the first pinch, then keeps its own image matrix.
 */
public class ZoomableImageView extends ImageView {
	private static final float MIN_ZOOM = 1.0f;
	private static final float MAX_ZOOM = 4.0f;

	private ScaleGestureDetector scaleDetector;
	private Matrix baseMatrix = null;
	private Matrix zoomMatrix = new Matrix();
	private float zoom = 1.0f;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (baseMatrix == null) {
				// start from the matrix the scale type of the layout gave
				baseMatrix = new Matrix(getImageMatrix());
				zoomMatrix.set(baseMatrix);
				setScaleType(ScaleType.MATRIX);
				setImageMatrix(zoomMatrix);
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			float newZoom = Math.max(MIN_ZOOM, Math.min(zoom * factor, MAX_ZOOM));
			factor = newZoom / zoom;
			zoom = newZoom;
			if (zoom == MIN_ZOOM) {
				zoomMatrix.set(baseMatrix);
			} else {
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			}
			setImageMatrix(zoomMatrix);
			return true;
		}
	}
}
