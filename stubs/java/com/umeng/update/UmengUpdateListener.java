// Stand-in for the Umeng update SDK's UmengUpdateListener: receives the result of an update check
// (status, and the update found, null when there is none).
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
