// Stand-in for the Baidu map SDK's GeoPoint: a latitude and longitude in microdegrees (degrees
// times one million), as InitUtil reads them.
package com.baidu.platform.comapi.basestruct;

public class GeoPoint {

	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
