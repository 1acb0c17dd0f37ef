/*
 * Carries r and s into Sm2Engine.verify and receives calculatedR back. verify only ever assigns
 * calculatedR and never clears it.
 */
package gm.crypto.sm.engine;

import java.math.BigInteger;

/**
 * An SM2 signature (r, s) and the R that {@link Sm2Engine#verify} computes from it.
 */
public class Sm2SignatureValue {

    public BigInteger r;

    public BigInteger s;

    /** R = (e + x1) mod n; the signature is valid when it equals r. Unset when (r, s) is out of range. */
    public BigInteger calculatedR;
}
