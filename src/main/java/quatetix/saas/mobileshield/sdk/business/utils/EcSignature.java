package quatetix.saas.mobileshield.sdk.business.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Enumeration;

import a.c.a.c.e;

import org.a.a.av;
import org.a.a.ay;
import org.a.a.be;
import org.a.a.d_2;
import org.a.a.e_2;
import org.a.a.l;

public class EcSignature {
	private BigInteger rValue;
	private BigInteger sValue;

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
		if ((derValue == null) || (derValue.length > 72) || (derValue.length < 70)) {
			throw new Exception("format error");
		}
		BigInteger mR = null;
		BigInteger mS = null;
		e_2 dIn = new e_2(derValue);
		ay o = null;
		try {
			o = dIn.c();
		} catch (IOException e) {
			e.printStackTrace();
			o = null;
		}
		l seq = (l)o;
		if (seq != null) {
			Enumeration e = seq.a();
			Object obj = e.nextElement();
			if ((obj instanceof av)) {
				mR = ((av)obj).a();
			} else {
				throw new Exception("mR error");
			}
			obj = e.nextElement();
			if ((obj instanceof av)) {
				mS = ((av)obj).a();
			} else {
				throw new Exception("mS error");
			}
		} else {
			return null;
		}
		return new EcSignature(mR, mS);
	}

	public static EcSignature fromRaw(byte[] rawData) throws Exception {
		if ((rawData == null) || (rawData.length != 64)) {
			throw new Exception("format error");
		}
		byte[] rArr = new byte[32];
		byte[] sArr = new byte[32];
		System.arraycopy(rawData, 0, rArr, 0, 32);
		System.arraycopy(rawData, 32, sArr, 0, 32);
		BigInteger mR = e.b(rArr);
		BigInteger mS = e.b(sArr);
		return new EcSignature(mR, mS);
	}

	public byte[] toDer() {
		av rValueDer = new av(rValue);
		av sValueDer = new av(sValue);
		d_2 v = new d_2();
		v.a(rValueDer);
		v.a(sValueDer);
		return new be(v).f();
	}

	public byte[] toRaw() {
		byte[] rArr = e.a(rValue);
		byte[] sArr = e.a(sValue);
		byte[] result = new byte[64];
		System.arraycopy(rArr, 0, result, 0, 32);
		System.arraycopy(sArr, 0, result, 32, 32);
		return result;
	}
}
