/*
 * Runs an UploadServer on free loopback ports for tests. The settings file shipped under stubs/ is
 * copied into the test folder with its ports rewritten. The constructor picks the HTTP port,
 * rewrites and writes the settings text, then builds the server on those settings and the spool
 * folder. upload drives a real Uploader through create, send, join and completion, and returns a
 * Recorder holding what its ProgressListener heard. The static write and read helpers handle UTF-8
 * text files for the tests.
 */
package com.raldanor.parser;

import com.raldanor.parser.upload.ProgressListener;
import com.raldanor.parser.upload.Uploader;
import com.raldanor.parser.upload.UploaderFactory;
import com.raldanor.stubs.UploadServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * The upload server's stand-in on free loopback ports, with a settings file shipped under stubs/.
 */
public final class StandIn {

    public final File spool;
    public final File settings;
    public final String endpoint;
    public final UploadServer server;

    /**
     * @param replacements pairs of text to find in the settings file and its replacement
     */
    public StandIn(final File folder, final String settingsName, final String cookie, final String... replacements)
            throws Exception {
        // freePort closes its socket before returning, so the port is only probably still free
        // when the server binds it.
        final int httpPort = freePort();
        spool = new File(folder, "spool");
        settings = new File(folder, settingsName);
        endpoint = "http://localhost:" + httpPort;
        // The fixed ports 8080 and 2121 in the stub file are swapped for free ones. The second
        // port is used only in the text and is not kept in a field.
        String text = read(new File("stubs", settingsName))
                .replace("localhost:8080", "localhost:" + httpPort)
                .replace("localhost:2121", "localhost:" + freePort());
        // Replacements run in order after the port rewrite, so a later pair sees the text left by
        // earlier ones. For example, ("/tmp/data/x", root) points the local root at a test folder.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        writeSettings(text);
        // The settings file is written before the server is built on it. writeSettings can rewrite
        // it later, as FtpUploaderTest does to set a wrong password.
        server = new UploadServer(httpPort, settings, spool, cookie);
    }

    public void writeSettings(final String text) throws IOException {
        Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static File write(final File parent, final String path, final String text) throws IOException {
        final File file = new File(parent, path);
        // Parent folders are created so nested paths such as a/b/f.txt can be written in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        final ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Creates the uploader, sends the files, joins, and waits for the completion.
     */
    public Recorder upload(final File... files) throws Exception {
        // The Recorder attaches itself as the progress listener in its constructor, before send,
        // so no callback is missed.
        final Recorder recorder = new Recorder(UploaderFactory.create(endpoint));
        recorder.uploader.send(files);
        recorder.uploader.join();
        // The completion callback is awaited on its own after join returns. awaitCompletion fails
        // the test if it has not come within 30 seconds.
        recorder.awaitCompletion();
        return recorder;
    }

    /**
     * What an uploader's ProgressListener heard.
     */
    public static final class Recorder implements ProgressListener {
        public final Uploader uploader;
        /**
         * The copy-on-write list and the volatile state let the test thread read what the callback
         * threads wrote.
         */
        public final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        /**
         * progressed opens on the first progress report, which lets a test act once an upload is
         * under way, as the cancel test does.
         */
        public final CountDownLatch progressed = new CountDownLatch(1);
        public volatile CompletionState state;
        private final CountDownLatch completed = new CountDownLatch(1);

        public Recorder(final Uploader uploader) {
            this.uploader = uploader;
            uploader.setProgressListener(this);
        }

        public void awaitCompletion() throws InterruptedException {
            assertTrue("no completion", completed.await(30, TimeUnit.SECONDS));
        }

        public int lastProgress() {
            // This throws if no progress has been reported yet.
            return progress.get(progress.size() - 1);
        }

        @Override
        public void progressChanged(final int percent) {
            progress.add(percent);
            progressed.countDown();
        }

        @Override
        public void sizeChanged(final long newSize) {
        }

        @Override
        public void progressCompleted(final CompletionState state) {
            this.state = state;
            completed.countDown();
        }
    }
}
