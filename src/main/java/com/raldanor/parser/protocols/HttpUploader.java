/*
 * Posts each file's raw bytes to the protocol's target URL, naming the session and the transaction
 * in the query string. The URL is built with ConnectionUtils.encode. The connection comes from
 * ConnectionUtils.open, so it carries the shared cookie. The body is streamed by
 * BaseUploader.copy, and a status other than 200 turns the server's reply text into an
 * IOException.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.UploadListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.logging.Level;

/**
 * This Uploader posts each file's bytes to the protocol's target URL.
 */
public final class HttpUploader extends BaseUploader {
    private final String target;

    HttpUploader(final ServiceResponse serviceResponse) {
        super(serviceResponse);
        this.target = serviceResponse.getTarget();
    }

    @Override
    public void doSend(final File file, final String tid, final UploadListener uploadListener) throws IOException {
        final String url = String.format("%s?%s", target,
                ConnectionUtils.encode(Param.newParam("sid", sid()), Param.newParam("tid", tid)));
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("posting file (%s) to (%s)", file, url));
        }
        final HttpURLConnection connection = ConnectionUtils.open(url);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Chunked mode with 8192-byte chunks lets the body stream without a Content-Length, so the
        // whole file is never buffered to measure it.
        connection.setChunkedStreamingMode(8192);
        final OutputStream outputStream = connection.getOutputStream();
        try {
            copy(file, outputStream, uploadListener);
        } finally {
            outputStream.close();
        }
        // Asking for the response code after the body is closed completes the request. The reply
        // text of a failed request becomes the exception message, so the caller sees the server's
        // own words.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(IoUtils.asString(connection));
        }
    }

    @Override
    protected int getDefaultMaxParallelThreads() {
        return 1;
    }
}
