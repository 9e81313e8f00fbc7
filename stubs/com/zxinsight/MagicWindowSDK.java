// Stand-in for MagicWindow's MagicWindowSDK (com.zxinsight, not served by any registry): init keeps
// the context for the one MLink, which getMLink returns.
package com.zxinsight;

public class MagicWindowSDK {

    public static void initSDK(MWConfiguration config) {
        MLink.getInstance(config.getContext());
    }

    public static MLink getMLink() {
        return MLink.getInstance(null);
    }

}
