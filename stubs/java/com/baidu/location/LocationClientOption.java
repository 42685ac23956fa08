// Stand-in for the Baidu location SDK's LocationClientOption: how a LocationClient should locate
// (GPS on or off, coordinate type, whether to give an address). The stand-in client reads none of
// them.
package com.baidu.location;

public class LocationClientOption {

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setAddrType(String addrType) {
	}
}
