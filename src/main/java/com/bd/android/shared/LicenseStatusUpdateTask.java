/*
 * Reports a license status string to the server in the background and records the outcome.
 * updateLicenseStatus returns true only when credentials are present, the network is connected,
 * the post returns 200 and ProdLicenseActivator accepts the reply. onPostExecute then stores the
 * inverse as the update-needed flag and clears the manager's checking state.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asyncronious task for sending the "License updating" status to server
 * */
@SuppressWarnings("unchecked")
final class LicenseStatusUpdateTask
    extends
    AsyncTask
{

    final ProdLicenseActivator manager;

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
	protected final Object doInBackground(final Object[] params)
    {
        return updateLicenseStatus((String[])params);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
	protected final void onPostExecute(final Object result)
    {
        // A failed report sets UPDATE_LICENSE_NEEDED to true, so
        // LicensePreferences.getProductLicense starts another check the next time it reads a valid
        // license.
        manager.store.setLicenseUpdateNeeded(!(Boolean)result);

        // The test of checking and the call to clearChecking both happen while syncLock is held.
        synchronized(manager.syncLock)
        {
            if(manager.checking) ProdLicenseActivator.clearChecking(manager);
        }
    }

    /**
     * Sends the license status of the product to the server
     *
     * @param licenseStatus
     *            license status to send
     *
     * @return true on update success
     * */
    @SuppressWarnings("boxing")
	private Boolean updateLicenseStatus(final String... licenseStatus)
    {
        final String status = licenseStatus[0];

        if(status == null)
            return false;

        // A missing or empty login or token returns false without contacting the server, which
        // leaves the update marked as needed.
        if(manager.login == null || manager.token == null
            || manager.login.length() == 0 || manager.token.length() == 0)
            return false;

        if(!DeviceUtils.isNetworkConnected(manager.context))
            return false;

        try
        {
            final HttpManager client = new HttpManagerBuilder().
                build();
            final JSONObject payload = new JSONObject();

            payload.putOpt("action", "MOBILE_UPDATE_LICENSE_STATUS");
            payload.putOpt("LICENSE_STATUS", status);

            final JSONObject credentials = new JSONObject();

            credentials.put("USER_NAME", manager.login);
            credentials.put("USER_TOKEN", manager.token);
            credentials.put("CLID", manager.loginHint);
            credentials.put("DEVICE_ID_MD5", DeviceUtils.getDeviceId2(manager.context));
            credentials.put("api", 7);
            credentials.put("package", manager.context.getPackageName());

            payload.putOpt("USER_CREDENTIALS", credentials);

            final HttpResult result =
                client.postSync(Endpoints.LITHIUM, payload.toString());

            if(result.errorType != 200)
                return false;
            else
                return ProdLicenseActivator.isUpdateStatusOk(result.data);
        }
        catch(final Exception e)
        {
            // Exceptions while building or sending the request are logged as errors and fall
            // through to false.
            AppLogger.logError("Error MOBILE_UPDATE_LICENSE_STATUS in LicenseProdActivator");
        }

        return false;
    }

    /**
     * Class constructor
     * 
     * @param manager
     *            manager instance
     * */
    private LicenseStatusUpdateTask(final ProdLicenseActivator manager)
    {
        this.manager = manager;
    }

    /* package */LicenseStatusUpdateTask(final ProdLicenseActivator manager, final byte ignore)
    {
    	// The byte argument is ignored; this package-visible constructor only forwards to the
    	// private one.
    	this(manager);
    }
}
