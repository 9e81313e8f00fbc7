/*
 * Launch screen that runs startup work alongside an optional splash image or video and then opens
 * MainActivity. onCreate merges the init tasks (database migration and restore, bind-info refresh,
 * home-feed refresh) into one subscription. onStart posts MSG_START_SPLASH, and its startSplash
 * picks a display time from the cached splash and posts MSG_SKIP_SPLASH. The flags initTasksDone
 * and tickerDone meet in skipSplash and the init subscriber, and whichever side finishes second
 * calls goToMain. setShouldJumpToDetail cancels the timer and stops navigation after a successful
 * init.
 */
package com.veltadex.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.veltadex.android.AppSettings;
import com.veltadex.android.R;
import com.veltadex.android.core.database.MigrateHelper;
import com.veltadex.android.core.net.ApiClient;
import com.veltadex.android.core.api.FlowingBoardApi;
import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.core.util.PreferenceStore;
import com.veltadex.android.model.PureChannelItem;
import com.veltadex.android.model.SplashImage;
import com.veltadex.android.server.ArticleRepository;
import com.veltadex.android.server.AuthManager;
import com.veltadex.android.server.DeepLinkRouter;
import com.veltadex.android.server.SplashServer;
import com.veltadex.android.ui.fragment.SplashFragment;
import com.veltadex.android.ui.fragment.SplashVideoFragment;
import com.zxinsight.MLink;
import com.zxinsight.MagicWindowSDK;
import com.zxinsight.mlink.MLinkCallback;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity implements SplashServer.SplashImageProvider {

    /**
     * This is the display time used when the splash reports none; SPLASH_MAX_DELAY caps it.
     */
    public static final int SPLASH_MIN_DELAY = 3000;
    public static final int SPLASH_MAX_DELAY = 10000;
    /**
     * These message codes are handled by SplashHandler.
     */
    public static final int MSG_SKIP_SPLASH = 1;
    public static final int MSG_START_SPLASH = 2;
    private static final int DEFAULT_DELAY = 2000;

    private SplashHandler mHandler;
    private List<Observable<?>> initTasks;
    /**
     * initTasksDone and tickerDone are written only on the main thread, through observeOn and the
     * handler's main looper, so the two never race.
     */
    private boolean initTasksDone = false;
    private boolean tickerDone = false;
    /**
     * How long the splash stays before MSG_SKIP_SPLASH fires. startSplash sets it, and it is 0
     * when nothing is shown.
     */
    private int delayMillis;
    private boolean shouldJumpToDetail = false;
    private Subscription initSubscription;
    private MigrateHelper dataMigrator;
    private SplashImage splashImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if launcher duplicate don't start here
        finishIfLauncherDuplicate();
        if (isFinishing()) {
            // Returning early leaves mHandler null, which is why onStart, onStop and onDestroy
            // check it.
            return;
        }

        SplashServer.getInstance().init(this);

        setContentView(R.layout.activity_splash);
        mHandler = new SplashHandler(this);
        SplashServer.getInstance().loadSplashAfterDelay(2000);

        initTasks = new ArrayList<>();
        // buildInitTasks needs the list created just above.
        buildInitTasks();

        registerMLinkCallbacks(this);
        DebugLog.info(this, "start executing init tasks. total = " + initTasks.size());
        // Navigation needs both the init tasks and the timer (tickerDone). Whichever finishes
        // second goes to main: here if the timer is already done, otherwise in
        // skipSplash. An error also sets initTasksDone, so the timer still navigates.
        initSubscription = Observable.merge(initTasks).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {

            @Override
            public void onCompleted() {
                initTasksDone = true;
                if (tickerDone) {
                    onInitTasksComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                initTasksDone = true;
                if (tickerDone) {
                    // The error path navigates even when shouldJumpToDetail is set, unlike
                    // onInitTasksComplete.
                    onInitTasksError(e);
                }
            }

            @Override
            public void onNext(Object o) {

            }
        });

        // update app mode by check pure channels contains app.
        ApiClient.getInstance().getService(FlowingBoardApi.class)
                .getPureChannelItems()
                .delaySubscription(delayMillis, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<List<PureChannelItem>>() {
                    @Override
                    public void call(List<PureChannelItem> channelItems) {
                        // Pure mode is on only when the app's channel appears in the list.
                        // startSplash reads it to turn the splash off.
                        boolean purMode = false;
                        for (PureChannelItem item : channelItems) {
                            if (AppSettings.channel.equals(item.getChannelName())) {
                                purMode = true;
                                break;
                            }
                        }
                        AppSettings.setPureMode(purMode);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // With the server out of reach the mode stays as it was.
                        throwable.printStackTrace();
                    }
                });

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mHandler != null) {
            // Each start posts the splash start two seconds later. onStop removes this message, so
            // leaving before then cancels it and returning schedules it again.
            mHandler.sendEmptyMessageDelayed(MSG_START_SPLASH, 2000);
        }
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            // A link in the new intent is routed; without one, checkYYB is called, as in
            // registerMLinkCallbacks.
            MagicWindowSDK.getMLink().router(data);
        } else {
            MLink.getInstance(this).checkYYB();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SKIP_SPLASH);
            // Pending timers are dropped when the screen stops, while the init subscription keeps
            // running.
            mHandler.removeMessages(MSG_START_SPLASH);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (initSubscription != null) {
            // Unsubscribing stops the init callbacks from navigating after the activity is
            // destroyed.
            initSubscription.unsubscribe();
        }
        if (mHandler != null) {
            // Passing a null token removes every pending message and callback.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void startSplash() {
        splashImage = SplashServer.getInstance().getCurrentSplash();
        // System bars are hidden when there is no splash or when the splash is a tall one.
        if (splashImage == null || SplashServer.isTallSpec(splashImage)) {
            // hide system bars
            hideSystemBars();
        }
        if (SplashServer.getInstance().hasImageCached(splashImage)
                || SplashServer.getInstance().hasVideoCached(splashImage)) {
            int display = SplashServer.getInstance().getDisplayTime(splashImage);
            // For example, a display time of 0 gives 3000 ms, 5000 gives 5000 ms, and 15000 is
            // capped to 10000 ms.
            int delay = display <= 0 ? SPLASH_MIN_DELAY : display;
            // max mills is 10s.
            delayMillis = Math.min(delay, SPLASH_MAX_DELAY);
        } else {
            // not show splash
            delayMillis = 0;
        }
        if (AppSettings.isPureMode()) {
            // Pure mode forces the delay to 0, so no fragment is shown and the skip message fires
            // at once.
            delayMillis = 0;
        }
        if (delayMillis > 0) {
            // show splash before init tasks done
            // 1) image available,
            // 2) video available
            showSplashFragment();
        }
        if (mHandler != null) {
            // With delayMillis at 0, the skip runs on the next handler turn, so navigation then
            // waits only for the init tasks.
            mHandler.sendEmptyMessageDelayed(MSG_SKIP_SPLASH, delayMillis);
        }
    }

    private void hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From API 19, sticky immersive mode keeps the bars hidden again after a swipe briefly
            // reveals them.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // API 16 to 18 have no immersive flag, so only fullscreen and hidden navigation are
            // requested.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        } else {
            // Below API 16, only the hide-navigation flag is set.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }

    private void registerMLinkCallbacks(Context context) {
        //注册默认回调方法，当自定义回调没有被执行时，默认回调就会被执行
        MLink.getInstance(context).registerDefault(new MLinkCallback() {
            @Override
            public void execute(Map linkParams, Uri uri, Context context) {
            }
        });

        //注册 webswich 的自定义回调
        MLink.getInstance(context).register("webswich", new MLinkCallback() {
            @Override
            public void execute(Map linkParams, Uri uri, Context context) {
                // Links registered under the "webswich" key are passed with their parameters to
                // DeepLinkRouter's article handler.
                DeepLinkRouter.getInstance().handleArticleLink(context, linkParams);
            }
        });

        Uri data = getIntent().getData();
        if (data != null) {
            // The launching intent's link is routed here; without one, checkYYB is called instead.
            MLink.getInstance(this).router(data);
        } else {
            MLink.getInstance(this).checkYYB();
        }
    }

    private void showSplashFragment() {
        if (!isFinishing()) {
            // The video fragment is used when a video is cached and pure mode is off; otherwise
            // the image fragment is shown.
            if (SplashServer.getInstance().hasVideoCached(splashImage)
                    && !AppSettings.isPureMode()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frag_container, SplashVideoFragment.newInstance())
                        .commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frag_container, SplashFragment.newInstance())
                        .commitAllowingStateLoss();
            }
        }
    }

    private void buildInitTasks() {

        // The "migrate" preference marks a finished migration, so the migration task is added only
        // until one run completes it.
        boolean migrated = PreferenceStore.getInstance().getBooleanOrDefault("migrate", false);

        // if not migrated add migrate task.
        if (!migrated) {
            // restore old database data
            dataMigrator = new MigrateHelper(this);
            Observable<Void> migrateTask = Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    // This runs on an IO thread. The flag is written only after migrate() returns,
                    // so an exception leaves it false and the merged stream reaches onError.
                    dataMigrator.migrate();
                    subscriber.onNext(null);
                    PreferenceStore.getInstance().putBoolean("migrate", true);
                    subscriber.onCompleted();
                }
            }).subscribeOn(Schedulers.io());

            // the tasks run side by side: the local articles are restored again once moved in
            initTasks.add(migrateTask.concatWith(ArticleRepository.getInstance().restoreFromDatabase()));

        }

        // load local articles first
        initTasks.add(ArticleRepository.getInstance()
                .restoreFromDatabase());

        if (AuthManager.getInstance().isLoggedIn()) {
            // Bind info is refreshed only for a logged-in user.
            initTasks.add(AuthManager.getInstance().refreshBindInfo());
        }

        // load home feed
        initTasks.add(ArticleRepository.getInstance().refreshHomeLatest());

    }

    private void onInitTasksComplete() {
        DebugLog.info("SplashTest", "yonInitTasksComplete task=" + initTasksDone
                + " ticker=" + tickerDone + "shouldJumpToSplashDetail=" + shouldJumpToDetail);
        // only go to main when not jumping to splash detail
        if (!shouldJumpToDetail) {
            goToMain();
        }
    }

    private void onInitTasksError(Throwable e) {
        DebugLog.info("SplashTest", "onInitTasksError task=" + initTasksDone
                + " ticker=" + tickerDone);
        e.printStackTrace();
        goToMain();
    }

    private void goToMain() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("from", "splash");
        startActivity(intent);
        // finish removes the splash, so pressing back from main does not return to it.
        finish();
    }

    public void setShouldJumpToDetail(boolean shouldJumpToDetail) {
        this.shouldJumpToDetail = shouldJumpToDetail;
        // Removing the pending timer keeps the splash up, and the shouldJumpToDetail flag makes a
        // later successful init skip goToMain.
        mHandler.removeMessages(MSG_SKIP_SPLASH);
    }

    private void finishIfLauncherDuplicate() {
        // Only a MAIN/LAUNCHER start that is not the task root is finished; root starts and starts
        // without that action and category run normally.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
            }
        }
    }

    public void skipSplash() {
        DebugLog.info("SplashTest", "skipSplashVideo task=" + initTasksDone);
        // The pending skip message is removed so that a direct call here is not repeated later by
        // the timer.
        mHandler.removeMessages(MSG_SKIP_SPLASH);

        if (initTasksDone) {
            goToMain();
        } else {
            // If init is still running, the subscriber sees tickerDone and navigates when the
            // tasks finish.
            tickerDone = true;
        }
    }

    @Override
    public SplashImage getSplashImage() {
        // This is null until startSplash has run.
        return splashImage;
    }

    public static class SplashHandler extends Handler {

        /**
         * A weak reference means pending delayed messages do not keep a destroyed activity alive,
         * and each case checks that it is still set.
         */
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity splashActivity) {
            // The handler is bound to the main looper, so startSplash and skipSplash run on the UI
            // thread.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(splashActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SKIP_SPLASH:
                    if (activityRef.get() != null) {
                        activityRef.get().skipSplash();
                    }
                    break;
                case MSG_START_SPLASH:
                    if (activityRef.get() != null) {
                        activityRef.get().startSplash();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
