package com.bd.android.shared;

/**
 * Pairs a status code with a response value for one HttpManager; owner is fixed at construction,
 * status and value are set freely.
 */
final class ResponseHolder {
    /*
     * Holds a response value together with its status
     */
    ResponseHolder(final HttpManager owner)
    {
        this.owner = owner;
    }

    final HttpManager owner;
    public int status;
    public Object value;
}
