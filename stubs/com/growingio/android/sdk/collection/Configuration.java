// Stand-in for GrowingIO's Configuration (com.growingio.android:vds-android-agent, not served by any
// registry): the tracking settings, taken and not used.
package com.growingio.android.sdk.collection;

public class Configuration {

    public Configuration useID() {
        return this;
    }

    public Configuration trackAllFragments() {
        return this;
    }

    public Configuration setChannel(String channel) {
        return this;
    }

}
