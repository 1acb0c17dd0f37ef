/*
 * Wraps an RSA modulus and public exponent, decoded from a PKCS#1 RSAPublicKey, behind the JCA
 * RSAPublicKey interface. It re-encodes them as the X.509 SubjectPublicKeyInfo that getFormat
 * announces. decode is the only way to build one, and the fields never change afterwards.
 */
package app.crypto.core.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An RSA public key read from its PKCS#1 form; encoded as X.509 SubjectPublicKeyInfo.
 */
public class RsaPublicKey implements RSAPublicKey {

    private final BigInteger modulus;

    private final BigInteger publicExponent;

    private RsaPublicKey(BigInteger modulus, BigInteger publicExponent) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
    }

    /**
     * Decodes a DER RSAPublicKey, SEQUENCE { modulus, publicExponent }.
     *
     * @throws IOException if the bytes are no RSAPublicKey
     */
    public static RsaPublicKey decode(byte[] encoded) throws IOException {
        try {
            // A parse failure surfacing as IllegalArgumentException is rethrown as the declared
            // IOException, so callers handle a single checked type.
            org.bouncycastle.asn1.pkcs.RSAPublicKey key = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(encoded);
            return new RsaPublicKey(key.getModulus(), key.getPublicExponent());
        } catch (IllegalArgumentException e) {
            throw new IOException("not an RSAPublicKey", e);
        }
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        try {
            // The algorithm identifier carries rsaEncryption with an explicit NULL parameter, and
            // the PKCS#1 structure becomes the key bits. An encoding IOException becomes
            // IllegalStateException because getEncoded cannot throw checked exceptions.
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
