/*
 * Runs one license request off the main thread: doInBackground builds a payload for the TaskMode
 * and serials through ProdLicenseActivator, sends it, and reduces the reply to an integer code.
 * onPostExecute notifies listeners on success, then clears the manager's busy flag, waking a
 * LicenseTaskRunner that waits on manager.lock.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Asyncronious task for sending the request to server
 * */
@SuppressWarnings("unchecked")
final class LicenseServerTask
    extends
    AsyncTask
{

    /**
     * Class constructor
     * 
     * @param manager
     *            manager instance
     * @param serialsToUse
     *            serials to check
     * @param callback
     *            callback to use
     * */
    public LicenseServerTask(final ProdLicenseActivator manager,
        final String[] serialsToUse, final LicenseCallback callback)
    {
        this.manager = manager;
        this.serials = serialsToUse;
        this.callback = callback;
    }

    private String[] serials = null;
    private LicenseCallback callback = null;

    final ProdLicenseActivator manager;

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
	protected final Object doInBackground(final Object[] params)
    {
        int result = -1;
        // params must be the TaskMode array LicenseTaskRunner passes to execute; only its first
        // element is read.
        final TaskMode mode = ((TaskMode[])params)[0];

        final HttpManager client = new HttpManagerBuilder()
            .setBaseUrl("https://my.acme.example/lv2/use_keys")
                .build();

        final JSONObject payload = ProdLicenseActivator.buildRequestOf(manager, mode, serials);

        if(payload == null)
        {
            // -201 marks a payload that could not be built and matches neither success code.
            result = -201;
        }
        else
        {
            final HttpResult response = client.getSync(payload.toString());

            // Any status other than 200 becomes the result itself, so a 404 reply yields 404
            // without parsing.
            if(response.errorType != 200)
                result = response.errorType;
            else
                result = ProdLicenseActivator.parseResponseOf(manager, response.data, serials);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
	protected final void onPostExecute(final Object result)
    {
        final int res = (Integer)result;

        if(callback != null) {
            // the callback is not notified of the result
        }

        if(res == 201 || res == 200)
            ProdLicenseActivator.notifyListeners(manager);

        // busy is cleared and one waiter is notified under lock, so the runner's wait loop sees
        // the change.
        synchronized(manager.lock)
        {
            if(manager.busy)
            {
                manager.busy = false;
                manager.lock.notify();
            }

        }
    }
}
