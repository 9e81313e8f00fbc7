// Stand-in for Umeng social's UMImage (com.umeng.socialize.media, not served by any registry): the
// image of a share, from a URL or a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resId) {
    }

}
