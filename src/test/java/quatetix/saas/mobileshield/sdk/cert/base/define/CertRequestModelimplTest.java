/*
 * Runs CertRequestModelimpl through a certificate's life against the test host: issuing from a
 * PKCS#10 request, updating, delaying, reissuing, freezing, thawing, revoking and renaming. Each
 * test first registers an RSA 1024 key for its own user id through BusinessModelRSAimpl, and
 * passes that user, key type and PIN in BaseMSInfo to every operation. Operations go through call,
 * which turns the listener's callback into an "OK " or "ERR " string once it arrives. cert then
 * parses the Base64 X.509 certificate out of the JSON answer. Order matters within a test: a
 * certificate is issued first, then updated, delayed, frozen or revoked.
 */
package quatetix.saas.mobileshield.sdk.cert.base.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.x500.X500Principal;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.crypto.pkcs7.SignerInfoGenerator;
import quatetix.saas.mobileshield.sdk.TestHost;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;

@RunWith(RobolectricTestRunner.class)
public class CertRequestModelimplTest {
    private static final String COMPANY = "cert-company";
    private static final String PIN = "123456";
    /**
     * These are the failure codes reported for a frozen and for a revoked certificate, as the
     * tests below assert.
     */
    private static final String FROZEN = "ERR 0x00000023";
    private static final String REVOKED = "ERR 0x00000022";

    private Context context;
    private CertRequestModelimpl model;

    /** One ICertRequestModel operation. */
    private interface Job {
        void run(BaseMSInfo info, BaseRequestData data, ICertBaseListener listener);
    }

    @Before
    public void setUp() throws Exception {
        context = TestHost.context();
        model = new CertRequestModelimpl(context);
    }

    @Test
    public void generateCertWithP10CertifiesTheP10KeyAndRefusesAWrongPin() throws Exception {
        BaseMSInfo info = register("certGenerate");
        KeyPair key = rsaKey();
        BaseRequestData data = p10(key, "CN=certGenerate,O=Example");

        // A wrong PIN is refused with its own code, and the refusal does not stop the next call
        // with the right PIN from succeeding.
        info.pin = "654321";
        assertEquals("ERR 0x00000021", call(model::generateCertWithP10, info, data));
        info.pin = PIN;
        X509Certificate cert = cert(call(model::generateCertWithP10, info, data));
        // The certificate carries the key from the PKCS#10 request, and its subject is the
        // request's DN.
        assertArrayEquals(key.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        assertEquals(new X500Principal("CN=certGenerate,O=Example"), cert.getSubjectX500Principal());
    }

    @Test
    public void updateDelayAndReissueGiveNewCertificates() throws Exception {
        BaseMSInfo info = register("certRenew");
        X509Certificate first = cert(call(model::generateCertWithP10, info, p10(rsaKey(), "CN=certRenew")));

        KeyPair newKey = rsaKey();
        // Update certifies the new key from the new request and yields a different serial number.
        X509Certificate updated = cert(call(model::updateCertWithP10, info, p10(newKey, "CN=certRenew")));
        assertArrayEquals(newKey.getPublic().getEncoded(), updated.getPublicKey().getEncoded());
        assertNotEquals(first.getSerialNumber(), updated.getSerialNumber());

        // Delay and reissue take an empty BaseRequestData, so they work from what is already held
        // for the user.
        X509Certificate delayed = cert(call(model::delayCert, info, new BaseRequestData()));
        // The extension must exceed 300 days: 300 * 24 * 3600 * 1000 = 25,920,000,000 ms, which is
        // beyond int range, hence the long literal 300L.
        assertTrue(delayed.getNotAfter().getTime() - updated.getNotAfter().getTime() > 300L * 24 * 3600 * 1000);
        assertArrayEquals(newKey.getPublic().getEncoded(), delayed.getPublicKey().getEncoded());

        X509Certificate reissued = cert(call(model::reissueCert, info, new BaseRequestData()));
        assertNotEquals(delayed.getSerialNumber(), reissued.getSerialNumber());
        assertArrayEquals(newKey.getPublic().getEncoded(), reissued.getPublicKey().getEncoded());
        // Reissue keeps the key and the subject but changes the serial number.
        assertEquals(delayed.getSubjectX500Principal(), reissued.getSubjectX500Principal());
    }

    @Test
    public void frozenCertificateIsUnusableUntilThawed() throws Exception {
        BaseMSInfo info = register("certFreeze");
        X509Certificate cert = cert(call(model::generateCertWithP10, info, p10(rsaKey(), "CN=certFreeze")));

        // Freezing and thawing answer the unchanged certificate; X509Certificate equality compares
        // encoded forms.
        assertEquals(cert, cert(call(model::freezeCert, info, new BaseRequestData())));
        // While the certificate is frozen, reissue is refused with FROZEN.
        assertEquals(FROZEN, call(model::reissueCert, info, new BaseRequestData()));
        assertEquals(cert, cert(call(model::thawCert, info, new BaseRequestData())));
        // After thawing, reissue works again and gives a different certificate.
        assertNotEquals(cert, cert(call(model::reissueCert, info, new BaseRequestData())));
    }

    @Test
    public void revokedCertificateIsEnded() throws Exception {
        BaseMSInfo info = register("certRevoke");
        BaseRequestData data = p10(rsaKey(), "CN=certRevoke");
        X509Certificate cert = cert(call(model::generateCertWithP10, info, data));

        assertEquals(cert, cert(call(model::revokeCert, info, new BaseRequestData())));
        // Revocation is final: thawing is refused, and so is issuing again from the same request.
        assertEquals(REVOKED, call(model::thawCert, info, new BaseRequestData()));
        assertEquals(REVOKED, call(model::generateCertWithP10, info, data));
    }

    @Test
    public void changeCertUserInfoChangesTheSubject() throws Exception {
        BaseMSInfo info = register("certUserInfo");
        KeyPair key = rsaKey();
        call(model::generateCertWithP10, info, p10(key, "CN=certUserInfo"));

        BaseRequestData data = new BaseRequestData();
        // Only dn is set, so the new certificate keeps the key issued above.
        data.dn = "CN=Renamed User";
        X509Certificate cert = cert(call(model::changeCertUserInfo, info, data));
        assertEquals(new X500Principal(data.dn), cert.getSubjectX500Principal());
        assertArrayEquals(key.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
    }

    /** Registers an RSA 1024 key for the user through the RSA model; the BaseMSInfo to use with it. */
    private BaseMSInfo register(String userId) throws Exception {
        // The company id and secret are the same ones set in the BaseMSInfo below, and PIN is the
        // PIN the certificate operations send.
        BusinessModelRSAimpl rsa = new BusinessModelRSAimpl(context, COMPANY, "secret");
        // generateKey answers through its listener, and TestHost.call hands back that answer as
        // "OK " plus its text.
        assertTrue(TestHost.call(listener -> rsa.generateKey(1024, userId, PIN, "CN=" + userId, listener)).startsWith("OK "));
        BaseMSInfo info = new BaseMSInfo();
        info.companyId = COMPANY;
        info.secretKey = "secret";
        info.keyType = "RSA";
        info.algLength = 1024;
        info.username = userId;
        info.pin = PIN;
        return info;
    }

    /** "OK " + responseInfo, or "ERR " + code. */
    private static String call(Job job, BaseMSInfo info, BaseRequestData data) throws Exception {
        // The listener may answer later, so the answer is kept in an AtomicReference that
        // TestHost.await returns once it is set.
        AtomicReference<String> answer = new AtomicReference<>();
        job.run(info, data, new ICertBaseListener() {
            @Override
            public void onSuccess(String responseInfo) {
                answer.set("OK " + responseInfo);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                // Only the code is kept and errorMsg is dropped, so assertions compare codes
                // alone.
                answer.set("ERR " + errorCode);
            }
        });
        return TestHost.await(answer);
    }

    /** The certificate of an "OK " answer (RSA certificates come Base64). */
    private static X509Certificate cert(String answer) throws Exception {
        // The answer itself is the assertion message, so a failure shows the error code.
        assertTrue(answer, answer.startsWith("OK "));
        // Drops the "OK " prefix and reads the "cert" string of the JSON answer.
        String cert = JsonParser.parseString(answer.substring(3)).getAsJsonObject().get("cert").getAsString();
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(cert)));
    }

    private static KeyPair rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Uses 1024 bits, the same as the registered key and algLength.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /** certData with a PKCS#10 request for the key, made by SignerInfoGenerator and signed with the key. */
    private static BaseRequestData p10(KeyPair key, String dn) throws Exception {
        SignerInfoGenerator request = SignerInfoGenerator.createFromDn(dn, "SHA256", key.getPublic());
        // NONEwithRSA pads and signs its input without hashing it, so the bytes from
        // getSignatureInput are signed exactly as they are.
        Signature signer = Signature.getInstance("NONEwithRSA");
        signer.initSign(key.getPrivate());
        signer.update(request.getSignatureInput());
        // The signature has to be set before getEncoded below, or the request is incomplete.
        request.setSignatureBytes(signer.sign());
        BaseRequestData data = new BaseRequestData();
        // p10 holds the DER-encoded request in Base64.
        data.p10 = Base64.getEncoder().encodeToString(request.getEncoded());
        return data;
    }
}
