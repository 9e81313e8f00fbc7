/*
 * Holds one custom push permission name, grouped in nested Push.
 */
package com.veltadex.android;

public final class Permissions {

    public static final class Push {
        public static final String JPUSH_MESSAGE_PERMISSION = "com.veltadex.android.permission.JPUSH_MESSAGE";
    }

}
