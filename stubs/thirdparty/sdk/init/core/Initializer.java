// Stand-in for the third-party SDK initializer thirdparty.sdk.init.core.Initializer (not served by
// any registry): init starts nothing and reports nothing to its callback.
package thirdparty.sdk.init.core;

import android.app.Application;

import com.thirdparty.kit.SdkCallback;

public class Initializer {

    public static void init(Application application, SdkCallback callback) {
    }

}
