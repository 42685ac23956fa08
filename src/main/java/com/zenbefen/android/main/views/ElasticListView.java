/*
 * A ListView subclass whose three constructors each call initWithContext, which has an empty body,
 * so scrolling and touch behave exactly as in ListView.
 */
package com.zenbefen.android.main.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.zenbefen.android.main.constants.Variable;

public class ElasticListView extends ListView {

	/**
	 * Truncated to whole pixels: a DESITY of 1.5 gives 125 × 1.5 = 187.5, stored as 187.
	 */
	private int MAX_SCROLL_OFFSET = (int) (125 * Variable.DESITY);

	public ElasticListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public ElasticListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public ElasticListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
	}
}
