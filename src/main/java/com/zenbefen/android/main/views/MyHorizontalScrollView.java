/*
 * Horizontal scroll view that decides, gesture by gesture, whether its parent layout may intercept
 * touches: it claims every gesture on press, keeps it while the finger has moved further sideways
 * than up or down, and hands it back otherwise.
 */
package com.zenbefen.android.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

/**
 * 横向滑动的图片栏。按下时让页面根布局及其上层（侧滑菜单）不拦截触摸，横向拖动留给本控件；
 * 以纵向为主的移动再交还上层。
 */
public class MyHorizontalScrollView extends HorizontalScrollView {
	private RelativeLayout mParentView;
	/**
	 * Raw screen coordinates of the press, so the comparison on move is not affected by this
	 * view's own scrolling.
	 */
	private float downX;
	private float downY;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must be called before any touch: the touch handling below uses the parent view.
	 */
	public void setmParentView(RelativeLayout mParentView) {
		this.mParentView = mParentView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			mParentView.requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getRawX() - downX) > Math.abs(ev.getRawY() - downY)) {
				mParentView.requestDisallowInterceptTouchEvent(true);
			} else {
				mParentView.requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
