package app.crypto.algorithm;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of GM/T 0010 (SM2 cryptographic message syntax).
 */
public interface Sm2ObjectIdentifiers {

    /** SM2 signed data, 1.2.156.10197.6.1.4.2.2 */
    ASN1ObjectIdentifier SM2_SIGNED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
}
