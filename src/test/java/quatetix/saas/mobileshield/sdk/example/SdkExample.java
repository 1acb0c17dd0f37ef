/*
 * Shows the order in which a host app calls the SDK: build a business model with an app id and
 * secret, generate the user's key, sign, then verify. Each step is awaited through TestHost.call.
 * Each step's answer, minus its "OK " prefix, feeds the next: the SM2 public key goes into the
 * digest, and each signature goes into localVerify. Any answer other than "OK " stops the run with
 * that step's name.
 */
package quatetix.saas.mobileshield.sdk.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.function.Consumer;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.TestHost;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import standin.StandInServer;

/**
 * An app using the SDK, on Robolectric as its Android host:
 *   mvn -B -q test -Dtest=SdkExample
 * It makes an SM2 and an RSA key (each split between this phone and the business server
 * stand-in), signs a line of text with each and verifies the signatures, printing each answer.
 * `mvn -B test` compiles it but doesn't run it: its name matches none of surefire's test patterns.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String USER = "example-user";
    private static final String PIN = "123456";

    @Test
    public void signAndVerify() throws Exception {
        // the host's part: the server stand-in, and a Context as a phone would give it
        StandInServer server = TestHost.server();
        // Prints the ports so the addresses the SDK talks to show in the output.
        System.out.println("server stand-in: business 127.0.0.1:" + server.getBusinessPort()
                + ", account 127.0.0.1:" + server.getHttpPort());
        Context context = TestHost.context();
        byte[] text = "Pay 100.00 to account 6222 0000 1111 2222".getBytes(UTF_8);

        // SM2 signs a 32-byte digest: e = SM3(Z || text), Z from the public key
        BusinessModel sm2 = new BusinessModelSM2impl(context, "example-app", "example-secret");
        // The answer is the public key in hex, which is decoded for the digest below.
        String sm2Key = call("SM2 generateKey", listener -> sm2.generateKey(256, USER, PIN, "CN=" + USER, listener));
        // Sign and verify both take this same e, never the text itself.
        byte[] e = sm2.SM3DataWithPublicKey(text, Hex.decode(sm2Key));
        // The signature string goes unchanged to localVerify.
        String sm2Signature = call("SM2 sign", listener -> sm2.sign(256, USER, PIN, e, listener));
        call("SM2 localVerify", listener -> sm2.localVerify(256, USER, e, sm2Signature, listener));

        // RSA signs the text itself (PKCS#1 v1.5 block)
        BusinessModel rsa = new BusinessModelRSAimpl(context, "example-app", "example-secret");
        // The RSA public key answer is not needed for the steps that follow.
        call("RSA generateKey", listener -> rsa.generateKey(2048, USER, PIN, "CN=" + USER, listener));
        String rsaSignature = call("RSA sign", listener -> rsa.sign(2048, USER, PIN, text, listener));
        // Verification takes the original text, the same bytes that sign took.
        call("RSA localVerify", listener -> rsa.localVerify(2048, USER, text, rsaSignature, listener));
    }

    /** Makes the call, waits for its listener, prints the answer and returns it. */
    private static String call(String name, Consumer<BaseListener> call) throws InterruptedException {
        String result = TestHost.call(call);
        System.out.println(name + ": " + result);
        // The step name in the message shows which call failed.
        assertTrue(name + " failed", result.startsWith("OK "));
        // Drops the "OK " prefix so the bare answer can feed the next step.
        return result.substring(3);
    }
}
