package jp.zallalix.android.birthday;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    /**
     * The installed version name, or "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The local date and time for the given fields. month is zero-based, as in Calendar.
     */
    public static Date getMyDate(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }

    /**
     * The file name without its extension: "animal3.png" gives "animal3".
     */
    public static String getPreffix(String fileName) {
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            return fileName.substring(0, point);
        }
        return fileName;
    }
}
