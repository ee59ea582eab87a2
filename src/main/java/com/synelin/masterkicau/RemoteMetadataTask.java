/*
 * Fetches a live stream server's status page on a background thread, parses it and reports the
 * result to a listener. doInBackground derives the page address from the stream URL, reads roughly
 * the first 16 KB and hands the text to ShoutcastInfo.parse. Every failure path records a code in
 * the error field and returns the shared empty info. onPostExecute then reads that field to decide
 * whether onError comes before onLoaded. url and error are written by the background step and read
 * afterwards on the main thread.
 */
package com.synelin.masterkicau;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the SHOUTcast v1 status page /7.html of a live stream's server. The listener gets
 * onError(url, code) on failure, then onLoaded exactly once (ShoutcastInfo.empty() on failure),
 * both on the main thread; nothing after cancel.
 */
final class RemoteMetadataTask extends MetadataTask<String> {
    /** The page is not a parseable status page. */
    static final int ERROR_BAD_HTML = -1;
    /** Network or I/O failure; worth trying again later. */
    static final int ERROR_IO = -2;
    /** HTTP error, or the address is not a SHOUTcast server. */
    static final int ERROR_NOT_SHOUTCAST = -3;

    interface StreamInfoListener {
        void onLoaded(ShoutcastInfo info);

        /** url is the stream address the task was started with. */
        void onError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 16384;

    private final StreamInfoListener listener;
    private String url;
    private int error;

    RemoteMetadataTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Kept in a field so onPostExecute can pass the stream address the task started with to
        // onError.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's host, e.g. "http://host:8000/;" ->
            // "http://host:8000/7.html".
            URLConnection urlConnection = new URL(new URL(url), "/7.html").openConnection();
            // A scheme that does not give an HTTP connection, such as file:, is reported as not
            // SHOUTcast.
            if (!(urlConnection instanceof HttpURLConnection)) {
                error = ERROR_NOT_SHOUTCAST;
                return ShoutcastInfo.empty();
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NOT_SHOUTCAST;
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                // The size check runs before each read, so reading stops once the page holds 16384
                // bytes or more. Because a read can add up to 4096 bytes, the page can end up to
                // 4095 bytes past that cap.
                while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares; parse returns
            // null for anything that is not a status page.
            ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                error = ERROR_BAD_HTML;
                return ShoutcastInfo.empty();
            }
            return info;
        } catch (MalformedURLException e) {
            error = ERROR_NOT_SHOUTCAST;
        } catch (IOException e) {
            error = ERROR_IO;
        } catch (RuntimeException e) {
            // A null or odd address.
            error = ERROR_NOT_SHOUTCAST;
        } finally {
            // Runs on every path, the early returns included; connection is non-null only once the
            // cast has succeeded.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after a caught exception, with error already set.
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(Object result) {
        // All three codes are negative, so 0, the field's initial value, marks success.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onLoaded((ShoutcastInfo) result);
    }
}
