/*
 * Builds a PKCS#10 certification request from a subject name, a digest name and a public key, and
 * exposes the bytes to sign so that the signature can be made elsewhere. The factory methods chain
 * from DN string, to X500Principal, to X509Name, down to createWithAttributes, which sets the
 * inherited sigAlgId and reqInfo. getSignatureInput hashes the DER CertificationRequestInfo: as
 * SM3 with a Z prefix in SM2 mode, or as a DigestInfo otherwise. The caller signs that input and
 * passes the result to setSignatureBytes, which fills the inherited sigBits.
 */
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

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.math.ec.ECPoint;

public class SignerInfoGenerator extends org.bouncycastle.asn1.pkcs.CertificationRequest {

    /**
     * True only when the digest is SM3 and the key's algorithm maps to SM2.
     */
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
        return createFromX500Name(new X509Principal(principal.getEncoded()),
                digestName, publicKey);
    }

    public static SignerInfoGenerator createFromX500Name(X509Name name,
            String digestName, PublicKey publicKey) throws IOException {
        return createWithAttributes(name, digestName, publicKey, null);
    }

    public static SignerInfoGenerator createWithAttributes(X509Name name,
            String digestName, PublicKey publicKey, ASN1Set attributes)
            throws IOException {

        SignerInfoGenerator infoGen = new SignerInfoGenerator();
        infoGen.digestAlgorithmName = DigestAlgorithms.normalizeName(digestName);
        infoGen.publicKey = publicKey;
        // The signature algorithm OID is derived from the pair of digest OID and key OID, with
        // NULL parameters.
        infoGen.sigAlgId = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(SignatureAlgorithms.getOid(DigestAlgorithms.getOid(infoGen.digestAlgorithmName),
                EncryptionAlgorithms.getOid(publicKey.getAlgorithm())),
                DERNull.INSTANCE);
        // The key's encoding is parsed as a SubjectPublicKeyInfo sequence for the request body.
        ASN1Sequence keyContent = (ASN1Sequence) ASN1Primitive.fromByteArray(publicKey.getEncoded());
        SubjectPublicKeyInfo pubKeyInfo = new SubjectPublicKeyInfo(keyContent);
        infoGen.reqInfo = new org.bouncycastle.asn1.pkcs.CertificationRequestInfo(name, pubKeyInfo, attributes);

        if (!DigestAlgorithms.getName(DigestAlgorithms.getOid(infoGen.digestAlgorithmName)).equals("SM3")) {
            try {
                infoGen.digest = MessageDigest
                        .getInstance(infoGen.digestAlgorithmName);
            } catch (NoSuchAlgorithmException ex) {
                // An unknown digest name is reported as an IOException.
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
        // Outside SM2 mode, the hash is wrapped in a DER DigestInfo; in SM2 mode, the raw 32-byte
        // SM3 value is signed.
        if (!sm2Mode) {
            DigestInfo di = new DigestInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(DigestAlgorithms.getOid(digestAlgorithmName), DERNull.INSTANCE),
                    getDefaultIdHash());
            return di.getEncoded(ASN1Encoding.DER);
        }

        return getDefaultIdHash();
    }

    public byte[] hashContent(byte[] id) throws IOException {
        // The id feeds only the SM2 Z value; the non-SM2 path ignores it.
        return computeDigest(id, getContentDigest());
    }

    public byte[] computeDigest(byte[] id, byte[] content) {
        if (sm2Mode) {
            // The cast requires the key to be an Sm2PublicKey whenever sm2Mode is set.
            Sm2PublicKey sm2 = (Sm2PublicKey) publicKey;
            Sm2Context cxt = Sm2Context.getInstance();
            ECPoint ecDomain = cxt.curve.decodePoint(sm2.getEncodedPoint());

            Sm3Digest sm3 = new Sm3Digest();

            byte[] z = cxt.computeZ(id, ecDomain);
            sm3.update(z, 0, z.length);
            sm3.update(content, 0, content.length);

            byte[] digest = new byte[32];
            sm3.doFinal(digest, 0);

            return digest;
        } else {
            // The shared digest is reset first, so repeated calls return the same result.
            digest.reset();
            digest.update(content);
            return digest.digest();
        }
    }

    public void setSignatureBytes(byte[] signature) {
        signatureBytes = signature;
        // The inherited sigBits is what the encoded request carries as its signature.
        sigBits = new DERBitString(signature);
    }

    public byte[] getDefaultIdHash() throws IOException {
        // Uses fixed ID bytes for the Z value, the same bytes Pkcs7Signature uses.
        return hashContent("1234567812345678".getBytes());
    }

    public byte[] getContentDigest() throws IOException {
        return reqInfo.toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    public byte[] signatureBytes;
}
