/*
 * Holds a key id with 32-byte public X and Y, which toBytes writes as 68 bytes: the id as 4
 * little-endian bytes, then X, then Y.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPublicKey {
	private int keyId;
	private byte[] publicX;
	private byte[] publicY;

	EccPublicKey() {
	}

	public void setKeyId(int value) {
		keyId = value;
	}

	public void setPublicX(byte[] value) {
		publicX = value;
	}

	/**
	 * arraycopy throws if either coordinate is unset or shorter than 32 bytes.
	 */
	public byte[] toBytes() {
		byte[] keyIdArr = SdkCacheUtils.intToBytes(keyId);
		byte[] result = new byte[68];
		System.arraycopy(keyIdArr, 0, result, 0, 4);
		System.arraycopy(publicX, 0, result, 4, 32);
		System.arraycopy(publicY, 0, result, 36, 32);
		return result;
	}

	public void setPublicY(byte[] value) {
		publicY = value;
	}
}
