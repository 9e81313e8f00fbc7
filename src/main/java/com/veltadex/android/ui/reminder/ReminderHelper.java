/*
 * Holds a notice about new articles and has helpers that map the current hour to one of four daily
 * reminder slots at 8, 12, 15 and 18, label a slot and normalize timestamps. The message stays
 * null until updateMessage is called.
 */
package com.veltadex.android.ui.reminder;

import com.veltadex.android.model.Article;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ReminderHelper {

    private String message;

    public void updateMessage(List<Article> articles) {
        // A null list is treated as empty.
        int size = 0;
        if (articles != null) {
            size = articles.size();
        }
        if (size > 0) {
            // Three articles, for example, produce the message with the number 3; zero or a null
            // list produces an empty string.
            this.message = String.format(Locale.getDefault(), "我们又有%d篇新内容啦", size);
        } else {
            this.message = "";
        }

    }

    public String getMessage() {
        return message;
    }

    private Calendar getReminderTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int time = 0, day = 0;
        // Hours from 0 to 7 fall into the previous day's 18:00 slot, e.g. 07:30 becomes yesterday
        // at 18:00, while 16:45 becomes 15:00 today.
        if (hour >= 8 && hour < 12) {
            time = 8;
        } else if (hour >= 12 && hour < 15) {
            time = 12;
        } else if (hour >= 15 && hour < 18) {
            time = 15;
        } else if (hour >= 18 || hour < 8) {
            time = 18;
            if (hour < 8) {
                day = 1;
            }
        }
        calendar.set(Calendar.HOUR_OF_DAY, time);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (day != 0) {
            // Subtracting one DAY_OF_YEAR rolls back correctly across month and year boundaries.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
        return calendar;
    }

    private String formatTime(Calendar time) {
        int hour = time.get(Calendar.HOUR_OF_DAY);
        String prefix = "";
        if (hour >= 8 && hour < 12) {
            prefix = "8点";
        } else if (hour >= 12 && hour < 15) {
            prefix = "12点";
        } else if (hour >= 15 && hour < 18) {
            prefix = "15点";
        } else if (hour >= 18 || hour < 8) {
            prefix = "18点";
            if (hour < 8) {
                // Only an hour under 8 gets the yesterday prefix; an 18:00 time is labelled
                // without it.
                prefix = "昨天" + prefix;
            }
        }
        return prefix;
    }

    // Keeps the first 10 digits (seconds) and converts them to milliseconds
    private long normalizeTimestamp(long time) {
        long ret = 0L;
        try {
            // For example, 1447747200123 becomes 1447747200000; values with fewer than 10
            // characters throw inside substring and return 0.
            ret = Long.valueOf(String.valueOf(time).substring(0, 10)) * 1000L;
        } catch (StringIndexOutOfBoundsException ignored) {
        }
        return ret;
    }
}
