/*
 * Draws a vertical picker of adapter items around a fixed centre band and turns touch into item
 * changes. Gestures feed doScroll, which adds pixels to scrollingOffset and moves currentItem one
 * step for each whole item height passed. A fling drives a Scroller, and scrollRunnable replays
 * its positions frame by frame into the same doScroll. When a drag ends or a fling stops between
 * items, justify animates the remaining offset back to a whole item through that same runnable.
 * isScrollingPerformed stays true while moving, and finishScrolling clears it and redraws.
 */
package com.zenbefen.android.main.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：当前项显示在中间，上下拖动或快速滑动换项，松手后对齐到最近的一项。
 * 当前项改变时通知 OnWheelChangedListener。
 */
public class WheelView extends View {
	/** 滚动、对齐动画的时长 */
	private static final int SCROLLING_DURATION = 400;
	/** 同时显示的项数，当前项在正中 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int VALUE_TEXT_COLOR = 0xF0000000;
	private static final int ITEMS_TEXT_COLOR = 0xFF666666;
	/** 中间选中项的底色与上下分隔线 */
	private static final int CENTER_COLOR = 0x11000000;
	private static final int CENTER_LINE_COLOR = 0xFFCECECE;

	/** 文字大小（像素）。调用方在显示前按屏幕密度设置，默认 15dp。 */
	public int TEXT_SIZE;

	/**
	 * Must be set before the view is measured or drawn; onMeasure, onDraw and the scroll code all
	 * call it without a null check.
	 */
	private WheelAdapter adapter;
	/**
	 * Index into the adapter. doScroll keeps it within 0 to count - 1, but setCurrentItem accepts
	 * any index it is given.
	 */
	private int currentItem = 0;
	private String label;
	private boolean isCyclic = false;

	private Paint itemsPaint;
	private Paint valuePaint;
	private Paint centerPaint;

	/** 当前项相对正中的偏移（像素），向下为正 */
	private int scrollingOffset;
	private boolean isScrollingPerformed;
	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * Last Scroller Y read by scrollRunnable. It is reset to 0 whenever a fling or justify starts
	 * a new Scroller run from y 0, so each frame yields only the change since the previous frame.
	 */
	private int lastScrollY;

	/**
	 * Told of every change of currentItem, whether it comes from dragging or from code calling
	 * setCurrentItem.
	 */
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Default size until a caller overrides TEXT_SIZE. At density 2.0 this is 30 pixels, which
		// makes each item 60 pixels high.
		TEXT_SIZE = (int) (15 * getResources().getDisplayMetrics().density);
		gestureDetector = new GestureDetector(context, gestureListener);
		// Long-press is turned off so that a finger held still before dragging still produces
		// onScroll events.
		gestureDetector.setIsLongpressEnabled(false);
		scroller = new Scroller(context);
		itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setColor(ITEMS_TEXT_COLOR);
		valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setColor(VALUE_TEXT_COLOR);
		valuePaint.setFakeBoldText(true);
		centerPaint = new Paint();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/**
	 * Label drawn to the right of the current value, e.g. "时".
	 */
	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Selects the item at index without animation.
	 */
	public void setCurrentItem(int index) {
		// The offset is cleared first, so a call made during a drag snaps the items to whole
		// positions. doScroll saves the offset and restores it around its own call.
		scrollingOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			// Listeners run synchronously inside this call and may change this wheel or other
			// wheels, as CalendarTime's date listener does with the day wheel.
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemHeight() {
		// An item is two text sizes tall. With five visible items, the view asks for 10 ×
		// TEXT_SIZE plus padding.
		return TEXT_SIZE * 2;
	}

	private int getValueWidth() {
		// The width is that of a row of '0' characters as long as the longest item, so every value
		// fits whatever digits it has.
		int length = adapter.getMaximumLength();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append('0');
		}
		valuePaint.setTextSize(TEXT_SIZE);
		return (int) Math.ceil(valuePaint.measureText(sb.toString()));
	}

	private int getLabelWidth() {
		if (label == null || label.length() == 0) {
			return 0;
		}
		valuePaint.setTextSize(TEXT_SIZE);
		// The label's width plus a gap of one third of the text size, the same gap onDraw leaves
		// before the label.
		return (int) Math.ceil(valuePaint.measureText(label)) + TEXT_SIZE / 3;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Leaves room for the value, the label and one TEXT_SIZE of margin on each side.
		// resolveSize lets an exact or at-most parent size override this.
		int width = getValueWidth() + getLabelWidth() + TEXT_SIZE * 2 + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		itemsPaint.setTextSize(TEXT_SIZE);
		valuePaint.setTextSize(TEXT_SIZE);
		int itemHeight = getItemHeight();
		int centerY = getHeight() / 2;
		int valueWidth = getValueWidth();
		// The block made of value and label is centred horizontally. Values are right-aligned at
		// right, so numbers of different lengths line up at their last digit.
		int left = (getWidth() - valueWidth - getLabelWidth()) / 2;
		int right = left + valueWidth;

		// 中间选中框
		int top = centerY - itemHeight / 2;
		int bottom = centerY + itemHeight / 2;
		centerPaint.setColor(CENTER_COLOR);
		canvas.drawRect(0, top, getWidth(), bottom, centerPaint);
		centerPaint.setColor(CENTER_LINE_COLOR);
		canvas.drawLine(0, top, getWidth(), top, centerPaint);
		canvas.drawLine(0, bottom, getWidth(), bottom, centerPaint);

		// 文字基线：使文字在所在项内竖直居中
		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		// ascent is negative and descent positive, so this is the offset from an item's centre
		// line to the baseline that centres the glyphs vertically.
		float baseline = -(fm.ascent + fm.descent) / 2;
		int count = adapter.getItemsCount();
		// Draws one extra item above and below the visible five, so items sliding in during a
		// scroll are already drawn. With five visible items, half is 3 and seven rows are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		itemsPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				// The double modulo keeps a negative index in range: with 12 items, -1 becomes 11
				// and 12 becomes 0.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = adapter.getItem(index);
			float y = centerY + i * itemHeight + scrollingOffset + baseline;
			// Only the centre item at rest gets the bold value paint. During a scroll every row,
			// the centre one included, uses the grey paint.
			canvas.drawText(text, right, y, (i == 0 && !isScrollingPerformed) ? valuePaint : itemsPaint);
		}

		if (label != null && label.length() > 0) {
			valuePaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, right + TEXT_SIZE / 3, centerY + baseline, valuePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Stops the parent from intercepting the move events that follow, so a vertical drag
			// inside a scrolling container stays with the wheel.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// 松手且不是快速滑动时，直接对齐
		if (!gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}
		// Always consumes the event, so the later moves and the final up still arrive here.
		return true;
	}

	private SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch during a fling or justify halts the Scroller and any pending frame, so the
			// finger takes over at the current offset.
			if (isScrollingPerformed) {
				scroller.forceFinished(true);
				removeCallbacks(scrollRunnable);
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			// distanceY is the previous position minus the current one, so it is negated. Dragging
			// the finger down then gives a positive delta and moves the items down.
			doScroll((int) -distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			scroller.forceFinished(true);
			// The fling starts at y 0 with the finger's velocity, and its limits are half the int
			// range on each side, so in practice only friction ends it. scrollRunnable turns its
			// positions into deltas.
			scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			removeCallbacks(scrollRunnable);
			postOnAnimation(scrollRunnable);
			return true;
		}
	};

	/**
	 * Moves the items by delta pixels (down for positive), stepping the current item each time
	 * the offset passes a whole item. A non-cyclic wheel stops at its first and last item.
	 */
	private void doScroll(int delta) {
		int itemHeight = getItemHeight();
		int count = adapter.getItemsCount();
		scrollingOffset += delta;
		// Integer division truncates toward zero, so steps counts only the whole items passed.
		// With itemHeight 60, an offset of 130 gives 2 steps and leaves 10; an offset of -70 gives
		// -1 step and leaves -10.
		int steps = scrollingOffset / itemHeight;
		int pos = currentItem - steps;
		if (isCyclic) {
			pos = ((pos % count) + count) % count;
		} else if (pos < 0) {
			// At either end the step count is cut to the items actually there, so the offset left
			// over past the end is what the clamp below limits.
			steps = currentItem;
			pos = 0;
		} else if (pos >= count) {
			steps = currentItem - count + 1;
			pos = count - 1;
		}
		// setCurrentItem clears scrollingOffset, so the offset is saved here and then restored
		// minus the whole items moved.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos);
		} else {
			invalidate();
		}
		scrollingOffset = offset - steps * itemHeight;
		if (!isCyclic) {
			// 两端最多拉出一项的高度，松手后弹回
			scrollingOffset = Math.max(-itemHeight, Math.min(itemHeight, scrollingOffset));
		}
	}

	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			// computeScrollOffset advances the Scroller to the current time; the runnable then
			// applies only the change since the last frame.
			scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// Reposts itself every frame until the Scroller finishes. A fling that stops between
			// items hands over to justify, which restarts this same runnable. Only a zero offset
			// ends the scroll.
			if (!scroller.isFinished()) {
				postOnAnimation(this);
			} else if (scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	/**
	 * Scrolls the offset back to a whole item: to the current one when less than half an item
	 * away, otherwise on to the neighbour.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		int offset = scrollingOffset;
		int delta = -offset;
		// Example with itemHeight 60: an offset of 20 scrolls back by -20 to the current item. An
		// offset of 40 scrolls on by 20 to a full item, where doScroll steps to the previous
		// index.
		if (offset > itemHeight / 2) {
			delta = itemHeight - offset;
		} else if (offset < -itemHeight / 2) {
			delta = -itemHeight - offset;
		}
		// On a non-cyclic wheel, an offset pulled past the first or last item always springs back
		// to zero.
		if (!isCyclic && ((currentItem == 0 && offset > 0)
				|| (currentItem == adapter.getItemsCount() - 1 && offset < 0))) {
			delta = -offset;
		}
		if (delta == 0) {
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		scroller.forceFinished(true);
		// Runs from y 0 to delta over SCROLLING_DURATION. lastScrollY was reset above, so the
		// first frame's delta is measured from 0.
		scroller.startScroll(0, 0, 0, delta, SCROLLING_DURATION);
		removeCallbacks(scrollRunnable);
		postOnAnimation(scrollRunnable);
	}

	private void startScrolling() {
		isScrollingPerformed = true;
	}

	private void finishScrolling() {
		isScrollingPerformed = false;
		invalidate();
	}
}
