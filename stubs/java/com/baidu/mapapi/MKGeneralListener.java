// Stand-in for the Baidu map SDK's MKGeneralListener: network and key-permission errors of the map
// engine, as MainApplication.MyGeneralListener handles them.
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
