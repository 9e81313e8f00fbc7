/*
 * Turns timestamps and ISO-8601 strings into short Chinese relative-time labels. formatIsoTime
 * parses with parseIsoTime and passes the milliseconds to formatRelativeTime, which picks a label
 * by comparing the calendar year and the day gap from diffCalendar, then renders it with
 * formatDate.
 */
package com.veltadex.android.core.util;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * 把时间戳转换为相对时间描述，如 今天12:00、昨天12:00、3天前
     */
    public static String formatRelativeTime(long time) {
        String result = "";
        try {
            Calendar current = Calendar.getInstance();
            Calendar target = Calendar.getInstance();
            target.setTimeInMillis(time);
            // Same year: a gap of 0 gives 今天 plus HH:mm, 1 gives 昨天 plus HH:mm, 2 to 4 give N天前, 5
            // or more give MM月dd日; any other year gives yyyy.MM.dd. The gap is absolute, so future
            // times get the same labels.
            if (current.get(Calendar.YEAR) == target.get(Calendar.YEAR)) {
                // Example: now is 15:00 and the target is three calendar days back at 09:00; the
                // current calendar keeps 15:00, the target drops to midnight, the gap is 3 days 15
                // hours, truncated to 3, so the label is 3天前.
                int diffDay = Math.abs(diffCalendar(current, target, Calendar.DAY_OF_YEAR));
                if (diffDay == 0) {
                    result += "今天";
                    result += formatDate(target, "HH:mm");
                } else if (diffDay == 1) {
                    result += "昨天";
                    result += formatDate(target, "HH:mm");
                } else if (diffDay > 1 && diffDay < 5) {
                    result += diffDay + "天前";
                } else {
                    result += formatDate(target, "MM月dd日");
                }
            } else {
                result += formatDate(target, "yyyy.MM.dd");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String formatDate(Calendar calendar, String dateFormat) {
        // A new SimpleDateFormat on each call, so no formatter instance is shared between threads.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(dateFormat, Locale.CHINA);
        return mSimpleDateFormat.format(calendar.getTime());
    }

    public static long parseIsoTime(@NonNull String isoTime) {
        long time = 0;
        try {
            // Keeps only the first 19 characters (yyyy-MM-ddTHH:mm:ss), dropping fractional
            // seconds and any offset, and reads them in the device's default time zone. Shorter or
            // null input throws inside the try and yields 0.
            String timeWithoutOffset = isoTime.substring(0, 19);
            SimpleDateFormat isoDateFormat =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = isoDateFormat.parse(timeWithoutOffset);
            time = date.getTime();
        } catch (Exception e) {
            // 解析失败时返回 0
        }
        return time;
    }

    public static String formatIsoTime(String isoTime) {
        // Unparseable input gives 0, which formatRelativeTime renders as the epoch's date in
        // yyyy.MM.dd form.
        long time = parseIsoTime(isoTime);
        return formatRelativeTime(time);
    }


    public static int diffCalendar(Calendar calendar1, Calendar calendar2, int field) {
        // Works on clones, so the caller's calendars are not modified.
        Calendar tmp1 = (Calendar) calendar1.clone();
        Calendar tmp2 = (Calendar) calendar2.clone();
        int res = -1;
        switch (field) {
            // Zeros minute, second and millisecond of the first calendar and the whole time of day
            // of the second, then divides the absolute millisecond gap by one day and truncates,
            // so the result is never negative.
            case Calendar.DAY_OF_YEAR:
                tmp1.set(Calendar.MINUTE, 0);
                tmp1.set(Calendar.SECOND, 0);
                tmp1.set(Calendar.MILLISECOND, 0);
                tmp2.set(Calendar.HOUR_OF_DAY, 0);
                tmp2.set(Calendar.MINUTE, 0);
                tmp2.set(Calendar.SECOND, 0);
                tmp2.set(Calendar.MILLISECOND, 0);
                res = (int) ((Math.abs(tmp1.getTimeInMillis() - tmp2.getTimeInMillis())) / (1000 * 60 * 60 * 24));
                break;
            default:
                // Any other field gives the signed difference of that field's values, first minus
                // second.
                res = tmp1.get(field) - tmp2.get(field);
                break;
        }
        return res;
    }

}
