package standin;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * Part of the server stand-in (see StandInServer): stands in for the certificate authority behind
 * the business server. One CA per algorithm, made at start-up: X.509 v3 certificates for a
 * subject and public key, RSA ones signed SHA256withRSA, SM2 ones SM3withSM2; and the check of a
 * PKCS#10 request's own signature before its key is certified.
 */
final class StandInCa {
    static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

    /** A certificate issued to a user, with the state the certificate commands change. */
    static final class Cert {
        enum State { ACTIVE, FROZEN, REVOKED }

        final X500Name subject;
        final SubjectPublicKeyInfo key;
        final Date notAfter;
        final byte[] der;
        State state = State.ACTIVE;

        Cert(X500Name subject, SubjectPublicKeyInfo key, Date notAfter, byte[] der) {
            this.subject = subject;
            this.key = key;
            this.notAfter = notAfter;
            this.der = der;
        }
    }

    private final KeyPair rsaCa;
    private final X500Name rsaName = new X500Name("CN=Stand-in RSA CA,O=Stand-in");
    private final BigInteger sm2CaKey = UserKey.randomScalar();
    private final X500Name sm2Name = new X500Name("CN=Stand-in SM2 CA,O=Stand-in");

    StandInCa() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, UserKey.RANDOM);
        rsaCa = generator.generateKeyPair();
    }

    /** Issues a certificate valid from now until notAfter, signed by the CA of the algorithm. */
    Cert issue(boolean sm2, X500Name subject, SubjectPublicKeyInfo key, Date notAfter) throws GeneralSecurityException {
        AlgorithmIdentifier signatureAlgorithm = sm2
                ? new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3)
                : new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(63, UserKey.RANDOM).add(BigInteger.ONE)));
        tbs.setSignature(signatureAlgorithm);
        tbs.setIssuer(sm2 ? sm2Name : rsaName);
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60_000)));
        tbs.setEndDate(new Time(notAfter));
        tbs.setSubject(subject);
        tbs.setSubjectPublicKeyInfo(key);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        byte[] toSign = Codec.der(certificate);
        byte[] signature = sm2 ? sm2Sign(toSign) : rsaSign(toSign);
        byte[] der = Codec.der(new DERSequence(new ASN1Encodable[]{
                certificate, signatureAlgorithm, new DERBitString(signature)}));
        return new Cert(subject, key, notAfter, der);
    }

    /** A PKCS#10 request (hex or Base64 DER) whose signature verifies with its own key. */
    static CertificationRequest parseP10(String text) {
        CertificationRequest request;
        boolean verified;
        try {
            request = CertificationRequest.getInstance(ASN1Primitive.fromByteArray(Codec.hexOrBase64(text)));
            byte[] info = Codec.der(request.getCertificationRequestInfo());
            byte[] signature = request.getSignature().getOctets();
            SubjectPublicKeyInfo key = request.getCertificationRequestInfo().getSubjectPublicKeyInfo();
            if (GMObjectIdentifiers.sm2sign_with_sm3.equals(request.getSignatureAlgorithm().getAlgorithm())) {
                SM2Signer verifier = new SM2Signer();
                verifier.init(false, new ECPublicKeyParameters(
                        UserKey.SM2.getCurve().decodePoint(key.getPublicKeyData().getOctets()), UserKey.SM2));
                verifier.update(info, 0, info.length);
                verified = verifier.verifySignature(signature);
            } else {
                PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Codec.der(key)));
                Signature verifier = Signature.getInstance(request.getSignatureAlgorithm().getAlgorithm().getId());
                verifier.initVerify(publicKey);
                verifier.update(info);
                verified = verifier.verify(signature);
            }
        } catch (Failure e) {
            throw e;
        } catch (Exception e) {
            throw new Failure(BusinessService.BAD_REQUEST, "not a PKCS#10 request: " + e.getMessage());
        }
        if (!verified) {
            throw new Failure(BusinessService.VERIFY_FAILED, "the PKCS#10 request's signature does not verify");
        }
        return request;
    }

    private byte[] rsaSign(byte[] data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(rsaCa.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    private byte[] sm2Sign(byte[] data) throws GeneralSecurityException {
        SM2Signer signer = new SM2Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(sm2CaKey, UserKey.SM2), UserKey.RANDOM));
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
