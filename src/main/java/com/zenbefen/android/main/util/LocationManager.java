/*
 * Wraps Baidu's LocationClient so a screen receives fixes through LocationCallBack as a GeoPoint
 * plus an address and a city. The constructor registers the listener, sets the options and starts
 * the client. setmLocationCallBack must therefore be called right after construction, before the
 * first fix arrives. stopLocationService ends the updates.
 */
package com.zenbefen.android.main.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * 定位: starts the Baidu location client as soon as it is made and hands each fix to the
 * callback until stopLocationService is called.
 */
public class LocationManager {
	private LocationClient mLocationClient;
	private LocationCallBack mLocationCallBack;

	public LocationManager(Context context) {
		// The application context is passed so the client does not hold on to the activity that
		// created this object.
		mLocationClient = new LocationClient(context.getApplicationContext());
		mLocationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// 经纬度以百万分之一度传递, 31.230416 -> 31230416
				GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
				// Each fix calls the current callback directly on the listener's callback, so a
				// callback replaced later receives the following fixes.
				mLocationCallBack.getLocationInfo(point, location.getAddrStr(), location.getCity());
			}

			// POI results are not used; only onReceiveLocation reports anything.
			@Override
			public void onReceivePoi(BDLocation location) {
			}
		});
		// 百度经纬度坐标, 带地址(城市)
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	public void setmLocationCallBack(LocationCallBack locationCallBack) {
		this.mLocationCallBack = locationCallBack;
	}

	public void stopLocationService() {
		// This class has no way to restart after stop, so a new LocationManager is needed to get
		// fixes again.
		mLocationClient.stop();
	}

	public interface LocationCallBack {
		public void locationFailure();

		public void getLocationInfo(GeoPoint point, String address, String cityName);
	}
}
