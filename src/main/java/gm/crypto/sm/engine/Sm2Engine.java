/*
 * Performs the arithmetic of SM2 verification on a precomputed digest, using the curve domain
 * inherited from Sm2Context. It reports the outcome by writing calculatedR into an
 * Sm2SignatureValue rather than returning a boolean, and the caller compares that value with r.
 */
package gm.crypto.sm.engine;

import app.crypto.engine.Sm2Context;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Raw SM2 verification over a given digest.
 */
public class Sm2Engine extends Sm2Context {

    public static Sm2Engine getInstance() {
        return new Sm2Engine();
    }

    /**
     * Verification of GB/T 32918.2: with t = (r + s) mod n and (x1, y1) = s*G + t*P, stores
     * R = (e + x1) mod n in value.calculatedR; the signature is valid when R equals r.
     * Leaves calculatedR unset when r or s is not in [1, n-1], t is 0 or the sum is the point at infinity.
     *
     * @param digest e, the digest SM3(Z || M) that was signed
     * @param publicKey P, the signer's public key point
     */
    public void verify(byte[] digest, ECPoint publicKey, BigInteger r, BigInteger s, Sm2SignatureValue value) {
        BigInteger n = domain.getN();
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return;
        }
        // With r = 1 and s = n - 1, both are in range, but t = n mod n = 0, so no R is computed.
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return;
        }
        ECPoint point = ECAlgorithms.sumOfTwoMultiplies(domain.getG(), s, publicKey, t).normalize();
        if (point.isInfinity()) {
            return;
        }
        // The digest is read as an unsigned big-endian integer, so a leading 0x80 byte is not
        // taken as negative.
        value.calculatedR = new BigInteger(1, digest).add(point.getAffineXCoord().toBigInteger()).mod(n);
    }
}
