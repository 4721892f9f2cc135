package com.raldanor.parser.protocols;

import com.raldanor.parser.StandIn;
import com.raldanor.parser.upload.ProgressListener.CompletionState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        final File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String spooled(final String name) throws IOException {
        return new String(Files.readAllBytes(new File(standIn.spool, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void uploadsTwoFilesUnderTheirTransactionNames() throws Exception {
        final StandIn.Recorder recorder = standIn.upload(write("a.txt"), write("b.dat"));
        assertEquals("a.txt", spooled("a.txt.EFUPLOAD"));
        assertEquals("b.dat", spooled("b.dat"));
        assertEquals(100, recorder.lastProgress());
        assertEquals(CompletionState.DONE, recorder.state);
    }

    @Test
    public void aRefusedLoginStoresNothingAndTheSessionEnds() throws Exception {
        final String settings = new String(Files.readAllBytes(standIn.settings.toPath()), StandardCharsets.UTF_8);
        standIn.writeSettings(settings.replace(":password@", ":wrong@"));
        final StandIn.Recorder recorder = standIn.upload(write("b.dat"));
        assertFalse(new File(standIn.spool, "b.dat").exists());
        assertEquals(CompletionState.DONE, recorder.state);
    }
}
