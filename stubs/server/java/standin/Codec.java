package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.util.BigIntegers;

/**
 * Part of the server stand-in (see StandInServer): the text encodings the SDK and the server
 * share. RSA values travel as Base64, SM2 values as hex; PIN digests come either way.
 */
final class Codec {
    private Codec() {
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] hex(String text) {
        if (!isHex(text)) {
            throw new Failure(BusinessService.BAD_REQUEST, "not hex: " + text);
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Exactly len bytes of hex, or a failure naming the field. */
    static byte[] hex(String text, int len, String field) {
        byte[] out = hex(text);
        if (out.length != len) {
            throw new Failure(BusinessService.BAD_REQUEST, field + " must be " + len + " bytes");
        }
        return out;
    }

    static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] base64(String text) {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new Failure(BusinessService.BAD_REQUEST, "not Base64: " + text);
        }
    }

    /** Hex when the text is hex, else Base64 (PIN digests and PKCS#10 requests come both ways). */
    static byte[] hexOrBase64(String text) {
        return isHex(text) ? hex(text) : base64(text);
    }

    /** Big-endian unsigned, left-padded to len bytes. */
    static byte[] fixed(BigInteger value, int len) {
        return BigIntegers.asUnsignedByteArray(len, value);
    }

    /** DER encoding of an ASN.1 value held in memory (the stream cannot fail). */
    static byte[] der(ASN1Encodable value) {
        try {
            return value.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isHex(String text) {
        return text != null && text.length() % 2 == 0 && text.matches("[0-9a-fA-F]*");
    }
}
