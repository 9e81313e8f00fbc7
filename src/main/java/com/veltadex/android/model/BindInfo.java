/*
 * Tracks which account types are bound, as six flags. sync refreshes the four third-party flags
 * from a BindThirdPartyInfo and leaves email and phone unchanged.
 */
package com.veltadex.android.model;

public class BindInfo {

    public BindInfo() {

    }

    public boolean weibo = false;
    public boolean qq = false;
    public boolean wechat = false;
    public boolean douban = false;
    public boolean email = false;
    public boolean phone = false;

    /**
     * 将第三方信息与当前绑定信息同步
     */
    public void sync(BindThirdPartyInfo info) {
        // Each flag becomes true exactly when its item is non-null, and wechat reads the weixin
        // field. A null info throws NullPointerException before any flag changes.
        weibo = info.weibo != null;
        qq = info.qq != null;
        wechat = info.weixin != null;
        douban = info.douban != null;
    }
}
