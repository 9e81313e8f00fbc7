package com.veltadex.android.core.util;

public class Md5Utils {

    /**
     * 32 lowercase hex chars, the same digest CarouselCache names its files with.
     */
    public static String md5Hex(String string) {
        return CarouselCache.md5(string);
    }

}
