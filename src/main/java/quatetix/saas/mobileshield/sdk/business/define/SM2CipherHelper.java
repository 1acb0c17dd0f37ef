/*
 * Static cipher, hash and signature-format routines built on BouncyCastle and the JCA. SM2
 * encryption reorders between the engine's 04 | C1 | C2 | C3 layout and the SDK's raw C1 | C3 |
 * C2. RSA runs through a javax.crypto Cipher, and SM4 and AES share one block-cipher routine. SM3
 * digests are made with or without the Z prefix. Public methods parse their key bytes through the
 * private helpers sm2Point, parseEncodedKeyToRSAPublicKey and rsaPrivateKey, then hand off to
 * rsaCipher or blockCipher. The only shared state is the immutable curve, domain and default id,
 * so no call order is needed. SM2 failures are wrapped in SdkException, while the RSA and
 * block-cipher methods pass the underlying exception through.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import app.crypto.engine.Sm2Context;
import app.crypto.pkcs7.Pkcs7Signature;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.utils.EcSignature;

/**
 * The synchronous cipher and hash work behind BusinessModel's helpers.
 * SM2 ciphertext is the SDK's raw form x1 | y1 | C3 | C2 (C1C3C2 without the 04 byte); SM2 public keys
 * are x || y (64 bytes) or an encoded point, private keys the 32-byte d. RSA public keys are DER
 * RSAPublicKey or X.509 SubjectPublicKeyInfo, private keys DER RSAPrivateKey or PKCS#8.
 * SM4 works without padding; AES takes BusinessModel.AESNoPadding or AESPKCS5Padding.
 */
public class SM2CipherHelper {

    /**
     * sm2Point decodes every SM2 public key on this curve.
     */
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
    /**
     * The domain is built from the same curve, generator, order and cofactor, and is given to
     * SM2Engine for both the public and the private key parameters.
     */
    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
            SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());
    /**
     * This is the user id that sm3HashWithPublicKey passes on when the caller gives none;
     * getBytes() uses the platform default charset.
     */
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();

    /**
     * A fresh SecureRandom is used per call, so two encryptions of the same data differ. Any
     * failure, such as key bytes that are not a point on the curve, becomes an SdkException
     * carrying the cause's message.
     */
    public static byte[] sm2Encrypt(byte[] originData, byte[] publicKey) throws SdkException {
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(sm2Point(publicKey), SM2_DOMAIN), new SecureRandom()));
            byte[] c1c2c3 = engine.processBlock(originData, 0, originData.length);
            // 04 | C1 (64) | C2 | C3 (32)  ->  C1 | C3 | C2
            int c2Len = c1c2c3.length - 97;
            byte[] out = new byte[c1c2c3.length - 1];
            // C1 is copied from offset 1 to 0..63, dropping the 04 marker. C3, which the engine
            // places after C2 at 65 + c2Len, moves to 64..95. C2 then follows at 96.
            System.arraycopy(c1c2c3, 1, out, 0, 64);
            System.arraycopy(c1c2c3, 65 + c2Len, out, 64, 32);
            System.arraycopy(c1c2c3, 65, out, 96, c2Len);
            return out;
        } catch (Exception e) {
            throw new SdkException("SM2 encrypt failed: " + e.getMessage());
        }
    }

    /**
     * This reverses sm2Encrypt: it rebuilds the engine layout, and SM2Engine checks C3, so a wrong
     * key or altered ciphertext ends in an SdkException rather than in wrong plaintext.
     */
    public static byte[] sm2Decrypt(byte[] cipherData, byte[] privateKey) throws SdkException {
        // C1 and C3 take 96 fixed bytes. The bound demands at least one byte of C2, so exactly 96
        // bytes, which would be an empty message, are rejected too.
        if (cipherData == null || cipherData.length < 97) {
            throw new SdkException("SM2 cipher data too short");
        }
        try {
            // C1 | C3 | C2  ->  04 | C1 | C2 | C3
            int c2Len = cipherData.length - 96;
            byte[] c1c2c3 = new byte[cipherData.length + 1];
            // The uncompressed-point marker lets the engine decode C1 as a point again.
            c1c2c3[0] = 0x04;
            System.arraycopy(cipherData, 0, c1c2c3, 1, 64);
            System.arraycopy(cipherData, 96, c1c2c3, 65, c2Len);
            System.arraycopy(cipherData, 64, c1c2c3, 65 + c2Len, 32);
            SM2Engine engine = new SM2Engine();
            // d is read as an unsigned big-endian number, so a leading zero byte or a length other
            // than 32 still gives the same scalar.
            engine.init(false, new ECPrivateKeyParameters(BigIntegers.fromUnsignedByteArray(privateKey), SM2_DOMAIN));
            return engine.processBlock(c1c2c3, 0, c1c2c3.length);
        } catch (Exception e) {
            throw new SdkException("SM2 decrypt failed: " + e.getMessage());
        }
    }

    /**
     * The certificate's subject public key BIT STRING holds an encoded point such as 04 | x | y,
     * which sm2Encrypt accepts as it is. Only parse errors are reported as a cert-format error; a
     * point that fails to decode surfaces as an encrypt error.
     */
    public static byte[] sm2CertEncrypt(byte[] originData, byte[] cert) throws SdkException {
        byte[] point;
        try {
            point = Certificate.getInstance(cert).getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
        } catch (Exception e) {
            throw new SdkException("the format of cert is incorrect: " + e.getMessage());
        }
        return sm2Encrypt(originData, point);
    }

    /**
     * Either DER public-key form is accepted (see parseEncodedKeyToRSAPublicKey). Parse and Cipher
     * exceptions reach the caller as they are.
     */
    public static byte[] rsaEncrypt(byte[] originData, byte[] publicKey, int paddingModel) throws Exception {
        return rsaCipher(Cipher.ENCRYPT_MODE, parseEncodedKeyToRSAPublicKey(publicKey), paddingModel, originData);
    }

    /**
     * The key may be PKCS#1 or PKCS#8; rsaPrivateKey tells them apart by field count.
     */
    public static byte[] rsaDecrypt(byte[] cipherData, byte[] privateKey, int paddingModel) throws Exception {
        return rsaCipher(Cipher.DECRYPT_MODE, rsaPrivateKey(privateKey), paddingModel, cipherData);
    }

    public static byte[] rsaCertEncrypt(byte[] originData, byte[] cert, int paddingModel) throws Exception {
        // The certificate's public key is used as it is; no validity dates or chain are checked
        // here.
        Key key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey();
        return rsaCipher(Cipher.ENCRYPT_MODE, key, paddingModel, originData);
    }

    /**
     * Without padding, the data length must be a multiple of 16; otherwise doFinal in blockCipher
     * throws DataLengthException.
     */
    public static byte[] sm4EcbEncrypt(byte[] originData, byte[] key) throws InvalidCipherTextException {
        return blockCipher(new SM4Engine(), true, false, originData, key, null);
    }

    public static byte[] sm4EcbDecrypt(byte[] cipherData, byte[] key) throws InvalidCipherTextException {
        return blockCipher(new SM4Engine(), false, false, cipherData, key, null);
    }

    /**
     * The iv must be one 16-byte SM4 block, or CBCBlockCipher rejects it at init. The unpadded
     * length rule of the ECB methods applies here too.
     */
    public static byte[] sm4CbcEncrypt(byte[] originData, byte[] key, byte[] iv) throws InvalidCipherTextException {
        return blockCipher(new CBCBlockCipher(new SM4Engine()), true, false, originData, key, iv);
    }

    public static byte[] sm4CbcDecrypt(byte[] cipherData, byte[] key, byte[] iv) throws InvalidCipherTextException {
        return blockCipher(new CBCBlockCipher(new SM4Engine()), false, false, cipherData, key, iv);
    }

    /**
     * aesPadded turns profile into the padding flag and throws NoSuchPaddingException for any
     * other value before a cipher is built.
     */
    public static byte[] aesEcbEncrypt(byte[] originData, byte[] key, int profile) throws InvalidCipherTextException, NoSuchPaddingException {
        return blockCipher(new AESEngine(), true, aesPadded(profile), originData, key, null);
    }

    /**
     * With padding on, a wrong key or altered data usually shows up as InvalidCipherTextException
     * from the pad check in doFinal.
     */
    public static byte[] aesEcbDecrypt(byte[] cipherData, byte[] key, int profile) throws InvalidCipherTextException, NoSuchPaddingException {
        return blockCipher(new AESEngine(), false, aesPadded(profile), cipherData, key, null);
    }

    /**
     * The iv must be 16 bytes, one AES block.
     */
    public static byte[] aesCbcEncrypt(byte[] originData, byte[] key, byte[] iv, int profile) throws InvalidCipherTextException, NoSuchPaddingException {
        return blockCipher(new CBCBlockCipher(new AESEngine()), true, aesPadded(profile), originData, key, iv);
    }

    public static byte[] aesCbcDecrypt(byte[] cipherData, byte[] key, byte[] iv, int profile) throws InvalidCipherTextException, NoSuchPaddingException {
        return blockCipher(new CBCBlockCipher(new AESEngine()), false, aesPadded(profile), cipherData, key, iv);
    }

    /**
     * This is plain SM3 over the whole array into 32 bytes, with no user id or key mixed in.
     */
    public static byte[] sm3Hash(byte[] originData) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(originData, 0, originData.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    public static byte[] sm3HashWithPublicKey(byte[] originData, byte[] publicKey) {
        return sm3HashWithPublicKeyAndId(originData, publicKey, DEFAULT_ID);
    }

    /**
     * SM3(Z || data), Z = SM3(ENTL || id || a || b || xG || yG || xA || yA) (GB/T 32918.2).
     */
    public static byte[] sm3HashWithPublicKeyAndId(byte[] originData, byte[] publicKey, byte[] id) {
        // The key is decoded first, so a 64-byte x || y and a 65-byte 04 || x || y for the same
        // point give the same digest.
        byte[] z = Sm2Context.getInstance().computeZ(id, sm2Point(publicKey));
        SM3Digest sm3 = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(originData, 0, originData.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    /** raw r || s (64 bytes) to DER; null when the input is not a raw signature. */
    public static byte[] derEncodeSM2Signature(byte[] oriSignature) {
        // Every exception becomes null, so callers test for null instead of catching.
        try {
            return EcSignature.fromRaw(oriSignature).toDer();
        } catch (Exception e) {
            return null;
        }
    }

    /** DER to raw r || s (64 bytes); null when the input is not a DER signature. */
    public static byte[] derDecodeSM2Signature(byte[] derSignature) {
        try {
            // fromDer may itself return null, and that is passed on as null too.
            EcSignature signature = EcSignature.fromDer(derSignature);
            return signature == null ? null : signature.toRaw();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] digestMessage(byte[] message, String digestAlgorithm) throws NoSuchAlgorithmException {
        // SM3 is matched case-insensitively and computed here, so it works without a MessageDigest
        // provider that registers it. Other names go to MessageDigest.getInstance, which throws
        // NoSuchAlgorithmException for unknown ones.
        if ("SM3".equalsIgnoreCase(digestAlgorithm)) {
            return sm3Hash(message);
        }
        return MessageDigest.getInstance(digestAlgorithm).digest(message);
    }

    public static byte[] encodeDigestValue(byte[] digestValue, String alg) throws IOException {
        // The digest is wrapped for the named algorithm by Pkcs7Signature.encodeDigestInfo;
        // IOException from that encoding reaches the caller.
        return Pkcs7Signature.encodeDigestInfo(digestValue, alg);
    }

    public static RSAPublicKey parseEncodedKeyToRSAPublicKey(byte[] key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // The first element tells the forms apart. A PKCS#1 RSAPublicKey starts with the modulus
        // INTEGER, while a SubjectPublicKeyInfo starts with its AlgorithmIdentifier SEQUENCE,
        // whose key BIT STRING is parsed back to the inner RSAPublicKey. Either way, one
        // modulus/exponent spec is built.
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(key));
        if (seq.getObjectAt(0) instanceof ASN1Sequence) { // X.509 SubjectPublicKeyInfo
            seq = ASN1Sequence.getInstance(SubjectPublicKeyInfo.getInstance(seq).parsePublicKey());
        }
        org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(seq);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }

    private static PrivateKey rsaPrivateKey(byte[] key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(key));
        // A PKCS#1 RSAPrivateKey has nine fields (version, n, e, d, p, q, dP, dQ, qInv), and a
        // PKCS#8 PrivateKeyInfo has far fewer. Below nine, the untouched bytes go to the key
        // factory as PKCS#8.
        if (seq.size() < 9) { // PKCS#8 PrivateKeyInfo
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
        }
        org.bouncycastle.asn1.pkcs.RSAPrivateKey k = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(seq);
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
    }

    /**
     * The SDK padding constant is mapped to a JCA transformation, and unknown constants throw
     * NoSuchPaddingException. Size limits for a 2048-bit (256-byte) key: PKCS1 takes at most 256 −
     * 11 = 245 bytes, and OAEP with SHA-1 takes 256 − 2·20 − 2 = 214.
     */
    private static byte[] rsaCipher(int opMode, Key key, int paddingModel, byte[] data) throws Exception {
        String transformation;
        if (paddingModel == BusinessModel.RSANoPadding) {
            transformation = "RSA/ECB/NoPadding";
        } else if (paddingModel == BusinessModel.RSAPKCS1Padding) {
            transformation = "RSA/ECB/PKCS1Padding";
        } else if (paddingModel == BusinessModel.RSAOAEPPadding) {
            transformation = "RSA/ECB/OAEPPadding"; // OAEP with SHA-1 and MGF1-SHA-1
        } else {
            throw new NoSuchPaddingException("unsupported rsa padding " + paddingModel);
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(opMode, key);
        // doFinal treats the whole input as one RSA block, so longer data throws
        // IllegalBlockSizeException instead of being split.
        return cipher.doFinal(data);
    }

    /**
     * true selects PaddedBufferedBlockCipher's default PKCS#7 padding, which for 16-byte blocks is
     * what PKCS5 names.
     */
    private static boolean aesPadded(int profile) throws NoSuchPaddingException {
        if (profile == BusinessModel.AESNoPadding) {
            return false;
        } else if (profile == BusinessModel.AESPKCS5Padding) {
            return true;
        }
        throw new NoSuchPaddingException("unsupported aes padding " + profile);
    }

    /**
     * The key is paired with an iv only when one is given: ECB callers pass null and CBC callers
     * their iv. A new cipher is built per call.
     */
    private static byte[] blockCipher(BlockCipher engine, boolean encrypt, boolean padded, byte[] data, byte[] key, byte[] iv)
            throws InvalidCipherTextException {
        BufferedBlockCipher cipher = padded ? new PaddedBufferedBlockCipher(engine) : new BufferedBlockCipher(engine);
        CipherParameters params = new KeyParameter(key);
        cipher.init(encrypt, iv == null ? params : new ParametersWithIV(params, iv));
        // getOutputSize is an upper bound. On a padded decrypt it still counts the pad bytes that
        // doFinal strips, so the result is trimmed to len. Example: an AES-PKCS7 encrypt of 20
        // bytes fills 32, and decrypting those 32 returns 20.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // doFinal writes after the len bytes processBytes already produced, adding or stripping
        // the padding on the last block.
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    private static ECPoint sm2Point(byte[] publicKey) {
        // Only a 64-byte key gets the 04 marker, in a new array, so the caller's array is left as
        // it is. Other lengths, such as 65-byte uncompressed or 33-byte compressed points, go to
        // decodePoint unchanged. Bad encodings or off-curve points throw IllegalArgumentException
        // there.
        if (publicKey.length == 64) { // x || y
            byte[] encoded = new byte[65];
            encoded[0] = 0x04;
            System.arraycopy(publicKey, 0, encoded, 1, 64);
            publicKey = encoded;
        }
        return SM2_CURVE.getCurve().decodePoint(publicKey);
    }
}
