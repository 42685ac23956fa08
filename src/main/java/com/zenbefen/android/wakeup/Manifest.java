/*
 * Holds permission name strings as constants, one platform-style and one scoped to this app's
 * package.
 */
package com.zenbefen.android.wakeup;

public final class Manifest {

    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE = "com.zenbefen.android.wakeup.permission.JPUSH_MESSAGE";
    }
}
