package com.bd.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * Logger
 */
public final class AppLogger
{
    private Context context;

    private String logFileName;

    /**
     * tag of the log - useful if the logcat isn't filterable by packagename;
     * a default tag is used when it is not set
     */
    private String tag;

    private static LicensePreferences settings = null;
    private static AppLogger instance = null;

    /**
     * Variable that contains the debug condition.
     */
    private static boolean enabled = false;

    /**
     * The logger method that does all the magic.
     *
     * @param logLevel
     *            Log level. See <tt>LogLevel</tt>
     * @param extraData
     *            Extra data relative to the log.
     */
    @SuppressWarnings("boxing")
    private void log(final int logLevel, final String extraData)
    {
        // Nothing is logged until a log file name has been set.
        if(logFileName == null) return;

        try
        {
            final JSONObject log = new JSONObject();
            final JSONObject report = new JSONObject();

            String message = "";

            report.putOpt("date",
                DeviceUtils.getTimestamp());

            // silent errors are reported with the ERROR type
            switch(LogLevelMapping.ordinalMap[logLevel - 1])
            {
                case 1:
                case 2:
                    message += "[ERROR]";
                    report.putOpt("type", "ERROR");
                    break;
                case 3:
                    message += "[WARNING]";
                    report.putOpt("type", "WARNING");
                    break;
            }

            String tmp = Thread.currentThread().getName();
            report.putOpt("thread", tmp);
            message += "[Thread: " + tmp + "]";
            // Frame 5 is taken as the caller of logError or logSilentError; adding or removing
            // wrapper calls shifts it.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            message +=
                " [File: " + stackTrace[5].getFileName()
                    + "]";
            report.putOpt("file", stackTrace[5].getFileName());
            message += " [Method: " + stackTrace[5].getMethodName() + "]";
            report.putOpt("method", stackTrace[5].getMethodName());
            message += " [Data: " + extraData + "]";
            report.putOpt("message", extraData);

            // Only ERROR includes the full stack trace; a silent error does not.
            if(logLevel == LogLevel.ERROR)
            {
                tmp = "";
                message += " [StackTrace:\n";

                for(final StackTraceElement st : Thread.currentThread().getStackTrace())
                {
                    tmp += st.toString() + "\n";
                    message += st.toString() + "\n";
                }

                message += " ]";
                report.putOpt("stacktrace", tmp);
            }

            PackageInfo pi =
                context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            report.putOpt("app_version", pi.versionName);
            report.putOpt("os_version", Build.VERSION.RELEASE);
            report.putOpt("packagename", context.getPackageName());

            log.putOpt("report", report);

            if(enabled)
            {
                tmp =
                    this.tag == null ? "Acme"
                        : this.tag;

                // silent errors are not written to logcat
                switch(LogLevelMapping.ordinalMap[logLevel - 1])
                {
                    case 2:
                        Log.e(tmp, message);
                        break;
                    case 3:
                        Log.w(tmp, message);
                        break;
                }
            }

            // Each entry ends with a comma and a newline, building a JSON list without its
            // brackets.
            writeToFile(log.toString() + ",");

        }
        catch(final Exception ignore)
        {
        }
    }

    /**
     * Writes a data to a file.
     *
     * @param data
     *            data to appended to file
     */
    private synchronized void writeToFile(final String data)
    {
        // Every write opens the file in append mode and closes it again.
        if(context != null) try (final FileOutputStream fos = this.context.openFileOutput(this.logFileName,
                Context.MODE_APPEND))
        {
            final OutputStreamWriter fileWriter = new OutputStreamWriter(fos,
                "UTF-8");

            fileWriter.write(data);
            fileWriter.write("\n");
            fileWriter.flush();
            fileWriter.close();
        }
        catch(final Exception ignore)
        {
        }
    }

    /**
     * This is the method that is used by the developer to log the errors.
     *
     * @param data
     *            Extra data relative to the log
     */
    public static synchronized void logError(final String data)
    {
        // Calls made before an instance exists are dropped.
        if(instance != null) instance.log(LogLevel.ERROR, data);
    }

    /**
     * This is the method used by developer for the "silent" logging of errors
     *
     * @param data
     *            Extra data relative to the log
     */
    public static synchronized void logSilentError(final String data)
    {
        if(instance != null)
            instance.log(LogLevel.SILENT_ERROR, data);
    }
}
