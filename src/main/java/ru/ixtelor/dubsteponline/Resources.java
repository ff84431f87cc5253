package ru.ixtelor.dubsteponline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * App-wide helpers: the application context, the version and density conversions, and a main
 * thread handler for delayed tasks.
 */
public class Resources {

    public static Context mAppContext;

    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static String getVersionName() {
        try {
            return mAppContext.getPackageManager().getPackageInfo(mAppContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The version name's digits as one number, e.g. "2.1.0" gives 210.
     */
    public static int getFormattedVersion() {
        return Integer.parseInt(getVersionName().replaceAll("\\D", ""));
    }

    public static int intByDensity(int value) {
        return (int) floatByDensity(value);
    }

    public static float floatByDensity(float value) {
        return value * mAppContext.getResources().getDisplayMetrics().density;
    }

    public static void postDelayed(Runnable task, long delay) {
        mHandler.postDelayed(task, delay);
    }

    public static void removeCallbacks(Runnable task) {
        mHandler.removeCallbacks(task);
    }
}
