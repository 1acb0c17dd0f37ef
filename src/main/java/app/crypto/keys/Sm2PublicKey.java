/*
 * Stores an sm2p256v1 point in uncompressed form and converts it among three encodings: X.509
 * SubjectPublicKeyInfo, the 65-byte 04 || x || y point, and the 64-byte raw x || y. Both factories
 * decode through the curve, so every instance holds a point the decoder accepted.
 */
package app.crypto.keys;

import app.crypto.engine.Sm2Context;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 public key: a point on sm2p256v1.
 */
public class Sm2PublicKey implements PublicKey {

    private final byte[] encodedPoint;

    private Sm2PublicKey(ECPoint point) {
        // Encoding uncompressed at construction fixes the layout that getRawBytes relies on: one
        // prefix byte, then x, then y.
        this.encodedPoint = point.getEncoded(false);
    }

    /**
     * Reads an X.509 SubjectPublicKeyInfo holding a point on sm2p256v1.
     *
     * @throws IOException if the encoding holds no such point
     */
    public static Sm2PublicKey fromEncoded(byte[] encoded) throws IOException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoded);
            // Only the key bits are decoded, and the point must lie on sm2p256v1. A decode failure
            // is rethrown as IOException.
            return new Sm2PublicKey(Sm2Context.getInstance().curve.decodePoint(info.getPublicKeyData().getBytes()));
        } catch (IllegalArgumentException e) {
            throw new IOException("not an SM2 public key", e);
        }
    }

    /**
     * Reads the raw form x || y, 32 bytes each.
     *
     * @throws IllegalArgumentException if the bytes are no point on sm2p256v1
     */
    public static Sm2PublicKey fromRawBytes(byte[] raw) {
        // A 64-byte input becomes 65 bytes with the 0x04 uncompressed prefix. Bytes that do not
        // decode as a curve point make decodePoint throw IllegalArgumentException.
        byte[] encoded = new byte[1 + raw.length];
        encoded[0] = 0x04;
        System.arraycopy(raw, 0, encoded, 1, raw.length);
        return new Sm2PublicKey(Sm2Context.getInstance().curve.decodePoint(encoded));
    }

    /**
     * @return the uncompressed point 04 || x || y
     */
    public byte[] getEncodedPoint() {
        // Returns a copy, so callers cannot change the stored point.
        return encodedPoint.clone();
    }

    /**
     * @return x || y, 64 bytes
     */
    public byte[] getRawBytes() {
        // Drops the 0x04 prefix, so 65 stored bytes give 64.
        byte[] raw = new byte[encodedPoint.length - 1];
        System.arraycopy(encodedPoint, 1, raw, 0, raw.length);
        return raw;
    }

    @Override
    public String getAlgorithm() {
        return "SM2";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    /**
     * @return the X.509 SubjectPublicKeyInfo: id-ecPublicKey with the curve sm2p256v1
     */
    @Override
    public byte[] getEncoded() {
        try {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), encodedPoint).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
