/*
 * Keeps the product license current using the configured product id, partner ids and module ids.
 * checkLicense starts a LicenseTaskRunner thread, which reaches the private buildRequest and
 * parseResponse through static bridges. parseResponse picks the configured module with the most
 * time left across all serial entries and stores it with setProductLicense. When a login and token
 * are set and anonymous is off, it also broadcasts the account state. startCheck launches at most
 * one LicenseStatusUpdateTask at a time, using the checking flag under syncLock, which
 * clearChecking resets; isCheckRequired applies the same one-day rule as the SDK activator.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ProdLicenseActivator
{

    public static synchronized ProdLicenseActivator getInstance()
    {
        return instance;
    }

    boolean busy = false;
    Object lock;
    /**
     * Walked by notifyListeners.
     */
    Vector listeners;
    Context context;

    /**
     * Read by isCheckRequired and by the expired-entry branch of parseResponse; written when
     * parseResponse returns 200.
     */
    LicensePreferences store;
    LicenseServerTask cache;

    /**
     * Sent to the server unchanged and compared directly with each reply entry's md5, so they must
     * already be in that md5 form.
     */
    String[] serials = null;

    private LicenseStatusUpdateTask task = null;

    private static ProdLicenseActivator instance = null;

    private String prodVersion;
    private int productId;
    /**
     * Only the first id is sent; reply entries whose partner is not listed are handled like
     * invalid ones. Must be non-null while parsing, or the lookup throws and the result is -202.
     */
    private int[] partnerIds;
    /**
     * Sent as used_modules and used as the filter on reply modules; must be non-null for both.
     */
    private int[] moduleIds;

    /**
     * When true, neither is the login and token sent nor the account block of the reply examined.
     */
    private boolean anonymous;

    /**
     * Set by startCheck and reset by clearChecking; guarded by syncLock in startCheck only.
     */
    boolean checking = false;

    Object syncLock;

    String login;
    String token;
    String loginHint;

    /**
     * Bridges so LicenseTaskRunner and related tasks can call the private request and parse
     * methods.
     */
    static int parseResponseOf(final ProdLicenseActivator activator, final String serverResp, final String[] serials)
    {
        return activator.parseResponse(serverResp, serials);
    }

    static JSONObject buildRequestOf(final ProdLicenseActivator activator, final TaskMode req, final String[] serials)
    {
        return activator.buildRequest(req, serials);
    }

    /**
     * False only when a valid license was checked less than 24 hours away from now, in either
     * direction; a null store always requires a check.
     */
    static boolean isCheckRequired(final ProdLicenseActivator activator)
    {
        if (activator.store != null) {
            final LicenseInfo license = activator.store.getProductLicense();

            if (license.isValid() && license.checkTime > 0L && Math.abs(System.currentTimeMillis() - license.checkTime) <= 86400000L) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the flag without taking syncLock and always returns false.
     */
    static boolean clearChecking(final ProdLicenseActivator activator)
    {
        activator.checking = false;
        return false;
    }

    static void notifyListeners(final ProdLicenseActivator activator)
    {
        if (activator.listeners != null) {
            for (int i = 0; i < activator.listeners.size(); ++i) {
                // listeners are only looked up; no callback is made
                activator.listeners.get(i);
            }
        }
    }

    /**
     * No busy or checking flag is consulted, so every call with serials set and a network
     * connection starts a new thread.
     */
    public final void checkLicense()
    {

        if (this.serials != null && DeviceUtils.isNetworkConnected(this.context)) {
            new Thread(new LicenseTaskRunner(this, this.serials, TaskMode.CHECK)).start();
        }
    }

    private JSONObject buildRequest(final TaskMode req, final String[] serials)
    {

        // The referrer is read first and added only when present.
        final String ref = LicensePreferences.getInstance(this.context).getReferrer();

        JSONObject reqData = null;
        try {
            reqData = new JSONObject();
            reqData.put("event", req);
            reqData.put("hwid", DeviceUtils.getDeviceId2(this.context));
            reqData.put("oslang", DeviceUtils.getLocale());
            reqData.put("product_id", this.productId);
            reqData.put("name", DeviceUtils.getDeviceModel());
            reqData.put("os", "Android OS " + android.os.Build.VERSION.RELEASE);
            reqData.put("prodver", this.prodVersion);

            // Credentials are sent only when both are set and the session is not anonymous, the
            // same condition parseResponse uses for its account broadcasts.
            if (!this.anonymous && this.login != null && this.token != null) {
                reqData.put("login", this.login);
                reqData.put("token", this.token);
            }

            if (this.partnerIds != null && this.partnerIds.length > 0) {
                reqData.put("partner_id", this.partnerIds[0]);
            }

            if (ref != null) {
                reqData.put("ref", ref);
            }

            final JSONArray modules = new JSONArray();

            for (int i = 0; i < this.moduleIds.length; i++) {
                modules.put(this.moduleIds[i]);
            }

            reqData.putOpt("used_modules", modules);
            reqData.put("fetch_new", 1);

            final JSONArray sers = new JSONArray();

            // Null entries are dropped; the rest go out exactly as stored.
            for (final String s : serials) {
                if (s != null) {
                    sers.put(s);
                }
            }

            reqData.put("serials", sers);
        }
        catch (final Exception e) {
            reqData = null;
        }

        // The logged copy is rebuilt from text so removing the token leaves the real request
        // intact; if reqData is null, the copy throws, the catch ignores it, and null is returned.
        try {
            // the auth token is kept out of the log
            final JSONObject logged = new JSONObject(reqData.toString());
            logged.remove("token");
            Log.e("BMS", "BMS: TRIMIT PLIC LA LICENTIERE: " + logged.toString(2));
        }
        catch (final Exception exc) {

        }

        return reqData;
    }

    /**
     * Holds both this object and syncLock, so a second call while checking is set does nothing;
     * the login is passed as the task's only argument.
     */
    final synchronized void startCheck(final String login)
    {
        synchronized (this.syncLock) {
            if (!this.checking) {
                this.task = (LicenseStatusUpdateTask) new LicenseStatusUpdateTask(this, (byte) 0).execute(new String[] { login });

                this.checking = true;
            }
        }
    }

    /**
     * True only for a status_message of exactly "OK" or "ok"; a missing field, any other text or
     * unparseable input gives false, and parse errors are logged.
     */
    static boolean isUpdateStatusOk(final String response)
    {
        try {
            final JSONTokener tok = new JSONTokener(response);
            final JSONObject jsobj = (JSONObject) tok.nextValue();

            if (!jsobj.has("status_message")) {
                return false;
            }

            final String status = jsobj.getString("status_message");

            if (status.equals("OK") || status.equals("ok")) {

                return true;
            }

        }
        catch (final Exception e) {
            AppLogger.logError("BDAndroidShared - LicenseProdActivator - IsUpdateLicenseStatusOK: " + e.toString());
        }

        return false;
    }

    /**
     * The status string is used as the Intent action, with the login and the pending flag as
     * extras; nothing is sent without a login or context.
     */
    private void broadcastStatus(final String status, final boolean pending)
    {
        if (this.login == null || this.context == null) {
            return;
        }

        final Intent i = new Intent(status);
        i.putExtra("username", this.login);
        i.putExtra("pending", pending);
        this.context.sendBroadcast(i);
    }

    /**
     * Linear scan; the array must not be null.
     */
    private static boolean containsId(final int id, final int[] modules)
    {
        boolean contains = false;
        for (int i = 0; i < modules.length; ++i) {
            if (modules[i] == id) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Null-tolerant: a null array or md5 simply means not found.
     */
    private static boolean containsSerial(final String[] serials, final String md5)
    {
        boolean contains = false;
        if (serials == null || md5 == null) {
            return contains;
        }
        for (final String s : serials) {
            if (s != null && s.equals(md5)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Returns 200 after storing a license, 201 when a matching serial turns out invalid or without
     * configured modules, and -202 for malformed or incomplete replies or when nothing was stored.
     */
    private int parseResponse(final String serverResp, final String[] serials)
    {
        int ret;
        try {
            final JSONTokener tok = new JSONTokener(serverResp);
            final JSONObject jsobj = (JSONObject) tok.nextValue();

            if (!jsobj.has("status")) {
                ret = -202;
            }
            else if (!jsobj.getString("status").equals("OK")) {
                ret = -202;
            }
            else {
                // These broadcasts happen before server_time and serials are checked, so they go
                // out even when the result is -202; no account block gives WRONG_LOGIN, and
                // otherwise PENDING_ACCOUNT is sent with pending true only when the field reads
                // "true".
                if (!this.anonymous && this.login != null && this.token != null) {
                    if (!jsobj.has("account")) {
                        broadcastStatus("com.bd.android.shared.WRONG_LOGIN", false);
                    }
                    else {
                        final JSONObject account = jsobj.getJSONObject("account");

                        if (account.has("pending") && account.getString("pending").equals("true")) {
                            broadcastStatus("com.bd.android.shared.PENDING_ACCOUNT", true);
                        }
                        else {
                            broadcastStatus("com.bd.android.shared.PENDING_ACCOUNT", false);
                        }
                    }
                }

                if (!jsobj.has("server_time")) {
                    ret = -202;
                }
                else if (!jsobj.has("serials")) {
                    ret = -202;
                }
                else {

                    final LicenseInfo result = new LicenseInfo();
                    // Starting at Long.MIN_VALUE lets the first configured module always be
                    // recorded. The value stays negative until a module with time left is
                    // recorded, which is what the expired branch checks.
                    long bestExpTime = Long.MIN_VALUE;

                    final long srvTime = jsobj.getLong("server_time");
                    // Debuggable builds measure expiry against the device clock; otherwise the
                    // server time in seconds is converted to ms.
                    final long correctTime = DeviceUtils.isDebuggable(this.context) ? System.currentTimeMillis() : srvTime * 1000L;

                    final JSONArray sers = jsobj.getJSONArray("serials");

                    for (int i = 0; i < sers.length(); ++i) {
                        final JSONObject serobj = sers.getJSONObject(i);

                        if (serobj.has("status")) {

                            if (!serobj.has("modules")) {
                                return -202;
                            }

                            if (!serobj.has("first_time")) {
                                return -202;
                            }

                            if (!serobj.has("md5")) {
                                return -202;
                            }

                            if (!serobj.has("partner")) {
                                return -202;
                            }

                            if (!serobj.has("license")) {
                                return -202;
                            }

                            final String license = serobj.getString("license");
                            final int partner = serobj.getInt("partner");

                            final long firstTime = serobj.getLong("first_time");
                            final String md5 = serobj.getString("md5");

                            // A 201 is returned only when the entry's md5 is one of the caller's
                            // serials; otherwise the entry is still examined below.
                            if (!containsId(partner, this.partnerIds) || !serobj.getString("status").equals("valid")) {
                                if (serials != null) {
                                    if (containsSerial(serials, md5)) {
                                        return 201;
                                    }
                                }
                            }
                            // An expired entry is recorded only while no valid module has been
                            // found, and only if the stored license has no time left; it stores
                            // validUntil 0.
                            if (serobj.getString("status").equals("expired") && bestExpTime < 0L) {
                                // Keeping a stored license that still has time left means an
                                // expired entry cannot overwrite it.
                                final LicenseInfo lastLic = this.store.getProductLicense();

                                if (lastLic.md5.length() > 0 && lastLic.validUntil > 0L) {
                                    continue;
                                }
                                result.firstTime = 1000L * firstTime;
                                result.checkTime = System.currentTimeMillis();
                                result.validUntil = 0L;
                                result.license = license;
                                result.md5 = md5;

                                continue;
                            }

                            final JSONArray mods = serobj.getJSONArray("modules");

                            boolean modFound = false;

                            for (int j = 0; j < mods.length(); ++j) {
                                final JSONObject mod = mods.getJSONObject(j);

                                if (!mod.has("status")) {
                                    return -202;
                                }

                                if (!mod.has("id")) {
                                    return -202;
                                }

                                // Modules with ids outside moduleIds are skipped and do not count
                                // as found.
                                if (containsId(mod.getInt("id"), this.moduleIds)) {
                                    modFound = true;
                                }
                                else {
                                    continue;
                                }

                                // An invalid module is skipped when there are no serials and
                                // returns 201 when its md5 matches one; with serials but no match,
                                // it falls through and its expiry is still computed.
                                if (!mod.getString("status").equals("valid")) {
                                    if (serials == null) {
                                        continue;
                                    }
                                    if (containsSerial(serials, md5)) {
                                        return 201;
                                    }
                                }

                                if (!mod.has("interval")) {
                                    return -202;
                                }

                                if (!mod.has("first_time")) {
                                    return -202;
                                }

                                // The entry's first_time is used; the module's own first_time is
                                // only required to be present. For example, interval 365,
                                // first_time 1,600,000,000 s and correctTime 1,620,000,000,000 ms
                                // give 31,536,000,000 + 1,600,000,000,000 − 1,620,000,000,000 =
                                // 11,536,000,000 ms, about 133.5 days.
                                final long f_t = 1000L * serobj.getLong("first_time");
                                final long exp_time = mod.getInt("interval") * 24L * 60L * 60L * 1000L + f_t - correctTime;

                                // Only a strictly longer expiry replaces the current choice, so on
                                // a tie the earlier module wins; unlike the SDK parser, a negative
                                // remaining time is stored as is.
                                if (exp_time > bestExpTime) {
                                    bestExpTime = exp_time;

                                    result.md5 = md5;
                                    result.firstTime = f_t;
                                    result.validUntil = exp_time;
                                    result.checkTime = System.currentTimeMillis();
                                    result.license = license;
                                    result.interval = mod.optInt("interval");
                                }

                            }

                            // An entry with no configured module returns 201 only when it belongs
                            // to one of the caller's serials.
                            if (!modFound) {
                                if (serials != null && containsSerial(serials, md5)) {
                                    return 201;
                                }
                            }

                        }
                    }

                    // Nothing is stored unless some entry set a non-empty md5.
                    if (result.isValid()) {
                        this.store.setProductLicense(result);
                        ret = 200;
                    }
                    else {
                        ret = -202;
                    }
                }
            }

        }
        catch (final Exception e) {
            AppLogger.logError("Error while parsing license in LicenseProdActivator");
            ret = -202;
        }

        return ret;
    }
}
