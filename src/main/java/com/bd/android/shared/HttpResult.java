package com.bd.android.shared;

/**
 * Outcome of one HttpManager request.
 */
public final class HttpResult
{
    /**
     * The HTTP status of the response, or -109 when no response was received (no URL, I/O error,
     * connection refused or cancelled).
     */
    public int errorType;

    /**
     * The response body, whatever the status; empty for a response without a body and null when
     * no response was received.
     */
    public String data;

    /**
     * Only code in this package can make a result. Callers elsewhere only read the fields.
     */
    HttpResult(final int errorType, final String data)
    {
        this.errorType = errorType;
        this.data = data;
    }
}
