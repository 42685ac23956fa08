// Stand-in for the PagedDragDropGrid library's PagedDragDropGrid: a small paged grid. It lays out
// each page of its adapter side by side, one grid-width apart, the items of a page in rows and
// columns (as many columns as cells fit across when the adapter gives -1). An item's long click
// (onLongClick) picks it up; it then follows the finger, and dropped onto another item of the same
// page the two are swapped through the adapter and the grid is laid out again.
package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.IdentityHashMap;
import java.util.Map;

public class PagedDragDropGrid extends ViewGroup implements View.OnLongClickListener {

	private PagedDragDropGridAdapter mAdapter;

	/**
	 * Page and index in page of each child.
	 */
	private Map<View, int[]> mPositions = new IdentityHashMap<View, int[]>();

	private int mColumnCount;
	private int mCellWidth;
	private int mCellHeight;

	private View mDraggedView;
	private float mTouchX;
	private float mTouchY;
	private float mDragStartX;
	private float mDragStartY;

	public PagedDragDropGrid(Context context) {
		super(context);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		mAdapter = adapter;
		notifyDataSetChanged();
	}

	/**
	 * Reads the pages and items of the adapter again.
	 */
	public void notifyDataSetChanged() {
		mDraggedView = null;
		removeAllViews();
		mPositions.clear();
		for (int page = 0; page < mAdapter.pageCount(); page++) {
			for (int index = 0; index < mAdapter.itemCountInPage(page); index++) {
				View view = mAdapter.view(page, index);
				addView(view);
				mPositions.put(view, new int[] { page, index });
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mCellWidth = 0;
		mCellHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			mCellWidth = Math.max(mCellWidth, child.getMeasuredWidth());
			mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int columns = mAdapter.columnCount();
		if (columns <= 0) {
			columns = widthMode == MeasureSpec.UNSPECIFIED ? Math.max(1, maxItemsInPage())
					: Math.max(1, width / Math.max(1, mCellWidth));
		}
		mColumnCount = columns;
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			width = columns * mCellWidth;
		}

		int rows = mAdapter.rowCount();
		if (rows <= 0) {
			rows = (maxItemsInPage() + columns - 1) / columns;
		}
		int height = rows * mCellHeight;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	private int maxItemsInPage() {
		int max = 0;
		for (int page = 0; page < mAdapter.pageCount(); page++) {
			max = Math.max(max, mAdapter.itemCountInPage(page));
		}
		return max;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = r - l;
		int columnWidth = pageWidth / Math.max(1, mColumnCount);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int page = mPositions.get(child)[0];
			int index = mPositions.get(child)[1];
			int column = index % mColumnCount;
			int row = index / mColumnCount;
			int left = page * pageWidth + column * columnWidth + (columnWidth - child.getMeasuredWidth()) / 2;
			int top = row * mCellHeight;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	/**
	 * Picks up the long-clicked item; it is dragged until the finger is lifted.
	 */
	@Override
	public boolean onLongClick(View v) {
		mDraggedView = v;
		mDragStartX = mTouchX;
		mDragStartY = mTouchY;
		v.bringToFront();
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mTouchX = ev.getX();
		mTouchY = ev.getY();
		if (mDraggedView == null) {
			return false;
		}
		// The event that starts the interception is not passed on to onTouchEvent.
		drag(ev);
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTouchX = event.getX();
		mTouchY = event.getY();
		if (mDraggedView == null) {
			return false;
		}
		drag(event);
		return true;
	}

	private void drag(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mDraggedView.setTranslationX(mTouchX - mDragStartX);
			mDraggedView.setTranslationY(mTouchY - mDragStartY);
			break;
		case MotionEvent.ACTION_UP:
			drop((int) mTouchX + getScrollX(), (int) mTouchY + getScrollY());
			break;
		case MotionEvent.ACTION_CANCEL:
			mDraggedView.setTranslationX(0);
			mDraggedView.setTranslationY(0);
			mDraggedView = null;
			break;
		}
	}

	/**
	 * Swaps the dragged item with the item of the same page under (x, y), if any.
	 */
	private void drop(int x, int y) {
		View dragged = mDraggedView;
		mDraggedView = null;
		dragged.setTranslationX(0);
		dragged.setTranslationY(0);
		int[] from = mPositions.get(dragged);
		Rect rect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == dragged) {
				continue;
			}
			child.getHitRect(rect);
			int[] to = mPositions.get(child);
			if (rect.contains(x, y) && to[0] == from[0]) {
				mAdapter.swapItems(from[0], from[1], to[1]);
				mAdapter.viewIsDraged();
				notifyDataSetChanged();
				return;
			}
		}
	}
}
