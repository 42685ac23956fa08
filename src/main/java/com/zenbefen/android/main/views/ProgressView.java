package com.zenbefen.android.main.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.zenbefen.android.main.constants.Variable;

/**
 * 环形进度条
 */
@SuppressLint("DrawAllocation")
public class ProgressView extends View {
	private int curProgress = 0;
	private int maxProgress = 100;
	private Paint paint;
	private Paint paint2;
	private Paint paint3;
	private float density;

	public ProgressView(Context context) {
		super(context);
		initView();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		density = dm.density;

		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * density);

		paint2 = new Paint();
		paint2.setColor(0xFF353535);
		paint2.setAntiAlias(true);
		paint2.setStyle(Paint.Style.STROKE);
		paint2.setStrokeWidth(3 * density);

		paint3 = new Paint();
		paint3.setAntiAlias(true);
		paint3.setColor(Color.WHITE);
		paint3.setTextSize(10 * Variable.DESITY);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws a grey full ring, then a white arc for the current share, then the percentage in
		// the middle.
		super.onDraw(canvas);

		// Insetting the padded area by half the 3dp stroke keeps the whole stroke inside it.
		canvas.drawArc(
				new RectF(getPaddingLeft() + paint.getStrokeWidth() / 2,
						getPaddingTop() + paint.getStrokeWidth() / 2,
						getWidth() - getPaddingRight() - paint.getStrokeWidth()
								/ 2, getHeight() - getPaddingBottom()
								- paint.getStrokeWidth() / 2), -90, 360, false,
				paint2);
		// maxProgress stays above zero, so this never divides by zero. The arc starts at -90, the
		// top: 25 of 100 sweeps 90 degrees clockwise.
		float rate = curProgress / (float) maxProgress;
		float sweep = rate * 360f;
		canvas.drawArc(
				new RectF(getPaddingLeft() + paint.getStrokeWidth() / 2,
						getPaddingTop() + paint.getStrokeWidth() / 2,
						getWidth() - getPaddingRight() - paint.getStrokeWidth()
								/ 2, getHeight() - getPaddingBottom()
								- paint.getStrokeWidth() / 2), -90, sweep,
				false, paint);

		// Shifts left 5dp per digit to roughly centre the text, e.g. "100%" moves 15dp left of
		// centre.
		canvas.drawText(
				curProgress + "%",
				(getWidth() + getPaddingLeft() - getPaddingRight()) / 2 - 5 * density
						* String.valueOf(curProgress).length(), (getHeight() + getPaddingTop()
						- getPaddingBottom()) / 2 + density * 2, paint3);
	}

	/**
	 * Clamped to 0..maxProgress; a later setMax does not re-clamp the current value.
	 */
	public synchronized void setProgress(int progress) {
		this.curProgress = progress;
		if (this.curProgress < 0) {
			this.curProgress = 0;
		}
		if (this.curProgress > this.maxProgress) {
			this.curProgress = this.maxProgress;
		}
		invalidate();
	}

	public synchronized int getProgress() {
		return this.curProgress;
	}

	public synchronized void setMax(int max) {
		// Zero or negative values are ignored and the previous max is kept.
		if (max > 0) {
			this.maxProgress = max;
		}
	}

	public synchronized int getMax() {
		return this.maxProgress;
	}
}
