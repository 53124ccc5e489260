/*
 * Decides whether the SDK license must be re-checked and, if so, starts a background LicenseTask
 * that talks to the license server. A check is needed when there is no store, when the stored
 * license is invalid or never checked, or when the last check is more than a day away from now.
 * The task calls back through the static parseResponseOf and buildRequestOf bridges to build the
 * JSON request and parse the reply, and a good reply is written to LicensePreferences with
 * setSdkLicense. The pending flag, guarded by lock, stops checkLicense from starting a second task
 * until LicenseTask.onPostExecute clears it.
 */
package com.bd.android.shared;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class LicenseActivator
{
    public static synchronized LicenseActivator getInstance()
    {
        return LicenseActivator.instance;
    }

    /**
     * True from the moment checkLicense starts a task until LicenseTask.onPostExecute resets it;
     * read and written only while holding lock.
     */
    boolean pending = false;
    /**
     * Monitor shared with LicenseTask that guards pending.
     */
    Object lock;
    /**
     * Walked by LicenseTask after a 200 or 201 result.
     */
    Vector listeners;
    /**
     * Used for the device id in buildRequest and by LicenseTask for its connectivity check.
     */
    Context context;
    /**
     * Read by checkLicense to decide whether a check is due, and written by parseResponse when a
     * valid license is parsed; when it is null, every checkLicense call counts as due.
     */
    private LicensePreferences store;

    private String version = null;
    private String serial = null;

    private LicenseTask task = null;

    private static LicenseActivator instance = null;

    private static boolean licensed = false;
    private static int activeTasks = 0;

    /**
     * Module ids found valid in the serial entry being parsed; cleared for each entry, and its
     * toString is what ends up in LicenseInfo.modules.
     */
    private ArrayList validModules;

    /**
     * Package-level bridge so LicenseTask can reach the private parseResponse of a given
     * activator.
     */
    static int parseResponseOf(final LicenseActivator activator, final String serverResp, final String serial)
    {
        return activator.parseResponse(serverResp, serial);
    }

    static JSONObject buildRequestOf(final LicenseActivator activator, final ActivationMode req, final String serial)
    {
        return activator.buildRequest(req, serial);
    }

    /**
     * True whenever the static counter is nonzero, negative values included.
     */
    static boolean hasActiveTasks()
    {
        return LicenseActivator.activeTasks != 0;
    }

    static boolean isLicensed()
    {
        return LicenseActivator.licensed;
    }

    /**
     * Starts at most one background check, and only when one is due; the mode depends on whether
     * this activator already holds a serial.
     */
    public final void checkLicense()
    {
        if (instance == null || instance.serial == null) {
            return;
        }

        // The serial is taken from the shared instance before locking; it becomes this activator's
        // serial only on the NEW_SERIAL path.
        final String newSerial = instance.serial;

        synchronized (this.lock) {
            if (this.pending) {
                return;
            }

            boolean checkRequired;

            if (this.store != null) {
                final LicenseInfo license = this.store.getSdkLicense();

                // 86400000 ms is 24 hours, and Math.abs makes a checkTime more than a day in the
                // future count as stale too; for example, a valid license checked 25 hours ago
                // needs a check, one checked 23 hours ago does not.
                checkRequired = !license.isValid() || license.checkTime <= 0L || Math.abs(System.currentTimeMillis() - license.checkTime) > 86400000L;
            }
            else {
                checkRequired = true;
            }

            if (checkRequired) {
                // With no serial of its own yet, the activator adopts the upper-cased serial and
                // asks the server to activate it.
                if (this.serial == null) {
                    if (newSerial != null) {
                        this.serial = newSerial.toUpperCase(Locale.ENGLISH);
                        this.task = (LicenseTask) new LicenseTask(this, this.serial).execute(ActivationMode.NEW_SERIAL);

                        this.pending = true;
                    }
                }
                else {
                    // A known serial is only re-checked.
                    this.task = (LicenseTask) new LicenseTask(this, this.serial).execute(ActivationMode.CHECK);

                    // Set inside the same locked block as the start, so a concurrent checkLicense
                    // sees the task before it can start another.
                    this.pending = true;
                }
            }
        }
    }

    /**
     * Builds the activation request; the serial itself is never sent, only the MD5 hash of its
     * upper-cased form. Any exception while filling the object yields null, which LicenseTask
     * reports as -201.
     */
    private JSONObject buildRequest(final ActivationMode req, final String serial)
    {
        JSONObject reqData = null;
        try {
            reqData = new JSONObject();
            reqData.put("event", req);
            reqData.put("hwid", DeviceUtils.getDeviceId2(this.context));
            reqData.put("oslang", DeviceUtils.getLocale());
            reqData.put("product_id", 2473);
            reqData.put("name", DeviceUtils.getDeviceModel());
            reqData.put("os", "Android OS " + android.os.Build.VERSION.RELEASE);
            reqData.put("prodver", this.version);

            // The same three module ids that parseResponse accepts as valid modules.
            final JSONArray moduleIds = new JSONArray();
            moduleIds.put(Integer.valueOf(102));
            moduleIds.put(Integer.valueOf(101));
            moduleIds.put(Integer.valueOf(103));
            reqData.putOpt("used_modules", moduleIds);
            reqData.put("fetch_new", 1);

            final JSONArray serials = new JSONArray();
            // Upper-casing before hashing makes serials that differ only in letter case produce
            // the same hash.
            serials.put(HashUtil.hash(HashAlgorithm.MD5, serial.toUpperCase(Locale.ENGLISH), true));
            reqData.put("serials", serials);
        }
        catch (Exception e) {
            reqData = null;
        }

        return reqData;
    }

    /**
     * Returns 200 after storing a license with a non-empty md5, 201 when the caller's serial comes
     * back invalid or with no accepted valid module, and -202 for a reply that is not a JSON
     * object, has no status "OK", or lacks any required field.
     */
    private int parseResponse(final String serverResp, final String serial)
    {
        int ret;
        try {
            final JSONTokener tok = new JSONTokener(serverResp);
            // If the reply is not a JSON object, the cast throws and the catch below returns -202.
            final JSONObject jsobj = (JSONObject) tok.nextValue();

            if (!jsobj.has("status")) {
                ret = -202;
            }
            else if (!jsobj.getString("status").equals("OK")) {
                ret = -202;
            }
            else if (!jsobj.has("server_time")) {
                ret = -202;
            }
            else if (!jsobj.has("serials")) {
                ret = -202;
            }
            else {
                final LicenseInfo result = new LicenseInfo();

                // server_time comes in seconds and is converted to milliseconds so it can be
                // compared with the other times.
                final long srvTime = 1000L * jsobj.getLong("server_time");
                final JSONArray serials = jsobj.getJSONArray("serials");

                // Entries without a status are skipped; each accepted entry overwrites the fields
                // of result, so the last entry with an accepted module decides what is stored.
                for (int i = 0; i < serials.length(); ++i) {
                    final JSONObject serialobj = serials.getJSONObject(i);

                    if (serialobj.has("status")) {
                        if (!serialobj.has("modules")) {
                            // A missing field returns at once, so nothing from earlier entries is
                            // stored.
                            return -202;
                        }

                        if (!serialobj.has("first_time")) {
                            return -202;
                        }

                        if (!serialobj.has("md5")) {
                            return -202;
                        }

                        if (!serialobj.has("partner")) {
                            return -202;
                        }

                        final long firstTime = serialobj.getLong("first_time");
                        final String md5 = serialobj.getString("md5");
                        final int partner = serialobj.getInt("partner");
                        final String status = serialobj.getString("status");

                        if (!status.equals("valid")) {
                            // The caller's serial is hashed as given, without upper-casing; if the
                            // hash does not match, this entry still goes on to the module scan.
                            if (serial != null && HashUtil.hash(HashAlgorithm.MD5, serial, true).equals(md5)) {
                                ret = 201;
                                return ret;
                            }
                        }

                        int interval = 0;
                        this.validModules.clear();
                        final JSONArray mods = serialobj.getJSONArray("modules");

                        for (int j = 0; j < mods.length(); ++j) {
                            final JSONObject mod = mods.getJSONObject(j);

                            if (!mod.has("status")) {
                                return -202;
                            }

                            if (!mod.has("id")) {
                                return -202;
                            }

                            // Only valid modules with one of the three known ids count, and
                            // interval is taken from the last such module in the list.
                            if (mod.getString("status").equals("valid")) {
                                if (!mod.has("interval")) {
                                    return -202;
                                }

                                if (!mod.has("first_time")) {
                                    return -202;
                                }

                                final int id = mod.getInt("id");

                                switch (id) {
                                    case 101:
                                    case 102:
                                    case 103:
                                        interval = mod.getInt("interval");
                                        this.validModules.add(Integer.valueOf(id));
                                        break;
                                }
                            }
                        }

                        final boolean modFound = !this.validModules.isEmpty();

                        if (!modFound) {
                            // An entry with no accepted module returns 201 only if it belongs to
                            // the caller's serial; otherwise it is ignored.
                            if (serial != null && HashUtil.hash(HashAlgorithm.MD5, serial, true).equals(md5)) {
                                ret = 201;
                                return ret;
                            }
                        }
                        else {
                            // Remaining time in ms is interval days from first_time minus server
                            // time; for example, with interval 30, first_time 1000 s and
                            // server_time 87400 s the result is 2,592,000,000 + 1,000,000 −
                            // 87,400,000 = 2,505,600,000 ms, about 29 days.
                            final long expTime = interval * 24L * 60L * 60L * 1000L + 1000L * firstTime - srvTime;
                            long expAdjust;
                            // A license already past its end is stored with validUntil 0 rather
                            // than a negative value.
                            if (expTime > 0L) {
                                expAdjust = expTime;
                            }
                            else {
                                expAdjust = 0L;
                            }

                            result.md5 = md5;
                            result.firstTime = 1000L * firstTime;
                            result.validUntil = expAdjust;
                            result.checkTime = System.currentTimeMillis();
                            // Stored in list form, e.g. "[102, 101]".
                            result.modules = this.validModules.toString();
                            result.partnerId = partner;
                        }
                    }
                }

                // result stays invalid unless some entry set a non-empty md5, so a reply with no
                // accepted module yields -202 and stores nothing.
                if (result.isValid()) {
                    this.store.setSdkLicense(result);
                    ret = 200;
                }
                else {
                    ret = -202;
                }
            }
        }
        catch (Exception e) {
            AppLogger.logError("Error while parsing license in LicenseActivator");

            ret = -202;
            return ret;
        }
        return ret;
    }

    /**
     * Forwarded to the store only while the static licensed flag is set; otherwise the call has no
     * effect.
     */
    public final void setOffline(final boolean offline)
    {
        if (LicenseActivator.licensed) {
            this.store.setThirdPartyLicenseStatus(offline);
        }
    }
}
