package com.bd.android.shared;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends HTTP requests to an Endpoint (POST) or to the base URL (GET). Made by HttpManagerBuilder.
 * Any failure to get a response is reported as errorType -109.
 */
public final class HttpManager
{
    /**
     * errorType of a request that got no response.
     */
    static final int NETWORK_ERROR = -109;

    /**
     * The timeout applies to the connect and to each read separately, so a slow response can take
     * longer than 15 seconds in total.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ResponseListener listener;
    private final String baseUrl;

    /**
     * Connections in flight, so that cancelAll can close them.
     */
    private final List<HttpURLConnection> active = new ArrayList<HttpURLConnection>();

    HttpManager(final ResponseListener listener, final String baseUrl)
    {
        this.listener = listener;
        this.baseUrl = baseUrl;
    }

    /**
     * POSTs a JSON body to the endpoint and waits for the answer.
     *
     * @param endpoint
     *            where to send
     * @param body
     *            JSON text
     *
     * @return the status and body of the response, or -109
     */
    public HttpResult postSync(final Endpoint endpoint, final String body)
    {
        // A null endpoint gives a null URL, which send reports as -109.
        return send("POST", endpoint == null ? null : endpoint.getUrl(), body);
    }

    /**
     * Same request as postSync, made on a new thread; the listener, if any, gets the result on
     * that thread. Without a listener the request is still sent and its result dropped.
     *
     * @param endpoint
     *            where to send
     * @param body
     *            JSON text
     */
    public void postAsync(final Endpoint endpoint, final String body)
    {
        // Each call starts its own thread. Calls are neither queued nor limited.
        final Thread worker = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final HttpResult result = postSync(endpoint, body);

                if(listener != null)
                    listener.onResponse(result);
            }
        }, "HttpManager.postAsync");

        worker.start();
    }

    /**
     * GETs the base URL with the payload URL-encoded as the <tt>data</tt> query parameter.
     *
     * @param payload
     *            text to send
     *
     * @return the status and body of the response, or -109 (also when no base URL is set)
     */
    public HttpResult getSync(final String payload)
    {
        if(this.baseUrl == null)
            return new HttpResult(NETWORK_ERROR, null);

        String url = this.baseUrl;

        try
        {
            if(payload != null)
                url += (url.indexOf('?') < 0 ? "?" : "&") + "data="
                    + URLEncoder.encode(payload, "UTF-8");
        }
        catch(final IOException e)
        {
            // Every Java platform supports UTF-8, so this path is not expected to run. It still
            // reports -109.
            return new HttpResult(NETWORK_ERROR, null);
        }

        return send("GET", url, null);
    }

    /**
     * Disconnects every request in flight; each of them then returns -109.
     */
    public void cancelAll()
    {
        final List<HttpURLConnection> copy;

        // The list is copied under the lock and the connections are disconnected outside it. This
        // way send's finally block, which takes the same lock, never waits on a disconnect.
        synchronized(this.active)
        {
            copy = new ArrayList<HttpURLConnection>(this.active);
            this.active.clear();
        }

        for(final HttpURLConnection conn : copy)
            conn.disconnect();
    }

    /**
     * Makes one request and reads the body of whatever status comes back.
     *
     * @param method
     *            GET or POST
     * @param url
     *            full URL, or null for none
     * @param body
     *            JSON body to send, or null to send none
     */
    private HttpResult send(final String method, final String url, final String body)
    {
        if(url == null)
            return new HttpResult(NETWORK_ERROR, null);

        HttpURLConnection conn = null;

        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();

            // The connection is registered before any I/O so that cancelAll can reach a request
            // that is still connecting.
            synchronized(this.active)
            {
                this.active.add(conn);
            }

            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);

            if(body != null)
            {
                // The length is counted in UTF-8 bytes, not chars: "é" is 1 char but 2 bytes. A
                // wrong fixed length makes the write fail.
                final byte[] bytes = body.getBytes("UTF-8");

                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // Fixed-length streaming sends Content-Length and writes without buffering the
                // whole body first.
                conn.setFixedLengthStreamingMode(bytes.length);

                final OutputStream out = conn.getOutputStream();
                try
                {
                    out.write(bytes);
                }
                finally
                {
                    out.close();
                }
            }

            // getResponseCode does not throw for 4xx or 5xx responses, so those return their own
            // status rather than -109.
            final int status = conn.getResponseCode();

            // Statuses of 400 and up carry their body in the error stream.
            InputStream in = conn.getErrorStream();
            // A 2xx response has no error stream, so its body comes from the input stream. If that
            // stream cannot be opened, the body is empty rather than the result being -109.
            if(in == null)
                try
                {
                    in = conn.getInputStream();
                }
                catch(final IOException noBody)
                {
                    in = null;
                }

            // If reading the body fails, the exception reaches the catch below, and the status
            // already received is replaced by -109.
            return new HttpResult(status, readAll(in));
        }
        catch(final Exception e)
        {
            // no URL host, refused, timed out, cancelled or any other I/O failure
            return new HttpResult(NETWORK_ERROR, null);
        }
        finally
        {
            // Every path deregisters and disconnects, so the list only ever holds requests still
            // in flight.
            if(conn != null)
            {
                synchronized(this.active)
                {
                    this.active.remove(conn);
                }
                conn.disconnect();
            }
        }
    }

    /**
     * @return the stream as UTF-8 text, empty for a null stream
     */
    private static String readAll(final InputStream in) throws IOException
    {
        if(in == null)
            return "";

        try
        {
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int n;

            while((n = in.read(chunk)) != -1)
                buf.write(chunk, 0, n);

            // Decoding happens only after all bytes are in, so a multi-byte character split across
            // chunks is not broken.
            return buf.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }
}
