package com.xy.abus.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.xy.abus.app.ABusApp;

import java.util.regex.Pattern;

public class Utils {
    /**
     * A mainland mobile number: 1, then 3 to 9, then nine more digits.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The installed version name, or null when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isPhoneNumNormal(String phone) {
        return phone != null && PHONE_NUMBER.matcher(phone).matches();
    }

    /**
     * Seconds until a bus arrives as whole minutes, rounded up, e.g. 61 gives "2分钟". Null or
     * negative (no bus) gives "-".
     */
    public static String formatTime(Integer seconds) {
        if (seconds == null || seconds < 0) {
            return "-";
        }
        return (seconds + 59) / 60 + "分钟";
    }

    public static DisplayMetrics displayMetrics() {
        return ABusApp.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * The system's status bar height in pixels, 0 where there is none.
     */
    public static int statusBarHeight() {
        int id = ABusApp.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ABusApp.getInstance().getResources().getDimensionPixelSize(id) : 0;
    }

    public static Bitmap bitmapScale(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
