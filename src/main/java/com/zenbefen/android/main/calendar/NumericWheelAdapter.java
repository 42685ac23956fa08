/*
 * Maps wheel positions to numbers by adding the position to minValue, so the wheel needs no stored
 * list of strings. An optional String.format pattern controls how each number looks.
 */
package com.zenbefen.android.main.calendar;

/**
 * Wheel adapter for the whole numbers from minValue to maxValue, both included. Item 0 is
 * minValue; with a format such as "%02d" the value 5 reads "05".
 */
public class NumericWheelAdapter implements WheelAdapter {
	
	private int minValue;
	private int maxValue;
	private String format;
	
	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public String getItem(int index) {
		int value = minValue + index;
		return format != null ? String.format(format, value) : Integer.toString(value);
	}

	@Override
	public int getItemsCount() {
		// Both ends are counted: (0, 23) gives 24 items and (1, 12) gives 12.
		return maxValue - minValue + 1;
	}
	
	@Override
	public int getMaximumLength() {
		// Only the first and last items are measured, because in a numeric range the longest text
		// sits at one of its ends. For (0, 59, "%02d") both ends are two characters long.
		return Math.max(getItem(0).length(), getItem(getItemsCount() - 1).length());
	}
}
