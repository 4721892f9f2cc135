package unlimited.fc.client.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the FileCatalyst client library's transfer handle (commercial, served by no
 * registry): copies one file in chunks on a thread of its own. See the README.
 */
public class TransferHook implements Runnable {

    private final File source;
    private final File destination;
    private volatile long bytesSoFar;
    private volatile boolean cancelled;
    private volatile boolean complete;
    private volatile String errorMessage;

    TransferHook(final File source, final File destination) {
        this.source = source;
        this.destination = destination;
    }

    @Override
    public void run() {
        try {
            final InputStream in = new FileInputStream(source);
            try {
                final OutputStream out = new FileOutputStream(destination);
                try {
                    final byte[] buffer = new byte[65536];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        bytesSoFar += n;
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            errorMessage = e.getMessage();
        } finally {
            complete = true;
        }
    }

    public long getBytesSoFarCurrentFile() {
        return bytesSoFar;
    }

    public boolean isTransferComplete() {
        return complete;
    }

    public boolean isTransferCancelled() {
        return cancelled;
    }

    public void setCancelled() {
        cancelled = true;
    }

    public boolean isTransferError() {
        return errorMessage != null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
