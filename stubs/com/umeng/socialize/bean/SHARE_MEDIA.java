// Stand-in for Umeng social's SHARE_MEDIA (com.umeng.socialize, not served by any registry).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, WEIXIN, WEIXIN_CIRCLE, QQ, YNOTE, DOUBAN
}
