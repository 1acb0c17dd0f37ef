/*
 * Parses a DER certificate with BouncyCastle and wraps it so that getPublicKey returns the
 * Sm2PublicKey read from its SubjectPublicKeyInfo. Every parse failure, including a point not on
 * the curve, surfaces as IOException.
 */
package app.crypto.keys;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * Reads X.509 certificates of SM2 keys.
 */
public final class Sm2Certificates {

    private Sm2Certificates() {
    }

    /**
     * Parses a DER-encoded certificate of an SM2 key; its getPublicKey() is an {@link Sm2PublicKey}.
     *
     * @throws IOException if the bytes are no certificate of an SM2 key
     */
    public static X509Certificate parse(byte[] encoded) throws IOException {
        try {
            Certificate certificate = Certificate.getInstance(encoded);
            // The key info is re-encoded to DER and read by Sm2PublicKey.fromEncoded, which itself
            // throws IOException when the bytes hold no sm2p256v1 point.
            Sm2PublicKey publicKey = Sm2PublicKey.fromEncoded(
                    certificate.getSubjectPublicKeyInfo().getEncoded(ASN1Encoding.DER));
            return new Sm2X509Certificate(certificate, publicKey);
        } catch (CertificateParsingException | IllegalArgumentException e) {
            throw new IOException("not an SM2 certificate", e);
        }
    }

    private static class Sm2X509Certificate extends X509CertificateObject {

        private final Sm2PublicKey publicKey;

        Sm2X509Certificate(Certificate certificate, Sm2PublicKey publicKey) throws CertificateParsingException {
            super(certificate);
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            // Returns the same Sm2PublicKey object on every call.
            return publicKey;
        }
    }
}
