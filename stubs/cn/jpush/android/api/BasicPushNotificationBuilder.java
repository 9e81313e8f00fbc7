// Stand-in for JPush's BasicPushNotificationBuilder (cn.jiguang.sdk:jpush, not served by any
// registry): the icon of the notifications JPush itself would post.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int statusBarDrawable;

    public BasicPushNotificationBuilder(Context context) {
    }

}
