/*
 * A horizontally scrolling list row that reveals mDelView by swiping. setContentViewAndDelView
 * forces the content view to the full screen width, so anything laid out after it starts
 * off-screen. On release the row snaps fully open or fully closed. During interception it compares
 * sideways and vertical travel since touch-down to decide whether the parent ListView may take the
 * gesture. setParentView and setContentViewAndDelView must be called before any touch, because
 * mParentListView and mDelView are dereferenced on events.
 */
package com.zenbefen.android.main.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SwipeView extends HorizontalScrollView {
	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private ListView mParentListView;
	private View mDelView;
	private LinearLayout.LayoutParams lp;

	public SwipeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public SwipeView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		this.setHorizontalScrollBarEnabled(false);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Full screen width and wrapping height; this one object is given to the content view.
		lp = new LinearLayout.LayoutParams(dm.widthPixels,
				LayoutParams.WRAP_CONTENT);
	}

	public void setParentView(ListView mParentListView) {
		this.mParentListView = mParentListView;
	}

	public void setContentViewAndDelView(View view, View mDelView) {
		view.setLayoutParams(lp);
		this.mDelView = mDelView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			// Blocks the parent as soon as the finger lands, so the list cannot take the gesture
			// before its direction is known.
			mParentListView.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = event.getRawX();
			lastY = event.getRawY();
			// For example, moving 30 px sideways and 10 px down keeps the gesture in the row,
			// while 10 px sideways and 30 px down lets the list intercept and scroll.
			if (Math.abs(downX - lastX) > Math.abs(downY - lastY)) {
				mParentListView.requestDisallowInterceptTouchEvent(true);
			} else {
				mParentListView.requestDisallowInterceptTouchEvent(false);
			}
			System.out.println("ACTION_MOVE");
			break;
		case MotionEvent.ACTION_CANCEL:
			System.out.println("ACTION_CANCEL");
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			System.out.println("ACTION_UP");
			// The snap is posted to the main thread's queue, so it runs after super.onTouchEvent
			// below has finished handling the release.
			mParentListView.requestDisallowInterceptTouchEvent(false);
			// snap fully open or closed depending on how far the delete view is revealed
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// For example, with a 200 px mDelView, a scroll of 120 px opens the row fully
					// and 80 px closes it. smoothScrollTo clamps the extreme targets to the scroll
					// range.
					if (getScrollX() > mDelView.getWidth() / 2) {
						smoothScrollTo(Integer.MAX_VALUE, 0);
					} else {
						smoothScrollTo(-Integer.MAX_VALUE, 0);
					}
				}
			});
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

}
