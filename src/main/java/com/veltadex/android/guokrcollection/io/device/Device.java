/*
 * Captures the phone's display metrics, build properties and telephony device ID once, from an
 * Activity, into public mutable fields; toString joins them into one line for logging.
 */
package com.veltadex.android.guokrcollection.io.device;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * 客户端机器信息。
 */
public class Device {

    /**
     * 屏幕的宽度.
     */
    public int SCREENWIDTH;

    /**
     * 屏幕的高度.
     */
    public int SCREENHEIGHT;

    /**
     * 屏幕的密度，比如HDPI为1.5.
     */
    public float SCREENDENSITY;

    /**
     * 屏幕密度，比如320，480.
     */
    public int SCREENDENSITYDPI;

    /**
     * 系统版本.
     */
    public String SYSVERSION;

    /**
     * 手机型号.
     */
    public String MODEL;

    /**
     * 品牌.
     */
    public String BRAND;

    /**
     * 手机IMEI号.
     */
    public String IMEI;

    /**
     * Every value is read only here, so later changes such as a rotation are not reflected in
     * SCREENWIDTH or SCREENHEIGHT.
     */
    public Device(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics fills dm in place, which is why dm is created empty first.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        this.SCREENWIDTH = dm.widthPixels;
        this.SCREENHEIGHT = dm.heightPixels;
        this.SCREENDENSITY = dm.density;
        this.SCREENDENSITYDPI = dm.densityDpi;

        // Build.VERSION.SDK is the API level as a string, such as "19", not the release name.
        this.SYSVERSION = Build.VERSION.SDK; // 系统版本
        this.MODEL = Build.MODEL; // 手机型号
        this.BRAND = Build.BRAND; // 手机品牌

        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and can return null on devices without
        // telephony.
        this.IMEI = telephonyManager.getDeviceId();// 手机IMEI号
        
    }

    @Override
    public String toString() {
        return "Device{" +
                "SCREENWIDTH=" + SCREENWIDTH +
                ", SCREENHEIGHT=" + SCREENHEIGHT +
                ", SCREENDENSITY=" + SCREENDENSITY +
                ", SCREENDENSITYDPI=" + SCREENDENSITYDPI +
                ", SYSVERSION='" + SYSVERSION + '\'' +
                ", MODEL='" + MODEL + '\'' +
                ", BRAND='" + BRAND + '\'' +
                ", IMEI='" + IMEI + '\'' +
                '}';
    }


}
