// Stand-in for GrowingIO's VdsAgent (com.growingio.android:vds-android-agent, not served by any
// registry). Each call does what it wraps; no analytics are recorded.
package com.growingio.android.sdk.agent;

import android.widget.Toast;

public class VdsAgent {

    public static void showToast(Toast toast) {
        toast.show();
    }

}
