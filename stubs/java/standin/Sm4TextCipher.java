/*
 * Stand-in for the vendor's SM4 text cipher (no registry serves it). It keeps only what
 * SdkCacheUtils calls: setKey(key) sets the 16-character key, setHexOutput(false) asks for Base64
 * text instead of hex, encrypt(text) and decrypt(text) use SM4/ECB/PKCS7 from BouncyCastle, the key
 * being the key string's bytes.
 */
package standin;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class Sm4TextCipher {
    private String key;
    private boolean hexOutput = true;

    public void setKey(String key) {
        this.key = key;
    }

    public void setHexOutput(boolean hexOutput) {
        this.hexOutput = hexOutput;
    }

    /** Encrypts the UTF-8 text; null when the key or text is unusable. */
    public String encrypt(String plainText) {
        try {
            byte[] out = run(true, plainText.getBytes(StandardCharsets.UTF_8));
            return hexOutput ? Hex.toHexString(out) : Base64.toBase64String(out);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts text that encrypt(String) made; null when it does not open under the key. */
    public String decrypt(String cipherText) {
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
