/*
 * Receives push broadcasts and routes them by action. A custom message goes straight to
 * NotificationServer.handlePushMessage. A tap on a notification, through either the push library's
 * opened action or the app's own OPEN action, opens the article whose id
 * NotificationServer.getArticleId reads from the extras. Every other action is ignored.
 */
package com.veltadex.android.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.veltadex.android.server.NotificationServer;
import com.veltadex.android.ui.activity.ArticleDetailActivity;

public class JPushReceiver extends BroadcastReceiver {

    /***********************************************
     * Override
     ***********************************************/

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
            // The extras are passed on exactly as received, which may be null.
            NotificationServer.handlePushMessage(context, extras);

        } else if ("com.veltadex.android.notification.OPEN".equals(action) ||
                   JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {

            // Without extras there is no article id to read, so the tap is dropped.
            if (extras != null) {
                int id = NotificationServer.getArticleId(extras);
                // An id of zero or below counts as no article, and then nothing is opened or
                // reported.
                if (id > 0) {
                    String msgId = extras.getString(JPushInterface.EXTRA_MSG_ID);

                    Intent jumpIntent = ArticleDetailActivity.createIntentForId(context, id);
                    // A receiver's context is not an Activity, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from such a context. setFlags
                    // replaces any flags the intent already carried rather than adding to them.
                    jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(jumpIntent);

                    // The open is reported only after the article has been launched. msgId is null
                    // when the broadcast carried no message id extra, as can happen with the app's
                    // own OPEN action.
                    JPushInterface.reportNotificationOpened(context, msgId);
                }
            }
        }
    }
}
