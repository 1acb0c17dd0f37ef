/*
 * Runs two loopback listeners over one shared in-memory state. The first is a line-based TCP
 * server, or TLS that requires a client certificate. Its accept thread hands each connection to a
 * daemon cached pool, where every non-blank UTF-8 line gets one reply line from BusinessService.
 * The second is an HTTP or HTTPS server that sends POSTs on ACCOUNT_PATH to AccountService and
 * answers 404 or 405 otherwise. Call withTls before start; start works again after stop. A bind
 * failure runs stop before rethrowing. stop closes the HTTP server, then the listening socket,
 * waits for the accept thread, and then shuts down the workers.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stands in for the two servers the SDK talks to, which cannot be had, serving both from shared
 * in-memory state:
 * - the business server (SocketRequestThread): TCP, one JSON request a line, one JSON reply a
 *   line (BusinessService);
 * - the account server (RequestThread / SecureHttpClient): HTTP POST of JSON to
 *   /MobileShield/mobileshield.do (AccountService).
 * Both listen on 127.0.0.1. Run by itself:
 *   java -cp CLASSPATH standin.StandInServer [--tls] [businessPort [httpPort]]   (defaults 14000 9080)
 * or in-process: StandInServer server = new StandInServer().start(0, 0); ... server.stop();
 * With --tls / withTls() the business server speaks TLS and asks for the SDK's client certificate
 * (res/raw/c2), and the account server speaks HTTPS, with the key stores in stubs/server/tls/.
 */
public final class StandInServer {
    public static final String ACCOUNT_PATH = "/MobileShield/mobileshield.do";
    private static final String HOST = "127.0.0.1";
    /** business.p12: key and certificate for 127.0.0.1 under the root in res/raw/rootrsa, and that root
     * (which also issued the client certificate in res/raw/c2); https.p12: the self-signed key and
     * certificate of src/main/assets/sdk_trust_cert.cer. Paths from the project root. */
    private static final Path BUSINESS_KEYS = Path.of("stubs/server/tls/business.p12");
    private static final Path HTTPS_KEYS = Path.of("stubs/server/tls/https.p12");
    private static final char[] KEYS_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    private boolean tls;

    private ServerSocket businessSocket;
    private HttpServer httpServer;
    private ExecutorService workers;
    private Thread acceptor;

    /** Serves TLS and HTTPS instead of plain TCP and HTTP; call before start(). */
    public synchronized StandInServer withTls() {
        tls = true;
        return this;
    }

    /**
     * Starts both servers on 127.0.0.1 with fresh state; a port of 0 takes a free one (see the
     * getters).
     */
    public synchronized StandInServer start(int businessPort, int httpPort) throws IOException, GeneralSecurityException {
        if (workers != null) {
            throw new IllegalStateException("already started");
        }
        BusinessService business = new BusinessService();
        AccountService accounts = new AccountService(business);
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        try {
            InetAddress host = InetAddress.getByName(HOST);
            businessSocket = (tls ? tlsContext(BUSINESS_KEYS).getServerSocketFactory() : ServerSocketFactory.getDefault())
                    .createServerSocket(businessPort, 50, host);
            if (tls) {
                ((SSLServerSocket) businessSocket).setNeedClientAuth(true);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpPort), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(HTTPS_KEYS)));
                httpServer = https;
            } else {
                httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
            }
        } catch (IOException | GeneralSecurityException e) {
            stop();
            throw e;
        }
        httpServer.createContext(ACCOUNT_PATH, exchange -> answerPost(exchange, accounts));
        httpServer.setExecutor(workers);
        httpServer.start();
        ServerSocket listening = businessSocket;
        ExecutorService pool = workers;
        acceptor = new Thread(() -> acceptLines(listening, pool, business), "stand-in business server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** Stops both servers and returns once their ports are closed; their state is dropped. */
    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        if (businessSocket != null) {
            closeQuietly(businessSocket);
            businessSocket = null;
        }
        if (acceptor != null) {
            // the listening socket is only released once the thread blocked in accept() leaves it
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            acceptor = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }

    /** The bound TCP port of the business server. */
    public synchronized int getBusinessPort() {
        return businessSocket.getLocalPort();
    }

    /** The bound HTTP port of the account server. */
    public synchronized int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        boolean tls = args.length > 0 && "--tls".equals(args[0]);
        int first = tls ? 1 : 0;
        int businessPort = args.length > first ? Integer.parseInt(args[first]) : 14000;
        int httpPort = args.length > first + 1 ? Integer.parseInt(args[first + 1]) : 9080;
        StandInServer server = new StandInServer();
        if (tls) {
            server.withTls();
        }
        server.start(businessPort, httpPort);
        System.out.println("business server on " + HOST + ":" + server.getBusinessPort() + (tls ? " (TLS)" : "")
                + ", account server on " + (tls ? "https" : "http") + "://" + HOST + ":" + server.getHttpPort() + ACCOUNT_PATH);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }

    /**
     * TLS from the first provider that has it: the JDK's, or under Robolectric the Conscrypt it puts
     * first (the JDK's own TLS then fails to start: its EC groups are read through Conscrypt).
     */
    private static SSLContext tlsContext(Path keyStoreFile) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keys.load(in, KEYS_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYS_PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return context;
    }

    private static void acceptLines(ServerSocket listening, ExecutorService pool, BusinessService business) {
        while (!listening.isClosed()) {
            Socket socket;
            try {
                socket = listening.accept();
            } catch (IOException e) {
                continue; // closed by stop()
            }
            try {
                pool.execute(() -> answerLines(socket, business));
            } catch (RejectedExecutionException e) {
                closeQuietly(socket);
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /** One reply line for each request line, until the client closes. */
    private static void answerLines(Socket socket, BusinessService business) {
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    out.write(business.handle(line) + "\n");
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the client went away, or timed out: drop the connection
        }
    }

    private static void answerPost(HttpExchange exchange, AccountService accounts) throws IOException {
        try {
            if (!ACCOUNT_PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = accounts.handle(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } finally {
            exchange.close();
        }
    }
}
