package com.raldanor.parser.upload;

import com.raldanor.parser.StandIn;
import com.raldanor.parser.common.ConnectionUtils;
import com.raldanor.parser.common.IoUtils;
import com.raldanor.parser.common.XmlUtils;
import com.raldanor.parser.protocols.BaseUploader;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ServiceResponseTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The reply always carries sid "s" and an http protocol with a single conf option, whatever
     * settings are passed in.
     */
    private static ServiceResponse response(final String settings) throws Exception {
        return new ServiceResponse(XmlUtils.toElement(
                "<mfu:init><mfu:sid>s</mfu:sid>" + settings + "<mfu:protocol type='http'>"
                        + "<mfu:option id='a' type='conf'>1</mfu:option></mfu:protocol></mfu:init>"));
    }

    @Test
    public void cachingIsReadOnlyWhenSpelledAsTheEnum() throws Exception {
        assertEquals(Uploader.Caching.hash, response("<mfu:caching>hash</mfu:caching>").getCaching());
        // Only the exact lowercase spelling maps to the enum: "Hash" falls back to none, the same
        // result as a reply with no caching element.
        assertEquals(Uploader.Caching.none, response("<mfu:caching>Hash</mfu:caching>").getCaching());
        assertEquals(Uploader.Caching.none, response("").getCaching());
    }

    @Test
    public void maxParallelThreadsIsMinusOneUnlessANumberIsGiven() throws Exception {
        final ServiceResponse response = response("");
        assertEquals(-1, response.getMaxParallelThreads());
        // A non-numeric value leaves the result at -1 rather than throwing.
        response.getProtocolParams().add(Param.newParam("MAXPARALLELTHREADS", "many"));
        assertEquals(-1, response.getMaxParallelThreads());
        // Inserted at index 0, ahead of the non-numeric entry, so this option is the one read and
        // the count becomes 3.
        response.getProtocolParams().add(0, Param.newOption("maxParallelThreads", "3"));
        assertEquals(3, response.getMaxParallelThreads());
    }

    @Test
    public void theFirstMatchingFileMapperRenames() throws Exception {
        final ServiceResponse response = response(
                "<mfu:file-mapper><mfu:regex>.*\\.txt</mfu:regex></mfu:file-mapper>"
                        + "<mfu:file-mapper suffix='.second'><mfu:regex>a.*</mfu:regex></mfu:file-mapper>");
        // "d/a.txt" fits both mappers, and the first one wins; since it declares no suffix,
        // .EFUPLOAD is appended.
        assertEquals("d/a.txt.EFUPLOAD", response.rename(new File("d/a.txt")));
        assertEquals("d/a.dat.second", response.rename(new File("d/a.dat")));
        // A file that no mapper matches keeps its path unchanged.
        assertEquals("d/b.dat", response.rename(new File("d/b.dat")));
    }

    @Test
    public void ioUtilsReadsTheErrorBody() throws Exception {
        final StandIn standIn = new StandIn(folder.getRoot(), "http.xml", null);
        try {
            final HttpURLConnection connection = ConnectionUtils.post(standIn.endpoint + "/uc/close",
                    Param.newParam("sid", "gone"));
            assertEquals(500, connection.getResponseCode());
            // Even with status 500, the body is read and parses to the server's message naming the
            // unknown sid.
            assertEquals("unknown session gone", XmlUtils.toElement(IoUtils.asString(connection)).getTextContent());
        } finally {
            standIn.server.stop();
        }
    }

    @Test
    public void aFailedTransactionSkipsTheFileAndTheSessionStillEnds() throws Exception {
        final StandIn standIn = new StandIn(folder.getRoot(), "http.xml", null);
        try {
            final StandIn.Recorder recorder = new StandIn.Recorder(UploaderFactory.create(standIn.endpoint));
            final File file = folder.newFile("skipped.dat");
            // Closing the session directly, before any send, makes the uploader's later
            // transaction request fail; getResponseCode blocks until the close has been answered.
            ConnectionUtils.post(standIn.endpoint + "/uc/close",
                    Param.newParam("sid", ((BaseUploader) recorder.uploader).sid()))
                    .getResponseCode();
            recorder.uploader.send(file);
            recorder.uploader.join();
            recorder.awaitCompletion();
            // Despite the failure the listener reports DONE, and no skipped.dat reaches the spool
            // folder.
            assertEquals(ProgressListener.CompletionState.DONE, recorder.state);
            assertFalse(new File(standIn.spool, "skipped.dat").exists());
        } finally {
            standIn.server.stop();
        }
    }
}
