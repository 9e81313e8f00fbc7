// Stand-in for MagicWindow's MWConfiguration (com.zxinsight, not served by any registry): the SDK's
// settings, taken and not used.
package com.zxinsight;

import android.content.Context;

public class MWConfiguration {

    private final Context context;

    public MWConfiguration(Context context) {
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    public MWConfiguration setChannel(String channel) {
        return this;
    }

    public MWConfiguration setDebugModel(boolean debug) {
        return this;
    }

    public MWConfiguration setPageTrackWithFragment(boolean track) {
        return this;
    }

    public MWConfiguration setSharePlatform(int platform) {
        return this;
    }

}
