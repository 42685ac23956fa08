/*
 * Builds the matrix for each frame with a Camera. The view is pushed away from the viewer, rotated
 * about the Y axis, then shifted so the turn happens around the given centre point. The camera is
 * created in initialize, so the animation must be started on a view before applyTransformation
 * runs.
 */
package com.zenbefen.android.main.component;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a view half a turn around its vertical axis through (centerX, centerY). Past the
 * midpoint the view is drawn turned back by half a turn, so the face shown after the flip reads
 * the right way round; the listener is told every interpolated time so it can swap faces then.
 */
public class RotateAnimation extends Animation {
	/** 翻转时长 */
	private static final long DURATION = 800L;
	/** 翻转到一半（侧面对着屏幕）时离开屏幕的最大深度 */
	private static final float DEPTH_Z = 310.0f;

	private final float centerX;
	private final float centerY;
	/** true：角度从 0 增到 180；false：从 0 减到 -180 */
	private final boolean isIncrease;
	private Camera camera;
	private InterpolatedTimeListener listener;

	public RotateAnimation(float centerX, float centerY, boolean isIncrease) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.isIncrease = isIncrease;
		setDuration(DURATION);
	}

	public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Called first on every frame, so the listener must be set before the animation starts.
		listener.interpolatedTime(interpolatedTime);
		float toDegree = isIncrease ? 180.0f : -180.0f;
		// Example: at time 0.25 the view is at 45 degrees. At 0.75 it is 135 minus 180, which is
		// -45 degrees, so the second face turns in from the other side.
		float degree = toDegree * interpolatedTime;
		if (interpolatedTime > 0.5f) {
			// 后半程显示的是另一面：减去半圈，从 ±90 度转回 0 度
			degree -= toDegree;
		}
		// Depth grows from 0 at the start to DEPTH_Z at the halfway point and falls back to 0 at
		// the end, so the view is farthest away while edge-on. At time 0.25 the depth is 77.5.
		float depth = (0.5f - Math.abs(interpolatedTime - 0.5f)) * DEPTH_Z;
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.translate(0.0f, 0.0f, depth);
		camera.rotateY(degree);
		camera.getMatrix(matrix);
		camera.restore();
		// preTranslate moves the centre point to the origin before the camera transform, and
		// postTranslate moves it back afterwards, so the rotation pivots on (centerX, centerY).
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	/**
	 * Told the interpolated time (0 to 1) of every frame of the flip.
	 */
	public interface InterpolatedTimeListener {
		void interpolatedTime(float interpolatedTime);
	}
}
