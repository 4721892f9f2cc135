/*
 * Builds the HTTP POST connections used to reach the upload server. open makes a POST connection
 * with output enabled and adds the Cookie header from the static IoUtils.cookie when that is
 * non-null. post builds on open, writes the params as a form body built by encode, and leaves
 * reading the reply to the caller. HttpUploader also uses encode to build query strings. The
 * cookie is read on each call, so changing IoUtils.cookie affects every later connection.
 */
package com.raldanor.parser.common;

import com.raldanor.parser.upload.Param;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens the POST connections made to the upload server.
 */
public final class ConnectionUtils {

    private ConnectionUtils() {}

    /**
     * Sends the params as a UTF-8 form-encoded body; the caller reads the reply.
     */
    public static HttpURLConnection post(final String url, final Param... params) throws IOException {
        final HttpURLConnection connection = open(url);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The whole body is written and the stream closed before returning, so the caller only has
        // to read the response.
        final OutputStream outputStream = connection.getOutputStream();
        try {
            outputStream.write(encode(params).getBytes("UTF-8"));
        } finally {
            outputStream.close();
        }
        return connection;
    }

    /**
     * A POST connection ready for output, carrying IoUtils.cookie when it is set.
     */
    public static HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (IoUtils.cookie != null) {
            connection.setRequestProperty("Cookie", IoUtils.cookie);
        }
        return connection;
    }

    /**
     * Joins name=value pairs with '&' and URL-encodes both parts as UTF-8, so (sid, "1") and (tid,
     * "a b") give "sid=1&tid=a+b". With no params the result is an empty string.
     */
    public static String encode(final Param... params) throws IOException {
        final StringBuilder builder = new StringBuilder();
        for (final Param param : params) {
            // '&' is put before every pair except the first.
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
