package com.zenbefen.android.main.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片，圆角的横向、纵向半径各 5dp。
 */
public class RoundAngleImageView extends ImageView {
	private final float roundWidth;
	private final float roundHeight;
	private Path clipPath = new Path();
	private RectF rect = new RectF();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		roundWidth = 5 * density;
		roundHeight = 5 * density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 图片与背景都只画在圆角矩形之内，四个角留空
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
