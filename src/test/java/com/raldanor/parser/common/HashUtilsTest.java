/*
 * Tests HashUtils in two ways: as a command run in a child JVM, and through its hash method and
 * the preferences that cache hashes. hashCommand launches the same java binary with the same class
 * path and HashUtils as the main class. It stores the combined output in the output field and
 * returns the exit code, which the command tests then check along with the logged text. The cache
 * test shows that a stored hash is returned while the file's length and modification time stay the
 * same, and that it is recomputed once the length changes.
 */
package com.raldanor.parser.common;

import com.raldanor.parser.StandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HashUtilsTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private String output;

    private int hashCommand(final String... args) throws IOException, InterruptedException {
        // Four fixed entries come before the arguments: the java binary, -cp, the class path and
        // the main class. One argument therefore makes a five-element command.
        final String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = HashUtils.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout lets a single read collect all the text. Reading to the end
        // before waitFor keeps the child from blocking on a full pipe.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final InputStream stream = process.getInputStream();
        output = IOUtils.toString(stream, StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private File write(final String name, final String text) throws IOException {
        return StandIn.write(folder.getRoot(), name, text);
    }

    @Test
    public void commandLogsTheSha1ThenFindsItInCache() throws Exception {
        final String file = write("f14", "file 14\n").getPath();
        assertEquals(0, hashCommand(file));
        assertTrue(output, output.contains("cached hash '013d67e18ea9c39c3cc5fb780a06ecac92df4bb2'"));
        // The second run is a separate JVM, so the hash it finds in the cache must have outlived
        // the first process.
        assertEquals(0, hashCommand(file));
        assertTrue(output, output.contains("hash '013d67e18ea9c39c3cc5fb780a06ecac92df4bb2' found in cache"));
    }

    @Test
    public void commandExitsOneWithoutAnExistingFile() throws Exception {
        assertEquals(1, hashCommand(new File(folder.getRoot(), "missing").getPath()));
        assertTrue(output, output.contains("does not exist"));
        // With no argument at all, the command prints its usage line and also exits with 1.
        assertEquals(1, hashCommand());
        assertTrue(output, output.contains("java -jar parser.jar <path to file to hash>"));
    }

    @Test
    public void cacheHitsWhileTheFileKeepsItsLengthAndTime() throws Exception {
        final File file = write("cached", "content");
        HashUtils.hash(file);
        // Overwriting the stored hash with "stored" shows that the next call returns the cached
        // value without rehashing.
        HashUtils.preferences(file).put("hash", "stored");
        assertEquals("stored", HashUtils.hash(file));
        final long modified = file.lastModified();
        // "content changed" is longer than "content", and restoring the old modification time
        // leaves the length as the only change that invalidates the cache entry.
        write("cached", "content changed");
        file.setLastModified(modified);
        assertEquals("476cd419cd3be619ecfbe95b67729270bd15fc25", HashUtils.hash(file));
    }
}
