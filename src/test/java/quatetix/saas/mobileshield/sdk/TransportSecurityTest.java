/*
 * Runs one RSA key generation and one signature over the TLS business connection, then one account
 * call over HTTPS, all against a fresh TLS StandInServer. The two transports are switched on only
 * through the resource flags that TestHost.secureContext forces true. The signature is checked
 * locally with the JDK, so the test covers both the transport and the correctness of what comes
 * back.
 */
package quatetix.saas.mobileshield.sdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import standin.StandInServer;

/**
 * without_safe_flag: the business calls go over TLS with the client key of res/raw/c2 (the stand-in
 * asks for it) and the root of res/raw/rootrsa; self_signed_cert: the account calls go over HTTPS
 * trusting assets/sdk_trust_cert.cer.
 */
@RunWith(RobolectricTestRunner.class)
public class TransportSecurityTest {
    private StandInServer servers;

    @Before
    public void startSecureServers() throws Exception {
        // A new TLS server per test, unlike the shared plain one in TestHost, and stopped after
        // each test.
        servers = new StandInServer().withTls().start(0, 0);
    }

    @After
    public void stopSecureServers() {
        servers.stop();
    }

    @Test
    public void signOverTlsAndPostOverHttps() throws Exception {
        Context context = TestHost.secureContext(servers);
        BusinessModelRSAimpl rsa = new BusinessModelRSAimpl(context, "tls-app", "tls-secret");
        String user = "signOverTls";
        byte[] data = "a line signed over TLS".getBytes(UTF_8);

        // generateKey answers the Base64 PKCS#1 RSAPublicKey of the new key, which is parsed
        // below.
        String publicKey = answer(listener -> rsa.generateKey(2048, user, "123456", "CN=" + user, listener));
        String signature = answer(listener -> rsa.sign(2048, user, "123456", data, listener));

        RSAPublicKey key = RSAPublicKey.getInstance(Base64.getDecoder().decode(publicKey));
        // NONEwithRSA checks the PKCS#1 v1.5 padding without hashing, so sign must have signed the
        // data bytes exactly as given.
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())));
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));

        AtomicReference<String> posted = new AtomicReference<>();
        // ILoginReturnListener's onSuccess carries no result, so a plain "OK" marks success.
        new PostModelimpl(context, "tls-company", "tls-secret").canRegisterUser("postOverHttps", new ILoginReturnListener() {
            @Override
            public void onSuccess() {
                posted.set("OK");
            }

            @Override
            public void onError(String errorCode) {
                posted.set("ERR " + errorCode);
            }
        });
        assertEquals("OK", TestHost.await(posted));
    }

    /** Runs the call and returns what its listener answered, failing on an error code. */
    private static String answer(Consumer<BaseListener> call) throws InterruptedException {
        String result = TestHost.call(call);
        // On failure the whole answer, including the error code, becomes the assertion message.
        assertTrue(result, result.startsWith("OK "));
        // Drops the 3-character "OK " prefix.
        return result.substring(3);
    }
}
