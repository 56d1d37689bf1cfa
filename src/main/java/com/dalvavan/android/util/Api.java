/*
 * HTTP helpers for the CMS server. getUrl resolves paths against the server address from
 * resources, get reads a GET body as UTF-8 text, and postException sends an error report as plain
 * text. postException builds its address through getUrl, so reports go to the configured CMS
 * server.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Api {
    private static final String EXCEPTION_PATH = "api/exception";

    /** A path is taken against the CMS server's address; a full address stays as it is. */
    public static String getUrl(Context context, String path) {
        try {
            // Relative resolution replaces whatever follows the base's last slash, while a path
            // with its own scheme is kept as given.
            return new URL(new URL(context.getString(R.string.cms_server_url)), path).toString();
        } catch (IOException e) {
            // A malformed base or path is rethrown unchecked, carrying the path.
            throw new IllegalArgumentException(path, e);
        }
    }

    public static String get(String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, including other 2xx codes, is thrown as an IOException to
            // the caller.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, including the non-200 one above.
            connection.disconnect();
        }
    }

    public static void postException(Context context, String errorReport) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(getUrl(context, EXCEPTION_PATH)).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            final OutputStream out = connection.getOutputStream();
            out.write(errorReport.getBytes("UTF-8"));
            out.close();
            // Reading the response code completes the request; the status is only logged, not
            // checked.
            L.p("Error report sent, HTTP " + connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            // Failures are logged and swallowed, so a caller cannot tell whether the report
            // arrived.
            L.p("Error report not sent: " + e);
        }
    }
}
