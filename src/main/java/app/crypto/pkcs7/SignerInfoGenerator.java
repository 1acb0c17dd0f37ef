package app.crypto.pkcs7;

import app.crypto.algorithm.DigestAlgorithms;
import app.crypto.algorithm.EncryptionAlgorithms;
import app.crypto.algorithm.SignatureAlgorithms;
import app.crypto.engine.Sm2Context;
import app.crypto.engine.Sm3Digest;
import app.crypto.keys.Sm2PublicKey;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.a.a.ai;
import org.a.a.aw;
import org.a.a.g_2;
import org.a.a.i.h;
import org.a.a.i.q;
import org.a.a.i.x;
import org.a.a.l;
import org.a.a.n;
import org.a.c.c_2;
import org.a.d.a.e;

public class SignerInfoGenerator extends org.a.a.e.a_2 {

    public boolean sm2Mode;
    public MessageDigest digest;
    public PublicKey publicKey;
    public String digestAlgorithmName;

    public static SignerInfoGenerator createFromDn(String dn, String digestName,
            PublicKey publicKey)
            throws IOException {
        return createFromPrincipal(new X500Principal(dn), digestName,
                publicKey);
    }

    public static SignerInfoGenerator createFromPrincipal(
            X500Principal principal, String digestName, PublicKey publicKey)
            throws IOException {
        return createFromX500Name(new c_2(principal.getEncoded()),
                digestName, publicKey);
    }

    public static SignerInfoGenerator createFromX500Name(x name,
            String digestName, PublicKey publicKey) throws IOException {
        return createWithAttributes(name, digestName, publicKey, null);
    }

    public static SignerInfoGenerator createWithAttributes(x name,
            String digestName, PublicKey publicKey, n attributes)
            throws IOException {

        SignerInfoGenerator infoGen = new SignerInfoGenerator();
        infoGen.digestAlgorithmName = DigestAlgorithms.normalizeName(digestName);
        infoGen.publicKey = publicKey;
        infoGen.g = new org.a.a.i.a_2(SignatureAlgorithms.getOid(DigestAlgorithms.getOid(infoGen.digestAlgorithmName),
                EncryptionAlgorithms.getOid(publicKey.getAlgorithm())),
                aw.a);
        l keyContent = (l) g_2.a(publicKey.getEncoded());
        q pubKeyInfo = new q(keyContent);
        infoGen.f = new org.a.a.e.b_2(name, pubKeyInfo, attributes);

        if (!DigestAlgorithms.getName(DigestAlgorithms.getOid(infoGen.digestAlgorithmName)).equals("SM3")) {
            try {
                infoGen.digest = MessageDigest
                        .getInstance(infoGen.digestAlgorithmName);
            } catch (NoSuchAlgorithmException ex) {
                throw new IOException(
                        "digestAlgName Illegal Argument:" + infoGen.digestAlgorithmName);
            }
        } else {
            infoGen.sm2Mode = EncryptionAlgorithms.getName(EncryptionAlgorithms.getOid(publicKey.getAlgorithm()))
                    .equals("SM2");
        }

        return infoGen;
    }

    public byte[] getSignatureInput() throws IOException {
        if (!sm2Mode) {
            h di = new h(new org.a.a.i.a_2(DigestAlgorithms.getOid(digestAlgorithmName), aw.a),
                    getDefaultIdHash());
            return di.e();
        }

        return getDefaultIdHash();
    }

    public byte[] hashContent(byte[] id) {
        return computeDigest(id, getContentDigest());
    }

    public byte[] computeDigest(byte[] id, byte[] content) {
        if (sm2Mode) {
            Sm2PublicKey sm2 = (Sm2PublicKey) publicKey;
            Sm2Context cxt = Sm2Context.getInstance();
            e ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());

            Sm3Digest sm3 = new Sm3Digest();

            byte[] z = cxt.computeZ(id, ecDomain);
            sm3.update(z, 0, z.length);
            sm3.update(content, 0, content.length);

            byte[] digest = new byte[32];
            sm3.doFinal(digest, 0);

            return digest;
        } else {
            digest.reset();
            digest.update(content);
            return digest.digest();
        }
    }

    public void setSignatureBytes(byte[] signature) {
        signatureBytes = signature;
        h = new ai(signature);
    }

    public byte[] getDefaultIdHash() {
        return hashContent("1234567812345678".getBytes());
    }

    public byte[] getContentDigest() {
        return f.b_().f();
    }

    public byte[] signatureBytes;
}
