package com.raldanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the upload server that the library talks to (a host that can't be had here). It
 * answers /uc/init, /uc/transaction, /uc/upload (the http target), /uc/finish and /uc/close on
 * loopback, stores uploads in a spool folder and, when the settings' target is an ftp: URL, starts
 * an Apache FtpServer there for that URL's user. See the README.
 * <p>
 * Usage: java -jar stubs/target/parser-stubs.jar PORT SETTINGS SPOOL [COOKIE]
 */
public final class UploadServer implements HttpHandler {

    private static final String NS = " xmlns:mfu=\"urn:mfu\"";
    private static final Pattern TARGET = Pattern.compile("<mfu:target>\\s*(.*?)\\s*</mfu:target>");
    private static final Logger LOGGER = Logger.getLogger(UploadServer.class.getName());

    private final File settings;
    private final File spool;
    private final String cookie;
    private final HttpServer httpServer;
    private final FtpServer ftpServer;
    /** The transactions of each open session, by sid and tid. */
    private final Map<String, Map<String, Transaction>> sessions = new ConcurrentHashMap<String, Map<String, Transaction>>();
    /** The stored file of each finished transaction, by hash. */
    private final Map<String, File> cache = new ConcurrentHashMap<String, File>();

    private static final class Transaction {
        private final File file;
        private final String hash;

        private Transaction(final File file, final String hash) {
            this.file = file;
            this.hash = hash;
        }
    }

    public UploadServer(final int port, final File settings, final File spool, final String cookie)
            throws IOException, FtpException {
        this.settings = settings;
        this.spool = spool.getAbsoluteFile();
        this.cookie = cookie;
        this.spool.mkdirs();
        final Matcher target = TARGET.matcher(readSettings());
        ftpServer = target.find() && target.group(1).startsWith("ftp:") ? startFtp(URI.create(target.group(1))) : null;
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this);
        httpServer.start();
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("java -jar parser-stubs.jar PORT SETTINGS SPOOL [COOKIE]");
            System.exit(1);
        }
        final UploadServer server = new UploadServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                args.length > 3 ? args[3] : null);
        LOGGER.info("listening on port " + server.getPort() + ", spool " + server.spool);
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
        if (ftpServer != null) {
            ftpServer.stop();
        }
    }

    private FtpServer startFtp(final URI target) throws FtpException {
        final String[] credentials = target.getUserInfo().split(":", 2);
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(target.getHost());
        listenerFactory.setPort(target.getPort());
        serverFactory.addListener("default", listenerFactory.createListener());
        final BaseUser user = new BaseUser();
        user.setName(credentials[0]);
        user.setPassword(credentials[1]);
        user.setHomeDirectory(spool.getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);
        final FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            final String sent = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null && (sent == null || !sent.contains(cookie))) {
                status = 403;
                reply = "<mfu:error" + NS + ">login required</mfu:error>";
            } else {
                reply = answer(exchange);
            }
        } catch (final Exception e) {
            status = 500;
            reply = "<mfu:error" + NS + ">" + escape(e.getMessage()) + "</mfu:error>";
        }
        LOGGER.fine(exchange.getRequestURI() + " -> " + status + " " + reply);
        final byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String answer(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        if ("/uc/upload".equals(path)) {
            return upload(parse(exchange.getRequestURI().getRawQuery()), exchange.getRequestBody());
        }
        final Map<String, String> params = parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if ("/uc/init".equals(path)) {
            return init();
        } else if ("/uc/transaction".equals(path)) {
            return open(params);
        } else if ("/uc/finish".equals(path)) {
            return finish(params);
        } else if ("/uc/close".equals(path)) {
            session(params.get("sid"));
            sessions.remove(params.get("sid"));
            return "<mfu:close" + NS + "/>";
        }
        throw new IOException("unknown path " + path);
    }

    private String init() throws IOException {
        final String sid = UUID.randomUUID().toString();
        sessions.put(sid, new ConcurrentHashMap<String, Transaction>());
        return String.format("<mfu:init%s><mfu:sid>%s</mfu:sid><mfu:spooler>%s</mfu:spooler>%s</mfu:init>",
                NS, sid, spool.toURI(), readSettings());
    }

    private String open(final Map<String, String> params) throws IOException {
        final Map<String, Transaction> transactions = session(params.get("sid"));
        final String name = params.get("name");
        if (name == null) {
            throw new IOException("no name for the transaction");
        }
        final String hash = params.get("hash");
        final File cached = hash == null ? null : cache.get(hash);
        final String tid = UUID.randomUUID().toString();
        transactions.put(tid, new Transaction(cached == null ? new File(spool, name) : cached, hash));
        final String state = cached == null ? "ok" : "cached";
        LOGGER.info(String.format("transaction %s for '%s' is %s", tid, name, state));
        return String.format("<mfu:transaction%s transaction=\"%s\"><mfu:tid>%s</mfu:tid></mfu:transaction>",
                NS, state, tid);
    }

    private String upload(final Map<String, String> params, final InputStream body) throws IOException {
        final File file = transaction(params).file;
        file.getParentFile().mkdirs();
        Files.copy(body, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return "<mfu:upload" + NS + "/>";
    }

    /**
     * Done, or continue with one mfu:file for each line "include NAME" of the stored file.
     */
    private String finish(final Map<String, String> params) throws IOException {
        final Transaction transaction = transaction(params);
        if (transaction.hash != null) {
            cache.put(transaction.hash, transaction.file);
        }
        final StringBuilder files = new StringBuilder();
        if (transaction.file.isFile()) {
            for (final String line : Files.readAllLines(transaction.file.toPath(), StandardCharsets.ISO_8859_1)) {
                if (line.startsWith("include ")) {
                    files.append("<mfu:file>").append(escape(line.substring(8).trim())).append("</mfu:file>");
                }
            }
        }
        return String.format("<mfu:finish%s finish=\"%s\">%s</mfu:finish>",
                NS, files.length() == 0 ? "done" : "continue", files);
    }

    private Map<String, Transaction> session(final String sid) throws IOException {
        final Map<String, Transaction> transactions = sid == null ? null : sessions.get(sid);
        if (transactions == null) {
            throw new IOException("unknown session " + sid);
        }
        return transactions;
    }

    private Transaction transaction(final Map<String, String> params) throws IOException {
        final String tid = params.get("tid");
        final Transaction transaction = tid == null ? null : session(params.get("sid")).get(tid);
        if (transaction == null) {
            throw new IOException("unknown transaction " + tid);
        }
        return transaction;
    }

    private String readSettings() throws IOException {
        return new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(final String encoded) throws IOException {
        final Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int equals = pair.indexOf('=');
                params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(final String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;");
    }
}
