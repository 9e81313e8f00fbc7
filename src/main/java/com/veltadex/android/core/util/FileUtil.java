/*
 * File helpers that copy one file to another and write a Bitmap as PNG, catching and printing I/O
 * errors instead of throwing them.
 */
package com.veltadex.android.core.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	public static boolean copyFile(File src, File dst) {
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = new FileOutputStream(dst)) {

			byte[] buf = new byte[1024];
			int len;
			// A read of 0 or less ends the loop; with a non-empty buffer read returns 0 never and
			// -1 at end of file.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			// Any failure, including a missing source, returns false; part of the destination may
			// already be written.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static void saveBitmap(Bitmap bitmap, File file) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality value of 100 is ignored; failures are only printed,
            // so callers cannot tell whether the file was written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
