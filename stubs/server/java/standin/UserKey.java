/*
 * Holds the server's half of a split RSA or SM2 key for one user, together with the PIN digest and
 * certificate, and computes the server's share of signing, decryption and verification. Malformed
 * points, out-of-range values and points at infinity throw Failure with BAD_REQUEST.
 */
package standin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Part of the server stand-in (see StandInServer): what the business server keeps for one user
 * and key type — the PIN digest, the server's half of the split key, the public key as it was
 * sent, and the user's certificate — and the server's half of each computation.
 *
 * RSA: d = d1 + d2 mod phi(n); the phone holds d1, this holds d2.
 * SM2: the phone holds d1 with P1 = d1^-1 * G; this holds d2 with P = d2^-1 * P1 - G.
 */
final class UserKey {
    static final ECDomainParameters SM2;
    static final SecureRandom RANDOM = new SecureRandom();

    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2 = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }

    final boolean sm2;
    /** The public key as the Register reply sent it (`p`), which getInfo answers with. */
    final String publicKey;
    private byte[] pinDigest;
    private final BigInteger n;
    private final BigInteger e;
    private final BigInteger d2;
    private final ECPoint point;
    StandInCa.Cert cert;

    private UserKey(byte[] pinDigest, BigInteger n, BigInteger e, BigInteger d2, ECPoint point) {
        this.sm2 = point != null;
        this.pinDigest = pinDigest;
        this.n = n;
        this.e = e;
        this.d2 = d2;
        this.point = point;
        this.publicKey = sm2 ? Codec.hex(encodePoint(point)) : Codec.base64(Codec.der(rsaPublicKey()));
    }

    static UserKey rsa(byte[] pinDigest, BigInteger n, BigInteger e, BigInteger d2) {
        return new UserKey(pinDigest, n, e, d2, null);
    }

    /** Takes the phone's P1 (x||y), makes d2 and P = d2^-1 * P1 - G. */
    static UserKey sm2(byte[] pinDigest, byte[] p1) {
        ECPoint phonePoint = decodePoint(p1);
        BigInteger d2;
        ECPoint p;
        do {
            d2 = randomScalar();
            p = phonePoint.multiply(d2.modInverse(SM2.getN())).subtract(SM2.getG()).normalize();
        } while (p.isInfinity());
        return new UserKey(pinDigest, null, null, d2, p);
    }

    boolean pinMatches(byte[] digest) {
        return MessageDigest.isEqual(pinDigest, digest);
    }

    void setPin(byte[] digest) {
        pinDigest = digest;
    }

    SubjectPublicKeyInfo publicKeyInfo() {
        if (sm2) {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), point.getEncoded(false));
        }
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                DERNull.INSTANCE), Codec.der(rsaPublicKey()));
    }

    /** RSA Sign and DataDec: block^d2 mod n, left-padded to the modulus length. */
    byte[] rsaPower(byte[] block) {
        return Codec.fixed(belowModulus(block).modPow(d2, n), modulusLength());
    }

    /** RSA Verify: sig^e mod n equals the padded block. */
    boolean rsaVerify(byte[] padded, byte[] signature) {
        return belowModulus(signature).modPow(e, n).equals(belowModulus(padded));
    }

    /**
     * SM2 Sign: k2, k3 random; (x1, y1) = k3*Q1 + k2*G; r = (e + x1) mod n; s2 = d2*k3;
     * s3 = d2*(r + k2). Returns r, s2, s3, 32 bytes each.
     */
    byte[][] sm2Sign(byte[] digest, byte[] q1) {
        BigInteger order = SM2.getN();
        BigInteger eValue = new BigInteger(1, digest);
        ECPoint phonePoint = decodePoint(q1);
        BigInteger k2, k3, r;
        do {
            k2 = randomScalar();
            k3 = randomScalar();
            ECPoint p = ECAlgorithms.sumOfTwoMultiplies(phonePoint, k3, SM2.getG(), k2).normalize();
            r = p.isInfinity() ? BigInteger.ZERO : eValue.add(p.getAffineXCoord().toBigInteger()).mod(order);
        } while (r.signum() == 0);
        BigInteger s2 = d2.multiply(k3).mod(order);
        BigInteger s3 = d2.multiply(r.add(k2)).mod(order);
        return new byte[][]{Codec.fixed(r, 32), Codec.fixed(s2, 32), Codec.fixed(s3, 32)};
    }

    /** SM2 DataDec: T2 = d2^-1 * T1, as x||y. */
    byte[] sm2Decrypt(byte[] t1) {
        ECPoint t2 = decodePoint(t1).multiply(d2.modInverse(SM2.getN())).normalize();
        if (t2.isInfinity()) {
            throw new Failure(BusinessService.BAD_REQUEST, "firstCipher gives the point at infinity");
        }
        return encodePoint(t2);
    }

    /** Standard SM2 verification of r||s over the digest e with the public key P. */
    boolean sm2Verify(byte[] digest, byte[] signature) {
        BigInteger order = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        if (r.signum() == 0 || r.compareTo(order) >= 0 || s.signum() == 0 || s.compareTo(order) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(order);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(SM2.getG(), s, point, t).normalize();
        return !p.isInfinity()
                && new BigInteger(1, digest).add(p.getAffineXCoord().toBigInteger()).mod(order).equals(r);
    }

    int modulusLength() {
        return (n.bitLength() + 7) / 8;
    }

    static BigInteger randomScalar() {
        BigInteger k;
        do {
            k = new BigInteger(SM2.getN().bitLength(), RANDOM);
        } while (k.signum() == 0 || k.compareTo(SM2.getN()) >= 0);
        return k;
    }

    /** A 64-byte x||y on sm2p256v1. */
    static ECPoint decodePoint(byte[] xy) {
        if (xy.length != 64) {
            throw new Failure(BusinessService.BAD_REQUEST, "a point must be 64 bytes x||y");
        }
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        System.arraycopy(xy, 0, encoded, 1, 64);
        try {
            return SM2.getCurve().decodePoint(encoded);
        } catch (IllegalArgumentException e) {
            throw new Failure(BusinessService.BAD_REQUEST, "not a point on sm2p256v1");
        }
    }

    static byte[] encodePoint(ECPoint p) {
        byte[] out = new byte[64];
        System.arraycopy(Codec.fixed(p.getAffineXCoord().toBigInteger(), 32), 0, out, 0, 32);
        System.arraycopy(Codec.fixed(p.getAffineYCoord().toBigInteger(), 32), 0, out, 32, 32);
        return out;
    }

    private RSAPublicKey rsaPublicKey() {
        return new RSAPublicKey(n, e);
    }

    private BigInteger belowModulus(byte[] block) {
        BigInteger v = new BigInteger(1, block);
        if (v.compareTo(n) >= 0) {
            throw new Failure(BusinessService.BAD_REQUEST, "value not below the modulus");
        }
        return v;
    }
}
