// Stand-in for the Umeng SDK's common Log: the switch for the library's own logging, which
// WelcomeActivity sets from the app's debug flag.
package com.umeng.common;

public class Log {

	public static boolean LOG = false;
}
