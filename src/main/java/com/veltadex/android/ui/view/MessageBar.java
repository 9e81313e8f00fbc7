package com.veltadex.android.ui.view;

/**
 * The home screen's message bar (R.id.message_bar, shown by MainFragment.showMessageBar). Its
 * type picks the bar's colours.
 */
public class MessageBar {

    public enum MessageType {
        INFO,
        ALERT
    }
}
