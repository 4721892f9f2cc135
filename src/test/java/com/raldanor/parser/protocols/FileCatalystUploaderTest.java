/*
 * Tests the FileCatalyst uploaders against UploadServer with fc-single.xml and fc-multi.xml, where
 * transferred files land under the folder named by the fc.root property. Each StandIn replaces the
 * local root "/tmp/data/x" in the settings with a test path. A log handler on the server's logger
 * collects its messages so each transfer's confirmation can be checked. Other tests check which
 * local root map picks, that a failed transfer comes out of doSend as an IOException, and that
 * OptionUtils.setOptions calls setters by name and parameter type.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.StandIn;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ProgressListener.CompletionState;
import com.raldanor.parser.upload.UploadListener;
import com.raldanor.parser.upload.UploaderFactory;
import com.raldanor.stubs.UploadServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileCatalystUploaderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * A copy-on-write list, so messages published on server threads can be read safely by the test
     * thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();
    private final Handler serverLog = new Handler() {
        @Override
        public void publish(final LogRecord record) {
            heard.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private StandIn standIn;
    private File root;
    private File fcRoot;

    @Before
    public void start() throws IOException {
        root = folder.newFolder("data", "x");
        fcRoot = folder.newFolder("fc");
        // fc.root is set before any server is built, so transfers land under fcRoot, where landed
        // reads them back.
        System.setProperty("fc.root", fcRoot.getPath());
        Logger.getLogger(UploadServer.class.getName()).addHandler(serverLog);
    }

    @After
    public void stop() {
        // The handler is removed so it stops collecting for later tests. The server is stopped
        // only if a test created one.
        Logger.getLogger(UploadServer.class.getName()).removeHandler(serverLog);
        if (standIn != null) {
            standIn.server.stop();
        }
    }

    private File write(final File parent, final String path) throws IOException {
        // Each file's content is its own relative path, so the landed text shows which file
        // arrived where.
        return StandIn.write(parent, path, path);
    }

    private String landed(final String path) throws IOException {
        return StandIn.read(new File(fcRoot, path));
    }

    private BaseUploader uploader(final String settingsName, final String localroots) throws Exception {
        standIn = new StandIn(folder.getRoot(), settingsName, null, "/tmp/data/x", localroots);
        return (BaseUploader) UploaderFactory.create(standIn.endpoint);
    }

    private void uploadsBelowTheRemotePath(final String settingsName, final Class<?> type) throws Exception {
        // The local root is replaced with root plus a trailing separator.
        standIn = new StandIn(folder.getRoot(), settingsName, null, "/tmp/data/x", root.getPath() + File.separator);
        final StandIn.Recorder recorder = standIn.upload(write(root, "a/b/f.txt"), write(root, "a/c/g.dat"),
                write(root, "h.dat"), write(folder.getRoot(), "outside.txt"), write(folder.getRoot(), "data/xy/s.dat"));
        assertEquals(type, recorder.uploader.getClass());
        // Files under root keep their relative folders below in/. A .txt name gains .EFUPLOAD,
        // while .dat names stay unchanged.
        assertEquals("a/b/f.txt", landed("in/a/b/f.txt.EFUPLOAD"));
        assertEquals("a/c/g.dat", landed("in/a/c/g.dat"));
        assertEquals("h.dat", landed("in/h.dat"));
        assertEquals("outside.txt", landed("in/outside.txt.EFUPLOAD"));
        // data/xy/s.dat lands flat as in/s.dat, so sharing a name prefix with the root does not
        // make a file count as inside it.
        assertEquals("data/xy/s.dat", landed("in/s.dat"));
        for (final String name : Arrays.asList("a/b/f.txt.EFUPLOAD", "a/c/g.dat", "h.dat", "outside.txt.EFUPLOAD",
                "s.dat")) {
            // The server logs "for '<name>' is ok" for each file it accepted, using the stored
            // name including any suffix.
            assertTrue(heard.toString(), heard.toString().contains("for '" + name + "' is ok"));
        }
        assertEquals(100, recorder.lastProgress());
        assertEquals(CompletionState.DONE, recorder.state);
    }

    @Test
    public void oneClientUploadsIntoNestedFolders() throws Exception {
        uploadsBelowTheRemotePath("fc-single.xml", SingleClientFileCatalystUploader.class);
    }

    @Test
    public void manyClientsUploadIntoNestedFolders() throws Exception {
        uploadsBelowTheRemotePath("fc-multi.xml", MultiClientFileCatalystUploader.class);
    }

    @Test
    public void mapUsesTheFirstMatchingLocalRootIgnoringCase() throws Exception {
        // The local roots form a comma list whose entries are trimmed. The first entry matches
        // nothing, the second is root in upper case, and the third is root's parent.
        final BaseUploader uploader = uploader("fc-multi.xml", " /no/such, " + root.getPath().toUpperCase() + " ,"
                + root.getParent());
        // root/a/f.txt maps to "a/f.txt" through the upper-case entry, so case is ignored and the
        // first match wins over the parent entry's "x/a/f.txt".
        assertEquals("a/f.txt", uploader.map(new File(root, "a/f.txt")));
        // A file under none of the roots maps to its bare name.
        assertEquals("f.txt", uploader.map(new File(folder.getRoot(), "f.txt")));
    }

    @Test
    public void aFailedTransferIsReportedAsAnError() throws Exception {
        final BaseUploader uploader = uploader("fc-single.xml", root.getPath());
        assertTrue(new File(fcRoot, "in").mkdir());
        // Making in/a a plain file stops the transfer of a/f.dat from creating its folder there.
        assertTrue(new File(fcRoot, "in/a").createNewFile());
        try {
            // doSend is called directly, with a listener that ignores byte counts. The failure
            // must come out as an IOException whose message mentions "Not a directory".
            uploader.doSend(write(root, "a/f.dat"), "tid", new UploadListener() {
                @Override
                public void bytesSent(final long bytes) {
                }
            });
            fail("the transfer into a plain file succeeded");
        } catch (final IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Not a directory"));
        }
    }

    /**
     * Has one setter per type, so the options test can see the conversion each setter received.
     */
    public static final class Bean {
        private boolean flag;
        private int count;
        private String text;

        public void setFlag(final boolean flag) {
            this.flag = flag;
        }

        public void setCount(final int count) {
            this.count = count;
        }

        public void setText(final String text) {
            this.text = text;
        }
    }

    @Test
    public void optionsCallTheSettersByTheirParameterType() {
        final Bean bean = new Bean();
        // Option names match setters regardless of case, so "FLAG" sets flag. The string values
        // are converted to boolean and int to suit each setter's parameter type.
        OptionUtils.setOptions(bean, Arrays.asList(Param.newOption("FLAG", "true"), Param.newOption("count", "7"),
                Param.newOption("text", "value")));
        assertTrue(bean.flag);
        assertEquals(7, bean.count);
        assertEquals("value", bean.text);
    }
}
