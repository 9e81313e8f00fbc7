/*
 * Rewrites an image URL's query so it carries one imageView2/mode/w/width/h/height resize
 * directive. The public helpers differ only in the mode, width and height they pass to
 * applyImageResize.
 */
package com.veltadex.android.core.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUrlUtil {

    /**
     * Matches an existing directive: one digit for the mode and any digit run for width and
     * height.
     */
    public static Pattern resizePattern = Pattern.compile("imageView2/\\d/w/\\d+/h/\\d+");

    public static String resize(String url) {
        // Uses the sizes held in DeviceUtil.screenWidth and DeviceUtil.screenHeight.
        return applyImageResize(url, 0, DeviceUtil.screenWidth, DeviceUtil.screenHeight);
    }

    public static String resizeToSize(String url, int width, int height) {
        return applyImageResize(url, 0, width, height);
    }

    public static String resizeToWidth(String url, int width) {
        return applyImageResize(url, 2, width, 4096);
    }

    public static String resizeThumbnail(String url) {
        return applyImageResize(url, 2, 200, 200);
    }

    public static String applyImageResize(String url, int mode, int width, int height) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String query = uri.getEncodedQuery();
            String newQuery = String.format(Locale.getDefault(), "imageView2/%d/w/%d/h/%d", mode, width, height);
            Uri newUri;
            // With no query, the directive becomes the whole query.
            if (TextUtils.isEmpty(query)) {
                newUri = uri.buildUpon().encodedQuery(newQuery).build();
            } else {
                Matcher m = resizePattern.matcher(query);
                if (m.find()) { // found a match,  replace the matching text
                    // Only the first existing directive is replaced and other parameters stay in
                    // place: query imageView2/0/w/1/h/1&x=1 with mode 2, width 200, height 200
                    // becomes imageView2/2/w/200/h/200&x=1.
                    newQuery = m.replaceFirst(newQuery);
                    newUri = uri.buildUpon().clearQuery().encodedQuery(newQuery).build();
                } else { // prepend the image resize params
                    // Without an existing directive the new one goes first, so query x=1 becomes
                    // the directive followed by &x=1.
                    newQuery += "&" + query;
                    newUri = uri.buildUpon().clearQuery().encodedQuery(newQuery).build();
                }
            }
            url = newUri.toString();
        }
        return url;
    }

}
