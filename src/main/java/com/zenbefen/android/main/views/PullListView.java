/*
 * A ListView whose header stretches when the user pulls down at the top and springs back on
 * release. onTouchEvent keeps the last raw Y between events and passes each move's delta to
 * updateHeaderHeight, which never lets the header fall below its recorded height.
 * resetHeaderViewHeight animates the header back over 300 ms. The list registers itself as its own
 * scroll listener: it allows overscroll only while flinging and reports the header's top to an
 * optional ShowHeaderListener. addHeaderView must run before any touch, because lp and mHeaderView
 * are dereferenced on every move.
 */
package com.zenbefen.android.main.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class PullListView extends ListView implements AbsListView.OnScrollListener {

	/** The scaling ratio that defines how the view will be stretched */
	private static final float OFFSET_RADIO = 1.8f;
	/** the duration of the animation to reset it to the base state */
	private static final int DURATION_TIME = 300;

	private View mHeaderView;// HeaderView的整个大布局
	private ViewGroup.LayoutParams lp;// HeaderView的布局
	private int mHeaderSourceHeight = 0;// HeaderView原始高度
	/**
	 * -1 means no previous Y. Set by the first event or ACTION_DOWN, and reset on ACTION_UP.
	 */
	private float mLastY = -1;
	private ShowHeaderListener mShowHeaderListener;

	public PullListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Registering another listener through setOnScrollListener would replace this one and stop
		// the overscroll switching and header reports.
		super.setOnScrollListener(this);
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		mHeaderView = v;
		lp = mHeaderView.getLayoutParams();
		// The header must already have layout params with a pixel height: WRAP_CONTENT (-2) or
		// MATCH_PARENT (-1) would be stored as the rest height unchanged.
		mHeaderSourceHeight = lp.height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When ACTION_DOWN was taken by a child and never arrived here, this seeds the position so
		// the first move's delta is 0 and not a jump.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// reset the view
				resetHeaderViewHeight();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// A negative delta is an upward finger move, and only a header already above its rest
			// height is shrunk.
			if (deltaY < 0 && lp.height > mHeaderSourceHeight) {
				// shrink the stretched header back while scrolling up
				updateHeaderHeight(deltaY);
				// The list receives a cancelled copy instead of this move, so its content does not
				// scroll while the header absorbs the upward drag.
				MotionEvent cancelEvent = MotionEvent.obtain(ev);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				return super.onTouchEvent(cancelEvent);// 拦截事件点击

			} else if (lp.height >= mHeaderSourceHeight
					&& mHeaderView.getTop() == 0 && deltaY > 0) {
				// scale your view on pull down
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * The delta is truncated to int. A 90 px pull adds 90 / 1.8 = 50 px. A shrink that overshoots,
	 * for example 310 px with rest 300 and delta -25, would give 285 and is pinned back to 300.
	 */
	private void updateHeaderHeight(float scaleHeight) {
		lp.height += (int) scaleHeight;
		if (lp.height >= mHeaderSourceHeight) {
			mHeaderView.setLayoutParams(lp);
		} else {
			lp.height = mHeaderSourceHeight;
			mHeaderView.setLayoutParams(lp);
		}
	}

	/** Reset the header height with animation */

	private void resetHeaderViewHeight() {
		// At or below the rest height there is nothing to animate, so the height is simply set.
		if (lp.height <= mHeaderSourceHeight) {
			lp.height = mHeaderSourceHeight;
			mHeaderView.setLayoutParams(lp);
			return;
		}
		ValueAnimator animator = ValueAnimator.ofInt(lp.height,
				mHeaderSourceHeight).setDuration(DURATION_TIME);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Sets the exact rest height at the end. ValueAnimator also calls onAnimationEnd
				// after a cancel, so this covers a cancelled animation too.
				lp.height = mHeaderSourceHeight;
				mHeaderView.setLayoutParams(lp);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each frame writes the interpolated height and reassigns the params so the header
				// lays out again.
				lp.height = (Integer) animation.getAnimatedValue();
				mHeaderView.setLayoutParams(lp);
			}
		});
		animator.start();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The overscroll edge is on only during flings. While dragging, the header stretch takes
		// its place.
		if (scrollState == SCROLL_STATE_FLING) {
			setOverScrollMode(AbsListView.OVER_SCROLL_ALWAYS);
		} else {
			setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		if (mShowHeaderListener != null && mHeaderView != null) {
			// The header's top in pixels, which becomes negative as it scrolls up out of view.
			mShowHeaderListener.showHeaderByPosition(mHeaderView.getTop());
		}

	}

	public interface ShowHeaderListener {
		public void showHeaderByPosition(int top);
	}
	public void setmShowHeaderListener(ShowHeaderListener mShowHeaderListener){
		this.mShowHeaderListener = mShowHeaderListener;
	}
}
