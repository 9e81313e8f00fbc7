// Stand-in for JPush's JPushInterface (cn.jiguang.sdk:jpush, not served by any registry). There is
// no push service here: an alias is taken and reported as set (response code 0).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        if (callback != null) {
            callback.gotResult(0, alias, null);
        }
    }

}
