/*
 * Application subclass whose onCreate sets up the app's singletons and third-party services once
 * per process, before any activity runs. The database, configuration and network managers each get
 * the application context. Push is then set up through both Parse and JPush, and the Umeng
 * analytics online config is refreshed. Preferences are set up last.
 */
package com.veltadex.android.guokrcollection;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.a.a.b.f_2;
import com.a.a.b.g_2;
import com.veltadex.android.guokrcollection.io.db.DBManager;
import com.veltadex.android.guokrcollection.io.net.NetManager;
import com.veltadex.android.guokrcollection.ui.activity.ArticleActivity;
import com.veltadex.android.guokrcollection.util.AppConfig;
import com.veltadex.android.guokrcollection.util.Preferences;
import com.parse.Parse;
import com.parse.PushService;
import com.umeng.analytics.MobclickAgent;

public class VeltadexCollection extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DBManager.getInstance().init(getApplicationContext());
        AppConfig.getInstance().init(getApplicationContext());
        NetManager.getInstance().init(getApplicationContext());
        f_2.a().a(g_2.a(getApplicationContext()));
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        // Subscribes the device to the "everyone" Parse channel, and notifications from it open
        // ArticleActivity.
        PushService.subscribe(getApplicationContext(), "everyone", ArticleActivity.class);
        PushService.setDefaultPushCallback(this, ArticleActivity.class);
        // Debug mode is set before init, so JPush logs verbosely from its first call.
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
        MobclickAgent.updateOnlineConfig(this);
        Preferences.getInstance().init(getApplicationContext());
    }
}
