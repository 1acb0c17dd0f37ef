/*
 * Checks that EcSignature converts a signature both ways between raw form and DER form. Raw form
 * is r and s as two 32-byte halves, 64 bytes in all, and DER form is a SEQUENCE of two INTEGERs.
 * The expected DER is built separately with Bouncy Castle's ASN1Integer and DERSequence, so each
 * direction is checked against an independent encoder. Bad input must fail with "format error",
 * "mR error" or "mS error", and one unreadable SEQUENCE gives null instead.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class EcSignatureTest {

    /**
     * The first byte 0xf1 has its top bit set, so DER prefixes 0x00 and the INTEGER holds 33
     * content bytes.
     */
    private static final byte[] HIGH = Hex.decode("f1e2d3c4b5a69788796a5b4c3d2e1f00112233445566778899aabbccddeeff01");

    /**
     * The top bit is clear, so the INTEGER holds exactly these 32 bytes.
     */
    private static final byte[] LOW = Hex.decode("0102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f20");

    /**
     * DER drops leading zeros, so this encodes as 02 01 01, and a pair of them as the 8-byte 30 06
     * 02 01 01 02 01 01.
     */
    private static final byte[] ONE = Hex.decode("0000000000000000000000000000000000000000000000000000000000000001");

    @Test
    public void rawAndDerRoundTrip() throws Exception {
        // leading bit set: 33-byte INTEGERs, 72 bytes in all; clear: 32-byte ones, 70 bytes;
        // leading zero bytes: shorter INTEGERs, down to 8 bytes in all for r = s = 1
        for (byte[][] rs : new byte[][][]{{HIGH, HIGH}, {LOW, LOW}, {HIGH, LOW}, {ONE, LOW}, {ONE, ONE}}) {
            byte[] raw = concat(rs[0], rs[1]);
            // Signum 1 reads each half as unsigned, so HIGH never turns into a negative INTEGER.
            byte[] der = sequence(new ASN1Integer(new BigInteger(1, rs[0])), new ASN1Integer(new BigInteger(1, rs[1])));

            assertArrayEquals(der, EcSignature.fromRaw(raw).toDer());
            assertArrayEquals(raw, EcSignature.fromDer(der).toRaw());
        }
    }

    @Test
    public void malformedInputIsRejected() throws Exception {
        assertEquals("format error", assertThrows(Exception.class, () -> EcSignature.fromRaw(null)).getMessage());
        assertEquals("format error", assertThrows(Exception.class, () -> EcSignature.fromRaw(new byte[63])).getMessage());
        assertEquals("format error", assertThrows(Exception.class, () -> EcSignature.fromDer(null)).getMessage());
        // Lengths 7 and 73 sit just outside the 8 to 72 byte range that the round trip produces.
        assertEquals("format error", assertThrows(Exception.class, () -> EcSignature.fromDer(new byte[7])).getMessage());
        assertEquals("format error", assertThrows(Exception.class, () -> EcSignature.fromDer(new byte[73])).getMessage());

        ASN1Integer r = new ASN1Integer(new BigInteger(1, HIGH));
        DEROctetString notInteger = new DEROctetString(LOW);
        // A non-INTEGER first element is reported as "mR error", and a non-INTEGER second element
        // as "mS error".
        assertEquals("mR error", assertThrows(Exception.class,
                () -> EcSignature.fromDer(sequence(notInteger, r))).getMessage());
        assertEquals("mS error", assertThrows(Exception.class,
                () -> EcSignature.fromDer(sequence(r, notInteger))).getMessage());

        // a SEQUENCE of zero bytes: 00 00 is no element, the ASN.1 reader fails
        byte[] unreadable = new byte[70];
        // Tag 0x30 with length 0x44, which is 68, fits the 70 bytes exactly, so the length checks
        // pass and only the contents can fail.
        unreadable[0] = 0x30;
        unreadable[1] = 0x44;
        // This failure gives null, not an exception like the cases above.
        assertNull(EcSignature.fromDer(unreadable));
    }

    private static byte[] sequence(org.bouncycastle.asn1.ASN1Encodable first, org.bouncycastle.asn1.ASN1Encodable second)
            throws Exception {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(first);
        v.add(second);
        return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf zero-fills the tail, which arraycopy then overwrites with b.
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
