// Stand-in for the Baidu location SDK's LocationClient: locates the device and reports to its
// listeners. There is no location server: start() reports, once and on the main thread, the newest
// last known location the device's android.location.LocationManager holds (no city or address);
// when it holds none, nothing is reported.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context mContext;
	private List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		mStarted = true;
		final Location last = lastKnownLocation();
		if (last == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				// Latitude and longitude are the device's own WGS84 values, not converted to the
				// coordinate type set on the option as the SDK's fixes are.
				BDLocation location = new BDLocation(last.getLatitude(), last.getLongitude(), null, null);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException e) {
				// Without the location permission the device gives no fix.
			}
		}
		return newest;
	}
}
