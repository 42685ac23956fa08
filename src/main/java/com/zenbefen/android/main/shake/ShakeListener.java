/*
 * Turns accelerometer readings into shake events. A reading that arrives at least
 * UPDATE_INTERVAL_TIME after the last accepted one is compared with that earlier reading, and a
 * large enough change per millisecond calls OnShakeListener.onShake. The last values and time are
 * kept between readings. The first reading is therefore compared against zeros over an interval
 * counted from time 0, which makes its speed tiny.
 */
package com.zenbefen.android.main.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：监听加速度传感器，摇动足够快时通知 OnShakeListener。start() 开始监听，stop() 停止。
 */
public class ShakeListener implements SensorEventListener {
	/** 速度阈值，达到即视为一次摇动 */
	private static final int SPEED_THRESHOLD = 3000;
	/** 两次检测的最小时间间隔（毫秒） */
	private static final int UPDATE_INTERVAL_TIME = 70;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// SENSOR_DELAY_GAME delivers readings faster than the 70 ms check, so many of them are
		// skipped. stop() releases the sensor again.
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// 加速度变化量除以时间间隔，放大 10000 倍后与阈值比较
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD) {
			// setOnShakeListener must have been called before start(), because this call is made
			// without a null check.
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		public void onShake();
	}
}
