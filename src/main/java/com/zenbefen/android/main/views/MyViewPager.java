/*
 * ViewPager subclass with only the XML-inflation constructor; it adds no behaviour of its own.
 */
package com.zenbefen.android.main.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 大图浏览的 ViewPager（photo_detail_layout 中的 photo_pager）。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
