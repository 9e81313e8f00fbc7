/*
 * Tinker entry application: passes flag value 7 and the delegate class name to TinkerApplication,
 * and stores itself in the static context on construction.
 */
package com.veltadex.android;

import android.annotation.SuppressLint;
import android.content.Context;

import com.tencent.tinker.loader.app.TinkerApplication;

public class VeltadexHandpick extends TinkerApplication {

    @SuppressLint("StaticFieldLeak")
    public static Context context;
    public int mArticleDetailActivityCount = 0;

    public VeltadexHandpick() {
        super(
            7,
            "com.veltadex.android.HandpickApplicationLike"
        );

        context = this;
    }

}
