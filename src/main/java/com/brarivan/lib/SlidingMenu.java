/*
 * Keeps the content and menu laid out at fixed places for the open state and shows every movement
 * between them as a translation. setMenuShowing lays the content out again and starts a
 * translation that runs back to zero. A drag sets that translation directly. updateBehind moves
 * the menu to match the content's seen position and redraws. drawChild reads the same seen
 * position (layout left plus translationX) to place the shadow, the fade and the transformer, so
 * all three follow the slide without state of their own. Touches go through onInterceptTouchEvent,
 * which decides whether a drag starts; onTouchEvent then moves the content and picks the end state
 * on release.
 */
package com.brarivan.lib;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A sliding menu: the above (content) view lies over the behind (menu) view and slides right by
 * the behind width to show the menu. The behind width is this view's width less the behind
 * offset. The menu opens and closes through showMenu, showContent and toggle, or by dragging the
 * content sideways; a tap on the content while the menu shows closes it.
 * <p>
 * The open state changes at once (isMenuShowing and the layout follow it, and the opened or
 * closed listener is told); the content then slides to its new place in a short animation.
 * Only the menu on the left is supported.
 */
public class SlidingMenu extends ViewGroup {

	/** Touch mode: the menu can be dragged open only from the content's left margin. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Touch mode: the menu can be dragged open from anywhere on the content. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Length of the slide after a state change. */
	private static final int SLIDE_DURATION = 250;
	/** Width of the touch margin for TOUCHMODE_MARGIN. */
	private static final int MARGIN_DIPS = 48;
	/** A release faster than this (dips per second) opens or closes by its direction. */
	private static final int MIN_FLING_DIPS = 400;

	/**
	 * Set by attachToActivity; every use checks for null or compares by identity, so layout and
	 * drawing work before any content arrives.
	 */
	private View mViewAbove;
	/**
	 * Set by setMenu; it is measured to the behind width and translated by updateBehind.
	 */
	private View mViewBehind;
	/**
	 * The target state. setMenuShowing changes it at once, and layoutAbove places the content from
	 * it rather than from how far the slide has got.
	 */
	private boolean mMenuShowing;

	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	/**
	 * In pixels. With the default 0 the behind width is the whole width, so an open menu pushes
	 * the content fully off screen.
	 */
	private int mBehindOffset;
	private float mBehindScrollScale = 0.33f;
	private Drawable mShadowDrawable;
	private int mShadowWidth;
	private boolean mFadeEnabled = true;
	/** 0 to 1: how dark the menu gets when fully closed. */
	private final float mFadeDegree = 0.33f;
	/**
	 * Reused for every frame; only the alpha of its colour changes.
	 */
	private final Paint mFadePaint = new Paint();

	private CanvasTransformer mAboveTransformer;
	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	private final int mTouchSlop;
	/**
	 * At density 2, 48 dips give 96 pixels; the cast truncates any fraction.
	 */
	private final int mMarginWidth;
	/**
	 * At density 2 this is 800 pixels per second, compared with the velocity measured on release.
	 */
	private final int mMinFlingVelocity;
	/**
	 * Obtained on the first touch event and recycled, then set to null, in endDrag.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * The point and the seen position at the start of the gesture; checkStartDrag resets them when
	 * the drag really starts.
	 */
	private float mDownX;
	private float mDownY;
	private float mDownOpenPixels;
	private boolean mIsBeingDragged;
	/**
	 * Once set, no drag can start until the next ACTION_DOWN or until endDrag clears it.
	 */
	private boolean mIsUnableToDrag;

	public SlidingMenu(Context context) {
		super(context);
		// Used to turn the dip constants into pixels.
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DIPS * density);
		mMinFlingVelocity = (int) (MIN_FLING_DIPS * density);
	}

	/**
	 * Puts this menu into the activity: the activity's content view (the child of
	 * android.R.id.content) is taken out of its parent, this menu takes its place and the view
	 * becomes the above (content) view.
	 */
	public void attachToActivity(Activity activity) {
		// Expects setContentView to have run already, so that android.R.id.content holds the
		// activity's view at index 0.
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = parent.getChildAt(0);
		// A view can have only one parent, so the content must leave the frame before it is added
		// to this menu.
		parent.removeView(content);
		parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewAbove = content;
		// Children draw in the order they were added; the menu is added earlier through setMenu,
		// so the content is drawn over it.
		addView(content);
	}

	/** Sets the behind (menu) view; it is set before the menu is attached. */
	public void setMenu(View view) {
		mViewBehind = view;
		addView(view);
	}

	/** Only the menu on the left is laid out, whatever the mode. */
	public void setMode(int mode) {
	}

	/** TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN, or anything else for none. */
	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	/** How much of the content, in pixels, stays on screen while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		// Both the measured widths and the content's open left depend on the offset, so a new
		// layout is needed.
		requestLayout();
	}

	/** The behind width: this view's width less the behind offset. */
	private int getBehindWidth() {
		// The clamp at 0 means an offset wider than the view leaves no menu, and getPercentOpen
		// then returns 0 instead of dividing by zero.
		return Math.max(0, getWidth() - mBehindOffset);
	}

	/**
	 * How far the menu moves with the content: 0 keeps it still, 1 moves it along with the
	 * content.
	 */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		// The new scale takes effect at once, with no new layout.
		updateBehind();
	}

	/** Drawn along the content's left edge, shadowWidth wide. */
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** Whether the menu darkens (by the fade degree) as it closes. */
	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
		invalidate();
	}

	/** Transforms the canvas the content is drawn on, by how far the menu is open. */
	public void setAboveCanvasTransformer(CanvasTransformer transformer) {
		mAboveTransformer = transformer;
		invalidate();
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		setMenuShowing(true, true);
	}

	public void showContent() {
		setMenuShowing(false, true);
	}

	public void toggle() {
		setMenuShowing(!mMenuShowing, true);
	}

	/**
	 * Changes the state and lays the content out at its new place at once. With animate the
	 * content then slides there from where it was seen, by a translation running to 0.
	 */
	private void setMenuShowing(boolean showing, boolean animate) {
		boolean changed = showing != mMenuShowing;
		// Read before the state changes, so it is where the content is seen now, even in the
		// middle of a slide or a drag.
		float fromPixels = getOpenPixels();
		mMenuShowing = showing;
		if (mViewAbove != null) {
			// Cancelling leaves the translation where the slide stopped; fromPixels already
			// includes it.
			mViewAbove.animate().cancel();
			layoutAbove();
			// Example: closing from open with a behind width of 600 gives fromPixels 600 and a new
			// left of 0, so delta is 600. The translation starts at 600, nothing jumps on screen,
			// and the slide runs it to 0.
			float delta = fromPixels - mViewAbove.getLeft();
			mViewAbove.setTranslationX(animate ? delta : 0);
			// Delta is 0 when the content is already where the new state puts it, so no slide is
			// started.
			if (animate && delta != 0) {
				mViewAbove.animate().translationX(0).setDuration(SLIDE_DURATION)
						.setInterpolator(new DecelerateInterpolator())
						.setUpdateListener(new AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator animation) {
								// The content's own translation moves only the content. This call
								// keeps the menu's translation, the shadow and the fade in step on
								// each frame.
								updateBehind();
							}
						});
			}
		}
		// Runs even without a slide, so the menu matches the new state at once.
		updateBehind();
		// Listeners hear only of real changes; a cancelled drag that returns to the same state
		// slides back without telling them.
		if (changed) {
			if (showing && mOpenedListener != null) {
				mOpenedListener.onOpened();
			} else if (!showing && mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	/** How far, in pixels, the content is seen moved to the right. */
	private float getOpenPixels() {
		if (mViewAbove == null) {
			return 0;
		}
		// Example: closing from a behind width of 600, halfway through the slide, the left is
		// already 0 and the translation is 300, so this gives 300.
		return mViewAbove.getLeft() + mViewAbove.getTranslationX();
	}

	private float getPercentOpen() {
		int behindWidth = getBehindWidth();
		// Example: 300 of a behind width of 600 gives 0.5; the clamp keeps the result between 0
		// and 1.
		return behindWidth == 0 ? 0 : Math.max(0, Math.min(1, getOpenPixels() / behindWidth));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for EXACTLY and AT_MOST and 0 for UNSPECIFIED.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int behindWidth = Math.max(0, width - mBehindOffset);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child except the menu gets the full width, including the content, which keeps
			// that width while it is pushed partly off screen.
			int childWidth = child == mViewBehind ? behindWidth : width;
			child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	/**
	 * The behind view fills the behind width at the left, the content lies at 0 or, with the menu
	 * showing, at the behind width; any other child (such as a menu background) fills the view.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The content is skipped here because layoutAbove places it according to the open
			// state.
			if (child != mViewAbove) {
				child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
			}
		}
		layoutAbove();
		// A new size can change the behind width, so the menu translation is worked out again.
		updateBehind();
	}

	private void layoutAbove() {
		if (mViewAbove == null) {
			return;
		}
		// Example: a width of 720 and an offset of 120 give an open left of 600, so the content
		// spans 600 to 1320, mostly past the right edge.
		int left = mMenuShowing ? getBehindWidth() : 0;
		mViewAbove.layout(left, 0, left + mViewAbove.getMeasuredWidth(), mViewAbove.getMeasuredHeight());
	}

	/** Moves the menu by the behind scroll scale and redraws the shadow and fade. */
	private void updateBehind() {
		if (mViewBehind != null) {
			// Example: with a behind width of 600, a scale of 0.33 and the content closed, this is
			// (0 - 600) * 0.33 = -198. The menu reaches 0 as the content reaches 600.
			mViewBehind.setTranslationX((getOpenPixels() - getBehindWidth()) * mBehindScrollScale);
		}
		// Redraws this view so drawChild places the shadow and the fade at the new position.
		invalidate();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mViewAbove) {
			float openPixels = getOpenPixels();
			if (mShadowDrawable != null && mShadowWidth > 0) {
				// The shadow ends at the content's seen left edge and is drawn just before the
				// content, so it lies over the menu.
				mShadowDrawable.setBounds((int) openPixels - mShadowWidth, 0, (int) openPixels, getHeight());
				mShadowDrawable.draw(canvas);
			}
			if (mAboveTransformer != null) {
				// The transformer works in the content's own coordinates: x 0 is its left edge.
				canvas.save();
				// The first translate lets the transformer work with x 0 at the content's edge.
				// The second moves back because super.drawChild places the child at its own left
				// and translation.
				canvas.translate(openPixels, 0);
				mAboveTransformer.transformCanvas(canvas, getPercentOpen(), openPixels);
				canvas.translate(-openPixels, 0);
				boolean result = super.drawChild(canvas, child, drawingTime);
				// Restore undoes whatever the transformer changed, so it cannot affect later
				// drawing.
				canvas.restore();
				return result;
			}
			return super.drawChild(canvas, child, drawingTime);
		}
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == mViewBehind && mFadeEnabled) {
			// Example: at percentOpen 0.5 this is (int) (0.33 * 255 * 0.5) = 42; fully open it is
			// 0 and nothing is drawn.
			int alpha = (int) (mFadeDegree * 255 * (1 - getPercentOpen()));
			if (alpha > 0) {
				// Shifting the alpha into the top byte gives black with that alpha.
				mFadePaint.setColor(alpha << 24);
				// Only the part of the menu left of the content is darkened.
				canvas.drawRect(0, 0, getOpenPixels(), getHeight(), mFadePaint);
			}
		}
		return result;
	}

	/**
	 * Takes over a sideways drag (one that can open or close the menu) and, while the menu shows,
	 * any touch on the content.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// These are set here as well as in onTouchEvent because a child may own the gesture,
			// and then onTouchEvent sees none of its events.
			mDownOpenPixels = getOpenPixels();
			mIsBeingDragged = false;
			mIsUnableToDrag = !canStartDrag(mDownX);
			if (mMenuShowing && mDownX >= getOpenPixels()) {
				// A touch on the content while the menu shows is taken at once, so the content's
				// views get nothing; onTouchEvent closes the menu on the up.
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsUnableToDrag && !mIsBeingDragged) {
				checkStartDrag(ev);
			}
			break;
		}
		// Returning true on a move takes the rest of the gesture from the child, which gets
		// ACTION_CANCEL.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker is null on the first event and after each endDrag.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOpenPixels = getOpenPixels();
			mIsBeingDragged = false;
			mIsUnableToDrag = !canStartDrag(mDownX);
			// Keeps the gesture only if a drag may start here or the touch lands on the shown
			// content; returning false lets the other events go elsewhere.
			return !mIsUnableToDrag || (mMenuShowing && mDownX >= getOpenPixels());
		case MotionEvent.ACTION_MOVE:
			if (!mIsUnableToDrag && !mIsBeingDragged) {
				checkStartDrag(ev);
			}
			if (mIsBeingDragged && mViewAbove != null) {
				// Example: starting from 0 with the finger 250 pixels further right gives 250; the
				// clamp keeps the target between 0 and the behind width.
				float target = Math.max(0, Math.min(getBehindWidth(), mDownOpenPixels + ev.getX() - mDownX));
				mViewAbove.animate().cancel();
				// The translation is measured from the layout left. Closed (left 0) it equals the
				// target; open at 600 with a target of 450 it is -150.
				mViewAbove.setTranslationX(target - mViewAbove.getLeft());
				updateBehind();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				// A unit of 1000 gives pixels per second, the same unit as mMinFlingVelocity.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				boolean open;
				// A fast release decides by its direction alone, even when the content has moved
				// only a little.
				if (Math.abs(velocity) > mMinFlingVelocity) {
					open = velocity > 0;
				} else {
					// Integer half: with a behind width of 600, a seen 301 opens and a seen 300
					// closes.
					open = getOpenPixels() > getBehindWidth() / 2;
				}
				setMenuShowing(open, true);
			} else if (mMenuShowing && ev.getX() >= getOpenPixels()) {
				showContent();
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// The state stays the same, but the content slides back from where the drag left
				// it.
				setMenuShowing(mMenuShowing, true);
			}
			endDrag();
			break;
		}
		return true;
	}

	/** A drag may start at x: always while the menu shows, else as the touch mode allows. */
	private boolean canStartDrag(float x) {
		if (mMenuShowing) {
			return true;
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			return x <= mMarginWidth;
		default:
			return false;
		}
	}

	/**
	 * Starts a drag once the finger has moved past the touch slop more sideways than up or down,
	 * in the direction that opens a closed menu or closes an open one.
	 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			if ((dx > 0 && !mMenuShowing) || (dx < 0 && mMenuShowing)) {
				mIsBeingDragged = true;
				// Measuring from here instead of the down point keeps the content from jumping by
				// the slop distance when it starts to follow the finger.
				mDownX = ev.getX();
				mDownOpenPixels = getOpenPixels();
				// Stops parents such as scroll containers from intercepting the rest of this
				// gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			} else {
				// A sideways move in the wrong direction blocks a drag for the rest of the
				// gesture.
				mIsUnableToDrag = true;
			}
		} else if (Math.abs(dy) > mTouchSlop) {
			// A move that is mostly up or down is left to the children.
			mIsUnableToDrag = true;
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** Told when the menu becomes open (as the slide starts). */
	public interface OnOpenedListener {
		void onOpened();
	}

	/** Told when the menu becomes closed (as the slide starts). */
	public interface OnClosedListener {
		void onClosed();
	}

	/**
	 * Transforms the canvas of the content as the menu opens; percentOpen runs from 0 (closed)
	 * to 1 (open) and openPixels is how far the content has moved.
	 */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen, float openPixels);
	}
}
