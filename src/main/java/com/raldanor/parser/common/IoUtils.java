package com.raldanor.parser.common;

import com.raldanor.parser.upload.UploaderProblem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * A collection of utilities to perform IO operations
 */
public final class IoUtils {

    public static String cookie = null;

    private IoUtils() {}

    /**
     * Given an Http connection, read the content of the
     * message as a String
     *
     * @param connection a not null Http connection
     * @return          the content of the input stream or error
     *                  on error
     * @throws IOException on IO error
     */
    public static String asString(HttpURLConnection connection) throws IOException {
        // For HTTP status 400 and above, the server's error body is returned as a normal string
        // instead of throwing. Any other IOException is rethrown.
        try {
            return read(connection.getInputStream());
        } catch (IOException ioe) {
            if (connection.getResponseCode() >= 400) {
                // An error status with no body has no error stream, and reads as an empty string.
                InputStream errorStream = connection.getErrorStream();
                return errorStream == null ? "" : read(errorStream);
            } else {
                throw ioe;
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        try {
            return IOUtils.toString(stream);
        } finally {
            // The stream is closed even when reading fails.
            stream.close();
        }
    }

    /**
     * Same as asString, except that IO failures become an UploaderProblem with code IOError.
     */
    public static String toString(HttpURLConnection connection) throws UploaderProblem {
        try {
            return IoUtils.asString(connection);
        } catch (IOException ioe) {
            throw new UploaderProblem("Unable to read response from server",
                    ioe,
                    UploaderProblem.ErrorCode.IOError);
        }
    }
}
