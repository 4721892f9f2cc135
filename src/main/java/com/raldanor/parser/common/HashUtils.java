/*
 * Computes a file's SHA-1 as 40 lowercase hex digits and caches it in the user Preferences tree,
 * one node per file under PREFS_ROOT, named by the SHA-1 of the file's absolute path. hash first
 * asks getStoredHashFor, which trusts the stored hash only while the stored modification time and
 * length both still match the file. On a miss, createAndStoreHashFor reads the whole file and
 * records time, length and hash together. main hashes one command-line file with full console
 * logging.
 */
package com.raldanor.parser.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class HashUtils {

    /**
     * Parent path of every cache node; each file's node is this path plus a slash and its key.
     */
    static final String PREFS_ROOT = "/com/raldanor/cache";

    private HashUtils() {}

    private static Logger getLogger() {
        return LoggingUtils.getLogger(HashUtils.class.getName());
    }

    public static String hash(File file) throws NoSuchAlgorithmException, IOException {
        // The time is logged in the finally block, so the duration appears whether the hash came
        // from the cache, was computed, or the read threw.
        long time = System.currentTimeMillis();
        try {
            String hash = getStoredHashFor(file);
            if (hash == null) {
                if (getLogger().isLoggable(Level.FINEST)) {
                    getLogger().finest(String.format("no hash for %s", file));
                }
                hash = createAndStoreHashFor(file);
            } else if (getLogger().isLoggable(Level.FINEST)) {
                getLogger().finest(String.format("hash '%s' found in cache for %s", hash, file));
            }
            return hash;
        } finally {
            if (getLogger().isLoggable(Level.FINEST)) {
                getLogger().finest(String.format("time to hash '%s' was '%s' ms", file, System.currentTimeMillis() - time));
            }
        }
    }

    private static String getStoredHashFor(File file) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        Preferences preferences = preferences(file);
        // Missing entries default to -1, which matches no real timestamp or length, so a file
        // never hashed before always misses.
        long modified = preferences.getLong("modified", -1);
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().finest(String.format("cached date is '%s' while '%s' has date '%s'", asDate(modified), file, asDate(file.lastModified())));
        }
        if (modified != file.lastModified()) {
            return null;
        }
        long length = preferences.getLong("length", -1);
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().finest(String.format("cached length is '%d' while '%s' has length '%d'", length, file, file.length()));
        }
        if (length != file.length()) {
            return null;
        }
        // Even when date and length match, a node without a hash entry yields null and forces a
        // fresh computation.
        return preferences.get("hash", null);
    }

    private static String asDate(long modified) {
        // Covers both the -1 default of an empty node and the 0 that File.lastModified returns for
        // a missing file.
        if (modified <= 0) {
            return "No date available";
        }
        return new Date(modified).toString();
    }

    static Preferences preferences(File file) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        // Preferences.node creates the node if it is absent, so looking up an uncached file leaves
        // an empty node behind.
        return Preferences.userRoot().node(String.format("%s/%s", PREFS_ROOT, key(file)));
    }

    private static String createAndStoreHashFor(File file) throws NoSuchAlgorithmException, IOException {
        DigestInputStream inputStream = new DigestInputStream(
                new FileInputStream(file.getAbsolutePath()),
                MessageDigest.getInstance("SHA-1"));
        try {
            byte[] buffer = new byte[8192];
            // The DigestInputStream feeds every byte read into the digest, so the buffer's
            // contents are discarded; reading to the end of the stream is what computes the hash.
            while (inputStream.read(buffer) != -1) {}
            String hash = asHash(inputStream.getMessageDigest());
            if (getLogger().isLoggable(Level.FINEST)) {
                getLogger().finest(String.format("cached hash '%s' for file '%s'", hash, file));
            }
            // Date, length and hash are written only after the whole file was read, so a failed
            // read leaves the node's entries as they were.
            getPreferencesFor(file).put("hash", hash);
            return hash;
        } finally {
            inputStream.close();
        }
    }

    /**
     * Records the current date and length, the two values getStoredHashFor later compares, and
     * returns the node so the caller can add the hash.
     */
    private static Preferences getPreferencesFor(File file) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        Preferences preferences = preferences(file);
        preferences.putLong("modified", file.lastModified());
        preferences.putLong("length", file.length());
        if (getLogger().isLoggable(Level.FINEST)) {
            getLogger().finest(String.format("cached date '%s' and length '%d' for file '%s'", asDate(file.lastModified()), file.length(), file));
        }
        return preferences;
    }

    /**
     * Hashing the absolute path gives a fixed 40-hex-digit node name for any path; two different
     * absolute paths to one file get separate nodes.
     */
    private static String key(File file) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(file.getAbsolutePath().getBytes("UTF-8"));
        return asHash(md);
    }

    private static String asHash(MessageDigest md) {
        // Signum 1 keeps the value positive. Zero-padded to 40 hex digits, as sha1sum prints it.
        return String.format("%040x", new BigInteger(1, md.digest()));
    }

    public static void main(String[] args) {
        Logger logger = Logger.getAnonymousLogger();
        // The logger and handler are both set to ALL and installed through LoggingUtils, so every
        // class's FINEST messages, including the computed hash, reach the console.
        logger.setLevel(Level.ALL);
        ConsoleHandler handler = new ConsoleHandler();
        handler.setLevel(Level.ALL);
        logger.addHandler(handler);
        LoggingUtils.setLogger(logger);
        if (args.length != 1) {
            logger.warning("java -jar parser.jar <path to file to hash>");
            System.exit(1);
        }
        File file = new File(args[0]);
        if (file.exists()) {
            try {
                // The hash is not printed on its own and shows only in the FINEST log lines; the
                // exit status is 0 on success, and 1 for a wrong argument count, a missing file or
                // a hashing failure.
                hash(file);
                System.exit(0);
            } catch (NoSuchAlgorithmException e) {
                getLogger().warning("This erro should never happen");
                e.printStackTrace();
            } catch (IOException e) {
                getLogger().warning("This erro should never happen");
                e.printStackTrace();
            }
        } else {
            getLogger().warning(String.format("'%s' does not exist", file));
        }
        System.exit(1);
    }

}
