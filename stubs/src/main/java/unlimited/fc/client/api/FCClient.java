package unlimited.fc.client.api;

import java.io.File;

import unlimited.fc.com.FCException;

/**
 * Stand-in for the FileCatalyst client (commercial, served by no registry): only the members this
 * project calls. The server's storage is a folder of this machine, system property fc.root
 * (default: the temp folder + /fc); host and port are kept, but no network is used. See the README.
 */
public class FCClient {

    private final String host;
    private final int port;
    private final File root = new File(System.getProperty("fc.root",
            new File(System.getProperty("java.io.tmpdir"), "fc").getPath()));
    private String current = "/";
    private String logLocation;
    private String localWorkingDirectory;
    private String transactionID;
    private boolean initialized;
    private boolean connected;
    private boolean loggedIn;

    public FCClient(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    public void initialize() {
        initialized = true;
    }

    public void connect() throws FCException {
        if (!initialized) {
            throw new FCException("client is not initialized");
        }
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new FCException("no storage at " + root);
        }
        connected = true;
    }

    /**
     * The username and password are ignored, so any pair logs in once connected; the real client
     * passes them to the server, which can refuse the login.
     */
    public void login(final String username, final String password) throws FCException {
        if (!connected) {
            throw new FCException("not connected to " + host + ":" + port);
        }
        loggedIn = true;
    }

    public boolean connected() {
        return connected;
    }

    public void disconnect() throws FCException {
        if (!connected) {
            throw new FCException("not connected");
        }
        connected = false;
        loggedIn = false;
    }

    public void finish() {
        connected = false;
        loggedIn = false;
        initialized = false;
    }

    public String pwd() throws FCException {
        resolve(current);
        return current;
    }

    public void cd(final String path) throws FCException {
        if (!resolve(path).isDirectory()) {
            throw new FCException("no such directory: " + path);
        }
        current = absolute(path);
    }

    public boolean exists(final String path) throws FCException {
        return resolve(path).exists();
    }

    public void mkdir(final String path) throws FCException {
        final File folder = resolve(path);
        if (folder.exists()) {
            throw new FCException("directory exists: " + path);
        }
        if (!folder.mkdir()) {
            throw new FCException("Creating new directory failed: " + path);
        }
    }

    public TransferHook uploadAs(final File file, final String remotePath) throws FCException {
        return uploadAs(file, remotePath, transactionID);
    }

    public TransferHook uploadAs(final File file, final String remotePath, final String tid) throws FCException {
        final TransferHook transferHook = new TransferHook(file, resolve(remotePath));
        final Thread thread = new Thread(transferHook, "fc-transfer-" + tid);
        thread.setDaemon(true);
        thread.start();
        return transferHook;
    }

    public void setLogLocation(final String logLocation) {
        this.logLocation = logLocation;
    }

    public void setLocalWorkingDirectory(final String localWorkingDirectory) {
        this.localWorkingDirectory = localWorkingDirectory;
    }

    public void setTransactionID(final String transactionID) {
        this.transactionID = transactionID;
    }

    private String absolute(final String path) {
        if (path.startsWith("/")) {
            return path;
        }
        return current.endsWith("/") ? current + path : current + "/" + path;
    }

    private File resolve(final String path) throws FCException {
        if (!loggedIn) {
            throw new FCException("not logged in");
        }
        return new File(root, absolute(path));
    }
}
