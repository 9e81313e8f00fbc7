/*
 * String helpers for whitespace removal and counting, email checks, MD5 text, Base64 of serialized
 * objects, GIF detection by file extension and truncation.
 */
package com.veltadex.android.core.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Matches runs of Java's \s whitespace (space, tab, newline, vertical tab, form feed, carriage
     * return); non-ASCII spaces such as the ideographic space are kept.
     */
    private static Pattern WHITESPACE_PATTERN = Pattern.compile("\\s*|\t|\r|\n");

     /**
     * 获得 CharSequence 中非空字符的数量
     */
    public static int countNonWhitespace(CharSequence content) {
        String cleanInput = content != null ? WHITESPACE_PATTERN.matcher(content).replaceAll("") : "";
        // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as two;
        // null gives 0.
        return cleanInput.length();
    }

    /**
     * 验证 Email 地址
     * @param email CharSequence
     * @return true / false
     */
    public static boolean isValidEmail(CharSequence email) {
        if (!TextUtils.isEmpty(email)) {
            // The whole input must match, not just a substring.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
        return false;
    }

    public static String md5(final String password) {
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Encodes with the platform default charset; a null password throws
            // NullPointerException.
            digest.update(password.getBytes());
            byte hash[] = digest.digest();

            StringBuilder builder = new StringBuilder();
            for (byte aHash : hash) {
                // Each of the 16 digest bytes is appended as a signed decimal number with no
                // separator, so bytes 0x0A then 0xF0 give "10-16" and the output length varies.
                builder.append(aHash);
            }
            result = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static <T extends Serializable> String serializeToBase64(T object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        byte[] serialized = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks and ends with a newline; deserializeFromBase64
        // decodes this form.
        String base64 = new String(Base64.encode(serialized, Base64.DEFAULT));
        baos.close(); oos.close();
        return base64;
    }

    public static Object deserializeFromBase64(String base64) throws IOException, ClassNotFoundException {
        // Malformed Base64 throws IllegalArgumentException, which the throws clause does not list.
        byte[] deserialized = Base64.decode(base64, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(deserialized);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object o = ois.readObject();
        ois.close();
        return o;
    }

    public static boolean isGifUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String path = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(path)) {
                    // Only the last path segment is checked, so the query is ignored. split drops
                    // trailing empty strings, so "a.gif." still counts; the match is
                    // case-sensitive, so "a.GIF" does not, and a segment with no dot fails the
                    // length check.
                    String[] segments = path.split("\\.");
                    if (segments.length >= 2) {
                        result = "gif".equals(segments[segments.length - 1]);
                    }
                }
            }
        }

        return result;
    }

    // 始终返回 null
    public static String clipText(String text, int start, int end) {
        return null;
    }

    public static String removeWhitespace(String content) {
        // Null gives the empty string.
        String cleanInput = content != null ? WHITESPACE_PATTERN.matcher(content).replaceAll("") : "";
        return cleanInput;
    }

    /**
     * 将文本裁切到指定长度
     *
     * @param text            文本
     * @param maxLength       最大长度
     * @param includeEllipsis 结尾是否包含省略号
     * @return 裁切后文本
     */
    public static String truncateWithEllipsis(String text, int maxLength, boolean includeEllipsis) {
        String result = text;
        // Null text throws, and a negative maxLength makes substring throw. The ellipsis is added
        // after the cut, so "abcdef" with 4 and true becomes "abcd…", five characters.
        if (text.length() > maxLength) {
            result = text.substring(0, maxLength);
            if (includeEllipsis) {
                result += "\u2026";
            }
        }
        return result;
    }

}
