/*
 * Keeps one process-wide instance that holds the Device snapshot and creates the app's folder tree
 * under external storage. initDevice must run before getDevice returns anything, and initPaths
 * creates the root folder before its data, temp and save subfolders.
 */
package com.veltadex.android.guokrcollection.io.device;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class DeviceControl {

    public static final String UPYUN_PREFIX = "http://media-bucket.example";
    /**
     * The root is computed once, when the class loads, from the external storage path at that
     * moment.
     */
    public final static String APP_ROOT = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/pregnant/";
    public final static String FOLDER_NAME_DATA = APP_ROOT + "data/";
    public final static String FOLDER_NAME_TEMP = APP_ROOT + "temp/";
    public final static String FOLDER_NAME_SAVE = APP_ROOT + "save/";

    private Device mDevice;

    /**
     * APP_ROOT comes first because mkdir creates only one level, so each subfolder needs its
     * parent already in place.
     */
    private final static String[] PATHS = new String[]{APP_ROOT,
            FOLDER_NAME_DATA, FOLDER_NAME_TEMP, FOLDER_NAME_SAVE};


    DeviceControl() {
    }

    public static DeviceControl getInstance() {
        return InstanceHolder.holder;
    }

    /**
     * Returns null until initDevice has been called.
     */
    public Device getDevice() {
        return mDevice;
    }

    public void initDevice(Activity activity) {
        mDevice = new Device(activity);
    }

    public void initPaths() {
        for (int i = 0; i < PATHS.length; i++) {
            File f = new File(PATHS[i]);
            if (!f.exists()) {
                f.mkdir();
            }
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, and the JVM's class
     * initialization makes that single creation thread-safe.
     */
    private static class InstanceHolder {

        public static DeviceControl holder = new DeviceControl();

        private InstanceHolder() {
        }

    }

}
