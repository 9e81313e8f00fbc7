// Stand-in for MagicWindow's Session (com.zxinsight, not served by any registry): no sessions are
// tracked.
package com.zxinsight;

import android.app.Application;

public class Session {

    public static void setAutoSession(Application application) {
    }

}
