/*
 * Adapts BouncyCastle's SM2Signer to JCA keys, using the domain from Sm2Context. Call initSign or
 * initVerify first, then feed the message with update, then call verify. One signer object holds
 * the state between these calls, and each getInstance returns a separate one.
 */
package app.crypto.engine;

import app.crypto.keys.Sm2PublicKey;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2 signature (GB/T 32918.2) over SM3(Z || data), Z for the default user id
 * "1234567812345678"; signatures are DER SEQUENCE { r, s }.
 */
public class Sm2Signer {

    private final Sm2Context context = Sm2Context.getInstance();

    private final SM2Signer signer = new SM2Signer();

    public static Sm2Signer getInstance() {
        return new Sm2Signer();
    }

    /**
     * @param key an SM2 private key: its scalar, given as an ECPrivateKey
     */
    public void initSign(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof ECPrivateKey)) {
            throw new InvalidKeyException("not an SM2 private key");
        }
        // Only the private scalar S is taken. Any curve parameters the key carries are ignored,
        // and sm2p256v1 is used.
        signer.init(true, new ECPrivateKeyParameters(((ECPrivateKey) key).getS(), context.domain));
    }

    /**
     * @param key a public key whose X.509 encoding holds a point on sm2p256v1
     */
    public void initVerify(PublicKey key) throws InvalidKeyException {
        Sm2PublicKey sm2;
        try {
            // The key is read through its X.509 encoding, so any PublicKey whose getEncoded holds
            // an sm2p256v1 point works, not only Sm2PublicKey.
            sm2 = Sm2PublicKey.fromEncoded(key.getEncoded());
        } catch (IOException e) {
            throw new InvalidKeyException("not an SM2 public key", e);
        }
        // The uncompressed point is decoded again on this context's curve, so it matches the
        // domain given to the signer.
        signer.init(false, new ECPublicKeyParameters(context.curve.decodePoint(sm2.getEncodedPoint()), context.domain));
    }

    public void update(byte[] data) {
        update(data, 0, data.length);
    }

    public void update(byte[] data, int offset, int length) {
        signer.update(data, offset, length);
    }

    /**
     * @param signature DER SEQUENCE { r, s }
     * @return whether the signature matches the data given to update
     */
    public boolean verify(byte[] signature) {
        return signer.verifySignature(signature);
    }
}
