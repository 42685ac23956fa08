// Stand-in for the Umeng feedback SDK's FeedbackAgent: the feedback screen and reply sync the app
// starts. No feedback service, so there is no screen to open and nothing to sync.
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
