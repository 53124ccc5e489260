/*
 * Runs one license request off the UI thread for a LicenseActivator and reports an integer result.
 * doInBackground rejects serials that are not exactly seven characters long, returns -109 without
 * a network, posts the owner's request, and hands only a 200 reply to the owner's parser. Any
 * other HTTP outcome is returned unchanged. onPostExecute then clears the owner's pending flag so
 * a later check can start.
 */
package com.bd.android.shared;

import android.os.AsyncTask;

import org.json.JSONObject;

final class LicenseTask extends AsyncTask
{
    private String serial = null;
    final LicenseActivator owner;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        // The mode is the single argument passed to execute.
        final ActivationMode req = (ActivationMode) params[0];

        // Rejected before any network use; only this task's copy of the serial is cleared.
        if (this.serial.length() != 7) {
            this.serial = null;
            return Integer.valueOf(-200);
        }

        // check connectivity
        final boolean connected = DeviceUtils.isNetworkConnected(this.owner.context);

        if (connected) {
            final HttpManager hManager = new HttpManagerBuilder().setBaseUrl("https://activation.example/lv2/use_keys").build();
            final JSONObject rData = LicenseActivator.buildRequestOf(this.owner, req, this.serial);

            if (rData == null) {
                return Integer.valueOf(-201);
            }

            final HttpResult res = hManager.getSync(rData.toString());
            final int status = res.errorType;

            if (status == 200) {
                return Integer.valueOf(LicenseActivator.parseResponseOf(this.owner, res.data, this.serial));
            }
            // A status other than 200 is passed on without reading the reply.
            return Integer.valueOf(status);
        }
        return Integer.valueOf(-109);
    }

    @Override
    protected final void onPostExecute(final Object result0)
    {
        // Done under the owner's lock, so LicenseActivator.checkLicense sees the reset.
        synchronized (this.owner.lock) {
            if (this.owner.pending) {
                this.owner.pending = false;
            }
        }
        final int result = ((Integer) result0).intValue();

        if (result == 201 || result == 200) {
            if (this.owner.listeners != null) {
                for (int i = 0; i < this.owner.listeners.size(); ++i) {
                    // listeners are only looked up; no callback is made
                    this.owner.listeners.get(i);
                }
            }
        }
    }

    public LicenseTask(final LicenseActivator owner, final String serial)
    {
        super();
        this.owner = owner;
        this.serial = serial;
    }
}
