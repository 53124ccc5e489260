package com.bd.android.shared;

/**
 * Receives the result of HttpManager.postAsync, on the thread that made the request.
 */
public interface ResponseListener
{
    /**
     * @param result
     *            the HTTP status and body, or errorType -109 on a network failure
     */
    void onResponse(HttpResult result);
}
