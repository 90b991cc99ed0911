/*
 * The fitted picture is the 1x baseline. fit rebuilds the matrix from nothing whenever the picture
 * or the view size changes, and the scale listener and the one-finger drag then edit that same
 * matrix in place.
 */
package com.jalsafen.zyt.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a signature picture fitted to the view; while enabled, two fingers zoom it (1x to 4x)
 * and one finger moves it. The screens disable it until a picture has loaded.
 */
public class ZoomableImageView extends ImageView {
	private static final float MAX_SCALE = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private Bitmap bitmap;
	/**
	 * Zoom relative to the fitted size, kept apart from the matrix so the 1x to 4x bounds can be
	 * enforced.
	 */
	private float scale = 1f;
	private float lastX, lastY;

	public ZoomableImageView(Context context) {
		this(context, null);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
				// The factor is recomputed so the matrix lands exactly on the clamp: at scale 3.5,
				// a factor of 1.5 would reach 5.25, so next is 4 and the applied factor is 4/3.5,
				// about 1.14.
				factor = next / scale;
				scale = next;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	/** UISignPic's name for setBitmap. */
	public void setSignBitmap(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Scales the picture to fit the view and centres it. */
	private void fit() {
		matrix.reset();
		scale = 1f;
		if (bitmap != null && getWidth() > 0 && getHeight() > 0
				&& bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			// For a 400x300 view and an 800x400 picture, s is min(0.5, 0.75) = 0.5, giving a
			// 400x200 image shifted down by 50 px.
			float s = Math.min((float) getWidth() / bitmap.getWidth(),
					(float) getHeight() / bitmap.getHeight());
			matrix.postScale(s, s);
			matrix.postTranslate((getWidth() - bitmap.getWidth() * s) / 2f,
					(getHeight() - bitmap.getHeight() * s) / 2f);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || bitmap == null) {
			// Returning false lets the touch go on to the parent while zooming is off.
			return false;
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging happens only when zoomed in; at 1x the picture already fits the view.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > 1f) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}
}
