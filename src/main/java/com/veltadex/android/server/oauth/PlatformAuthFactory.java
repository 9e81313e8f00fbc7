/*
 * Maps a share media to a new parser for that platform, returning a fresh instance on each call.
 * Any other media yields null, which OAuthManager turns into an IllegalArgumentException.
 */
package com.veltadex.android.server.oauth;

import com.umeng.socialize.bean.SHARE_MEDIA;

class PlatformAuthFactory {

    private PlatformAuthFactory() {
    }

    static PlatformAuth forMedia(SHARE_MEDIA media) {
        return media == SHARE_MEDIA.SINA ? new SinaAuth()
                : media == SHARE_MEDIA.WEIXIN ? new WeixinAuth()
                : media == SHARE_MEDIA.QQ ? new QqAuth()
                : media == SHARE_MEDIA.DOUBAN ? new DoubanAuth()
                : null;
    }

}
