/*
 * Image view that clips its drawing to a rounded rectangle the size of the view, rebuilding the
 * clip path on every draw so a change of size needs no extra handling.
 */
package com.zenbefen.android.main.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenbefen.android.wakeup.R;

/**
 * 圆角图片。圆角的横向、纵向半径取自 roundWidth、roundHeight 属性，默认各 5dp。
 */
public class RoundAngleImageView extends ImageView {
	private float roundWidth;
	private float roundHeight;
	private Path clipPath = new Path();
	private RectF rect = new RectF();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getDimension returns pixels, so the 5 dp default is scaled by density by hand; at
		// density 2.0 it becomes 10 px.
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundAngleImageView);
		roundWidth = a.getDimension(R.styleable.RoundAngleImageView_roundWidth, 5 * density);
		roundHeight = a.getDimension(R.styleable.RoundAngleImageView_roundHeight, 5 * density);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 图片与背景都只画在圆角矩形之内，四个角留空
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		// Saving and restoring keeps the clip from reaching later drawing on the same canvas.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
