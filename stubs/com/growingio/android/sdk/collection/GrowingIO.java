// Stand-in for GrowingIO's GrowingIO (com.growingio.android:vds-android-agent, not served by any
// registry): starting it records nothing.
package com.growingio.android.sdk.collection;

import android.app.Application;

public class GrowingIO {

    public static void startWithConfiguration(Application application, Configuration configuration) {
    }

}
