/*
 * A ScrollView with a zoomable header and pull-to-refresh. setHeaderView sizes the header to
 * screen width times a ratio and keeps that as the rest height. While the view is scrolled to the
 * top, downward drags grow the header by delta/1.8, optionally capped through bgImageRate. On
 * release the header animates back, and OnRefreshCallBack fires if the height moved by at least
 * mRefreshHeight. The interception and touch handlers share mLastY to measure each move, and
 * onScrollChanged holds the header's bottom strip in view once the page scrolls far enough.
 * setHeaderView must run before any touch or scroll, since lp and mHeaderView start null.
 */
package com.zenbefen.android.main.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

public class PullScrollView extends ScrollView {

	/** The scaling ratio that defines how the view will be stretched */
	private static final float OFFSET_RADIO = 1.8f;

	private View mHeaderView;// HeaderView的整个大布局
	private ImageView mHeaderImageView;
	private ViewGroup.LayoutParams lp;// HeaderView的布局
	private DisplayMetrics dm;
	/**
	 * The 200 is only a default; setHeaderView replaces it with the computed rest height.
	 */
	private int SOURCE_HEIGHT = 200;// HeaderView原始高度
	/**
	 * Pixels, compared on release against the distance between the header height and the rest
	 * height.
	 */
	private int mRefreshHeight = 50;// 触发刷新所需的下拉高度
	private OnRefreshCallBack onRefreshCallBack;

	private float bgImageRate;
	private float headerRate;
	private boolean isScale = false;

	private float mLastY;

	public PullScrollView(Context context) {
		super(context);
		initWithContext(context);
	}

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public PullScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		super.setOverScrollMode(OVER_SCROLL_NEVER);
		dm = getResources().getDisplayMetrics();
	}

	public void setHeaderView(View v, float rate) {
		headerRate = rate;
		mHeaderView = v;
		lp = mHeaderView.getLayoutParams();
		// For example, a 1080 px wide screen with rate 0.5 gives a 540 px rest height.
		lp.height = (int) (dm.widthPixels * rate);
		SOURCE_HEIGHT = lp.height;
		mHeaderView.setLayoutParams(lp);
	}

	public void setHeaderImageView(ImageView mHeaderImageView,
			Bitmap mHeaderBitmap) {
		this.mHeaderImageView = mHeaderImageView;
		// CENTER_CROP keeps the image filling the header as it grows, cropping the sides, which
		// produces the zoom effect.
		this.mHeaderImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.mHeaderImageView.setImageBitmap(mHeaderBitmap);
	}

	public void setHeaderImageViewResource(ImageView mHeaderImageView, int res) {
		this.mHeaderImageView = mHeaderImageView;
		this.mHeaderImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		this.mHeaderImageView.setImageResource(res);
	}

	public void setRefreshHeight(int height) {
		this.mRefreshHeight = height;
	}

	public void setHeaderScale(boolean isScale) {
		this.isScale = isScale;
	}

	/**
	 * With isScale false, this limits the stretch to widthPixels × (bgImageRate − headerRate) above
	 * the rest height.
	 */
	public void setBgImageRate(float rate) {
		this.bgImageRate = rate;
	}

	/**
	 * A drag that starts on a clickable child reaches onTouchEvent only once it is intercepted,
	 * without its ACTION_DOWN: the Y of each event seen here is kept as the start of the next move.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastY = ev.getRawY();
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Below rest, animateHeaderView resets lp.height at once, so the check then sees 0 and
			// no refresh fires. Above rest, the animator changes lp.height only on later frames,
			// so the check sees the released height. For example, with rest 540, release at 600
			// and threshold 50, onRefresh is called.
			animateHeaderView(lp.height);
			if (Math.abs(lp.height - SOURCE_HEIGHT) >= mRefreshHeight
					&& onRefreshCallBack != null) {
				onRefreshCallBack.onRefresh();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Stretching happens only when the content is scrolled fully to the top.
			if (getScrollY() == 0) {
				// A 90 px drag adds 90 / 1.8 = 50 px.
				lp.height = (int) (lp.height + deltaY / OFFSET_RADIO);
				// Past the limit the height is pinned to widthPixels × bgImageRate.
				if (lp.height - SOURCE_HEIGHT > dm.widthPixels
						* (bgImageRate - headerRate) && !isScale) {
					// For example, with a 1080 px width, headerRate 0.5 and bgImageRate 0.8,
					// growth beyond 324 px pins the height at 864 px, which is 540 + 324.
					lp.height = (int) (dm.widthPixels * bgImageRate);
				}
				// Only a height above rest is applied. Returning true consumes the move so
				// ScrollView does not also scroll; otherwise the move falls through to normal
				// scrolling.
				if (lp.height > 0 && lp.height > SOURCE_HEIGHT) {
					mHeaderView.setLayoutParams(lp);
					return true;
				}
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(ev);
	}

	private void animateHeaderView(int height) {
		// Below rest, the height is snapped without animation.
		if (height < SOURCE_HEIGHT) {
			lp.height = SOURCE_HEIGHT;
			mHeaderView.setLayoutParams(lp);
			return;
		}
		ValueAnimator animator = ValueAnimator.ofInt(height, SOURCE_HEIGHT)
				.setDuration(300L);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				lp.height = SOURCE_HEIGHT;
				mHeaderView.setLayoutParams(lp);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				mHeaderView.setLayoutParams(lp);
			}
		});
		animator.start();

	}

	public void setOnRefreshCallBack(OnRefreshCallBack onRefreshCallBack) {
		this.onRefreshCallBack = onRefreshCallBack;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// For example, with rest 540 and density 3, the threshold is 540 − 135 = 405. At scroll
		// 500 the header moves down 95 px, so its bottom 135 px, or 45dp, stays at the top of the
		// viewport.
		if (t > SOURCE_HEIGHT - dm.density * 45) {
			mHeaderView.setTranslationY(t - SOURCE_HEIGHT + dm.density * 45);
		} else {
			mHeaderView.setTranslationY(0);
		}
	}

	public interface OnRefreshCallBack {
		public void onRefresh();
	}
}
