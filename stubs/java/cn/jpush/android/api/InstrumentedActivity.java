// Stand-in for the JPush SDK's InstrumentedActivity, the base of WelcomeActivity: a plain Activity
// (WelcomeActivity uses nothing beyond android.app.Activity).
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
