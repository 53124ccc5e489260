package com.bd.android.shared;

/**
 * A service on the vendor server, addressed as &lt;server&gt;/&lt;realm&gt;/&lt;service&gt;. The
 * server comes from the system property <tt>endpoint.server</tt>, e.g. "http://127.0.0.1:8080";
 * without it the endpoint has no URL and requests to it fail with -109.
 */
public final class Endpoint
{
    private final String realm;
    private final String service;

    public Endpoint(final String realm, final String service)
    {
        this.realm = realm;
        this.service = service;
    }

    /**
     * The property is read on every call, so a server set after the endpoint was made is used.
     *
     * @return the full URL, or null when no server is set
     */
    final String getUrl()
    {
        String server = System.getProperty("endpoint.server");

        if(server == null)
            return null;

        server = server.trim();
        while(server.endsWith("/"))
            server = server.substring(0, server.length() - 1);

        // A blank or slash-only property counts as unset.
        if(server.length() == 0)
            return null;

        return server + "/" + this.realm + "/" + this.service;
    }
}
