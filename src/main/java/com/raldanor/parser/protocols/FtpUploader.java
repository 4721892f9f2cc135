/*
 * Stores each file by opening a URL connection to the protocol's target with the file's renamed
 * path appended, then streaming the bytes into its output. BaseUploader supplies map, rename, copy
 * and the logger. doSend runs once per file with that file's transaction id, which is used here
 * only in the log line.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.UploadListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

/**
 * This Uploader stores each file on the protocol's ftp: target, under the name its transaction
 * announced.
 */
public final class FtpUploader extends BaseUploader {
    private final String target;

    FtpUploader(final ServiceResponse serviceResponse) {
        super(serviceResponse);
        this.target = serviceResponse.getTarget();
    }

    @Override
    public void doSend(final File file, final String tid, final UploadListener uploadListener) throws IOException {
        // The file is first turned into a mapped path string by map, and that path is passed
        // through rename. The result is joined to target with a slash.
        final String name = rename(new File(map(file)));
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("storing file (%s) as (%s) for tid (%s)", file, name, tid));
        }
        final URLConnection connection = new URL(String.format("%s/%s", target, name)).openConnection();
        connection.setDoOutput(true);
        final OutputStream outputStream = connection.getOutputStream();
        try {
            // copy streams the file and reports bytes to the listener. The finally block closes
            // the connection's stream even when copy throws.
            copy(file, outputStream, uploadListener);
        } finally {
            outputStream.close();
        }
    }

    @Override
    protected int getDefaultMaxParallelThreads() {
        // The default allows a single upload thread.
        return 1;
    }
}
