/*
 * Overrides only isFocused; everything else, including how the marquee is set up, comes from
 * TextView and the layout attributes.
 */
package com.zenbefen.android.main.web;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一直滚动的标题：跑马灯只在获得焦点时滚动，这里始终报告已获得焦点。
 */
public class MarqueeForeverTextView extends TextView {

	public MarqueeForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
