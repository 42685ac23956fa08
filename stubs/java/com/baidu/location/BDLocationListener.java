// Stand-in for the Baidu location SDK's BDLocationListener: receives the fixes a LocationClient
// reports (and points of interest, which the stand-in never reports).
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
