/*
 * Maps digest names to BouncyCastle object identifiers in both directions. getOid accepts a short
 * name in any case and with dashes, or a dotted OID; getName turns an OID back into the map's key.
 * SignatureAlgorithms builds signature names from getName, so the keys here must keep the
 * upper-case, dashless form its own keys use.
 */
package app.crypto.algorithm;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Digest algorithms by short name ("SHA256", "SM3"...) and by object identifier.
 */
public final class DigestAlgorithms {

    /** Short name -> OID; the short names are the ones MessageDigest.getInstance takes. */
    public static final Map<String, ASN1ObjectIdentifier> algorithms = new HashMap<String, ASN1ObjectIdentifier>();

    static {
        algorithms.put("MD2", PKCSObjectIdentifiers.md2);
        algorithms.put("MD5", PKCSObjectIdentifiers.md5);
        algorithms.put("SHA1", OIWObjectIdentifiers.idSHA1);
        algorithms.put("SHA224", NISTObjectIdentifiers.id_sha224);
        algorithms.put("SHA256", NISTObjectIdentifiers.id_sha256);
        algorithms.put("SHA384", NISTObjectIdentifiers.id_sha384);
        algorithms.put("SHA512", NISTObjectIdentifiers.id_sha512);
        algorithms.put("SM3", GMObjectIdentifiers.sm3);
    }

    private DigestAlgorithms() {
    }

    /**
     * Returns the short form of a digest name: upper case, without dashes ("sha-256" -> "SHA256").
     */
    public static String normalizeName(String name) {
        // Locale.ROOT makes upper-casing independent of the default locale. Only dashes are
        // removed, so "sha_256" becomes "SHA_256" and finds nothing.
        return name.toUpperCase(Locale.ROOT).replace("-", "");
    }

    /**
     * Returns the OID of a digest given by name or by dotted OID, or null when the name is unknown.
     */
    public static ASN1ObjectIdentifier getOid(String name) {
        if (name == null) {
            return null;
        }
        // At least two numeric arcs are needed. "2.16.840" is taken as an OID as it stands, even
        // when no entry holds it, while "256" falls through to the name lookup and yields null.
        if (name.matches("[0-9]+(\\.[0-9]+)+")) {
            return new ASN1ObjectIdentifier(name);
        }
        return algorithms.get(normalizeName(name));
    }

    /**
     * Returns the short name of a digest OID; the dotted OID itself when it is unknown, null for null.
     */
    public static String getName(ASN1ObjectIdentifier oid) {
        if (oid == null) {
            return null;
        }
        // This is a linear scan of the eight entries. Each OID appears once, so the HashMap's
        // iteration order never changes the result.
        for (Map.Entry<String, ASN1ObjectIdentifier> entry : algorithms.entrySet()) {
            if (entry.getValue().equals(oid)) {
                return entry.getKey();
            }
        }
        return oid.getId();
    }
}
