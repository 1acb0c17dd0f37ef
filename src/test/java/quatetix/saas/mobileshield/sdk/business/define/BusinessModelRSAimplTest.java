/*
 * Exercises each public job of BusinessModelRSAimpl against StandInServer and checks the results
 * with the JDK and BouncyCastle rather than with the model itself. Most jobs are asynchronous: a
 * Job starts one call with an Answer listener, and answer or ok wait on TestHost.await for the "OK
 * " or "ERR " string. Argument checks throw straight from the call, which refused catches. A key
 * is first made with register, and later calls use the same user name, key length and PIN, so
 * every test builds on that generated key.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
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
 * Every BusinessModelRSAimpl job against the native and server stand-ins. Argument slots follow the
 * model as it is: signPKCS7's and batchSignP7's first string is the Base64 certificate and the second
 * the digest; generateCSR's content is the digest; generateCert_FJJH's pin and importP10's subject are
 * the P10; updateCert's pin is the dn; certVerifySignature takes (certificate, data, signature);
 * decDataByEncCert takes (data, wrapped key, encrypted private key, key type, mode, IV).
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessModelRSAimplTest {
    private static final String PIN = "123456";
    /**
     * Most round trips run once per supported key length.
     */
    private static final int[] KEY_LENGTHS = {1024, 2048};
    private static final SecureRandom RANDOM = new SecureRandom();

    private BusinessModelRSAimpl model;

    @Before
    public void setUp() throws Exception {
        // A fresh model per test, but the server behind it lives for the whole JVM, so each test
        // keeps to its own user names.
        model = new BusinessModelRSAimpl(TestHost.context(), "rsa-company", "rsa-secret");
    }

    @Test
    public void keysAreMadeStoredAndFound() throws Exception {
        for (int k : KEY_LENGTHS) {
            String user = "keys" + k;
            String p = register(k, user);
            // The answer is a Base64 PKCS#1 public key whose modulus has the requested length, for
            // example 2048 bits for k = 2048.
            assertEquals(k, publicKey(p).getModulus().bitLength());
            assertEquals(p, ok(a -> model.getPublicKey(k, user, a)));
            // keyExist answers with the stored public key itself, not a flag.
            assertEquals(p, ok(a -> model.keyExist(k, user, a)));

            // The call goes to a bare socket that never replies, so its Answer is never read; only
            // the first line the model writes is checked.
            String request = TestHost.requestLine(c -> new BusinessModelRSAimpl(c, "rsa-company", "rsa-secret")
                    .generateKey(k, user + "dn", PIN, "CN=" + user + ",O=Test", new Answer()));
            // The dn must be passed through unchanged as a JSON "dn" field in that first line.
            assertTrue(request, request.contains("\"dn\":\"CN=" + user + ",O=Test\""));

            String swca = ok(a -> model.genKeyAndCertSWCA(k, user + "swca", PIN, "CN=" + user, a));
            assertEquals(k, publicKey(swca).getModulus().bitLength());
            assertEquals(swca, ok(a -> model.getPublicKey(k, user + "swca", a)));
        }
    }

    @Test
    public void generateKeyCusCertIssuesTheCertificateOfTheNewKey() throws Exception {
        String cert = ok(a -> model.generateKeyCusCert(1024, "cusCert", PIN, new CertBusData(), a));
        assertCert(ok(a -> model.getPublicKey(1024, "cusCert", a)), cert, "C=CN,L=test,OU=test,CN=test");
    }

    @Test
    public void changedPinReplacesTheOldOne() throws Exception {
        String p = register(1024, "pin");
        // A successful PIN check answers an empty result, while a wrong PIN answers the asserted
        // error code.
        assertEquals("", ok(a -> model.checkPin(1024, "pin", PIN, a)));
        assertEquals("ERR 0x00000021", answer(a -> model.checkPin(1024, "pin", "654321", a)));

        assertEquals("", ok(a -> model.changePin(1024, "pin", PIN, "777777", a)));
        assertEquals("ERR 0x00000021", answer(a -> model.checkPin(1024, "pin", PIN, a)));
        byte[] data = digestInfo("after change".getBytes());
        // Signing with the new PIN still produces signatures under the original public key p, so
        // changing the PIN keeps the key.
        assertTrue(verifies(p, data, b64(ok(a -> model.sign(1024, "pin", "777777", data, a)))));
    }

    @Test
    public void signAndBatchSignVerifyUnderThePublicKey() throws Exception {
        for (int k : KEY_LENGTHS) {
            String user = "sign" + k;
            String p = register(k, user);
            // sign is given a ready DigestInfo and applies only PKCS#1 padding and the private
            // key, which is what verifies checks.
            byte[] data = digestInfo("one".getBytes());
            assertTrue(verifies(p, data, b64(ok(a -> model.sign(k, user, PIN, data, a)))));

            List<byte[]> items = Arrays.asList(digestInfo("a".getBytes()), digestInfo("b".getBytes()));
            // Answer joins the batch results by index 0, 1, … with commas; Base64 never contains a
            // comma, so split restores one signature per item in order.
            String[] signatures = ok(a -> model.batchSign(k, user, PIN, base64(items), a)).split(",");
            assertEquals(2, signatures.length);
            for (int i = 0; i < 2; i++) {
                assertTrue(verifies(p, items.get(i), b64(signatures[i])));
            }
        }
    }

    @Test
    public void pkcs7SignaturesCarryTheUsersCertificate() throws Exception {
        register(1024, "p7");
        String cert = ok(a -> model.genCert(1024, "p7", PIN, a));
        byte[] data = "pkcs7 content".getBytes();
        // signPKCS7 must carry authenticated attributes and signPKCS7NoAuthContent must not; both
        // must embed the certificate from genCert.
        assertSignedData(ok(a -> model.signPKCS7(1024, "p7", PIN, data, cert, "SHA256", a)), data, cert, true);
        assertSignedData(ok(a -> model.signPKCS7NoAuthContent(1024, "p7", PIN, data, cert, "SHA256", a)), data, cert, false);

        List<byte[]> items = Arrays.asList("x".getBytes(), "y".getBytes());
        String[] p7s = ok(a -> model.batchSignP7(1024, "p7", PIN, base64(items), cert, "SHA256", a)).split(",");
        assertEquals(2, p7s.length);
        for (int i = 0; i < 2; i++) {
            assertSignedData(p7s[i], items.get(i), cert, true);
        }
    }

    @Test
    public void generateCsrIsSignedByTheUsersKey() throws Exception {
        String p = register(1024, "csr");
        CertificationRequest csr = CertificationRequest.getInstance(b64(
                ok(a -> model.generateCSR(1024, "csr", PIN, "CN=csr", "SHA256", a))));
        // The CSR's SubjectPublicKeyInfo must be the X.509 encoding of the registered key.
        assertArrayEquals(publicKey(p).getEncoded(), csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded());
        // The CSR signature must be PKCS#1 v1.5 over the DigestInfo of SHA-256 of the DER request
        // info.
        assertTrue(verifies(p, digestInfo(csr.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER)), csr.getSignature().getOctets()));
    }

    @Test
    public void goodSignaturesPassAndAlteredOnesFail() throws Exception {
        register(1024, "verify");
        String cert = ok(a -> model.genCert(1024, "verify", PIN, a));
        byte[] data = digestInfo("signed".getBytes());
        byte[] altered = digestInfo("altered".getBytes());
        String signature = ok(a -> model.sign(1024, "verify", PIN, data, a));

        assertEquals("", ok(a -> model.localVerify(1024, "verify", data, signature, a)));
        // The local and server checks of the altered data answer different error codes, and each
        // is asserted as it is.
        assertEquals("ERR 0X00340000", answer(a -> model.localVerify(1024, "verify", altered, signature, a)));
        assertEquals("", ok(a -> model.serverVerify(1024, "verify", data, signature, a)));
        assertEquals("ERR 0x00000040", answer(a -> model.serverVerify(1024, "verify", altered, signature, a)));

        // certVerifySignature and verifyPKCS7 return a boolean directly instead of answering a
        // listener.
        assertTrue(model.certVerifySignature(b64(cert), data, b64(signature), BusinessModel.RSAPKCS1Padding));
        assertFalse(model.certVerifySignature(b64(cert), altered, b64(signature), BusinessModel.RSAPKCS1Padding));

        byte[] p7 = b64(ok(a -> model.signPKCS7(1024, "verify", PIN, data, cert, "SHA256", a)));
        assertTrue(model.verifyPKCS7(data, p7));
        assertFalse(model.verifyPKCS7(altered, p7));
    }

    @Test
    public void decDataOpensWhatEncDataSealed() throws Exception {
        for (int k : KEY_LENGTHS) {
            String user = "enc" + k;
            register(k, user);
            byte[] data = "secret message".getBytes();
            byte[] sealed = b64(ok(a -> model.encData(k, user, data, a)));
            assertArrayEquals(data, b64(ok(a -> model.decData(k, user, PIN, sealed, a))));
        }
    }

    @Test
    public void decDataByEncCertOpensEnvelopes() throws Exception {
        register(1024, "envelope");
        // the encryption key pair: its DER private key is locked unpadded, so it must fill whole blocks
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair enc;
        byte[] encPrivate;
        // Each pass draws a new pair, because the DER length depends on the key's integers; for
        // example 609 bytes is redrawn and 608, 38 blocks of 16, is kept.
        do {
            enc = generator.generateKeyPair();
            encPrivate = PrivateKeyInfo.getInstance(enc.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        } while (encPrivate.length % 16 != 0);
        byte[] data = new byte[128];
        RANDOM.nextBytes(data);
        // A leading zero byte keeps the 128-byte value below the 1024-bit modulus, so raw RSA
        // without padding can encrypt it and give it back unchanged.
        data[0] = 0;
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, enc.getPublic());
        byte[] sealed = rsa.doFinal(data);

        // Covers all four combinations of AES or SM4 with ECB or CBC; the assertion message names
        // the failing type and mode.
        for (int type : new int[]{BusinessModel.AES_SYM_KEY_TYPE, BusinessModel.SM4_SYM_KEY_TYPE}) {
            for (int mode : new int[]{BusinessModel.ECBModel, BusinessModel.CBCModel}) {
                byte[] symKey = new byte[16];
                byte[] iv = new byte[16];
                RANDOM.nextBytes(symKey);
                RANDOM.nextBytes(iv);
                // The symmetric key is wrapped under the user's own key through encData; the model
                // must unwrap it with that key and the PIN.
                byte[] wrapped = b64(ok(a -> model.encData(1024, "envelope", symKey, a)));
                BlockCipher engine = type == BusinessModel.AES_SYM_KEY_TYPE ? new AESEngine() : new SM4Engine();
                // Neither mode is given padding, which is why encPrivate must be a whole number of
                // 16-byte blocks.
                BufferedBlockCipher cipher = new BufferedBlockCipher(mode == BusinessModel.CBCModel ? new CBCBlockCipher(engine) : engine);
                cipher.init(true, mode == BusinessModel.CBCModel ? new ParametersWithIV(new KeyParameter(symKey), iv) : new KeyParameter(symKey));
                byte[] lockedKey = new byte[encPrivate.length];
                // processBytes returns the count it wrote, and doFinal writes the rest at that
                // offset into lockedKey.
                cipher.doFinal(lockedKey, cipher.processBytes(encPrivate, 0, encPrivate.length, lockedKey, 0));

                // To answer data, the model must unwrap symKey, decrypt the encryption private key
                // with it, and open sealed with that key.
                assertArrayEquals(type + "/" + mode, data, b64(ok(a -> model.decDataByEncCert(1024, "envelope", PIN,
                        sealed, wrapped, lockedKey, type, mode, iv, a))));
            }
        }
    }

    @Test
    public void certificatesAreIssuedForTheUsersKey() throws Exception {
        String key = register(1024, "certs");
        assertCert(key, ok(a -> model.genCert(1024, "certs", PIN, a)), "CN=certs");
        assertCert(key, ok(a -> model.genCertSWCA(1024, "certs", PIN, "CN=swca", a)), "CN=swca");
        // In updateCert the pin slot carries the dn; the next updateCertSWCA call, given an empty
        // dn, issues its certificate with CN=updated.
        assertEquals("", ok(a -> model.updateCert(1024, "certs", "CN=updated", a)));
        assertCert(key, ok(a -> model.updateCertSWCA(1024, "certs", PIN, "", a)), "CN=updated");
        assertCert(key, ok(a -> model.updateCusCert(1024, "certs", new CertBusData(), a)), "C=CN,L=test,OU=test,CN=test");
        String p10 = ok(a -> model.generateCSR(1024, "certs", PIN, "CN=p10", "SHA256", a));
        // The P10 text from generateCSR goes in the pin slot, and the certificate takes its
        // subject from the P10.
        assertCert(key, ok(a -> model.generateCert_FJJH(1024, "certs", p10, new UserInfoForP10Data(), a)), "CN=p10");
        assertEquals("", ok(a -> model.importP10(1024, "certs", p10, a)));

        assertEquals("", ok(a -> model.importLocalCert(1024, "certs", "stored-cert", a)));
        // exportLocalCert returns exactly the string importLocalCert stored.
        assertEquals("stored-cert", ok(a -> model.exportLocalCert(1024, "certs", a)));
    }

    @Test
    public void loggedOutCertificatesAreRevoked() throws Exception {
        register(1024, "logout");
        ok(a -> model.genCert(1024, "logout", PIN, a));
        assertEquals("", ok(a -> model.logoutCert(1024, "logout", a)));
        // After logout, genCert for the same user answers an error code instead of a certificate.
        assertEquals("ERR 0x00000022", answer(a -> model.genCert(1024, "logout", PIN, a)));

        register(1024, "logoutSWCA");
        ok(a -> model.genCert(1024, "logoutSWCA", PIN, a));
        assertEquals("", ok(a -> model.logoutCertSWCA(1024, "logoutSWCA", PIN, a)));
        assertEquals("ERR 0x00000022", answer(a -> model.genCert(1024, "logoutSWCA", PIN, a)));
    }

    @Test
    public void badArgumentsAreRefused() throws Exception {
        register(1024, "errors");
        byte[] data = digestInfo("x".getBytes());
        assertEquals("ERR 0x00000021", answer(a -> model.sign(1024, "errors", "000000", data, a)));
        // These checks throw from the call itself; refused only looks for the given text in the
        // exception message.
        refused("512", a -> model.generateKey(512, "errors", PIN, "CN=errors", a));
        refused("1024 or 2048", a -> model.sign(1536, "errors", PIN, data, a));
        refused("parameterIsEmptyOrNull", a -> model.sign(1024, "errors", "", data, a));
        refused("parameterIsEmptyOrNull", a -> model.encData(1024, "errors", new byte[0], a));
        // With a 1024-bit key, PKCS#1 v1.5 leaves at most 128 − 11 = 117 bytes of input, so 118
        // bytes is refused by both sign and encData.
        refused("can not be longer", a -> model.sign(1024, "errors", PIN, new byte[118], a));
        refused("can not be longer", a -> model.encData(1024, "errors", new byte[118], a));
        List<String> tooMany = Collections.nCopies(21, Base64.getEncoder().encodeToString(data));
        // 21 items, one more than the stated limit of 20.
        refused("greater than 20", a -> model.batchSign(1024, "errors", PIN, tooMany, a));
    }

    /**
     * Lets a test hand over a call that throws checked exceptions; each Job must start exactly one
     * call on the given Answer.
     */
    private interface Job {
        void start(Answer answer) throws Exception;
    }

    /** Any listener: records "OK " + result (batch results in index order, joined by commas) or "ERR " + code. */
    private static final class Answer implements BaseListener, BaseCertListener, BatchSignListener {
        final AtomicReference<String> value = new AtomicReference<>();

        @Override
        public void onSuccess(String result) {
            value.set("OK " + result);
        }

        @Override
        public void onError(String errorCode) {
            value.set("ERR " + errorCode);
        }

        @Override
        public void onCertSuccess(CUSCertResponseData data) {
            // A certificate answer becomes "OK " followed by the Base64 certificate, so
            // certificate jobs are read like the others.
            onSuccess(data.cert);
        }

        @Override
        public void onCertError(CUSCertResponseData data) {
            onError(data.errorCode);
        }

        @Override
        public void onSuccess(HashMap<String, String> results) {
            // Results are read by the keys "0" to size − 1; if a key is absent, get returns null
            // and the joined text contains "null" there.
            onSuccess(IntStream.range(0, results.size()).mapToObj(i -> results.get(String.valueOf(i))).collect(Collectors.joining(",")));
        }

        @Override
        public void onError(int index, String errorCode) {
            // A batch item error becomes "ERR " followed by the item index and the code.
            onError(index + " " + errorCode);
        }
    }

    private static String answer(Job job) throws Exception {
        Answer answer = new Answer();
        job.start(answer);
        return TestHost.await(answer.value);
    }

    private static String ok(Job job) throws Exception {
        String answer = answer(job);
        assertTrue(answer, answer.startsWith("OK "));
        return answer.substring(3);
    }

    private static void refused(String reason, Job job) {
        // The exception must come from start itself; the listener is never awaited here.
        Exception e = assertThrows(Exception.class, () -> job.start(new Answer()));
        assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }

    private String register(int keyLen, String user) throws Exception {
        return ok(a -> model.generateKey(keyLen, user, PIN, "CN=" + user, a));
    }

    private static byte[] b64(String text) {
        return Base64.getDecoder().decode(text);
    }

    private static List<String> base64(List<byte[]> items) {
        return items.stream().map(Base64.getEncoder()::encodeToString).collect(Collectors.toList());
    }

    private static RSAPublicKey publicKey(String p) throws Exception {
        // Converts the Base64 PKCS#1 key the model answers into a JDK RSAPublicKey, so it can be
        // compared with certificate keys and used for checks.
        org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(b64(p));
        return (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
    }

    private static X509Certificate x509(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b64(base64)));
    }

    /** The certificate is for the public key p and the subject. */
    private static void assertCert(String p, String cert, String subject) throws Exception {
        // Compares X.509 SubjectPublicKeyInfo encodings, so the certificate must hold exactly the
        // registered key.
        assertArrayEquals(publicKey(p).getEncoded(), x509(cert).getPublicKey().getEncoded());
        // The subject is read through BouncyCastle's X500Name, whose toString keeps the encoded
        // order, for example "C=CN,L=test,OU=test,CN=test".
        assertEquals(subject, X500Name.getInstance(x509(cert).getSubjectX500Principal().getEncoded()).toString());
    }

    /** DigestInfo of SHA-256(message): what a SHA256withRSA signature pads and signs. */
    private static byte[] digestInfo(byte[] message) throws Exception {
        return new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-256").digest(message)).getEncoded(ASN1Encoding.DER);
    }

    /** Whether signature verifies as the PKCS#1 v1.5 signature of digestInfo under the key p. */
    private static boolean verifies(String p, byte[] digestInfo, byte[] signature) throws Exception {
        // Decrypting with the public key undoes the private-key operation and removes the PKCS#1
        // type 1 padding, leaving the bytes that were signed.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, publicKey(p));
        // Compares the recovered bytes with the whole DigestInfo, not only the digest.
        return Arrays.equals(digestInfo, rsa.doFinal(signature));
    }

    /** A SignedData holding cert, signed SHA256withRSA by its key over the attributes (which hold data's digest) or data. */
    private static void assertSignedData(String p7, byte[] data, String cert, boolean withAttributes) throws Exception {
        SignedData signedData = SignedData.getInstance(ContentInfo.getInstance(b64(p7)).getContent());
        // The first certificate in the SignedData must be byte-identical to the Base64 certificate
        // passed in.
        assertArrayEquals(b64(cert), signedData.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded());
        SignerInfo signer = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
        ASN1Set attributes = signer.getAuthenticatedAttributes();
        assertEquals(withAttributes, attributes != null);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(x509(cert).getPublicKey());
        if (withAttributes) {
            ASN1OctetString digest = ASN1OctetString.getInstance(new AttributeTable(attributes)
                    .get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest).getAttrValues().getObjectAt(0));
            // The messageDigest attribute must hold SHA-256 of data.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), digest.getOctets());
            // With attributes, the signature covers the DER SET encoding of the attributes rather
            // than the data.
            verifier.update(attributes.getEncoded(ASN1Encoding.DER));
        } else {
            verifier.update(data);
        }
        assertTrue(verifier.verify(signer.getEncryptedDigest().getOctets()));
    }
}
