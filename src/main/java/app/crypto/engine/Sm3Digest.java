/*
 * Wraps one private BouncyCastle SM3Digest, so data passed to update accumulates until doFinal.
 * The out array needs 32 free bytes from offset.
 */
package app.crypto.engine;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 (GB/T 32905) message digest, 32 bytes.
 */
public class Sm3Digest {

    private final SM3Digest digest = new SM3Digest();

    public void update(byte[] in, int offset, int length) {
        digest.update(in, offset, length);
    }

    /**
     * Writes the 32-byte digest at out[offset] and resets the digest.
     *
     * @return the number of bytes written
     */
    public int doFinal(byte[] out, int offset) {
        return digest.doFinal(out, offset);
    }
}
