/*
 * JUnit tests run Pkcs7Signature both as a signer and as a verifier of PKCS#7 SignedData. Each
 * signing test follows the same path: build a self-signed certificate with selfSigned, feed the
 * content with update, sign outside Pkcs7Signature, and wrap the signature with encodeSignedData.
 * It then checks that verification accepts the original content and rejects both altered content
 * and a flipped signature byte. The third test builds SignedData by hand with BouncyCastle ASN.1
 * classes, so the verifier is also checked against structures it did not produce. Keys are
 * generated fresh on every run, so no fixed test vectors are involved.
 */
package app.crypto.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.crypto.keys.Sm2Certificates;
import gm.crypto.sm.engine.Sm2Engine;
import gm.crypto.sm.engine.Sm2SignatureValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class Pkcs7SignatureTest {

    private static final byte[] CONTENT = "content to sign".getBytes(StandardCharsets.UTF_8);

    /**
     * ALTERED differs from CONTENT only in its last byte, so verification must catch a one-byte
     * change.
     */
    private static final byte[] ALTERED = "content to sigm".getBytes(StandardCharsets.UTF_8);

    @Test
    public void rsaSignedDataVerifiesAndAlteredOnesFail() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // X509CertificateObject presents the BouncyCastle certificate through the
        // java.security.cert API that Pkcs7Signature takes; the certificate is signed
        // SHA256withRSA by its own key.
        X509Certificate cert = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(selfSigned(
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE),
                tbs -> rsaSign(keys.getPrivate(), tbs))));
        Certificate[] chain = {cert};

        Pkcs7Signature signer = new Pkcs7Signature(keys.getPrivate(), chain, "SHA256", new Date());
        signer.update(CONTENT);
        // NONEwithRSA applies PKCS#1 v1.5 padding to the given bytes without hashing them, so
        // getSigningInput must already be the encoded hash for the comparison below to hold.
        Signature rsa = Signature.getInstance("NONEwithRSA");
        rsa.initSign(keys.getPrivate());
        rsa.update(signer.getSigningInput());
        byte[] signature = rsa.sign();

        // what the JDK's SHA256withRSA gives over the signed attributes, which hold SHA-256(content)
        assertArrayEquals(rsaSign(keys.getPrivate(), signer.contentInfo.getEncoded(ASN1Encoding.DER)), signature);
        // getContentDigest is the plain SHA-256 of the content, distinct from the signed-attribute
        // bytes that were actually signed.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(CONTENT), signer.getContentDigest());

        byte[] signedData = signer.encodeSignedData(signature);
        assertTrue(verify(signedData, CONTENT));
        assertFalse(verify(signedData, ALTERED));
        // Flipping one bit of byte 10 must fail verification, which shows verify checks the
        // signature itself and not only the content digest.
        signature[10] ^= 1;
        assertFalse(verify(signer.encodeSignedData(signature), CONTENT));

        // An unknown digest name fails in the constructor, before any content is fed.
        assertThrows(NoSuchAlgorithmException.class,
                () -> new Pkcs7Signature(keys.getPrivate(), chain, "NOHASH", new Date()));
    }

    @Test
    public void sm2SignedDataVerifiesAndAlteredOnesFail() throws Exception {
        // The SM2 key pair and certificate are made locally so the signature can be produced
        // outside Pkcs7Signature, with no key passed to it.
        AsymmetricCipherKeyPair keys = sm2KeyPair();
        ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) keys.getPrivate();
        ECPoint q = ((ECPublicKeyParameters) keys.getPublic()).getQ();
        X509Certificate cert = sm2Certificate(keys);

        // as the SDK does: no local key, the signature of the signing input comes from elsewhere
        Pkcs7Signature signer = new Pkcs7Signature(null, new Certificate[]{cert}, "SM3", new Date());
        signer.update(CONTENT);
        byte[] digest = signer.getSigningInput();
        // BouncyCastle's SM2Signer signs the attribute bytes, not getSigningInput, so the raw
        // check below ties the two values together.
        byte[] signature = sm2Sign(privateKey, signer.contentInfo.getEncoded(ASN1Encoding.DER));

        // BC signed SM3(Z || attributes): raw verification over the signing input gives back r
        ASN1Sequence rs = ASN1Sequence.getInstance(signature);
        Sm2SignatureValue value = new Sm2SignatureValue();
        value.r = ASN1Integer.getInstance(rs.getObjectAt(0)).getValue();
        value.s = ASN1Integer.getInstance(rs.getObjectAt(1)).getValue();
        Sm2Engine engine = Sm2Engine.getInstance();
        // The uncompressed encoding carries the point into the engine's own curve type. verify
        // fills calculatedR, which equals r only if digest is exactly the e that SM2Signer hashed.
        engine.verify(digest, engine.curve.decodePoint(q.getEncoded(false)), value.r, value.s, value);
        assertEquals(value.r, value.calculatedR);

        byte[] signedData = signer.encodeSignedData(signature);
        assertTrue(verify(signedData, CONTENT));
        assertFalse(verify(signedData, ALTERED));
        // Changing the last DER byte alters s while the structure still parses, so failure must
        // come from the signature check.
        signature[signature.length - 1] ^= 1;
        assertFalse(verify(signer.encodeSignedData(signature), CONTENT));
    }

    @Test
    public void signedDataOfOtherSignersVerifies() throws Exception {
        // an SM2 signer naming SM3withSM2 (1.2.156.10197.1.501), with contentType and messageDigest only
        AsymmetricCipherKeyPair keys = sm2KeyPair();
        X509Certificate cert = sm2Certificate(keys);
        // messageDigest must be SM3 of the content, matching the digest algorithm the SignerInfo
        // names.
        byte[] contentDigest = new byte[32];
        SM3Digest sm3 = new SM3Digest();
        sm3.update(CONTENT, 0, CONTENT.length);
        sm3.doFinal(contentDigest, 0);
        DERSet attributes = new DERSet(new ASN1Encodable[]{
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)),
                new Attribute(PKCSObjectIdentifiers.pkcs_9_at_messageDigest,
                        new DERSet(new DEROctetString(contentDigest)))});
        AlgorithmIdentifier sm3Id = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
        // This is a version-1 SignerInfo identified by issuer and serial. The signature covers the
        // DER of the attribute SET, and there are no unauthenticated attributes.
        SignerInfo signerInfo = new SignerInfo(new ASN1Integer(1),
                new IssuerAndSerialNumber(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()),
                        cert.getSerialNumber()),
                sm3Id, attributes, new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
                new DEROctetString(sm2Sign((ECPrivateKeyParameters) keys.getPrivate(),
                        attributes.getEncoded(ASN1Encoding.DER))), null);
        // The content is detached: the inner ContentInfo has type data and no content, so verify
        // learns the content only through update.
        byte[] signedData = new ContentInfo(PKCSObjectIdentifiers.signedData, new SignedData(new ASN1Integer(1),
                new DERSet(sm3Id), new ContentInfo(PKCSObjectIdentifiers.data, null),
                new DERSet(ASN1Primitive.fromByteArray(cert.getEncoded())), null, new DERSet(signerInfo)))
                .getEncoded(ASN1Encoding.DER);

        assertTrue(verify(signedData, CONTENT));
        assertFalse(verify(signedData, ALTERED));
    }

    /**
     * The parsing constructor reads the SignedData, and the content to check is always supplied
     * through update.
     */
    private static boolean verify(byte[] signedData, byte[] content) throws Exception {
        Pkcs7Signature verifier = new Pkcs7Signature(signedData);
        verifier.update(content);
        return verifier.verify();
    }

    /**
     * The key pair is random per call and generated on the sm2p256v1 domain.
     */
    private static AsymmetricCipherKeyPair sm2KeyPair() {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(sm2.getCurve(), sm2.getG(), sm2.getN()), new SecureRandom()));
        return generator.generateKeyPair();
    }

    private static X509Certificate sm2Certificate(AsymmetricCipherKeyPair keys) throws Exception {
        // The SubjectPublicKeyInfo names id-ecPublicKey with the sm2p256v1 curve and holds the
        // uncompressed point; the self-signature is SM3withSM2.
        return Sm2Certificates.parse(selfSigned(
                new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                        GMObjectIdentifiers.sm2p256v1), ((ECPublicKeyParameters) keys.getPublic()).getQ().getEncoded(false)),
                new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3),
                tbs -> sm2Sign((ECPrivateKeyParameters) keys.getPrivate(), tbs)));
    }

    /**
     * This lets selfSigned stay algorithm-neutral: each caller's lambda signs the TBS bytes with
     * RSA or SM2.
     */
    private interface TbsSigner {
        byte[] sign(byte[] tbs) throws Exception;
    }

    /**
     * Issuer and subject are the same name; the caller supplies the key, the algorithm identifier
     * and the signer.
     */
    private static byte[] selfSigned(SubjectPublicKeyInfo key, AlgorithmIdentifier algorithm, TbsSigner signer)
            throws Exception {
        X500Name name = new X500Name("CN=Pkcs7SignatureTest,O=quatetix");
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // The serial comes from nanoTime, so it varies from one certificate to the next.
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        tbs.setSignature(algorithm);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // The certificate is valid from one minute (60000 ms) ago for one day (86400000 ms), so a
        // validity check during the test passes despite small clock differences.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSubjectPublicKeyInfo(key);
        TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbsCertificate);
        // The outer algorithm uses the same value set inside the TBS above, so the two identifiers
        // match.
        certificate.add(algorithm);
        // The BIT STRING holds the signature over the DER of the TBS, with no unused bits.
        certificate.add(new DERBitString(signer.sign(tbsCertificate.getEncoded(ASN1Encoding.DER))));
        return new DERSequence(certificate).getEncoded(ASN1Encoding.DER);
    }

    private static byte[] rsaSign(PrivateKey key, byte[] data) throws Exception {
        // This hashes with SHA-256 and pads PKCS#1 v1.5. It serves both for the RSA self-signature
        // and as the expected value in the first test.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    // SM3withSM2 of BouncyCastle, default user id: DER SEQUENCE { r, s }
    private static byte[] sm2Sign(ECPrivateKeyParameters key, byte[] data) throws Exception {
        // A fresh SecureRandom means two signatures of the same data differ, so tests compare by
        // verifying rather than by bytes.
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(key, new SecureRandom()));
        signer.update(data, 0, data.length);
        return signer.generateSignature();
    }
}
