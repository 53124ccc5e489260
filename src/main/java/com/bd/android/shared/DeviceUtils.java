package com.bd.android.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and environment helpers
 */
public final class DeviceUtils
{
    private DeviceUtils() {}

    /**
     * Get the device id sent to the servers: the one kept in LicensePreferences, or else the MD5
     * of the device's ANDROID_ID, which is then kept as the secondary id.
     *
     * @param context
     *            context to use
     *
     * @return lowercase hex id, or null when the device has no ANDROID_ID
     */
    public static String getDeviceId2(final Context context)
    {
        // Without preferences there is nowhere to read or keep the id, so null is returned and
        // nothing is hashed.
        final LicensePreferences prefs = LicensePreferences.getInstance(context);

        if(prefs == null)
            return null;

        // A stored id is returned as it is, without reading ANDROID_ID again.
        String id = prefs.getDeviceId();

        if(id == null)
        {
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

            // Nothing is stored without an ANDROID_ID, so a later call can try again.
            if(androidId == null)
                return null;

            // The MD5 hash, never the raw ANDROID_ID, is what gets kept and returned.
            id = HashUtil.hash(HashAlgorithm.MD5, androidId, false);
            prefs.setDeviceIdSecondary(id);
        }

        return id;
    }

    /**
     * @return true when the screen layout size is LARGE or bigger
     */
    public static boolean isTablet(final Context context)
    {
        // The mask keeps only the size bits, because the rest of screenLayout holds unrelated
        // flags.
        final int size = context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK;

        // LARGE and XLARGE pass this check, while UNDEFINED (0), SMALL and NORMAL do not.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isNetworkConnected(final Context context)
    {
        if(context == null)
            return false;

        final ConnectivityManager cm =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm == null)
            return false;

        final NetworkInfo info = cm.getActiveNetworkInfo();

        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * @return the current local time as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getTimestamp()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps ASCII digits, and the time zone is still the device default.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Write an error line to logcat
     */
    public static void logError(final String tag, final String msg)
    {
        Log.e(tag, msg);
    }

    /**
     * @return the default locale, e.g. "en_US"
     */
    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    /**
     * @return the device model name
     */
    public static String getDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Schedule an inexact daily broadcast of the action to AlarmReceiver, the first one a day
     * after the given time. Scheduling the same action again replaces the earlier alarm.
     *
     * @param context
     *            context to use
     * @param action
     *            intent action for AlarmReceiver
     * @param time
     *            wall-clock time in milliseconds that the first alarm is counted from
     */
    public static void scheduleDailyAlarm(final Context context, final String action, final long time)
    {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(am == null)
            return;

        final Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);

        // The PendingIntent always targets AlarmReceiver with request code 0, so only the action
        // tells two alarms apart. FLAG_UPDATE_CURRENT then reuses the match for the same action,
        // and the new schedule replaces the old one.
        final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // RTC does not wake the device, so an alarm that falls due while it sleeps fires at the
        // next wake-up. For example, time = now puts the first alarm about 86,400,000 ms (24
        // hours) later.
        am.setInexactRepeating(AlarmManager.RTC, time + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY, pending);
    }

    /**
     * Store the debug mode flag read by LicensePreferences.isDebugMode
     */
    public static void setDebugMode(final boolean enabled)
    {
        LicensePreferences.setDebugMode(enabled);
    }

    /**
     * @return true when the application is built debuggable
     */
    public static boolean isDebuggable(final Context context)
    {
        if(context == null)
            return false;

        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
