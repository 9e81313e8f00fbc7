package com.veltadex.android.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    public enum ImageType {
        JPG, PNG, GIF, WEBP
    }

    /**
     * Decodes at the largest power-of-two reduction that keeps both sides at least the requested
     * size. Null when the file can't be decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * An empty file for a camera photo in the app's external pictures folder. Null when it can't
     * be created.
     */
    public static File createImageFile(Context context) {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try {
            return File.createTempFile(name, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Read from the file's leading bytes. Anything unrecognised counts as JPG.
     */
    public static ImageType getImageType(File file) {
        byte[] header = new byte[12];
        try {
            InputStream in = new FileInputStream(file);
            try {
                in.read(header);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (header[0] == (byte) 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
            return ImageType.PNG;
        } else if (header[0] == 'G' && header[1] == 'I' && header[2] == 'F') {
            return ImageType.GIF;
        } else if (header[0] == 'R' && header[1] == 'I' && header[8] == 'W' && header[9] == 'E') {
            return ImageType.WEBP;
        }
        return ImageType.JPG;
    }

}
