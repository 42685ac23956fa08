// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient should locate
// (GPS on or off, coordinate type, whether to give an address).
package com.baidu.location;

public class LocationClientOption {

	private boolean mOpenGps;
	private String mCoorType;
	private String mAddrType;

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}
}
