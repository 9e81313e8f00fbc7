/*
 * Runs app startup as the Tinker application delegate: TinkerApplication builds this object and
 * forwards onCreate to it. onCreate installs MultiDex and the hotfix manager, then sets up
 * settings, analytics, the database, sharing, push, image loading, login state and tracking SDKs,
 * and ends by loading the cached carousel. The order matters wherever one step reads another's
 * result. GrowingIO and MagicWindow read AppSettings.channel, which stays null until
 * AppSettings.init has run.
 */
package com.veltadex.android;

import thirdparty.sdk.init.core.Initializer;
import com.thirdparty.kit.SdkCallback;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.veltadex.android.core.util.CarouselCache;
import com.veltadex.android.core.util.DeviceUtil;
import com.veltadex.android.core.util.ProcessUtil;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.Analytics;
import com.veltadex.android.server.NotificationServer;
import com.veltadex.android.core.hotfix.HotfixManager;
import com.veltadex.android.core.database.DBManager;
import com.veltadex.sharelibrary.ShareBuilder;
import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.zxinsight.MWConfiguration;
import com.zxinsight.MagicWindowSDK;
import com.zxinsight.Session;

public class HandpickApplicationLike extends DefaultApplicationLike {

    public HandpickApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        ProcessUtil.applyWebViewDataSuffix(getApplication());

        MultiDex.install(getApplication());

        HotfixManager.getInstance().install(this);

        Initializer.init(getApplication(), new SdkCallback());

        DeviceUtil.initScreenSize(getApplication());

        // This must stay before GrowingIO and initMagicWindow, which read AppSettings.channel.
        AppSettings.init(getApplication());
        Analytics.getInstance().init(getApplication());

        // DBManager only stores a helper at this point. Its database getters throw
        // IllegalStateException if called before this line.
        DBManager.getInstance().init(getApplication());

        ShareBuilder.initPlatforms(getApplication());
        NotificationServer.initPush(getApplication(), false);

        // MemoryCategory.LOW makes Glide use a smaller memory cache and bitmap pool than its
        // default.
        Glide.get(getApplication()).setMemoryCategory(MemoryCategory.LOW);

        AuthManager.getInstance().restoreState();
        initMagicWindow(getApplication());

        GrowingIO.startWithConfiguration(
                getApplication(), new Configuration()
                        .useID()
                        .trackAllFragments()
                        .setChannel(AppSettings.channel)
        );

        CarouselCache.loadFromPreferences();

    }

    /**
     * Gives MagicWindow the same channel as GrowingIO, turns debug mode off and tracks pages at
     * fragment level, then starts automatic session tracking for the application.
     */
    private void initMagicWindow(Context context) {
        MWConfiguration config = new MWConfiguration(context);
        config.setChannel(AppSettings.channel)
                .setDebugModel(false) //true为开启调试模式
                .setPageTrackWithFragment(true)
                .setSharePlatform(0);// 设置分享平台
        MagicWindowSDK.initSDK(config);
        Session.setAutoSession(getApplication());
    }


}
