package com.veltadex.android.core.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    /**
     * True when the permission is already granted. Otherwise the fragment asks for it and gets
     * the answer in onRequestPermissionsResult with the given request code.
     */
    public static boolean requestPermission(Activity activity, Fragment fragment, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

}
