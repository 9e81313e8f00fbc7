// Stand-in for the third-party SDK's callback com.thirdparty.kit.SdkCallback (not served by any
// registry), handed to thirdparty.sdk.init.core.Initializer.init.
package com.thirdparty.kit;

public class SdkCallback {
}
