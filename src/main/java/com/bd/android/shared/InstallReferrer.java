/*
 * Handles an install-referrer broadcast: reads the referrer extra and, if it mentions utm_source,
 * URL-decodes it, finds the first utm_source parameter and stores that parameter's value through
 * LicensePreferences.
 */
package com.bd.android.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class InstallReferrer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("InstallReferrer", "LOG_GEO : AM PRIMIT REFERRER !! ");
        if (context == null || intent == null)
            return;
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        String referrer = extras.getString("referrer");
        Log.e("InstallReferrer", "LOG_GEO : AM PRIMIT REFERRER : "
                + referrer);
        // The utm_source test runs on the still-encoded string, and referrers without it are
        // ignored.
        if (referrer != null && referrer.contains("utm_source")) {

            referrer = Uri.decode(referrer);
            if (referrer == null)
                return;

            String[] parameters = referrer.split("&");

            for (String parameter : parameters) {
                if (parameter != null && parameter.contains("utm_source")) {
                    try {
                        // Takes everything after the first '=', so 'utm_source=news' gives 'news';
                        // with no '=', indexOf returns -1 and the whole parameter is kept.
                        String value = parameter.substring(parameter.indexOf("=") + 1);
                        if (value != null) {
                            DeviceUtils.logError("InstallReferrer", "LOG_GEO : AM SALVAT UTM_SOURCE : " + value);
                            LicensePreferences.getInstance(context).setReferrer(value);
                        }

                        // Only the first utm_source parameter is used, and setReferrer keeps an
                        // earlier stored referrer anyway.
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            }

        }
    }

}
