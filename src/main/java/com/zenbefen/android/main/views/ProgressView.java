/*
 * Draws a circular progress indicator. A full dark ring is drawn first, then a white arc from
 * twelve o'clock clockwise sized by curProgress/maxProgress, then the value with a percent sign
 * near the centre. initView builds the three paints once with 3dp strokes. setProgress clamps the
 * value into 0..maxProgress and calls invalidate so onDraw runs again. The setters and getters are
 * synchronized on the view.
 */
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
	/**
	 * Kept within 0..maxProgress by setProgress.
	 */
	private int curProgress = 0;
	private int maxProgress = 100;
	private Paint progressPaint;
	private Paint ringPaint;
	private Paint textPaint;
	/**
	 * Pixels per dp from the view's display metrics; used for stroke widths and text offsets. Text
	 * size uses Variable.DESITY instead.
	 */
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

		progressPaint = new Paint();
		progressPaint.setColor(Color.WHITE);
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(3 * density);

		ringPaint = new Paint();
		// Opaque dark grey track that shows wherever the white progress arc has not reached.
		ringPaint.setColor(0xFF353535);
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * density);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(10 * Variable.DESITY);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Insetting the padded area by half the 3dp stroke keeps the whole stroke inside it.
		canvas.drawArc(
				new RectF(getPaddingLeft() + progressPaint.getStrokeWidth() / 2,
						getPaddingTop() + progressPaint.getStrokeWidth() / 2,
						getWidth() - getPaddingRight() - progressPaint.getStrokeWidth()
								/ 2, getHeight() - getPaddingBottom()
								- progressPaint.getStrokeWidth() / 2), -90, 360, false,
				ringPaint);
		// The float cast avoids integer division. For example, 25 of 100 gives 0.25, a 90° sweep,
		// which is a quarter ring from the top.
		float rate = curProgress / (float) maxProgress;
		float sweep = rate * 360f;
		canvas.drawArc(
				new RectF(getPaddingLeft() + progressPaint.getStrokeWidth() / 2,
						getPaddingTop() + progressPaint.getStrokeWidth() / 2,
						getWidth() - getPaddingRight() - progressPaint.getStrokeWidth()
								/ 2, getHeight() - getPaddingBottom()
								- progressPaint.getStrokeWidth() / 2), -90, sweep,
				false, progressPaint);

		// drawText takes a left x and a baseline y. The x is shifted left 5dp per digit ("75"
		// moves 10dp), and the baseline sits 2dp below centre, so the label appears roughly
		// centred.
		canvas.drawText(
				curProgress + "%",
				(getWidth() + getPaddingLeft() - getPaddingRight()) / 2 - 5 * density
						* String.valueOf(curProgress).length(), (getHeight() + getPaddingTop()
						- getPaddingBottom()) / 2 + density * 2, textPaint);
	}

	public synchronized void setProgress(int progress) {
		this.curProgress = progress;
		if (this.curProgress < 0) {
			this.curProgress = 0;
		}
		// Clamps against the max in force at call time, and setMax does not re-clamp, so set the
		// max before the progress.
		if (this.curProgress > this.maxProgress) {
			this.curProgress = this.maxProgress;
		}
		invalidate();
	}

	public synchronized int getProgress() {
		return this.curProgress;
	}

	public synchronized void setMax(int max) {
		// A zero or negative max is ignored, which keeps the division in onDraw from dividing by
		// zero.
		if (max > 0) {
			this.maxProgress = max;
		}
	}

	public synchronized int getMax() {
		return this.maxProgress;
	}
}
