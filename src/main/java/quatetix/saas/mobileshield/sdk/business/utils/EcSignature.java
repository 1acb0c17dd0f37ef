/*
 * Converts an elliptic-curve signature's (r, s) pair between two forms: a DER SEQUENCE of two
 * INTEGERs, and a fixed 64-byte raw form holding r then s, each as 32 unsigned big-endian bytes.
 * Callers parse with fromDer or fromRaw, and both pass through the private constructor, which
 * rejects a null part. Either form can then be written out with toDer or toRaw, so the class acts
 * as a format converter between the two encodings.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import org.bouncycastle.util.BigIntegers;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;

public class EcSignature {
	private BigInteger rValue;
	private BigInteger sValue;

	/**
	 * Instances only come from the static parsers, so both values are always non-null once built.
	 */
	private EcSignature(BigInteger r, BigInteger s) throws Exception {
		if ((r == null) || (s == null)) {
			throw new Exception("format error");
		}
		rValue = r;
		sValue = s;
	}

	// Parses a DER SEQUENCE { INTEGER r, INTEGER s }
	public static EcSignature fromDer(byte[] derValue) throws Exception
	{
		// Inputs shorter than 8 or longer than 72 bytes are rejected before any parsing.
		if ((derValue == null) || (derValue.length > 72) || (derValue.length < 8)) {
			throw new Exception("format error");
		}
		BigInteger mR = null;
		BigInteger mS = null;
		ASN1InputStream dIn = new ASN1InputStream(derValue);
		ASN1Primitive o = null;
		// An unreadable ASN.1 stream is printed and leaves o null, so the method returns null
		// instead of throwing.
		try {
			o = dIn.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			o = null;
		}
		// Only the first two elements are read and any further ones are ignored; each of the two
		// must be an INTEGER, or the named exception is thrown.
		ASN1Sequence seq = (ASN1Sequence)o;
		if (seq != null) {
			Enumeration e = seq.getObjects();
			Object obj = e.nextElement();
			if ((obj instanceof ASN1Integer)) {
				mR = ((ASN1Integer)obj).getValue();
			} else {
				throw new Exception("mR error");
			}
			obj = e.nextElement();
			if ((obj instanceof ASN1Integer)) {
				mS = ((ASN1Integer)obj).getValue();
			} else {
				throw new Exception("mS error");
			}
		} else {
			return null;
		}
		return new EcSignature(mR, mS);
	}

	/**
	 * Splits exactly 64 bytes into r from bytes 0..31 and s from 32..63. Both are read as
	 * unsigned, so a leading 0x80 byte still gives a positive value.
	 */
	public static EcSignature fromRaw(byte[] rawData) throws Exception {
		if ((rawData == null) || (rawData.length != 64)) {
			throw new Exception("format error");
		}
		byte[] rArr = new byte[32];
		byte[] sArr = new byte[32];
		System.arraycopy(rawData, 0, rArr, 0, 32);
		System.arraycopy(rawData, 32, sArr, 0, 32);
		BigInteger mR = BigIntegers.fromUnsignedByteArray(rArr);
		BigInteger mS = BigIntegers.fromUnsignedByteArray(sArr);
		return new EcSignature(mR, mS);
	}

	public byte[] toDer() throws IOException {
		// ASN1Integer writes the minimal two's-complement form, so a value whose top bit is set
		// gains a leading zero byte and the DER length varies.
		ASN1Integer rValueDer = new ASN1Integer(rValue);
		ASN1Integer sValueDer = new ASN1Integer(sValue);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(rValueDer);
		v.add(sValueDer);
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	public byte[] toRaw() {
		// Each value is left-padded with zeros to 32 bytes; for example r = 0x1234 becomes 30 zero
		// bytes followed by 12 34. Values must fit in 32 bytes.
		byte[] rArr = BigIntegers.asUnsignedByteArray(32, rValue);
		byte[] sArr = BigIntegers.asUnsignedByteArray(32, sValue);
		byte[] result = new byte[64];
		System.arraycopy(rArr, 0, result, 0, 32);
		System.arraycopy(sArr, 0, result, 32, 32);
		return result;
	}
}
