package com.veltadex.android.core.util;

import com.qiniu.android.utils.Etag;

import java.io.File;
import java.io.IOException;

public class Digest {

    public static class QiniuEtag {

        /**
         * The hash Qiniu gives a stored file, the one a patch's info carries.
         */
        public static String etag(File file) throws IOException {
            return Etag.file(file);
        }

    }

}
