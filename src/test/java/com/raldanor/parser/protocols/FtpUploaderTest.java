/*
 * Tests FtpUploader against UploadServer with ftp.xml. The first test checks that files sent in
 * one session land in the spool under their transaction names. The second checks that a wrong FTP
 * password stores nothing while the session still completes as DONE. Each test gets a fresh
 * StandIn, and its server is stopped afterwards.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.StandIn;
import com.raldanor.parser.upload.ProgressListener.CompletionState;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FtpUploaderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private StandIn standIn;

    @Before
    public void start() throws Exception {
        standIn = new StandIn(folder.getRoot(), "ftp.xml", null);
    }

    @After
    public void stop() {
        standIn.server.stop();
    }

    private File write(final String name) throws IOException {
        // The content equals the name, so spooled text identifies the source file.
        return StandIn.write(folder.getRoot(), name, name);
    }

    private String spooled(final String name) throws IOException {
        return StandIn.read(new File(standIn.spool, name));
    }

    @Test
    public void uploadsTwoFilesUnderTheirTransactionNames() throws Exception {
        final StandIn.Recorder recorder = standIn.upload(write("a.txt"), write("b.dat"));
        // The .txt file is stored with the .EFUPLOAD suffix, while the .dat file keeps its own
        // name.
        assertEquals("a.txt", spooled("a.txt.EFUPLOAD"));
        assertEquals("b.dat", spooled("b.dat"));
        assertEquals(100, recorder.lastProgress());
        assertEquals(CompletionState.DONE, recorder.state);
    }

    @Test
    public void aRefusedLoginStoresNothingAndTheSessionEnds() throws Exception {
        // The password in the settings is changed after the server was built, and the test expects
        // the login made for this upload to be refused.
        standIn.writeSettings(StandIn.read(standIn.settings).replace(":password@", ":wrong@"));
        final StandIn.Recorder recorder = standIn.upload(write("b.dat"));
        assertFalse(new File(standIn.spool, "b.dat").exists());
        // The refused login still ends the session as DONE, not ABORTED.
        assertEquals(CompletionState.DONE, recorder.state);
    }
}
