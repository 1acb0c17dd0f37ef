/*
 * Converts public key algorithm names to OIDs and back. SignatureAlgorithms joins getName with a
 * digest name to find a signature OID. Unlike DigestAlgorithms, an unknown name here throws
 * instead of returning null.
 */
package app.crypto.algorithm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Public key (signature encryption) algorithms by name ("RSA", "SM2"...) and by object identifier.
 */
public final class EncryptionAlgorithms {

    private static final Map<String, ASN1ObjectIdentifier> algorithms = new HashMap<String, ASN1ObjectIdentifier>();

    static {
        algorithms.put("RSA", PKCSObjectIdentifiers.rsaEncryption);
        algorithms.put("SM2", GMObjectIdentifiers.sm2p256v1);
        // This key maps the combined SM2-with-SM3 signature OID, so getName on that OID yields
        // "SM3WITHSM2SIGN", not "SM2".
        algorithms.put("SM3WITHSM2SIGN", GMObjectIdentifiers.sm2sign_with_sm3);
    }

    private EncryptionAlgorithms() {
    }

    /**
     * Returns the OID of a key algorithm name (as PublicKey.getAlgorithm gives it).
     *
     * @throws IllegalArgumentException if the name is unknown
     */
    public static ASN1ObjectIdentifier getOid(String name) {
        // Only upper-casing is applied, so "sm2" finds SM2, but "EC" or a dotted OID throws. A
        // null name also throws, with "null" in the message.
        ASN1ObjectIdentifier oid = name == null ? null : algorithms.get(name.toUpperCase(Locale.ROOT));
        if (oid == null) {
            throw new IllegalArgumentException("Unknown encryption algorithm " + name);
        }
        return oid;
    }

    /**
     * Returns the name of a key algorithm OID, or the dotted OID itself when it is unknown.
     */
    public static String getName(ASN1ObjectIdentifier oid) {
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : algorithms.entrySet()) {
            if (entry.getValue().equals(oid)) {
                return entry.getKey();
            }
        }
        return oid.getId();
    }
}
