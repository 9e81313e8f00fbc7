// Stand-in for MagicWindow's MLinkCallback (com.zxinsight.mlink, not served by any registry).
package com.zxinsight.mlink;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

public interface MLinkCallback {

    void execute(Map linkParams, Uri uri, Context context);

}
