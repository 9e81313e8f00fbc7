package com.veltadex.sharelibrary;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * What one share sends. Media, when set, is sent instead of an image built from imageUrl.
 */
public class ShareData {

    public String title;
    public String content;
    public String link;
    public String imageUrl;
    public UMImage media;
    public SHARE_MEDIA platform;

}
