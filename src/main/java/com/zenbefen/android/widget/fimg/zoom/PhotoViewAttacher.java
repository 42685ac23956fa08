/*
 * Two matrices make up the image matrix: the base one, computed only in update from drawable and
 * view size, and the supplementary one, which every tap, pinch and drag edits. After each edit
 * checkAndDisplayMatrix clamps the supplementary matrix, records the edge reached and sets base
 * followed by supplementary on the view. Touches go first to the scale detector, then to the
 * gesture detector, and are all consumed.
 */
package com.zenbefen.android.widget.fimg.zoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Gives an ImageView zooming: the picture is fitted to the view at scale 1, a double tap toggles
 * between 1 and 2, a pinch scales between 1 and 3, and a drag moves the zoomed picture within
 * the view. While zoomed the parent (a ViewPager) is kept from taking the drag until the picture
 * reaches its left or right edge. A single tap is passed to the OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {
	private static final float MIN_SCALE = 1.0f;
	private static final float MID_SCALE = 2.0f;
	private static final float MAX_SCALE = 3.0f;

	private static final int EDGE_NONE = -1;
	private static final int EDGE_LEFT = 0;
	private static final int EDGE_RIGHT = 1;
	private static final int EDGE_BOTH = 2;

	private final ImageView mImageView;
	/** Fits the drawable into the view, centred. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The user's zoom and drag on top of the base matrix. */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final float[] mValues = new float[9];
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	/**
	 * Set by checkAndDisplayMatrix and read in onScroll to decide whether the pager may take the
	 * drag.
	 */
	private int mScrollEdge = EDGE_BOTH;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setOnTouchListener(this);
		// MATRIX scale type makes the view draw with setImageMatrix instead of its own fit.
		mImageView.setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Example: at scale 1.5 a double tap goes to 2; at 2 or 3 it returns to 1, always
				// around the tap point.
				zoomTo(getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mScaleDetector.isInProgress()) {
					return false;
				}
				// distanceX is the previous position minus the current one, so it is negated to
				// move the picture with the finger.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				checkAndDisplayMatrix();
				// At an edge in the direction of the drag, the pager may take over.
				if (mScrollEdge == EDGE_BOTH || (mScrollEdge == EDGE_LEFT && distanceX < 0)
						|| (mScrollEdge == EDGE_RIGHT && distanceX > 0)) {
					requestParentDisallowIntercept(false);
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Example: at 2.5 with a factor of 1.5 the target 3.75 is clamped to 3, so the
				// matrix is scaled by 3 / 2.5 = 1.2 around the focus.
				float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				mSuppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
				checkAndDisplayMatrix();
				return true;
			}
		});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// At scale 1 the press leaves the parent free, so a plain swipe pages; once zoomed the
			// parent is held off until onScroll reaches an edge.
			if (getScale() > MIN_SCALE) {
				requestParentDisallowIntercept(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger means a pinch, so the parent is kept out even at scale 1.
			requestParentDisallowIntercept(true);
			break;
		}
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		return true;
	}

	/**
	 * Fits the current drawable to the view again and drops any zoom; called when the drawable or
	 * the view's size changes.
	 */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int viewWidth = mImageView.getWidth();
		int viewHeight = mImageView.getHeight();
		// Both matrices are reset, so any zoom is lost; with no drawable or a zero size the base
		// stays the identity.
		mSuppMatrix.reset();
		mBaseMatrix.reset();
		if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewWidth, viewHeight);
			// Example: a 1000x500 image in a 500x800 view is scaled by 0.5 to 500x250 and moved
			// down by (800 - 250) / 2 = 275.
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		checkAndDisplayMatrix();
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Only the X scale of the supplementary matrix is read, so 1 means the fitted picture.
		return mValues[Matrix.MSCALE_X];
	}

	private void zoomTo(float scale, float focalX, float focalY) {
		float factor = scale / getScale();
		mSuppMatrix.postScale(factor, factor, focalX, focalY);
		checkAndDisplayMatrix();
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	/**
	 * Keeps the picture inside the view (centred where it is smaller than the view), records
	 * which horizontal edge it touches, and applies the matrix.
	 */
	private void checkAndDisplayMatrix() {
		Drawable d = mImageView.getDrawable();
		if (d != null) {
			mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			getDrawMatrix().mapRect(mDisplayRect);
			int viewWidth = mImageView.getWidth();
			int viewHeight = mImageView.getHeight();
			float deltaX = 0;
			float deltaY = 0;
			// Example: view 800 high, picture 250 high with its top at 300 gives deltaY = 275 -
			// 300 = -25, centring it.
			if (mDisplayRect.height() <= viewHeight) {
				deltaY = (viewHeight - mDisplayRect.height()) / 2 - mDisplayRect.top;
			} else if (mDisplayRect.top > 0) {
				deltaY = -mDisplayRect.top;
			} else if (mDisplayRect.bottom < viewHeight) {
				deltaY = viewHeight - mDisplayRect.bottom;
			}
			// Touching left uses >= and right uses <=, so a picture exactly flush counts as at
			// that edge.
			if (mDisplayRect.width() <= viewWidth) {
				deltaX = (viewWidth - mDisplayRect.width()) / 2 - mDisplayRect.left;
				mScrollEdge = EDGE_BOTH;
			} else if (mDisplayRect.left >= 0) {
				deltaX = -mDisplayRect.left;
				mScrollEdge = EDGE_LEFT;
			} else if (mDisplayRect.right <= viewWidth) {
				deltaX = viewWidth - mDisplayRect.right;
				mScrollEdge = EDGE_RIGHT;
			} else {
				mScrollEdge = EDGE_NONE;
			}
			// The correction goes into the supplementary matrix, so the next gesture starts from
			// the clamped position.
			mSuppMatrix.postTranslate(deltaX, deltaY);
		}
		mImageView.setImageMatrix(getDrawMatrix());
	}

	private void requestParentDisallowIntercept(boolean disallow) {
		mImageView.getParent().requestDisallowInterceptTouchEvent(disallow);
	}

	/**
	 * Told of a single tap on the view, with the tap's position in the view.
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}
}
