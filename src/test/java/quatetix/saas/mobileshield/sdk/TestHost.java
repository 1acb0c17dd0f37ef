/*
 * Sets up an Android Context under Robolectric for SDK tests. All its entry points go through
 * host(), which prepares the shared application and wraps it so that four resource lookups return
 * test values. One StandInServer is started lazily and kept for the whole JVM. requestLine swaps
 * the business server for a one-shot socket to capture what the SDK sends. await and call turn the
 * SDK's asynchronous listeners into return values by pumping the main Looper until an answer is
 * set.
 */
package quatetix.saas.mobileshield.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import standin.StandInServer;

/**
 * The host's part in tests: what a device gives the SDK (mounted external storage, an ANDROID_ID),
 * the server stand-in running in this JVM on free ports that the Context's resources point at, and
 * the main Looper idled until a listener answers.
 */
public final class TestHost {
    /**
     * Static and never stopped, so every test in the JVM shares the same servers and the records
     * they keep.
     */
    private static StandInServer server;

    private TestHost() {
    }

    /** The stand-in, started once for the whole test JVM. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            // Port 0 for both servers lets the OS pick free ports; the chosen ones are read back
            // through getBusinessPort and getHttpPort.
            server = new StandInServer().start(0, 0);
        }
        return server;
    }

    /** The application Context, set up as a device would be, with the servers' ports in its resources. */
    public static Context context() throws Exception {
        StandInServer servers = server();
        return host(servers.getBusinessPort(), "http://127.0.0.1:" + servers.getHttpPort() + StandInServer.ACCOUNT_PATH, false);
    }

    /** As context(), but post_url is the given address (e.g. a closed port: the account server down). */
    public static Context context(String postUrl) throws Exception {
        return host(server().getBusinessPort(), postUrl, false);
    }

    /**
     * As context(), but against the given servers (a StandInServer withTls()) over TLS and HTTPS:
     * without_safe_flag and self_signed_cert true, post_url https. Also what a phone provides for
     * that: the BKS key store type (BouncyCastle).
     */
    public static Context secureContext(StandInServer servers) throws Exception {
        // The check keeps the provider from being added twice when several tests build a secure
        // context.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        return host(servers.getBusinessPort(), "https://127.0.0.1:" + servers.getHttpPort() + StandInServer.ACCOUNT_PATH, true);
    }

    /** Makes the call on a Context whose business server is a bare socket; returns the request line it sent. */
    public static String requestLine(Consumer<Context> call) throws Exception {
        // Port 0 and a backlog of 1 on loopback: the SDK's single connection can wait in the
        // backlog until accept is called after the call returns.
        try (ServerSocket business = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after 30 s with a SocketTimeoutException, so a call that never
            // connects fails the test instead of hanging it.
            business.setSoTimeout(30_000);
            // The account URL points at port 1 on loopback, not at this socket, so only the
            // business connection reaches it.
            call.accept(host(business.getLocalPort(), "http://127.0.0.1:1/", false));
            try (Socket peer = business.accept()) {
                // Reads only the first line. The socket is then closed without a reply, so the
                // call's listener is not awaited.
                return new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8)).readLine();
            }
        }
    }

    /**
     * Re-applies the device state on every call because all contexts share the one Robolectric
     * application.
     */
    private static Context host(int businessPort, String postUrl, boolean secure) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-0001");
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                // && binds tighter than ||, so in secure mode both flags read true; every other
                // id, and both flags when not secure, fall back to the real resources.
                return secure && (id == R.bool.without_safe_flag || id == R.bool.self_signed_cert) || super.getBoolean(id);
            }

            @Override
            public int getInteger(int id) {
                return id == R.integer.business_port ? businessPort : super.getInteger(id);
            }

            @Override
            public String getString(int id) {
                return id == R.string.post_url ? postUrl : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so SDK code that switches to the
        // application context still sees the replaced resources.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /** Idles the main Looper until the listener has set the answer (30 s at most) and returns it. */
    public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Wall-clock deadline of 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main Looper so far, so listener calls delivered
            // on the main thread can happen while the test waits.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(5);
        }
        // If the deadline passed with no answer, this fails with a message instead of returning
        // null.
        assertTrue("no answer within 30 s", answer.get() != null);
        return answer.get();
    }

    /** Starts the call with a BaseListener and returns its answer: "OK " + result or "ERR " + code. */
    public static String call(Consumer<BaseListener> call) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        // Both outcomes set the same reference, so the first result is what await sees; an empty
        // result still gives the non-null "OK ".
        call.accept(new BaseListener() {
            @Override
            public void onSuccess(String result) {
                answer.set("OK " + result);
            }

            @Override
            public void onError(String errorCode) {
                answer.set("ERR " + errorCode);
            }
        });
        return await(answer);
    }
}
