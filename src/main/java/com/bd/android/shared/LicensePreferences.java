package com.bd.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * A wrap class over the preferences, containing serial numbers for SDK and lic
 * server information
 */
final class LicensePreferences
{

    /**
     * Get current class instance or a new one if current is null
     *
     * @param context
     *            context to use for instantiation
     *
     * @return instance of class
     */
    static synchronized LicensePreferences getInstance(final Context context)
    {
        // Returns null only while no instance exists yet and no context is given.
        if(instance == null)
            if(context == null)
                return null;
            else instance = new LicensePreferences(context);

        return instance;
    }

    /**
     * Get SDK license information
     *
     * @return object with details
     */
    final synchronized LicenseInfo getSdkLicense()
    {
        final LicenseInfo out = new LicenseInfo();

        out.md5 = prefs.getString("SDK_LICENSE_KEY", "");
        out.modules = prefs.getString("SDK_LICENSE_MODULES_ID", "");
        out.firstTime = prefs.getLong("SDK_LICENSE_FIRST_DAY", 0);
        out.validUntil = prefs.getLong("SDK_LICENSE_DAYS_LEFT", 0);
        out.checkTime = prefs.getLong("SDK_LICENSE_LAST_CHECK", 0);

        // -1 when no partner id has been stored.
        out.partnerId = prefs.getInt("SDK_LICENSE_PARTNER_ID", -1);
        return out;
    }

    /**
     * Get product license information
     *
     * @return object with details
     */
    final synchronized LicenseInfo getProductLicense()
    {

        final LicenseInfo out = new LicenseInfo();

        out.md5 = prefs.getString("PLIC_LICENSE_KEY", "");
        out.firstTime = prefs.getLong("PLIC_LICENSE_FIRST_DAY", 0);
        out.validUntil = prefs.getLong("PLIC_LICENSE_DAYS_LEFT", 0);
        out.checkTime = prefs.getLong("PLIC_LICENSE_LAST_CHECK", 0);
        out.license = prefs.getString("PLIC_LICENSE_TYPE", null);
        out.interval = prefs.getInt("PLIC_LICENSE_INTERVAL_DAYS", 0);

        // Reading a valid license with a pending status update starts a status check, premium if
        // validUntil is positive, otherwise free.
        if(out.isValid() && isLicenseUpdateNeeded())
        {
            final ProdLicenseActivator lm = ProdLicenseActivator.getInstance();

            if(lm != null)
                if(out.validUntil > 0) lm.startCheck("LICENSE_PREMIUM");
                else lm.startCheck("LICENSE_FREE");
        }

        return out;
    }

    /**
     * Save SDK license information
     *
     * @param lic
     *            new lic to save
     */
    final synchronized void setSdkLicense(LicenseInfo lic)
    {
        // The daily SDK alarm is rescheduled on every save, before the values are written.
        DeviceUtils.scheduleDailyAlarm(context,
            "com.bd.android.shared.action.SDK_LICENSE", lic.checkTime);

        prefs.edit().putString("SDK_LICENSE_KEY", lic.md5)
            .putString("SDK_LICENSE_MODULES_ID", lic.modules)
            .putLong("SDK_LICENSE_FIRST_DAY", lic.firstTime)
            .putLong("SDK_LICENSE_DAYS_LEFT", lic.validUntil)
            .putLong("SDK_LICENSE_LAST_CHECK", lic.checkTime)
            .putInt("SDK_LICENSE_PARTNER_ID", lic.partnerId).commit();
    }

    /**
     * Save product license information
     *
     * @param lic
     *            new lic to save
     */
    final synchronized void setProductLicense(LicenseInfo lic)
    {
        // The old license is read before the write so the transition can be compared; this read
        // may itself start a check.
        final LicenseInfo old = getProductLicense();

        final ProdLicenseActivator lm =
            ProdLicenseActivator.getInstance();

        final LicenseActivator sdk =
            LicenseActivator.getInstance();

        // A missing SDK activator counts as having no active tasks.
        final boolean sdkActiveTask = sdk == null ? false : LicenseActivator.hasActiveTasks();

        final boolean sdkValid = LicenseActivator.isLicensed();

        // updating to invalid
        if(!lic.isValid())
        {
            if(sdkValid) sdk.setOffline(false);
            setLicenseUpdateNeeded(true);
        }
        else
        // updating to valid
        {
            // Going from invalid to valid starts a check for premium when validUntil is positive,
            // otherwise for free or expired depending on SDK tasks.
            if(lm != null && !old.isValid()) if(lic.validUntil > 0)
            {
                // setOffline(true) is used with a premium license and setOffline(false) otherwise,
                // in each branch where the SDK is licensed.
                if(sdkValid) sdk.setOffline(true);

                lm.startCheck("LICENSE_PREMIUM");
            }
            else
            {
                if(sdkValid) sdk.setOffline(false);

                if(sdkActiveTask) lm.startCheck("LICENSE_FREE");
                else lm.startCheck("LICENSE_EXPIRED");
            }

            // The daily product alarm is scheduled only for a valid license.
            DeviceUtils.scheduleDailyAlarm(context,
                "com.bd.android.shared.action.PRODUCT_LICENSE", lic.checkTime);
        }

        // valid -> valid
        if(lm != null && old.isValid() && lic.isValid())
        {
            // Valid to valid: a check runs only when validUntil crosses zero in either direction.
            if(old.validUntil <= 0 && lic.validUntil > 0)
            {
                if(sdkValid) sdk.setOffline(true);

                lm.startCheck("LICENSE_PREMIUM");
            }

            if(old.validUntil > 0 && lic.validUntil <= 0)
            {
                if(sdkValid) sdk.setOffline(false);

                if(sdkActiveTask) lm.startCheck("LICENSE_FREE");
                else lm.startCheck("LICENSE_EXPIRED");
            }

            if(old.validUntil <= 0 && lic.validUntil <= 0) if(sdkValid) sdk.setOffline(false);
        }

        // Written after all transition checks, so those checks see the old values.
        prefs.edit().putString("PLIC_LICENSE_KEY", lic.md5)
            .putLong("PLIC_LICENSE_FIRST_DAY", lic.firstTime)
            .putLong("PLIC_LICENSE_DAYS_LEFT", lic.validUntil)
            .putLong("PLIC_LICENSE_LAST_CHECK", lic.checkTime)
            .putString("PLIC_LICENSE_TYPE", lic.license)
            .putInt("PLIC_LICENSE_INTERVAL_DAYS", lic.interval).commit();
    }

    private synchronized boolean isLicenseUpdateNeeded()
    {
        // Defaults to true, so a fresh install asks for an update.
        return prefs.getBoolean("UPDATE_LICENSE_NEEDED", true);
    }

    final synchronized void setLicenseUpdateNeeded(final boolean value)
    {
        prefs.edit().putBoolean("UPDATE_LICENSE_NEEDED", value).commit();
    }

    /**
     * Save the secondary device id
     *
     * @param serial
     *            id to save
     */
    final synchronized void setDeviceIdSecondary(final String serial)
    {
        // Uses the singleton's preferences, not this object's.
        instance.prefs.edit().putString("DEVICE_ID_2", serial).commit();
    }


    /**
     * Get device id
     *
     * @return device id, or null if the stored one is invalid
     */
    final synchronized String getDeviceId()
    {

        // a stored device id without lowercase characters is invalid: it is
        // removed and a logout is requested
        String tmp = "";

        final String key = "DEVICE_ID";

        // An id with no lowercase letters, all digits for example, is taken as invalid: it is
        // removed and a logout is flagged.
        if(instance.prefs.contains(key))
        {
            // The default "a" is never reached because the key is known to exist.
            tmp = instance.prefs.getString(key, "a");
            if(tmp.equals(tmp.toUpperCase(Locale.ENGLISH)))
            {
                instance.prefs.edit().remove(key)
                    .putBoolean("NEED_LOGGED_OUT", true).commit();
                return null;
            }
        }
        else
        {
            // Without an id in the current file, the older settings file is checked the same way.
            final SharedPreferences s = context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);

            tmp = s.getString(key, "a");
            if(tmp.equals(tmp.toUpperCase(Locale.ENGLISH)))
            {
                s.edit().remove(key).commit();
                instance.prefs.edit().putBoolean("NEED_LOGGED_OUT", true).commit();
                return null;
            }
        }
        // The returned value is the secondary id, not the one just checked.
        return instance.prefs.getString("DEVICE_ID_2", null);
    }

    final synchronized void setThirdPartyLicenseStatus(final boolean value)
    {
        prefs.edit().putBoolean("THIRD_PARTY_LICENSE_STATUS", value).commit();
    }

    /**
     * Set EULA Accepted
     *
     * @param value
     *            - true if accepted, false otherwise
     */
    static synchronized boolean setEulaAccepted(final boolean value)
    {
        // Throws NullPointerException when no instance exists yet.
        return instance.prefs.edit().putBoolean("EULA_ACCEPTED", value).commit();
    }

    /**
     * Set the start time for logging
     *
     * @param value
     *            - start timestamp
     */
    static synchronized void setStartLoggingTimestamp(final long value)
    {
        instance.prefs.edit().putLong("START_LOGGING_TIMESTAMP", value).commit();
    }

    /**
     * Get the start time for logging
     *
     * @return start timestamp
     */
    static synchronized long getStartLoggingTimestamp()
    {
        return instance.prefs.getLong("START_LOGGING_TIMESTAMP", 0);
    }

    /**
     * Check if debug mode is enabled
     *
     * @return true if enabled
     */
    static synchronized boolean isDebugMode()
    {
        if(instance != null && instance.prefs != null)
            return instance.prefs.getBoolean("DEBUG_MODE", false);
        return false;
    }

    /**
     * Enable or disable debug mode; nothing is stored while no instance exists
     *
     * @param value
     *            - true to enable
     */
    static synchronized void setDebugMode(final boolean value)
    {
        if(instance != null && instance.prefs != null)
            instance.prefs.edit().putBoolean("DEBUG_MODE", value).commit();
    }

    /**
     * Set the referrer
     *
     * @param referrer value - referrer
     */
    final synchronized void setReferrer(String referrer) {
    	//if the referrer has already been set -> return
    	if (getReferrer() != null)
    		return;
        prefs.edit().putString("pref_referrer", referrer).commit();
    }

    /**
     * Get the referrer
     *
     * @return the referrer
     */
    final synchronized String getReferrer() {
        return prefs.getString("pref_referrer", null);
    }

    private static LicensePreferences instance = null;
    private Context context = null;
    private SharedPreferences prefs = null;

    /**
     * Constructor
     *
     * @param context
     *            context to use
     */
    private LicensePreferences(final Context context)
    {

        // Registers the instance here so calls made during construction can reach it.
        if(instance == null)
            instance = this;

        this.context = context;

        this.prefs = this.context.getSharedPreferences("GLOBAL_SHARED_SETTINGS", Context.MODE_PRIVATE);

        // Moves the old EULA flag out of the older settings file once, then hands its value to
        // DeviceUtils.setDebugMode.
        SharedPreferences old_preferences = this.context.getSharedPreferences("LANTAVIA_SETTINGS", Context.MODE_PRIVATE);
        if (old_preferences != null) {
            boolean old_eula_accepted = old_preferences.contains("EULA_ACCEPTED_2");
            if (old_eula_accepted) {
                boolean old_eula_value = old_preferences.getBoolean("EULA_ACCEPTED_2", false);
                old_preferences.edit().remove("EULA_ACCEPTED_2").commit();
                DeviceUtils.setDebugMode(old_eula_value);
            }
        }
    }
}
