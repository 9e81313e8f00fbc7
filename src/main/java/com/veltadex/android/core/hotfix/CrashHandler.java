package com.veltadex.android.core.hotfix;

import android.os.SystemClock;

import com.veltadex.android.core.util.DebugLog;
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;
import com.tencent.tinker.loader.app.ApplicationLike;

/**
 * 崩溃处理。A crash soon after start while a patch is loaded is taken as the patch's fault: the
 * patch is cleaned, so the next start runs without it. Every crash then goes on to the handler
 * that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final long QUICK_CRASH_ELAPSE = 10 * 1000;

    private final ApplicationLike applicationLike;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(ApplicationLike applicationLike) {
        this.applicationLike = applicationLike;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        DebugLog.error(this, "uncaught exception in thread " + thread.getName(), ex);
        long elapsed = SystemClock.elapsedRealtime() - applicationLike.getApplicationStartElapsedTime();
        if (elapsed < QUICK_CRASH_ELAPSE && TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)) {
            DebugLog.error(this, "crash " + elapsed + " ms after start with a patch loaded, clean the patch");
            TinkerApplicationHelper.cleanPatch(applicationLike);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

}
