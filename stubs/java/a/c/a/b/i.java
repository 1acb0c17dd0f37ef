/*
 * Stand-in for the SM4 text cipher that the vendor shipped under the shrunk name a.c.a.b.i (no
 * registry serves it). It keeps only what SdkCacheUtils calls: c(key) sets the 16-character key,
 * a(false) asks for Base64 text instead of hex, a(text) encrypts and b(text) decrypts with
 * SM4/ECB/PKCS7 from BouncyCastle, the key being the key string's bytes.
 */
package a.c.a.b;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class i {
    private String key;
    private boolean hexOutput = true;

    public void c(String key) {
        this.key = key;
    }

    public void a(boolean hexOutput) {
        this.hexOutput = hexOutput;
    }

    /** Encrypts the UTF-8 text; null when the key or text is unusable. */
    public String a(String plainText) {
        try {
            byte[] out = run(true, plainText.getBytes(StandardCharsets.UTF_8));
            return hexOutput ? Hex.toHexString(out) : Base64.toBase64String(out);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts text that a(String) made; null when it does not open under the key. */
    public String b(String cipherText) {
        try {
            byte[] in = hexOutput ? Hex.decode(cipherText) : Base64.decode(cipherText);
            return new String(run(false, in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] run(boolean encrypt, byte[] in) throws Exception {
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key.getBytes(StandardCharsets.UTF_8)));
        byte[] out = new byte[cipher.getOutputSize(in.length)];
        int len = cipher.processBytes(in, 0, in.length, out, 0);
        len += cipher.doFinal(out, len);
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
