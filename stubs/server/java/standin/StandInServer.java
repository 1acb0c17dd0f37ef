package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ServerSocketFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the two servers the SDK talks to, which cannot be had, serving both from shared
 * in-memory state:
 * - the business server (SocketRequestThread): TCP, one JSON request a line, one JSON reply a
 *   line (BusinessService);
 * - the account server (RequestThread / SecureHttpClient): HTTP POST of JSON to
 *   /MobileShield/mobileshield.do (AccountService).
 * Both listen on 127.0.0.1. Run by itself:
 *   java -cp CLASSPATH standin.StandInServer [businessPort [httpPort]]   (defaults 14000 9080)
 * or in-process: StandInServer server = new StandInServer().start(0, 0); ... server.stop();
 */
public final class StandInServer {
    public static final String ACCOUNT_PATH = "/MobileShield/mobileshield.do";
    private static final String HOST = "127.0.0.1";

    private ServerSocket businessSocket;
    private HttpServer httpServer;
    private ExecutorService workers;
    private Thread acceptor;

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
            businessSocket = ServerSocketFactory.getDefault().createServerSocket(businessPort, 50, host);
            httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        } catch (IOException e) {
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
        int businessPort = args.length > 0 ? Integer.parseInt(args[0]) : 14000;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9080;
        StandInServer server = new StandInServer().start(businessPort, httpPort);
        System.out.println("business server on " + HOST + ":" + server.getBusinessPort()
                + ", account server on http://" + HOST + ":" + server.getHttpPort() + ACCOUNT_PATH);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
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
