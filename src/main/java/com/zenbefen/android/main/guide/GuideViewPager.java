/*
 * Draws one background bitmap beneath all pages by painting it in dispatchDraw before the
 * children, so every page appears on top of it. setBackGroud stores the bitmap and invalidates;
 * passing null removes the background.
 */
package com.zenbefen.android.main.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 引导页的 ViewPager，可在各页之下画一张背景图。背景图铺满可见区域，不随翻页移动。
 */
public class GuideViewPager extends ViewPager {
	private Bitmap mBackGround;
	private Rect mDst = new Rect();

	public GuideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBackGroud(Bitmap backGround) {
		this.mBackGround = backGround;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mBackGround != null) {
			// 页面随 scrollX 滚动，背景按当前滚动位置画在可见区域
			mDst.set(getScrollX(), 0, getScrollX() + getWidth(), getHeight());
			// A null source rectangle scales the whole bitmap into mDst, stretching it to the
			// pager's width and height.
			canvas.drawBitmap(mBackGround, null, mDst, null);
		}
		super.dispatchDraw(canvas);
	}
}
