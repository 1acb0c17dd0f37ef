/*
 * Checks BusinessModel's synchronous helpers against JDK and BouncyCastle primitives and published
 * known answers. These cover SM2 and RSA encryption, SM4 and AES, SM3 and other digests, SM2
 * signature encoding, RSA key parsing, file writing and device details. One RSA and one SM2 model
 * are built per test on the same TestHost context. The RSA key pair is made once and shared across
 * tests through a static field. Each test instance draws a new SM2 private key d and keeps its
 * public key in the 64-byte x || y form that the model methods take.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.AESNoPadding;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.AESPKCS5Padding;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.CBCModel;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.DecryptMode;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.ECBModel;
import static quatetix.saas.mobileshield.sdk.business.define.BusinessModel.EncryptMode;

import android.content.Context;

import app.crypto.keys.Sm2PublicKey;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.TestHost;

@RunWith(RobolectricTestRunner.class)
public class BusinessModelTest {

    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");

    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());

    private static final byte[] ABC = "abc".getBytes(StandardCharsets.UTF_8);

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generated on the first setUp and reused afterwards; at 1024 bits the modulus is 128 bytes,
     * which sizes the unpadded RSA message.
     */
    private static KeyPair rsaKeys;

    private Context context;

    private BusinessModel rsa;

    private BusinessModel sm2;

    // an SM2 key pair: d, and the public key as the SDK holds it, x || y
    private final BigInteger d = new BigInteger(255, RANDOM).add(BigInteger.ONE);

    /**
     * Uncompressed encoding without its leading 0x04 byte.
     */
    private final byte[] sm2Public = Arrays.copyOfRange(SM2.getG().multiply(d).normalize().getEncoded(false), 1, 65);

    @Before
    public void setUp() throws Exception {
        context = TestHost.context();
        rsa = new BusinessModelRSAimpl(context, "app", "secret");
        sm2 = new BusinessModelSM2impl(context, "app", "secret");
        // Only the first test pays for RSA key generation.
        if (rsaKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsaKeys = generator.generateKeyPair();
        }
    }

    @Test
    public void sm2EncryptsWithKeyOrCertificateAndDecrypts() throws Exception {
        byte[] message = "sm2 message".getBytes(StandardCharsets.UTF_8);
        // The private key as exactly 32 unsigned bytes, left-padded with zeros.
        byte[] sm2Private = BigIntegers.asUnsignedByteArray(32, d);
        byte[] cert = certificate(Sm2PublicKey.fromRawBytes(sm2Public));
        // Encrypting to the raw key and to a certificate holding it must give the same layout.
        for (byte[] cipher : new byte[][]{sm2.SM2ASymEnDecrypt(EncryptMode, message, sm2Public), sm2.SM2CertEncrypt(message, cert)}) {
            // raw form x1 | y1 | C3 | C2: BouncyCastle decrypts 04 | C1 | C2 | C3
            assertEquals(96 + message.length, cipher.length);
            // Reorders x1 y1 (first 64 bytes), C2 (from byte 96) and C3 (bytes 64-96). For the
            // 11-byte message the cipher is 107 bytes: C2 is bytes 96-107.
            byte[] c1c2c3 = concat(new byte[]{4}, Arrays.copyOf(cipher, 64), Arrays.copyOfRange(cipher, 96, cipher.length),
                    Arrays.copyOfRange(cipher, 64, 96));
            SM2Engine engine = new SM2Engine();
            engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
            assertArrayEquals(message, engine.processBlock(c1c2c3, 0, c1c2c3.length));
            // The model must also decrypt its own output with the 32-byte private key.
            assertArrayEquals(message, sm2.SM2ASymEnDecrypt(DecryptMode, cipher, sm2Private));
        }
        // A mode that is neither EncryptMode nor DecryptMode yields null rather than throwing.
        assertNull(sm2.SM2ASymEnDecrypt(2, message, sm2Public));
    }

    @Test
    public void rsaEncryptsWithKeyOrCertificateAndDecryptsWithEachPadding() throws Exception {
        // The PKCS#1 RSAPublicKey extracted from the X.509 SubjectPublicKeyInfo.
        byte[] publicKey = SubjectPublicKeyInfo.getInstance(rsaKeys.getPublic().getEncoded()).parsePublicKey().getEncoded();
        byte[] privateKey = rsaKeys.getPrivate().getEncoded();
        byte[] cert = certificate(rsaKeys.getPublic());
        String[] jdk = {"RSA/ECB/NoPadding", "RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPPadding"};
        // Assumes the padding constants are consecutive from RSANoPadding to RSAOAEPPadding, so
        // padding - RSANoPadding indexes jdk.
        for (int padding = BusinessModel.RSANoPadding; padding <= BusinessModel.RSAOAEPPadding; padding++) {
            // without padding the message fills the modulus, leading byte 0
            byte[] message = padding == BusinessModel.RSANoPadding ? concat(new byte[112], Arrays.copyOf(ABC, 16)) : ABC;
            Cipher cipher = Cipher.getInstance(jdk[padding - BusinessModel.RSANoPadding]);
            cipher.init(Cipher.DECRYPT_MODE, rsaKeys.getPrivate());
            // The JDK must decrypt what the model encrypts with the public key.
            assertArrayEquals(message, cipher.doFinal(rsa.RSAASymEnDecrypt(EncryptMode, message, publicKey, padding)));
            // The certificate route is then decrypted by the model with the PKCS#8 private key.
            assertArrayEquals(message, rsa.RSAASymEnDecrypt(DecryptMode,
                    rsa.RSACertEncrypt(message, cert, padding), privateKey, padding));
        }
        assertNull(rsa.RSAASymEnDecrypt(2, ABC, publicKey, BusinessModel.RSAPKCS1Padding));
    }

    @Test
    public void sm4KnownAnswerInEcbAndCbc() throws Exception {
        // GB/T 32907 example: key = plaintext
        byte[] p = Hex.decode("0123456789abcdeffedcba9876543210");
        byte[] c = Hex.decode("681edf34d206965e86b3e94f536e4246");
        // ECB ignores the IV, so null is passed.
        assertArrayEquals(c, sm2.SM4SymEnDecrypt(EncryptMode, ECBModel, p, p, null));
        assertArrayEquals(p, sm2.SM4SymEnDecrypt(DecryptMode, ECBModel, c, p, null));
        // CBC with iv = p: block 0 xor iv = p encrypts to c, block (c xor p) xor c = p again
        byte[] cbcPlain = concat(new byte[16], xor(c, p));
        // Hence the expected CBC ciphertext is c repeated twice.
        assertArrayEquals(concat(c, c), sm2.SM4SymEnDecrypt(EncryptMode, CBCModel, cbcPlain, p, p));
        assertArrayEquals(cbcPlain, sm2.SM4SymEnDecrypt(DecryptMode, CBCModel, concat(c, c), p, p));

        // 50 is not a known block mode, so encrypting or decrypting with it throws.
        assertThrows(Exception.class, () -> sm2.SM4SymEnDecrypt(EncryptMode, 50, p, p, p));
        assertThrows(Exception.class, () -> sm2.SM4SymEnDecrypt(DecryptMode, 50, c, p, p));
        // With an unknown direction the answer is null, even with mode 50.
        assertNull(sm2.SM4SymEnDecrypt(2, 50, p, p, p));
    }

    @Test
    public void aesKnownAnswerAndJdkResultsInEcbAndCbc() throws Exception {
        // FIPS-197 appendix C.1
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] p = Hex.decode("00112233445566778899aabbccddeeff");
        byte[] c = Hex.decode("69c4e0d86a7b0430d8cdb78070b4c55a");
        // One block under AESNoPadding must give the published ciphertext exactly.
        assertArrayEquals(c, rsa.AESSymEnDecrypt(EncryptMode, ECBModel, p, key, AESNoPadding, null));
        assertArrayEquals(p, rsa.AESSymEnDecrypt(DecryptMode, ECBModel, c, key, AESNoPadding, null));

        byte[] iv = Hex.decode("f0e1d2c3b4a5968778695a4b3c2d1e0f");
        String[][] cases = {{"ECB", "NoPadding"}, {"ECB", "PKCS5Padding"}, {"CBC", "NoPadding"}, {"CBC", "PKCS5Padding"}};
        for (String[] mode : cases) {
            // Without padding the message must be whole blocks: p || c is 32 bytes. Padded cases
            // use the 3-byte "abc".
            byte[] message = mode[1].equals("NoPadding") ? concat(p, c) : ABC;
            boolean cbc = mode[0].equals("CBC");
            Cipher cipher = Cipher.getInstance("AES/" + mode[0] + "/" + mode[1]);
            // ECB gets no parameters; only CBC uses the IV.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), cbc ? new IvParameterSpec(iv) : null);
            byte[] expected = cipher.doFinal(message);
            int model = cbc ? CBCModel : ECBModel;
            int profile = mode[1].equals("NoPadding") ? AESNoPadding : AESPKCS5Padding;
            // The model's output must equal the JDK's for each mode and padding, and decrypting
            // must give the message back.
            assertArrayEquals(expected, rsa.AESSymEnDecrypt(EncryptMode, model, message, key, profile, iv));
            assertArrayEquals(message, rsa.AESSymEnDecrypt(DecryptMode, model, expected, key, profile, iv));
        }

        // An unknown mode throws here too, and an unknown direction yields null.
        assertThrows(Exception.class, () -> rsa.AESSymEnDecrypt(EncryptMode, 50, p, key, AESNoPadding, iv));
        assertThrows(Exception.class, () -> rsa.AESSymEnDecrypt(DecryptMode, 50, c, key, AESNoPadding, iv));
        assertNull(rsa.AESSymEnDecrypt(2, ECBModel, p, key, AESNoPadding, iv));
    }

    @Test
    public void sm3OfDataAndOfZAndData() throws Exception {
        // GB/T 32905 example 1
        assertArrayEquals(Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), sm2.SM3Data(ABC));

        // SM3(Z || data) is what an SM2 signature signs: BouncyCastle verifies one made over it
        byte[] id = "alice@example.com".getBytes(StandardCharsets.UTF_8);
        // The default id BouncyCastle's SM2Signer uses when none is given.
        byte[] defaultId = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        // BouncyCastle hashes Z(id) || data itself, so a signature over the model's digest
        // verifies only if the model computed the same SM3(Z || data).
        assertTrue(bcVerifies(ABC, defaultId, sm2SignDigest(sm2.SM3DataWithPublicKey(ABC, sm2Public))));
        assertTrue(bcVerifies(ABC, id, sm2SignDigest(sm2.SM3DataWithPublicKeyAndId(ABC, sm2Public, id))));
        // A digest made with another id must fail under the default id, so the id really enters Z.
        assertFalse(bcVerifies(ABC, defaultId, sm2SignDigest(sm2.SM3DataWithPublicKeyAndId(ABC, sm2Public, id))));
    }

    @Test
    public void sm2SignatureBetweenRawAndDer() throws Exception {
        BigInteger n = SM2.getN();
        // the shortest DER (r = s = 1, 8 bytes), 31-byte values (68 bytes), the leading bit set (72 bytes)
        BigInteger[][] values = {{BigInteger.ONE, BigInteger.ONE}, {n.shiftRight(10), n.shiftRight(12)},
                {new BigInteger(256, RANDOM).setBit(255), n.subtract(BigInteger.TEN)}};
        for (BigInteger[] rs : values) {
            // Raw form: r and s each as 32 unsigned bytes.
            byte[] raw = concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
            byte[] der = der(rs[0], rs[1]);
            assertArrayEquals(der, sm2.DEREncodeSM2Signature(raw));
            assertArrayEquals(raw, sm2.DERDecodeSM2Signature(der));
        }
        // A raw signature of 63 bytes is refused with null. DER of 73 bytes, or of 7, lies outside
        // the 8-72 range shown above and is refused too.
        assertNull(sm2.DEREncodeSM2Signature(new byte[63]));
        assertNull(sm2.DERDecodeSM2Signature(new byte[73]));
        assertNull(sm2.DERDecodeSM2Signature(new byte[7]));
    }

    @Test
    public void digestsAndDigestInfo() throws Exception {
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(ABC);
        // digestMessage takes JDK algorithm names such as "SHA-256".
        assertArrayEquals(sha256, rsa.digestMessage(ABC, "SHA-256"));
        // DigestInfo prefixes of RFC 8017, section 9.2
        assertArrayEquals(concat(Hex.decode("3031300d060960864801650304020105000420"), sha256),
                rsa.hashDataAndEncodeHashAlg(ABC, "SHA-256"));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(ABC);
        // "SHA1" without a hyphen is also accepted by encodeDigestValue.
        assertArrayEquals(concat(Hex.decode("3021300906052b0e03021a05000414"), sha1), rsa.encodeDigestValue(sha1, "SHA1"));
        // For SM3 the result is parsed as a DigestInfo: the algorithm must be SM3 and the digest
        // must equal SM3Data.
        DigestInfo sm3 = DigestInfo.getInstance(sm2.hashDataAndEncodeHashAlg(ABC, "SM3"));
        assertEquals(GMObjectIdentifiers.sm3, sm3.getAlgorithmId().getAlgorithm());
        assertArrayEquals(sm2.SM3Data(ABC), sm3.getDigest());

        // An unknown hash name throws NoSuchAlgorithmException from both methods.
        assertThrows(NoSuchAlgorithmException.class, () -> rsa.digestMessage(ABC, "NOHASH"));
        assertThrows(NoSuchAlgorithmException.class, () -> rsa.hashDataAndEncodeHashAlg(ABC, "NOHASH"));
    }

    @Test
    public void rsaPublicKeyFromPkcs1OrX509() throws Exception {
        byte[] x509 = rsaKeys.getPublic().getEncoded();
        byte[] pkcs1 = SubjectPublicKeyInfo.getInstance(x509).parsePublicKey().getEncoded();
        // Both PKCS#1 and X.509 input must give the same X.509-encoded key.
        assertArrayEquals(x509, rsa.parseEncodedKeyToRSAPublicKey(pkcs1).getEncoded());
        assertArrayEquals(x509, rsa.parseEncodedKeyToRSAPublicKey(x509).getEncoded());
    }

    @Test
    public void saveFileStreamWritesTheBytesToThePath() throws Exception {
        // A fresh temporary directory, so the file does not exist before the write.
        File file = new File(Files.createTempDirectory("saveFileStream").toFile(), "stream.bin");
        byte[] stream = "file stream".getBytes(StandardCharsets.UTF_8);
        sm2.saveFileStream(stream, file.getPath());
        assertArrayEquals(stream, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deviceIdAndVersion() {
        // The value TestHost's context reports as the device id.
        assertEquals("test-device-0001", BusinessModel.getDeviceID(context));
        // Surrounding whitespace is trimmed before comparing.
        assertEquals("SM2&RSA SEGMENT : 1.0.14", BusinessModel.getVersion().trim());
    }

    @Test
    public void userListHoldsTheUsersWithKeysOnThisDevice() throws Exception {
        String userId = "userListHoldsTheUsersWithKeysOnThisDevice";
        // generateKey is asynchronous, so TestHost.call waits for the answer; the user name is the
        // test name, so it is unique to this test.
        String result = TestHost.call(listener -> sm2.generateKey(256, userId, "123456", "CN=" + userId, listener));
        assertTrue(result, result.startsWith("OK "));
        // getUserList must include the user created above.
        assertTrue(sm2.getUserList(context).contains(userId));
    }

    // a certificate for the key, signed by the RSA test key (the helpers read only the key)
    @SuppressWarnings("deprecation")
    private static byte[] certificate(PublicKey key) throws Exception {
        // Issuer and subject are the same name, valid from now for one day (86400000 ms), whatever
        // key type it carries.
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=BusinessModelTest");
        generator.setSerialNumber(BigInteger.ONE);
        generator.setIssuerDN(name);
        generator.setSubjectDN(name);
        generator.setNotBefore(new Date());
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        return generator.generate(rsaKeys.getPrivate()).getEncoded();
    }

    // SM2 signature of GB/T 32918.2 over the given digest e with the test key: DER SEQUENCE { r, s }
    private byte[] sm2SignDigest(byte[] e) throws Exception {
        BigInteger n = SM2.getN();
        // k in [1, 2^255], below n. r = (e + x1) mod n, and s = (1 + d)^-1 * (k - r*d) mod n.
        BigInteger k = new BigInteger(255, RANDOM).add(BigInteger.ONE);
        BigInteger r = new BigInteger(1, e).add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
        return der(r, d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n));
    }

    private boolean bcVerifies(byte[] data, byte[] id, byte[] signature) {
        // The 0x04 prefix makes the stored x || y a decodable uncompressed point.
        ECPoint q = SM2.getCurve().decodePoint(concat(new byte[]{4}, sm2Public));
        SM2Signer verifier = new SM2Signer();
        // ParametersWithID makes the signer build Z from this id instead of the default.
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(q, DOMAIN), id));
        verifier.update(data, 0, data.length);
        return verifier.verifySignature(signature);
    }

    private static byte[] der(BigInteger r, BigInteger s) throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        // ASN1Integer encodes signed values, so an r or s with its top bit set gains a 0x00 byte.
        // That gives 33-byte integers and the 72-byte case.
        v.add(new ASN1Integer(r));
        v.add(new ASN1Integer(s));
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // Output length follows a; b must be at least as long.
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] part : parts) {
            int at = out.length;
            // Each part is appended by growing the array; empty parts add nothing.
            out = Arrays.copyOf(out, at + part.length);
            System.arraycopy(part, 0, out, at, part.length);
        }
        return out;
    }
}
