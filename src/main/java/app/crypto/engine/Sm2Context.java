/*
 * Holds the sm2p256v1 curve and domain parameters that the SM2 signer, engine and key classes
 * share. It also computes the user hash Z that SM2 hashes ahead of the message. Each getInstance
 * call builds a new object, but the curve parameters are read once into a static field.
 */
package app.crypto.engine;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * The SM2 curve sm2p256v1 (GB/T 32918.5) and the user hash Z.
 */
public class Sm2Context {

    private static final X9ECParameters SM2_P256V1 = GMNamedCurves.getByName("sm2p256v1");

    /** The curve sm2p256v1. */
    public final ECCurve curve = SM2_P256V1.getCurve();

    /** The curve with its base point G and order n. */
    protected final ECDomainParameters domain = new ECDomainParameters(curve, SM2_P256V1.getG(),
            SM2_P256V1.getN(), SM2_P256V1.getH());

    public static Sm2Context getInstance() {
        return new Sm2Context();
    }

    /**
     * Computes Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) of GB/T 32918.2.
     *
     * @param id the user id
     * @param publicKey the user's public key point
     * @return Z, 32 bytes
     */
    public byte[] computeZ(byte[] id, ECPoint publicKey) {
        SM3Digest sm3 = new SM3Digest();
        // ENTL is the id length in bits, as two big-endian bytes. A 16-byte id gives 128, written
        // as 0x00 then 0x80.
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        // Normalizing yields affine coordinates, so the hashed x and y are the same whatever
        // projective form the point arrived in.
        ECPoint q = publicKey.normalize();
        addFieldElement(sm3, curve.getA());
        addFieldElement(sm3, curve.getB());
        addFieldElement(sm3, domain.getG().getAffineXCoord());
        addFieldElement(sm3, domain.getG().getAffineYCoord());
        addFieldElement(sm3, q.getAffineXCoord());
        addFieldElement(sm3, q.getAffineYCoord());
        byte[] z = new byte[sm3.getDigestSize()];
        sm3.doFinal(z, 0);
        return z;
    }

    private void addFieldElement(SM3Digest sm3, ECFieldElement element) {
        // Each element is padded to the field size in bytes, (256 + 7) / 8 = 32, so leading zeros
        // are kept and the length is fixed. With a 16-byte id, the hash input is 2 + 16 + 6 * 32 =
        // 210 bytes.
        byte[] bytes = BigIntegers.asUnsignedByteArray((curve.getFieldSize() + 7) / 8, element.toBigInteger());
        sm3.update(bytes, 0, bytes.length);
    }
}
