package com.bd.android.shared;

/**
 * Builds an HttpManager; both settings are optional.
 */
public final class HttpManagerBuilder
{
    /**
     * Both fields stay null unless set, and build passes them on unchanged.
     */
    private ResponseListener listener = null;
    private String baseUrl = null;

    /**
     * @param listener
     *            receives the results of postAsync
     *
     * @return this builder
     */
    public HttpManagerBuilder setListener(final ResponseListener listener)
    {
        this.listener = listener;
        return this;
    }

    /**
     * @param baseUrl
     *            URL that getSync sends its requests to
     *
     * @return this builder
     */
    public HttpManagerBuilder setBaseUrl(final String baseUrl)
    {
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Each call makes a separate manager with its own in-flight list, so cancelAll on one leaves
     * the others' requests alone.
     */
    public HttpManager build()
    {
        return new HttpManager(this.listener, this.baseUrl);
    }
}
