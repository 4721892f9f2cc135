/*
 * Tests HttpUploader and its session handling against UploadServer with http.xml, plus a bare JDK
 * HttpServer that serves replies which are not XML. The cases cover transaction naming in the
 * spool, skipping content the server already has, uploading files the server asks for, mapping
 * session errors to UploaderProblem titles, codes and messages, per-file failures through
 * FileUploadWorker, and cancelling a large upload. IoUtils.cookie is static and read by every
 * connection, so tests set it right before the calls that need it. The teardown clears it and
 * stops any server still running.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.StandIn;
import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ProgressListener.CompletionState;
import com.raldanor.parser.upload.UploaderFactory;
import com.raldanor.parser.upload.UploaderProblem;
import com.raldanor.parser.workers.FileUploadWorker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HttpUploaderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private StandIn standIn;

    @After
    public void stop() {
        // Cleared here because a static cookie would otherwise carry over into the next test.
        IoUtils.cookie = null;
        if (standIn != null) {
            standIn.server.stop();
        }
    }

    private File write(final String name, final String text) throws IOException {
        return StandIn.write(folder.getRoot(), name, text);
    }

    private String spooled(final String name) throws IOException {
        return StandIn.read(new File(standIn.spool, name));
    }

    /**
     * Returns the problem that create throws, and fails the test with an AssertionError if create
     * succeeds.
     */
    private UploaderProblem problemCreating(final String endpoint) {
        try {
            UploaderFactory.create(endpoint);
        } catch (final UploaderProblem problem) {
            return problem;
        }
        throw new AssertionError("no problem for " + endpoint);
    }

    @Test
    public void uploadsTwoFilesUnderTheirTransactionNames() throws Exception {
        standIn = new StandIn(folder.getRoot(), "http.xml", null);
        final StandIn.Recorder recorder = standIn.upload(write("a.txt", "first"), write("b.dat", "second"));
        assertEquals("first", spooled("a.txt.EFUPLOAD"));
        assertEquals("second", spooled("b.dat"));
        assertEquals(100, recorder.lastProgress());
        assertEquals(CompletionState.DONE, recorder.state);
        final File late = write("late.dat", "late");
        // Once the upload has completed, an offered file is not taken, so it never appears in the
        // uploaded set.
        recorder.uploader.offer(late);
        assertFalse(recorder.uploader.getUploadedFiles().contains(late));
    }

    @Test
    public void sendsNothingForContentTheServerHasCached() throws Exception {
        standIn = new StandIn(folder.getRoot(), "http.xml", null);
        // System.nanoTime makes the content unique to this run, so the first upload cannot match
        // content the server already holds.
        final File file = write("same.dat", "cached content " + System.nanoTime());
        standIn.upload(file);
        // Deleting the spooled copy before the second upload shows that nothing was sent again:
        // the server already knew the content, so no file reappears.
        assertTrue(new File(standIn.spool, "same.dat").delete());
        final StandIn.Recorder recorder = standIn.upload(file);
        assertFalse(new File(standIn.spool, "same.dat").exists());
        assertEquals(CompletionState.DONE, recorder.state);
    }

    @Test
    public void uploadsTheFilesTheServerAsksFor() throws Exception {
        standIn = new StandIn(folder.getRoot(), "http.xml", null);
        final File other = write("other.txt", "asked for");
        // The first file's text tells the server to ask for other.txt. The uploaded set then holds
        // first as given and other in its canonical form.
        final File first = write("first.dat", "include other.txt\n");
        final StandIn.Recorder recorder = standIn.upload(first);
        assertEquals(new HashSet<File>(Arrays.asList(first, other.getCanonicalFile())),
                recorder.uploader.getUploadedFiles());
        assertEquals("asked for", spooled("other.txt.EFUPLOAD"));
        assertEquals(CompletionState.DONE, recorder.state);
    }

    @Test
    public void sessionErrorsBecomeProblems() throws Exception {
        // The server is built to require the cookie "session=1".
        standIn = new StandIn(folder.getRoot(), "http.xml", "session=1");
        final UploaderProblem noCookie = problemCreating(standIn.endpoint);
        // Without the cookie, create fails with the title and message the server sends back.
        assertEquals("Unathorized Access", noCookie.getTitle());
        assertEquals("You must login to use this service", noCookie.getMessage());

        IoUtils.cookie = "session=1";
        // With the cookie set, a wrong base path reaches the server and comes back as an
        // application error naming the init path create requested.
        final UploaderProblem wrongPath = problemCreating(standIn.endpoint + "/wrong");
        assertEquals(UploaderProblem.ErrorCode.ApplicationError, wrongPath.getErrorCode());
        assertEquals("unknown path /wrong/uc/init", wrongPath.getMessage());

        final int port = standIn.server.getPort();
        standIn.server.stop();
        // standIn is set to null so the teardown does not stop the same server a second time.
        standIn = null;
        // With nothing listening on the old port, create reports a problem titled "I/O Error".
        assertEquals("I/O Error", problemCreating("http://localhost:" + port).getTitle());

        // Port 0 lets the system choose a free port.
        final HttpServer web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                // Paths starting with /empty get status 500 with no body, since a length of -1
                // means none. Every other path gets status 200 with a small HTML page.
                if (exchange.getRequestURI().getPath().startsWith("/empty")) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                    return;
                }
                final byte[] page = "<html><body>a web page</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        web.start();
        try {
            // Both the HTML page and the empty error reply are reported as "Server Response is not
            // XML".
            assertEquals("Server Response is not XML",
                    problemCreating("http://localhost:" + web.getAddress().getPort()).getTitle());
            assertEquals("Server Response is not XML",
                    problemCreating("http://localhost:" + web.getAddress().getPort() + "/empty").getTitle());
        } finally {
            web.stop(0);
        }
    }

    private UploaderProblem workerProblem(final BaseUploader uploader, final File file) throws InterruptedException {
        // Runs one file through FileUploadWorker and returns the UploaderProblem that caused the
        // ExecutionException thrown by get.
        final FileUploadWorker worker = new FileUploadWorker(uploader, file);
        worker.execute();
        try {
            worker.get();
        } catch (final ExecutionException e) {
            return (UploaderProblem) e.getCause();
        }
        throw new AssertionError("the refused transaction succeeded");
    }

    @Test
    public void aRefusedTransactionFailsItsFile() throws Exception {
        standIn = new StandIn(folder.getRoot(), "http.xml", "session=1");
        IoUtils.cookie = "session=1";
        final BaseUploader uploader = (BaseUploader) UploaderFactory.create(standIn.endpoint);
        final File file = write("a.txt", "first");
        // The uploader was created while the cookie was set. Clearing it now makes the file's own
        // request arrive without a cookie, and that request is refused with SessionExpired.
        IoUtils.cookie = null;
        assertEquals(UploaderProblem.ErrorCode.SessionExpired, workerProblem(uploader, file).getErrorCode());

        IoUtils.cookie = "session=1";
        // With the cookie restored, the session is closed directly on the server. The next attempt
        // then fails with "unknown session" followed by the sid.
        assertEquals(200, ConnectionUtils.post(standIn.endpoint + "/uc/close",
                Param.newParam("sid", uploader.sid())).getResponseCode());
        assertEquals("unknown session " + uploader.sid(), workerProblem(uploader, file).getMessage());
        // Neither refused attempt left the file in the spool.
        assertFalse(new File(standIn.spool, "a.txt.EFUPLOAD").exists());
    }

    @Test
    public void cancelStopsTheUploadAndClosesTheSession() throws Exception {
        // The settings text ">hash<" is replaced with ">none<" before the server is built.
        standIn = new StandIn(folder.getRoot(), "http.xml", null, ">hash<", ">none<");
        final File large = folder.newFile("large.dat");
        final RandomAccessFile file = new RandomAccessFile(large, "rw");
        // 1L << 30 makes a 1073741824-byte file, large enough that the upload is still running
        // when it is cancelled.
        file.setLength(1L << 30);
        file.close();
        final StandIn.Recorder recorder = new StandIn.Recorder(UploaderFactory.create(standIn.endpoint));
        recorder.uploader.send(large);
        // Cancelling only after the first progress report makes sure the transfer has started.
        assertTrue("no progress", recorder.progressed.await(30, TimeUnit.SECONDS));
        recorder.uploader.cancel(true);
        recorder.uploader.join();
        recorder.awaitCompletion();
        // A cancel ends the upload as ABORTED, and the spool holds fewer bytes than the source
        // file.
        assertEquals(CompletionState.ABORTED, recorder.state);
        assertTrue(recorder.uploader.isCancelled());
        assertTrue(new File(standIn.spool, "large.dat").length() < large.length());

        final HttpURLConnection close = ConnectionUtils.post(standIn.endpoint + "/uc/close",
                Param.newParam("sid", ((BaseUploader) recorder.uploader).sid()));
        // Closing the session again returns 500, which shows the cancel already closed it.
        assertEquals(500, close.getResponseCode());
        recorder.uploader.offer(write("late.dat", "late"));
        // A file offered after the cancel is not taken, so the uploaded set still holds only
        // large.dat.
        assertEquals(new HashSet<File>(Arrays.asList(large)), recorder.uploader.getUploadedFiles());
    }
}
