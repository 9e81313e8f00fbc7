// Stand-in for Umeng social's UMAuthListener (com.umeng.socialize, not served by any registry).
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {

    void onComplete(SHARE_MEDIA media, int action, Map<String, String> data);

    void onError(SHARE_MEDIA media, int action, Throwable t);

    void onCancel(SHARE_MEDIA media, int action);

}
