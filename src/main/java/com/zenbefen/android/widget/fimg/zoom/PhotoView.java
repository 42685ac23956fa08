/*
 * ImageView that forwards every change of picture or size to its PhotoViewAttacher, which fits the
 * picture again and drops the zoom; the tap listener is passed straight through.
 */
package com.zenbefen.android.widget.fimg.zoom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can be zoomed (double tap, pinch) and dragged while zoomed; a single tap
 * reaches the OnViewTapListener. The gestures live in PhotoViewAttacher.
 */
public class PhotoView extends ImageView {

	private final PhotoViewAttacher mAttacher;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mAttacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mAttacher.setOnViewTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mAttacher.update();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mAttacher.update();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// Only a real change of bounds refits, so a relayout to the same frame keeps the user's
		// zoom.
		if (changed) {
			mAttacher.update();
		}
		return changed;
	}
}
