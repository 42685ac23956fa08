// Stand-in for the Baidu map SDK's BMapManager: the engine MainApplication starts with its key and
// a general listener, and destroys on terminate. Nothing is checked against a server, so init
// succeeds and the listener hears of no network or key problem.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public void destroy() {
	}
}
