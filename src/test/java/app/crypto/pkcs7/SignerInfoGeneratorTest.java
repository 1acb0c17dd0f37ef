/*
 * Checks that SignerInfoGenerator builds PKCS#10 certification requests that another library
 * accepts, for RSA with SHA-256 and for SM2 with SM3. Each test makes a key pair locally and gives
 * only the public key to createFromDn. It signs the bytes from getSignatureInput outside the
 * generator, passes the result back through setSignatureBytes, and then parses getEncoded as a
 * CertificationRequest. Verifying with the JDK and with BouncyCastle's SM2Signer checks the
 * encoded request info and the signing input together.
 */
package app.crypto.pkcs7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.crypto.core.rsa.RsaPublicKey;
import app.crypto.keys.Sm2PublicKey;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

public class SignerInfoGeneratorTest {

    private static final String DN = "CN=SignerInfoGeneratorTest,O=quatetix,C=CN";

    @Test
    public void rsaRequestVerifiesWithTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 1024 bits is enough for a PKCS#1 v1.5 SHA-256 DigestInfo, which takes 51 bytes plus at
        // least 11 bytes of padding out of 128.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // as the SDK does: the key from its PKCS#1 form, the DigestInfo signed elsewhere with the raw key
        RsaPublicKey publicKey = RsaPublicKey.decode(
                SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).parsePublicKey().getEncoded());
        SignerInfoGenerator csr = SignerInfoGenerator.createFromDn(DN, "SHA256", publicKey);
        // NONEwithRSA pads and signs its input without hashing it. The result can only pass the
        // SHA256withRSA check below if getSignatureInput returned the DER DigestInfo of SHA-256
        // over the request info.
        Signature raw = Signature.getInstance("NONEwithRSA");
        raw.initSign(keys.getPrivate());
        raw.update(csr.getSignatureInput());
        csr.setSignatureBytes(raw.sign());

        CertificationRequest request = CertificationRequest.getInstance(csr.getEncoded());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, request.getSignatureAlgorithm().getAlgorithm());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        assertTrue(verifier.verify(request.getSignature().getOctets()));
        assertEquals(new X500Name(DN), request.getCertificationRequestInfo().getSubject());
        // The SubjectPublicKeyInfo in the request must be byte-identical to the JDK's X.509
        // encoding of the same key, so converting it from PKCS#1 changes nothing.
        assertArrayEquals(keys.getPublic().getEncoded(),
                request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded(ASN1Encoding.DER));
    }

    @Test
    public void sm2RequestVerifiesWithBouncyCastle() throws Exception {
        X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
        // d lies in 1..2^255, which is always below the sm2p256v1 order, so it is a valid non-zero
        // private key.
        BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        ECPoint q = sm2.getG().multiply(d).normalize();
        // as the SDK does: the key from x || y, the signing input (SM3(Z || info)) signed raw, r || s to DER
        Sm2PublicKey publicKey = Sm2PublicKey.fromRawBytes(Arrays.copyOfRange(q.getEncoded(false), 1, 65));
        SignerInfoGenerator csr = SignerInfoGenerator.createFromDn(DN, "SM3", publicKey);
        byte[] e = csr.getSignatureInput();
        // The signing input is one SM3 digest, which is 32 bytes, rather than the request info
        // itself.
        assertEquals(32, e.length);
        BigInteger n = sm2.getN();
        BigInteger k = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        // SM2 signing by hand: r = (e + x1) mod n, where x1 is the x coordinate of k·G.
        BigInteger r = new BigInteger(1, e).add(sm2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
        // s = (1 + d)^-1 · (k − r·d) mod n. The pair is then DER-encoded as a SEQUENCE of two
        // INTEGERs, the form SM2Signer verifies.
        BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        ASN1EncodableVector rs = new ASN1EncodableVector();
        rs.add(new ASN1Integer(r));
        rs.add(new ASN1Integer(s));
        csr.setSignatureBytes(new DERSequence(rs).getEncoded(ASN1Encoding.DER));

        CertificationRequest request = CertificationRequest.getInstance(csr.getEncoded());
        assertEquals(GMObjectIdentifiers.sm2sign_with_sm3, request.getSignatureAlgorithm().getAlgorithm());
        byte[] info = request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER);
        SM2Signer verifier = new SM2Signer();
        // SM2Signer is set up without a user ID, so it uses its default ID. It computes Z and
        // SM3(Z || info) itself, which checks that getSignatureInput produced the same e.
        verifier.init(false, new ECPublicKeyParameters(sm2.getCurve().decodePoint(
                request.getCertificationRequestInfo().getSubjectPublicKeyInfo().getPublicKeyData().getOctets()),
                new ECDomainParameters(sm2.getCurve(), sm2.getG(), n)));
        verifier.update(info, 0, info.length);
        assertTrue(verifier.verifySignature(request.getSignature().getOctets()));
    }
}
