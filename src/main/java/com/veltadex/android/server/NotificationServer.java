/*
 * Posts the app's local notifications (download progress, package update progress and push-driven
 * notices) and sets up the JPush library. Every posting path first passes its channel id through
 * createChannelIfNeeded, which creates the channel on Android 8.0 and later and returns the id
 * unchanged for the builder. A push bundle enters handlePushMessage. With no content type it is
 * first tried as an article notification, then as a generic notice; the splash-ad type instead
 * hands off to SplashServer. Fixed ids keep one update, one package and one notice notification at
 * a time, while article pushes get ids derived from their message id.
 */
package com.veltadex.android.server;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.receiver.JPushReceiver;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.ui.activity.MainActivity;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationServer {

    // Notification id
    public static final int NOTIFICATION_ID_UPDATE = 1;
    public static final int NOTIFICATION_ID_PACKAGE = 2;
    public static final int NOTIFICATION_ID_NOTICE = 3;

    // Notification channel id
    // Channel is used since Android 8.0
    public static final String CHANNEL_APP_UPDATE = "app-update";
    public static final String CHANNEL_APP_PUSH = "app-push";

    /**
     * Article-push ids land in the range from PUSH_ID_OFFSET up to but not including 2 *
     * PUSH_ID_OFFSET, above the fixed ids 1 to 3, so pushes never replace those notifications.
     */
    private static final int PUSH_ID_OFFSET = 10_000_000;
    /**
     * Used when a push has no message id. It sits just past the hashed range, so it never equals a
     * hashed id, but all id-less pushes share it and replace each other.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 2 * PUSH_ID_OFFSET;

    /**
     * Tag added at registration only when initPush is told it is a debug build.
     */
    public static final String TAG_PUSH_DEBUG = "push_debug";

    /**
     * Always posts under NOTIFICATION_ID_UPDATE, so repeated calls redraw one notification. The
     * bar is always determinate, unlike showPackageUpdateNotification, which switches to
     * indeterminate when progressMax is 0.
     */
    public static void showProgressNotification(Context context, int progress, int progressMax, String title) {
        String channelId = createChannelIfNeeded(context, CHANNEL_APP_UPDATE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.mipmap.ic_notification)
                .setColor(context.getResources().getColor(R.color.colorAccent_static))
                .setAutoCancel(true)
                .setProgress(progressMax, progress, false)
                .setContentTitle(title);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATE, builder.build());
    }

    /**
     * A null context is ignored rather than failing. The id is one of the NOTIFICATION_ID_*
     * constants or a value from getMessageId.
     */
    public static void cancelNotification(Context context, int id) {
        if (context != null) {
            NotificationManagerCompat.from(context).cancel(id);
        }
    }

    /**
     * Starts JPush and registers this install's tags: the app version code, the debug tag only
     * when isDebug is true, and the splash-ad type, which is also the content type that
     * handlePushMessage routes to SplashServer.
     */
    public static void initPush(Context context, boolean isDebug) {
        JPushInterface.init(context);
        JPushInterface.setDebugMode(false);
        Set<String> tagList = new HashSet<>();
        tagList.add(AppSettings.versionCode);
        if (isDebug) {
            tagList.add(TAG_PUSH_DEBUG);
        }
        tagList.add(NoticeType.SPLASH_AD_TYPE);
        // The tag registration result is not checked; the callback body is empty.
        JPushInterface.setTags(context, tagList, new TagAliasCallback() {
            @Override
            public void gotResult(int i, String s, Set<String> set) {

            }
        });
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        // Before Lollipop the launcher icon is used as the status-bar icon, matching what
        // applyNotificationStyle does for locally built notifications.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.statusBarDrawable = R.drawable.ic_launcher;
        } else {
            builder.statusBarDrawable = R.mipmap.ic_notification;
        }
        JPushInterface.setDefaultPushNotificationBuilder(builder);
    }

    /**
     * Reads the content type with a null default, so a missing key and an empty string both take
     * the first branch.
     */
    public static void handlePushMessage(Context context, Bundle bundle) {
        String type = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE, null);
        if (TextUtils.isEmpty(type)) {
            // A message with no usable article id falls through to the generic notice, which is
            // shown only when reply notifications are on.
            if (!showArticleNotification(context, bundle)){
                if (AppSettings.isReplyNotificationOn()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setAction(NotificationAction.OPEN_ACTION);
                    intent.putExtra(ExtraKeys.NOTICE_TYPE_KEY, NoticeType.NOTICE_TYPE);
                    // The request code is fixed per notice type and FLAG_UPDATE_CURRENT refreshes
                    // the extras, so every generic notice reuses one PendingIntent.
                    PendingIntent dismissIntent = PendingIntent.getActivity(context,
                            NoticeType.NOTICE_TYPE.hashCode(),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                            createChannelIfNeeded(context, CHANNEL_APP_PUSH));
                    applyNotificationStyle(context, builder);
                    // Between 22:00 and 08:59 use lights only instead of vibration.
                    Calendar calendar = Calendar.getInstance();
                    // HOUR_OF_DAY runs from 0 to 23 in the device's default time zone; at 21:59
                    // the hour is 21, so that notice vibrates.
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    boolean quietHours = hour >= 22 || hour <= 8;
                    builder.setAutoCancel(true)
                            .setDefaults(quietHours ? NotificationCompat.DEFAULT_LIGHTS : NotificationCompat.DEFAULT_VIBRATE)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(bundle.getString(JPushInterface.EXTRA_MESSAGE))
                            .setContentIntent(dismissIntent);
                    // Posting under the fixed notice id replaces any generic notice still showing.
                    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_NOTICE, builder.build());
                }
            }
        } else {
            // 处理推送的信息类型
            switch (type) {
                // Only the splash-ad type is handled; any other non-empty type is dropped without
                // a notification.
                case NoticeType.SPLASH_AD_TYPE:
                    // 开屏广告
                    DebugLog.info("NotificationServer", "update splash info");
                    // A push may start the process before any screen has set the splash server up.
                    SplashServer.getInstance().init(context);
                    SplashServer.getInstance().preloadSplash();
                    break;
            }
        }
    }

    /**
     * Returns false without posting when getArticleId gives 0 or less, which includes its -1 for
     * missing or bad extras; handlePushMessage then falls back to the generic notice.
     */
    public static boolean showArticleNotification(Context context, Bundle bundle) {
            final int articleId = getArticleId(bundle);
            if (articleId <= 0) {
                return false;
            }
            // A tap goes to JPushReceiver as a broadcast carrying a copy of every push extra plus
            // the parsed article id as an int.
            Intent intent = new Intent(context, JPushReceiver.class);
            intent.putExtras(new Bundle(bundle));
            intent.putExtra(ExtraKeys.ARTICLE_ID_KEY, articleId);
            intent.setAction(NotificationAction.OPEN_ACTION);
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);

            String channelId = createChannelIfNeeded(context, CHANNEL_APP_PUSH);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            // The same id doubles as the PendingIntent request code below, so different messages
            // keep separate intents while a resent message updates its own.
            int notificationId = getMessageId(bundle);
            applyNotificationStyle(context, builder);
            builder.setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
            return true;
    }

    /**
     * Returns -1 when the extra JSON is missing, malformed or lacks the article_id key.
     */
    public static int getArticleId(Bundle bundle) {
        int articleId = -1;
        try {
            // A missing extra defaults to an empty string, which the JSON parser rejects, so the
            // catch path returns -1.
            String extraString = bundle.getString(JPushInterface.EXTRA_EXTRA, "");
            JSONObject jsonObject = new JSONObject(extraString);
            // org.json getInt also accepts a string value that parses as a number; any other value
            // throws JSONException.
            articleId = jsonObject.getInt(ExtraKeys.ARTICLE_ID_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return articleId;
    }

    /**
     * Turns the push message id into a notification id. For example, a hashCode of -123 gives -123
     * % 10,000,000 = -123, which is shifted to 9,999,877 and then offset to 19,999,877.
     */
    private static int getMessageId(Bundle bundle) {
        String messageId = bundle.getString(JPushInterface.EXTRA_MSG_ID);
        if (TextUtils.isEmpty(messageId)) {
            return DEFAULT_NOTIFICATION_ID;
        } else {
            int id =  messageId.hashCode() % PUSH_ID_OFFSET;
            // The largest possible result is 19,999,999, well inside the int range, so adding the
            // offset cannot overflow.
            return (id < 0 ? id + PUSH_ID_OFFSET : id) + PUSH_ID_OFFSET;
        }
    }

    /**
     * Returns without posting for an empty title. Otherwise it updates the single
     * NOTIFICATION_ID_PACKAGE notification, with an indeterminate bar when progressMax is 0.
     */
    public static void showPackageUpdateNotification(Context context, String title, int progress, int progressMax) {
        if (TextUtils.isEmpty(title)){
            return;
        }
        String type = NoticeType.PACKAGE_UPDATE_TYPE;
        // A request code fixed per type means each call refreshes the same PendingIntent instead
        // of creating a new one.
        int requestCode = type.hashCode();
        String channelId = createChannelIfNeeded(context, CHANNEL_APP_UPDATE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(NotificationAction.OPEN_ACTION);
        intent.putExtra(ExtraKeys.NOTICE_TYPE_KEY, NoticeType.PACKAGE_UPDATE_TYPE);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        applyNotificationStyle(context, builder);
        builder.setContentTitle(title)
                .setContentIntent(contentIntent)
                .setProgress(progressMax, progress, progressMax == 0)
                .setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_PACKAGE, builder.build());
    }

    public static void cancelPackageUpdateNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID_PACKAGE);
    }

    /**
     * A null builder is left alone. Before Lollipop only the launcher icon is set; from Lollipop
     * on, the accent color and the notification icon are set.
     */
    private static void applyNotificationStyle(Context context, NotificationCompat.Builder builder) {
        if (builder != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher);
            } else {
                builder.setColor(context.getResources().getColor(R.color.colorAccent_static))
                        .setSmallIcon(R.mipmap.ic_notification);
            }
        }
    }


    // Create a Notification Channel in Android 8.0
    @TargetApi(26)
    @NonNull
    private static String createChannelIfNeeded(Context context, String channelId) {
        // Returns channelId unchanged on every version, so callers can pass the result straight to
        // the builder; below 8.0 nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                // An existing channel is kept as it is, so a later change to the name or
                // importance below does not reach devices that already have the channel.
                if (channel == null) {
                    channel = new NotificationChannel(channelId, getChannelName(context, channelId), getChannelImportance(channelId));
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }
        return channelId;
    }

    private static String getChannelName(Context context, String channelId) {
        String name;
        switch (channelId) {
            case CHANNEL_APP_PUSH:
                name = context.getString(R.string.notification_channel_name_app_push);
                break;
            case CHANNEL_APP_UPDATE:
            // Any id other than the push channel gets the update channel's name.
            default:
                name = context.getString(R.string.notification_channel_name_app_update);
                break;
        }
        return name;
    }

    @TargetApi(24)
    private static int getChannelImportance(String channelId) {
        int importance;
        switch (channelId) {
            case CHANNEL_APP_PUSH:
                importance = NotificationManager.IMPORTANCE_HIGH;
                break;
            case CHANNEL_APP_UPDATE:
                importance = NotificationManager.IMPORTANCE_LOW;
                break;
            default:
                importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        return importance;
    }

    /**
     * Values of the notice-type extra that this class puts into intents; SPLASH_AD_TYPE also
     * serves as a push tag and as a content type.
     */
    public interface NoticeType {
        String PACKAGE_UPDATE_TYPE = "package_update";
        String NOTICE_TYPE = "notice";
        String SPLASH_AD_TYPE = "splash_ad";
    }

    /**
     * ARTICLE_ID_KEY names both the JSON field read from the push extra and the int extra sent to
     * JPushReceiver.
     */
    public interface ExtraKeys {
        String NOTICE_TYPE_KEY = "notice_type";
        String ARTICLE_ID_KEY = "article_id";
    }

    /**
     * Action set on every content intent built here.
     */
    public interface NotificationAction {
        String OPEN_ACTION = "com.veltadex.android.notification.OPEN";
    }
}
