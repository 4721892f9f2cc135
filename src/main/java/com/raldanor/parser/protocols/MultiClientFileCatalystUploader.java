/*
 * Uploads one file per call to a FileCatalyst server, opening a new FCClient for every doSend and
 * closing it when that send ends, whether it succeeded or failed. createClient connects, logs in,
 * applies extra options through OptionUtils and moves into the configured remote path. send then
 * sets the transaction id on the client, creates and enters the file's remote folders, starts the
 * upload and polls it, passing byte counts to the listener. With a localroots parameter, map,
 * createRemoteFolders and findLocalWorkingDirectory each use getLocalRootFor to cut the matching
 * root off the local path, so the remote tree follows the folders below that root. No client is
 * kept between calls.
 */
package com.raldanor.parser.protocols;

import com.raldanor.parser.common.StringUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ServiceResponse;
import com.raldanor.parser.upload.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.com.FCException;

/**
 * This Uploader is able to upload data to FileCatalyst, while allowing to have more than one file upload
 * at the same time.
 */
public final class MultiClientFileCatalystUploader extends BaseUploader {
    /**
     * Protocol parameters read by name for host, port, username, password, remotepath and
     * localroots, and passed whole to findOptions for extra client settings.
     */
    private final List<Param> params;

    /**
     * @param serviceResponse
     *            service information useful for upload of results
     * @throws java.io.IOException
     *             if wrong communication occurs during transfer
     */
    MultiClientFileCatalystUploader(final ServiceResponse serviceResponse)
            throws IOException {
        super(serviceResponse);
        // A new list, so later changes to the list the response returned do not reach this
        // uploader.
        this.params = new ArrayList<Param>(serviceResponse.getProtocolParams());
    }

    /**
     * Here last cares are taken.
     * {@inheritDoc}
     */
    @Override
    public void doSend(final File file, final String tid,
            final UploadListener uploadListener) throws IOException {
        // A fresh client per file, already logged in and inside remotepath; if creating it fails
        // there is no client to close.
        final FCClient client = createClient(this.params);
        try {
            // we send the file through the client
            send(file, tid, uploadListener, client);
        } finally {
            // Runs also when send throws, so every created client is disconnected and finished; an
            // IOException from closing replaces any exception from send.
            closeConnection(client);
        }
    }

    /**
     * Disconnects only a client that reports itself connected, and calls finish in every case; an
     * FCException from either call is logged and rethrown as IOException, and if both fail the one
     * from finish is reported.
     */
    private void closeConnection(final FCClient client) throws IOException {
        try {
            try {
                // Disconnect client
                if (client.connected()) {
                    client.disconnect();
                }
            } finally {
                // cleanup, also after a failed disconnect
                client.finish();
            }
        } catch (final FCException fce) {
            fce.printStackTrace();
            logger().log(Level.SEVERE, "While disconnecting client from server", fce);
            throw new IOException(String.format("While disconnecting client from server: %s",
                    fce.getMessage()), fce);
        }
    }

    private void send(final File file, final String tid,
            final UploadListener uploadListener, final FCClient client) throws IOException {
        try {
            // The id is set on the client itself, which no other file uses.
            client.setTransactionID(tid);

            // remote folder creation
            createRemoteFolders(file, client);

            // Absolute form, so the upload and rename see a full path even when the given File is
            // relative.
            final File localFile = new File(file.getAbsolutePath());
            final File remoteFile = new File(rename(localFile));

            // pwd already includes the folders entered by createRemoteFolders, since each
            // createDirectory ends with a cd; e.g. a pwd of '/out/a' and a renamed name 'b.txt'
            // give '/out/a/b.txt'.
            final String remoteFilename = String.format("%s/%s", client.pwd(), remoteFile.getName());

            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("Transaction uploading file '%s' as remote path '%s'",
                        localFile, remoteFilename));
            }

            // we set the local working directory to fit the file folder
            client.setLocalWorkingDirectory(findLocalWorkingDirectory(localFile));

            // remote upload where the FileName is renamed
            final TransferHook transferHook = client.uploadAs(localFile, remoteFilename);

            // Bytes already passed to the listener, so each poll reports only the growth since the
            // one before.
            long lastTransferredBytes = 0;

            // Polls every 100 ms until the hook reports completion or cancellation; the error flag
            // alone does not end the loop.
            while (!transferHook.isTransferCancelled() && !transferHook.isTransferComplete()) {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException ie) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
                if (isCancelled()) {
                    // A cancel on this uploader is passed to the transfer; the loop then keeps
                    // waiting until the hook reports it cancelled.
                    transferHook.setCancelled();
                    continue;
                } else {
                    final long bytesSoFar = transferHook.getBytesSoFarCurrentFile();

                    // Only growth is reported: polls reading 0, 400, 400, 1000 send 400 and then
                    // 600, and a reading that stays or falls sends nothing.
                    if (bytesSoFar > lastTransferredBytes) {
                        uploadListener.bytesSent(bytesSoFar - lastTransferredBytes);
                        lastTransferredBytes = bytesSoFar;
                    }
                }
            }

            logger().info(
                    "Uploaded remote file (" + remoteFilename + "), completed ("
                            + transferHook.isTransferComplete() + "), cancelled ("
                            + transferHook.isTransferCancelled() + "), error ("
                            + transferHook.isTransferError() + ")");

            // After a cancel neither the error check nor the final count runs, so the listener may
            // have seen less than the file size.
            if (!isCancelled()) {
                if (transferHook.isTransferError()) {
                    logger().severe(String.format("transfer error:\n%s", transferHook.getErrorMessage()));
                    throw new IOException(transferHook.getErrorMessage());
                }
                // Tops the listener up to the full file length, covering bytes sent after the last
                // poll; e.g. a 1500-byte file last read at 1000 adds 500.
                uploadListener.bytesSent(file.length() - lastTransferredBytes);
            }

        } catch (final FCException fce) {
            final String msg = String.format(
                    "Error occurred while uploading (%s) during tid (%s)", file, tid);

            logger().log(Level.SEVERE, msg, fce);
            // FCExceptions from any step, folder creation included, become IOExceptions naming
            // file and tid; IOExceptions pass through unwrapped.
            throw new IOException(msg, fce);
        }
    }

    /**
     * Without localroots only the bare file name is split, which holds no separator, so no folder
     * is made and the file lands in remotepath; a path under no configured root also leaves pwd at
     * remotepath.
     */
    private void createRemoteFolders(final File file, final FCClient client) throws FCException,
            IOException {

        final String localroots = findParamBy("localroots", this.params);
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("localroots (%s)", localroots));
        }
        if (StringUtils.isVoid(localroots)) {
            createRemoteFoldersBy(file.getName(), client);
        } else {
            // Compute local path
            String path = file.getPath();
            if (file.getName().equals(path)) {
                // Means that "getPath" has returned a name but not the full
                // path
                path = file.getAbsolutePath();
            }
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("local path (%s)", path));
            }

            final String root = getLocalRootFor(localroots, path);

            if (root != null) {
                if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("local path (%s) is in localroot (%s)", path, root));
                }
                // we need to remove the root path from the path
                final String remotePath = path.substring(root.length() + 1);

                // E.g. with '/' as separator, root '/data/in' (length 8) and path
                // '/data/in/a/b.txt' leave 'a/b.txt', which creates and enters 'a'.
                createRemoteFoldersBy(remotePath, client);
            }
        }
    }

    private void createRemoteFoldersBy(final String path, final FCClient client)
            throws FCException, IOException {
        // The separator is quoted because the Windows one is a regex escape; the last element is
        // the file name and is skipped, and each folder is created and entered in turn, so
        // 'a/b/c.txt' makes 'a' and then 'b' inside it.
        final String[] paths = path.split(Pattern.quote(File.separator));
        if (paths.length > 1) {
            for (int index = 0; index < paths.length - 1; index++) {
                createDirectory(client, paths[index]);
            }
        }
    }

    private FCClient createClient(final List<Param> params) throws IOException {
        try {
            final String host = findParamBy("host", params);
            // A missing or non-numeric port makes parseInt throw NumberFormatException, which is
            // not caught here and leaves before any client exists.
            final int port = Integer.parseInt(findParamBy("port", params));

            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("connecting to host '%s'", host));
                logger().fine(String.format("using port '%d'", port));
            }

            final FCClient client = new FCClient(host, port);

            // force to store filecatalyst log into the same directory used by
            // RaldaNor
            client.setLogLocation(System.getProperty("java.io.tmpdir"));

            try {
                // Logs in first; options and the move into remotepath are applied to the logged-in
                // client.
                connect(params, client);

                // setting beans
                OptionUtils.setOptions(client, findOptions(params));

                // remote folder creation
                changeDirectory(params, client);
            } catch (final Exception e) {
                // A client that fails to get ready is released before the failure goes on.
                closeConnection(client);
                // Rethrows the first failure: an FCException is wrapped by the outer catch, while
                // IOExceptions and unchecked ones go out as they are; if closing fails, its
                // IOException goes out instead.
                throw e;
            }

            return client;
        } catch (final FCException fce) {
            logger().log(Level.SEVERE, "During login", fce);
            throw new IOException(String.format("During login: %s", fce.getMessage()), fce);
        }
    }

    private void connect(final List<Param> params, final FCClient client) throws FCException,
            IOException {
        // initialize, connect and login run in this order on the same client, with credentials
        // taken from the parameters.
        client.initialize();
        client.connect();
        client.login(findParamBy("username", params), findParamBy("password", params));
        logger().fine("correctly logged in to remote server");
    }

    /**
     * createDirectory both creates remotepath when needed and enters it, so later folder work and
     * pwd start there.
     */
    private void changeDirectory(final List<Param> params, final FCClient client)
            throws FCException, IOException {
        // remote folder creation
        createDirectory(client, findParamBy("remotepath", params));
    }

    /**
     * Once the uploader is cancelled this does nothing, not even the cd, so later folders and the
     * upload start from the previous directory; otherwise the folder is created if absent and then
     * entered.
     */
    private void createDirectory(final FCClient client, final String remotePath)
            throws FCException, IOException {
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("remote path is (%s)", remotePath));
        }
        if (!isCancelled()) {
            if (!client.exists(remotePath)) {
                try {
                    client.mkdir(remotePath);
                    if (logger().isLoggable(Level.FINE)) {
                        logger().fine(
                                String.format("dirname (%s) didn't exist remotely so it was created",
                                        remotePath));
                    }
                } catch (final FCException fce) {

                    if (logger().isLoggable(Level.WARNING)) {
                        logger().warning(
                                String.format("dirname (%s) didn't exist remotely but caused an error upon creation",
                                        remotePath));
                    }
                    // A creation error whose message matches isIgnorable is swallowed and the cd
                    // below still runs; any other is rethrown.
                    if (!isIgnorable(fce.getMessage())) {
                        throw fce;
                    }
                }
            }
            client.cd(remotePath);
        }
    }

    private boolean isIgnorable(final String error) {
        // Substring checks on the server's message text, so different wording from the server
        // makes these cases fail the upload.
        return error.contains("Creating new directory failed") || error.contains("directory exists");
    }

    /**
     * Returns the path below the first matching local root, e.g. '/data/in/a/b.txt' under root
     * '/data/in' maps to 'a/b.txt'; without localroots or with no matching root the inherited
     * mapping is used.
     */
    @Override
    public String map(final File file) {
        final String localroots = findParamBy("localroots", this.params);
        if (logger().isLoggable(Level.FINE)) {
            logger().fine(String.format("localroots '%s'", localroots));
        }
        if (StringUtils.isVoid(localroots)) {
            return super.map(file);
        } else {
            String path = file.getPath();
            if (file.getName().equals(path)) {
                // Means that "getPath" has returned a name but not the full
                // path
                path = file.getAbsolutePath();
            }
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("mapping path '%s'", path));
            }
            final String root = getLocalRootFor(localroots, path);

            if (root != null) {
                if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("path '%s' is in localroot '%s'", path, root));
                }
                // The cut keeps the path's own case, since only the length of the lowercased root
                // is used.
                return path.substring(root.length() + 1);
            } else {
                return super.map(file);
            }
        }
    }

    /**
     * Roots are comma-separated, trimmed and compared without case as leading folders of the path,
     * and the first match wins. Empty entries are skipped. Callers use only the returned root's
     * length, and null means no match.
     */
    private String getLocalRootFor(final String localroots, final String path) {
        final String newPath = path.toLowerCase();

        // E.g. with '/' as separator, roots ' /Data/In/ ,/x' and path '/data/IN/a.txt' match the
        // first entry and return '/data/in', length 8.
        for (String root : localroots.split(",")) {
            root = root.trim().toLowerCase();
            // The root must end where a folder of the path ends; a trailing separator is not
            // counted in the returned root.
            final String folder = root.endsWith(File.separator) ? root : root + File.separator;

            if (!root.isEmpty() && newPath.startsWith(folder)) {
                // Dropping the separator lets callers step over it with length plus one.
                return folder.substring(0, folder.length() - 1);
            }
        }
        return null;
    }

    /**
     * Local folder given to the client before uploadAs: the matching root as the path spells it,
     * e.g. '/Data/In' for '/Data/In/a/b.txt' under root '/data/in', or the file's parent when
     * localroots is unset or no root matches.
     */
    private String findLocalWorkingDirectory(final File file) {
        final String localroots = findParamBy("localroots", this.params);
        if (StringUtils.isVoid(localroots)) {
            return file.getParent();
        } else {
            String path = file.getPath();
            if (file.getName().equals(path)) {
                // Means that "getPath" has returned a name but not the full
                // path
                path = file.getAbsolutePath();
            }
            if (logger().isLoggable(Level.FINE)) {
                logger().fine(String.format("findLocalWorkingDirectory for path '%s'", path));
            }
            final String root = getLocalRootFor(localroots, path);

            if (root != null) {
                if (logger().isLoggable(Level.FINE)) {
                    logger().fine(String.format("returning localroot '%s' for path '%s'", root, path));
                }
                // The root as the path spells it, since the match ignores case.
                return path.substring(0, root.length());
            }
        }
        return file.getParent();
    }

    @Override
    protected int getDefaultMaxParallelThreads() {
        // Protocol.fc builds this class only when the service's thread limit is above 1.
        return 1;
    }
}
