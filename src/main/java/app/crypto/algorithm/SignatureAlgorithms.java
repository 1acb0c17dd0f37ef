/*
 * Looks up a signature OID by joining the names that DigestAlgorithms and EncryptionAlgorithms
 * give for two OIDs, and names signature OIDs back. The map keys are case-sensitive and match the
 * upper-case names those classes return around a lower-case "with".
 */
package app.crypto.algorithm;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Signature algorithms: names of the form digest + "with" + key algorithm ("SHA256withRSA",
 * "SM3withSM2") and their object identifiers.
 */
public final class SignatureAlgorithms {

    private static final Map<String, ASN1ObjectIdentifier> algorithms = new HashMap<String, ASN1ObjectIdentifier>();

    static {
        algorithms.put("MD2withRSA", PKCSObjectIdentifiers.md2WithRSAEncryption);
        algorithms.put("MD5withRSA", PKCSObjectIdentifiers.md5WithRSAEncryption);
        algorithms.put("SHA1withRSA", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        algorithms.put("SHA224withRSA", PKCSObjectIdentifiers.sha224WithRSAEncryption);
        algorithms.put("SHA256withRSA", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        algorithms.put("SHA384withRSA", PKCSObjectIdentifiers.sha384WithRSAEncryption);
        algorithms.put("SHA512withRSA", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        algorithms.put("SM3withSM2", GMObjectIdentifiers.sm2sign_with_sm3);
    }

    private SignatureAlgorithms() {
    }

    /**
     * Returns the OID of the signature made with a digest and a key algorithm.
     *
     * @throws IllegalArgumentException if there is no such signature algorithm
     */
    public static ASN1ObjectIdentifier getOid(ASN1ObjectIdentifier digestOid, ASN1ObjectIdentifier encryptionOid) {
        // For example, id_sha256 with rsaEncryption gives "SHA256withRSA", and sm3 with sm2p256v1
        // gives "SM3withSM2". An unknown digest OID contributes its dotted form, e.g.
        // "1.2.3withRSA", which no key matches, so the exception message shows it.
        String name = DigestAlgorithms.getName(digestOid) + "with" + EncryptionAlgorithms.getName(encryptionOid);
        ASN1ObjectIdentifier oid = algorithms.get(name);
        if (oid == null) {
            throw new IllegalArgumentException("Unknown signature algorithm " + name);
        }
        return oid;
    }

    /**
     * Returns the name of a signature OID, or the dotted OID itself when it is unknown.
     */
    public static String getName(ASN1ObjectIdentifier oid) {
        // Each signature OID appears once, so the first match is the only match whatever the map
        // order.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : algorithms.entrySet()) {
            if (entry.getValue().equals(oid)) {
                return entry.getKey();
            }
        }
        return oid.getId();
    }

    /**
     * Returns the key algorithm of a signature name: "SHA256withRSA" -> "RSA".
     */
    public static String getEncryptionAlgorithm(String signatureName) {
        // The first "with" is used, and the match is case-sensitive. "SM3withSM2" gives "SM2",
        // while "SHA256WITHRSA" contains no "with" and is returned whole.
        int with = signatureName.indexOf("with");
        return with < 0 ? signatureName : signatureName.substring(with + "with".length());
    }
}
