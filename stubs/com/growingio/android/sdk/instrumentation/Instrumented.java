// Stand-in for GrowingIO's @Instrumented marker (com.growingio.android:vds-android-agent, not
// served by any registry), which its build plugin puts on the listener methods it tracks.
package com.growingio.android.sdk.instrumentation;

public @interface Instrumented {
}
