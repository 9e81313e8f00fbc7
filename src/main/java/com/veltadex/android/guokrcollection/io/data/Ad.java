package com.veltadex.android.guokrcollection.io.data;

import java.util.List;

/**
 * 广告.
 * <p/>
 * Filled by Gson from a board of the Advertise_Android flowing board: its name and its apps.
 */
public class Ad {
    private String name;
    private List<AdItem> items;
}
