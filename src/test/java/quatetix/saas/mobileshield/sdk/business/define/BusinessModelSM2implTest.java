/*
 * Drives each SM2 job of BusinessModelSM2impl through its listener callbacks. The outputs are
 * checked with BouncyCastle rather than with the model itself: signatures are re-verified with
 * SM2Signer, certificates and CSRs are parsed for their subject key, and PKCS#7 blobs are unpacked
 * signer by signer. Almost every test first registers a user with generateKey and keeps the
 * returned public key (hex x || y) to compare later outputs against. call turns each asynchronous
 * job into a returned value, and ok strips the "OK " prefix or fails the test. A fresh model is
 * built before each test, and users are addressed by name, so each test works under its own user
 * name.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.TestHost;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.CUSCertResponseData;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;

/**
 * Every BusinessModelSM2impl job against the native and server stand-ins. Argument slots follow the
 * code: the model's third argument is the PIN; signPKCS7 / batchSignP7 / signPKCS7NoAuthContent take
 * the certificate (hex) then the hash name; importP10 and generateCert_FJJH send their third
 * argument as the PKCS#10; updateCert sends its third as dn; certVerifySignature takes
 * (certificate, digest, r||s); verifyPKCS7 takes (content, PKCS#7).
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessModelSM2implTest {
    /**
     * The PIN set when register creates a user; every later job for that user must present it, or
     * the new one after changePin.
     */
    private static final String PIN = "112233";
    /**
     * errorCode carried by a successful CUSCertResponseData answer.
     */
    private static final String OK = "0x00000000";
    /**
     * What Answer records when a job reports this code through onError, since it prefixes "ERR ".
     */
    private static final String WRONG_PIN = "ERR 0x00000021";
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Domain parameters of the named curve; point() decodes keys on this curve and sm2Verifies
     * pairs them with this domain.
     */
    private static final ECDomainParameters SM2 = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN());
    /**
     * Shared source for the envelope test's private key, symmetric keys and IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Rebuilt in setUp, so no state carries from one test to the next through this field.
     */
    private BusinessModelSM2impl model;

    /**
     * A job started against the given Answer; call runs it and then blocks until the Answer holds
     * a value.
     */
    interface Call {
        void run(Answer listener) throws Exception;
    }

    /** Records any listener's answer: "OK " + result, "ERR " + code, the batch's map or the certificate data. */
    static final class Answer extends AtomicReference<Object> implements BaseListener, BatchSignListener, BaseCertListener {
        @Override
        public void onSuccess(String result) {
            set("OK " + result);
        }

        @Override
        public void onError(String errorCode) {
            set("ERR " + errorCode);
        }

        /**
         * Batch jobs report all results at once; the tests read the map by list position as a
         * string, "0" for the first entry, "1" for the second.
         */
        @Override
        public void onSuccess(HashMap<String, String> results) {
            set(results);
        }

        /**
         * A batch failure keeps the failing index, so "ERR 1 ..." means the second list entry was
         * rejected.
         */
        @Override
        public void onError(int index, String errorCode) {
            set("ERR " + index + " " + errorCode);
        }

        @Override
        public void onCertSuccess(CUSCertResponseData data) {
            set(data);
        }

        /**
         * Success and error both store the data object itself; tests tell them apart by comparing
         * its errorCode with OK.
         */
        @Override
        public void onCertError(CUSCertResponseData data) {
            set(data);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The context comes from TestHost; the two strings are passed to the model unchanged.
        model = new BusinessModelSM2impl(TestHost.context(), "sm2-company", "sm2-secret");
    }

    @Test
    public void keysAreMadeKeptAndKnownToTheServer() throws Exception {
        String p = register("keys");
        // register answers x || y as hex; point() prefixes 0x04 so the curve can decode it and
        // check it lies on the curve.
        assertTrue(point(Hex.decode(p)).isValid());
        // getPublicKey and keyExist both answer with the same key hex for an existing user.
        assertEquals("OK " + p, call(l -> model.getPublicKey(256, "keys", l)));
        assertEquals("OK " + p, call(l -> model.keyExist(256, "keys", l)));

        // This job answers with a CUSCertResponseData rather than a string; call's type parameter
        // is taken from the assignment.
        CUSCertResponseData cus = call(l -> model.generateKeyCusCert(256, "cusKey", PIN, new CertBusData(), l));
        assertEquals(OK, cus.errorCode);
        // The certificate's subject key must be the same key the response reports as publicKey.
        assertEquals(cus.publicKey, Hex.toHexString(certKey(cus.cert)));
        assertEquals("OK " + cus.publicKey, call(l -> model.getPublicKey(256, "cusKey", l)));

        // requestLine runs the job on a model built over TestHost's context and returns the
        // request it sent, so the dn can be checked as a JSON field.
        String request = TestHost.requestLine(c -> new BusinessModelSM2impl(c, "sm2-company", "sm2-secret")
                .generateKey(256, "dnKey", PIN, "CN=dnKey,O=Test", new Answer()));
        assertTrue(request, request.contains("\"dn\":\"CN=dnKey,O=Test\""));

        // genKeyAndCertSWCA answers with the new key's hex; genCert for the same user must later
        // certify exactly that key.
        String byCode = ok(call(l -> model.genKeyAndCertSWCA(256, "codeKey", PIN, "CN=codeKey", l)));
        assertEquals("OK " + byCode, call(l -> model.getPublicKey(256, "codeKey", l)));
        assertEquals(Hex.toHexString(certKey(ok(call(l -> model.genCert(256, "codeKey", PIN, l))))), byCode);
    }

    @Test
    public void checkPinAndChangePin() throws Exception {
        byte[] pub = Hex.decode(register("pin"));
        assertEquals("OK ", call(l -> model.checkPin(256, "pin", PIN, l)));
        assertEquals(WRONG_PIN, call(l -> model.checkPin(256, "pin", "999999", l)));
        // Both checks start before either is awaited, and they are awaited in reverse order; each
        // answer must still reach its own listener.
        Answer right = new Answer();
        Answer wrong = new Answer();
        model.checkPin(256, "pin", PIN, right);
        model.checkPin(256, "pin", "999999", wrong);
        assertEquals(WRONG_PIN, TestHost.await(wrong));
        assertEquals("OK ", TestHost.await(right));

        // After changePin the old PIN is refused, and signing succeeds only with the new one.
        assertEquals("OK ", call(l -> model.changePin(256, "pin", PIN, "445566", l)));
        assertEquals(WRONG_PIN, call(l -> model.checkPin(256, "pin", PIN, l)));
        byte[] message = "after the change".getBytes();
        // sign takes the 32-byte SM3(Z || message) digest rather than the message; sm2Verifies
        // rebuilds Z from pub with the default id, so both sides must agree on Z.
        byte[] digest = model.SM3DataWithPublicKey(message, pub);
        // sign answers raw r || s hex, which der() rewraps as the DER SEQUENCE that SM2Signer
        // expects.
        assertTrue(sm2Verifies(pub, message, der(ok(call(l -> model.sign(256, "pin", "445566", digest, l))))));
    }

    @Test
    public void signAndBatchSignGiveStandardSm2Signatures() throws Exception {
        byte[] pub = Hex.decode(register("sign"));
        byte[][] messages = {"one".getBytes(), "two".getBytes(), "three".getBytes()};
        String signature = ok(call(l -> model.sign(256, "sign", PIN, model.SM3DataWithPublicKey(messages[0], pub), l)));
        assertTrue(sm2Verifies(pub, messages[0], der(signature)));
        // The same signature over a different message must fail, which shows the check above is
        // not vacuous.
        assertFalse(sm2Verifies(pub, messages[1], der(signature)));

        // batchSign takes hex digests, and its result keys follow list order, so message 1 is
        // checked against "0" and message 2 against "1".
        List<String> digests = Arrays.asList(Hex.toHexString(model.SM3DataWithPublicKey(messages[1], pub)),
                Hex.toHexString(model.SM3DataWithPublicKey(messages[2], pub)));
        HashMap<String, String> batch = call(l -> model.batchSign(256, "sign", PIN, digests, l));
        assertEquals(2, batch.size());
        assertTrue(sm2Verifies(pub, messages[1], der(batch.get("0"))));
        assertTrue(sm2Verifies(pub, messages[2], der(batch.get("1"))));
    }

    @Test
    public void pkcs7SignaturesCarryTheUsersCertificateAndVerify() throws Exception {
        register("p7");
        // This certificate hex is passed to every PKCS#7 job, and assertP7 expects it embedded
        // byte for byte.
        String cert = ok(call(l -> model.genCert(256, "p7", PIN, l)));
        byte[] data = "signed content".getBytes();

        // The content is passed raw, and "SM3" names the hash; the answer is the DER ContentInfo
        // as hex.
        byte[] p7 = Hex.decode(ok(call(l -> model.signPKCS7(256, "p7", PIN, data, cert, "SM3", l))));
        assertP7(p7, cert, data, true);
        // verifyPKCS7 answers synchronously with a boolean; changing the content must make it
        // false.
        assertTrue(model.verifyPKCS7(data, p7));
        assertFalse(model.verifyPKCS7("altered content".getBytes(), p7));

        // batchSignP7 entries are hex content, so "0a0b0c" signs the three bytes 0a 0b 0c.
        HashMap<String, String> batch = call(l -> model.batchSignP7(256, "p7", PIN,
                Arrays.asList(Hex.toHexString(data), "0a0b0c"), cert, "SM3", l));
        assertP7(Hex.decode(batch.get("0")), cert, data, true);
        assertP7(Hex.decode(batch.get("1")), cert, Hex.decode("0a0b0c"), true);

        // The detached form carries no signed attributes, so assertP7 with false checks the
        // signature directly over the data.
        byte[] detached = Hex.decode(ok(call(l -> model.signPKCS7NoAuthContent(256, "p7", PIN, data, cert, "SM3", l))));
        assertP7(detached, cert, data, false);
    }

    @Test
    public void csrIsSignedAndCertifiedThroughP10Calls() throws Exception {
        byte[] pub = Hex.decode(register("csr"));
        String csr = ok(call(l -> model.generateCSR(256, "csr", PIN, "CN=csr,O=Test", "SM3", l)));
        // generateCSR answers the DER PKCS#10 as hex.
        CertificationRequest request = CertificationRequest.getInstance(Hex.decode(csr));
        byte[] key = request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // The subject key bit string is 65 bytes, 04 || x || y; bytes 1 to 64 must equal what
        // register returned.
        assertArrayEquals(pub, Arrays.copyOfRange(key, 1, 65));
        // The CSR signature must verify over the DER CertificationRequestInfo with the default id;
        // getSignature's octets are already DER, so der() is not needed.
        assertTrue(sm2Verifies(pub, request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER),
                request.getSignature().getOctets()));

        // generateCert_FJJH sends the CSR and must answer with a certificate for the same key.
        assertArrayEquals(pub, certKey(ok(call(l -> model.generateCert_FJJH(256, "csr", csr, new UserInfoForP10Data(), l)))));
        assertEquals("OK ", call(l -> model.importP10(256, "csr", csr, l)));
    }

    @Test
    public void verifyingGoodAndAlteredSignatures() throws Exception {
        byte[] pub = Hex.decode(register("verify"));
        String cert = ok(call(l -> model.genCert(256, "verify", PIN, l)));
        byte[] digest = model.SM3DataWithPublicKey("verified".getBytes(), pub);
        byte[] signature = Hex.decode(ok(call(l -> model.sign(256, "verify", PIN, digest, l))));
        byte[] altered = digest.clone();
        // Flipping the lowest bit of the first byte gives a digest that differs by exactly one
        // bit.
        altered[0] ^= 1;
        String sig = Hex.toHexString(signature);

        // certVerifySignature takes the certificate, the digest and raw 64-byte r || s, and
        // answers synchronously.
        assertTrue(model.certVerifySignature(Hex.decode(cert), digest, signature, 0));
        assertFalse(model.certVerifySignature(Hex.decode(cert), altered, signature, 0));
        // Local and server verification both answer an empty "OK " on success, but each reports
        // its own error code for the altered digest.
        assertEquals("OK ", call(l -> model.localVerify(256, "verify", digest, sig, l)));
        assertEquals("ERR 0X00340000", call(l -> model.localVerify(256, "verify", altered, sig, l)));
        assertEquals("OK ", call(l -> model.serverVerify(256, "verify", digest, sig, l)));
        assertEquals("ERR 0x00000040", call(l -> model.serverVerify(256, "verify", altered, sig, l)));
    }

    @Test
    public void encDataThenDecDataGivesTheInputBack() throws Exception {
        register("enc");
        byte[] data = "a secret worth keeping".getBytes();
        // encData needs no PIN; decData needs it and answers the plaintext as hex.
        String cipher = ok(call(l -> model.encData(256, "enc", data, l)));
        assertEquals("OK " + Hex.toHexString(data), call(l -> model.decData(256, "enc", PIN, Hex.decode(cipher), l)));
    }

    @Test
    public void decDataByEncCertOpensTheEnvelopeUnderAesAndSm4InEcbAndCbc() throws Exception {
        byte[] userKey = Hex.decode(register("envelope"));
        byte[] data = "enveloped data".getBytes();
        // A separate encryption private key in [1, n-1]; the data is encrypted to its public key,
        // not to the user's key.
        BigInteger encPrivate = BigIntegers.createRandomInRange(BigInteger.ONE, SM2.getN().subtract(BigInteger.ONE), RANDOM);
        // The public key is passed here as the full 65-byte uncompressed encoding, 04 || x || y.
        byte[] dataCipher = model.SM2ASymEnDecrypt(BusinessModel.EncryptMode, data, SM2.getG().multiply(encPrivate).getEncoded(false));
        // Four combinations, AES and SM4 each in ECB and CBC, with the same data ciphertext reused
        // for all of them.
        for (int keyType : new int[]{BusinessModel.AES_SYM_KEY_TYPE, BusinessModel.SM4_SYM_KEY_TYPE}) {
            for (int mode : new int[]{BusinessModel.ECBModel, BusinessModel.CBCModel}) {
                // A fresh 16-byte key and IV per combination.
                byte[] symKey = random(16);
                byte[] iv = random(16);
                // The symmetric key is encrypted to the user's key. The raw output is cut into x
                // (bytes 0-32), y (32-64), a 32-byte field (64-96) and the rest, then rewrapped as
                // DER SEQUENCE { INTEGER, INTEGER, OCTET STRING, OCTET STRING }. For a 16-byte key
                // that is 112 bytes, with a 16-byte last field.
                byte[] c = model.SM2ASymEnDecrypt(BusinessModel.EncryptMode, symKey, userKey);
                byte[] keyCipher = new DERSequence(new ASN1Encodable[]{new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 0, 32))),
                        new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 32, 64))), new DEROctetString(Arrays.copyOfRange(c, 64, 96)),
                        new DEROctetString(Arrays.copyOfRange(c, 96, c.length))}).getEncoded(ASN1Encoding.DER);
                // Exactly 32 bytes, two whole cipher blocks, which is why AESNoPadding can be used
                // and SM4 needs no padding here.
                byte[] privateKey = BigIntegers.asUnsignedByteArray(32, encPrivate);
                byte[] privateCipher = keyType == BusinessModel.AES_SYM_KEY_TYPE
                        ? model.AESSymEnDecrypt(BusinessModel.EncryptMode, mode, privateKey, symKey, BusinessModel.AESNoPadding, iv)
                        : model.SM4SymEnDecrypt(BusinessModel.EncryptMode, mode, privateKey, symKey, iv);
                // The job must unwrap the symmetric key with the user's key, recover encPrivate
                // under keyType, mode and iv, then decrypt dataCipher. The assertion message names
                // the failing combination, for example "1/2".
                assertEquals(keyType + "/" + mode, "OK " + Hex.toHexString(data), call(l -> model.decDataByEncCert(256, "envelope",
                        PIN, dataCipher, keyCipher, privateCipher, keyType, mode, iv, l)));
            }
        }
    }

    @Test
    public void certificatesAreIssuedRenewedAndKeptLocally() throws Exception {
        byte[] pub = Hex.decode(register("certs"));
        String cert = ok(call(l -> model.genCert(256, "certs", PIN, l)));
        assertArrayEquals(pub, certKey(cert));
        // The new certificate's subject is the dn exactly as passed, and its key is still the
        // registered key.
        String swca = ok(call(l -> model.genCertSWCA(256, "certs", PIN, "CN=swca,O=Test", l)));
        assertEquals("CN=swca,O=Test", Certificate.getInstance(Hex.decode(swca)).getSubject().toString());
        assertArrayEquals(pub, certKey(swca));
        String updated = ok(call(l -> model.updateCertSWCA(256, "certs", PIN, "CN=updated", l)));
        assertEquals("CN=updated", Certificate.getInstance(Hex.decode(updated)).getSubject().toString());
        assertArrayEquals(pub, certKey(updated));
        // updateCert answers an empty "OK " and hands back no certificate.
        assertEquals("OK ", call(l -> model.updateCert(256, "certs", "CN=renewed", l)));
        // updateCusCert answers through the CUSCertResponseData callback, and its certificate must
        // still hold the same key.
        CUSCertResponseData renewed = call(l -> model.updateCusCert(256, "certs", new CertBusData(), l));
        assertEquals(OK, renewed.errorCode);
        assertArrayEquals(pub, certKey(renewed.cert));

        // The certificate imported here must come back unchanged from exportLocalCert.
        assertEquals("OK ", call(l -> model.importLocalCert(256, "certs", cert, l)));
        assertEquals("OK " + cert, call(l -> model.exportLocalCert(256, "certs", l)));
    }

    @Test
    public void logoutRevokesTheCertificate() throws Exception {
        // Two rounds under the same user name: round 0 uses logoutCert, round 1 logoutCertSWCA
        // with the PIN. Round 1 registers the name again, so generateKey must accept a logged-out
        // user.
        for (int i = 0; i < 2; i++) {
            boolean swca = i == 1;
            register("logout");
            ok(call(l -> model.genCert(256, "logout", PIN, l)));
            assertEquals("OK ", call(l -> {
                if (swca) {
                    model.logoutCertSWCA(256, "logout", PIN, l);
                } else {
                    model.logoutCert(256, "logout", l);
                }
            }));
            // After logout, genCert for that user is refused with this code.
            assertEquals("ERR 0x00000022", call(l -> model.genCert(256, "logout", PIN, l)));
        }
    }

    @Test
    public void errorPaths() throws Exception {
        byte[] pub = Hex.decode(register("errors"));
        byte[] digest = model.SM3DataWithPublicKey("x".getBytes(), pub);
        // A wrong PIN on sign gives the same answer as a wrong PIN on checkPin.
        assertEquals(WRONG_PIN, call(l -> model.sign(256, "errors", "000000", digest, l)));
        // The ciphertext comes from encData, which needs no PIN; decData with a wrong PIN then
        // answers a code of its own, not WRONG_PIN.
        assertEquals("ERR 0X00310000", call(l -> model.decData(256, "errors", "000000", Hex.decode(ok(call(e -> model.encData(256, "errors", digest, e)))), l)));

        // Digests of 31 or 33 bytes throw synchronously before any listener is called, so
        // assertMessage catches them instead of call.
        assertMessage("wrong plaintext length: 31", () -> model.sign(256, "errors", PIN, new byte[31], new Answer()));
        assertMessage("wrong plaintext length: 33", () -> model.serverVerify(256, "errors", new byte[33], Hex.toHexString(new byte[64]), new Answer()));
        // In a batch, a bad entry is not thrown: a one-byte digest is reported through onError
        // with index 0.
        assertEquals("ERR 0 0X00430000", call(l -> model.batchSign(256, "errors", PIN, Collections.singletonList("00"), l)));
        // "zz" is not hex; the first entry is valid, so the failure comes with index 1.
        assertEquals("ERR 1 0X00400000", call(l -> model.batchSign(256, "errors", PIN, Arrays.asList(Hex.toHexString(digest), "zz"), l)));
        assertEquals("ERR 0 0X008a0000", call(l -> model.batchSignP7(256, "errors", PIN, Collections.singletonList("00"), "00", "SM3", l)));
        // Raw signatures of 63 or 65 bytes throw; both the listener form and the boolean form
        // check the length.
        assertMessage("wrong signature length", () -> model.localVerify(256, "errors", digest, Hex.toHexString(new byte[63]), new Answer()));
        assertMessage("wrong signature length", () -> model.certVerifySignature(new byte[1], digest, new byte[65], 0));
        // 96 bytes is rejected because the message requires at least 97.
        assertMessage("data with SM2decrypt can be 97 or longer", () -> model.decData(256, "errors", PIN, new byte[96], new Answer()));
        // Only SM3 is accepted as the hash name for SM2 PKCS#7 and CSR jobs.
        assertMessage("signPKCS7_SM2:hashAlg SHA256 not supported", () -> model.signPKCS7(256, "errors", PIN, digest, "00", "SHA256", new Answer()));
        assertMessage("getCSR_SM2:hashAlg SHA256 not supported", () -> model.generateCSR(256, "errors", PIN, "CN=errors", "SHA256", new Answer()));
        // 21 entries is one more than the batch limit of 20.
        List<String> tooMany = Collections.nCopies(21, Hex.toHexString(digest));
        assertMessage("The size of list can not be greater than 20", () -> model.batchSign(256, "errors", PIN, tooMany, new Answer()));
    }

    // --- helpers ---

    private String register(String user) throws Exception {
        // Creates the user with dn "CN=" + user and returns its public key hex, x || y.
        return ok(call(l -> model.generateKey(256, user, PIN, "CN=" + user, l)));
    }

    /** Runs a call and waits for its listener's answer. */
    @SuppressWarnings("unchecked")
    private static <T> T call(Call op) throws Exception {
        Answer answer = new Answer();
        // If run throws synchronously, the exception propagates and nothing is awaited.
        op.run(answer);
        // The cast is unchecked; if the stored answer has another type, a ClassCastException is
        // raised where the caller uses the result.
        return (T) TestHost.await(answer);
    }

    private static String ok(String answer) {
        // The whole answer is the failure message, so an error code appears in the test report; 3
        // is the length of "OK ".
        assertTrue(answer, answer.startsWith("OK "));
        return answer.substring(3);
    }

    private static void assertMessage(String start, org.junit.function.ThrowingRunnable call) {
        // Only the start must match, so any text after the expected prefix is ignored.
        String message = assertThrows(Exception.class, call).getMessage();
        assertTrue(message, message.startsWith(start));
    }

    private static org.bouncycastle.math.ec.ECPoint point(byte[] xy) {
        // 65 bytes: the 0x04 uncompressed marker, then the 64 bytes of x || y.
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(xy, 0, encoded, 1, 64);
        return SM2.getCurve().decodePoint(encoded);
    }

    /** x || y of the certificate's subject key. */
    private static byte[] certKey(String certHex) {
        byte[] key = Certificate.getInstance(Hex.decode(certHex)).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        // Skips the leading 0x04 of the 65-byte uncompressed key.
        return Arrays.copyOfRange(key, 1, 65);
    }

    /** BouncyCastle's SM2Signer (default id, SM3(Z || message)) over a DER signature. */
    private static boolean sm2Verifies(byte[] pub, byte[] message, byte[] der) {
        SM2Signer verifier = new SM2Signer();
        // No ParametersWithID is given, so the signer uses its default id for Z.
        verifier.init(false, new ECPublicKeyParameters(point(pub), SM2));
        verifier.update(message, 0, message.length);
        return verifier.verifySignature(der);
    }

    /** r || s as DER SEQUENCE { r, s }. */
    private static byte[] der(String rs) throws Exception {
        byte[] raw = Hex.decode(rs);
        // Raw signatures must be exactly 64 bytes; each half is read as an unsigned integer so a
        // high first bit does not make it negative.
        assertEquals(64, raw.length);
        return new DERSequence(new ASN1Integer[]{new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 0, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)))}).getEncoded(ASN1Encoding.DER);
    }

    /**
     * A PKCS#7 SignedData with the user's certificate and one SM3 signer whose SM2 signature verifies
     * over the signed attributes (messageDigest = SM3(data)) or, with none, over the data itself.
     */
    private static void assertP7(byte[] p7, String certHex, byte[] data, boolean attributes) throws Exception {
        // The outer ContentInfo is unwrapped to reach the SignedData.
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7)).getContent());
        // The first certificate must match the given one byte for byte in DER.
        assertArrayEquals(Hex.decode(certHex), signedData.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded(ASN1Encoding.DER));
        SignerInfo signer = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        // The digest algorithm is compared as dotted-OID text.
        assertEquals("1.2.156.10197.1.401", signer.getDigestAlgorithm().getAlgorithm().getId());
        byte[] signed = data;
        if (attributes) {
            ASN1Set attrs = signer.getAuthenticatedAttributes();
            byte[] messageDigest = null;
            // The last matching attribute wins; if none matches, messageDigest stays null and the
            // array check below fails.
            for (int i = 0; i < attrs.size(); i++) {
                Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
                if ("1.2.840.113549.1.9.4".equals(a.getAttrType().getId())) {
                    messageDigest = DEROctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
            SM3Digest sm3 = new SM3Digest();
            sm3.update(data, 0, data.length);
            byte[] expected = new byte[32];
            sm3.doFinal(expected, 0);
            assertArrayEquals(expected, messageDigest);
            // With attributes, the signature covers the DER encoding of the attribute set, not the
            // data.
            signed = attrs.getEncoded(ASN1Encoding.DER);
        } else {
            assertTrue(signer.getAuthenticatedAttributes() == null);
        }
        // The encrypted digest octets are already a DER r, s sequence, as sm2Verifies expects.
        assertTrue(sm2Verifies(certKey(certHex), signed, signer.getEncryptedDigest().getOctets()));
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
