/*
 * Holds a public EC point as 32-byte X and Y coordinates and converts it to and from the 64-byte
 * form X followed by Y.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccPoint {
	private byte[] coordX;
	private byte[] coordY;

	EccPoint() {
	}

	/**
	 * Bytes past the first 64 are ignored; shorter input throws.
	 */
	EccPoint(byte[] data) throws Exception {
		if (data.length < 64) {
			throw new Exception("EccPoint data length too small");
		}
		byte[] coordXData = new byte[32];
		byte[] coordYData = new byte[32];
		System.arraycopy(data, 0, coordXData, 0, 32);
		System.arraycopy(data, 32, coordYData, 0, 32);
		setCoordX(coordXData);
		setCoordY(coordYData);
	}

	public void setCoordX(byte[] value) {
		coordX = value;
	}

	/**
	 * Both coordinates must be set and hold at least 32 bytes.
	 */
	public byte[] toBytes() {
		byte[] result = new byte[64];
		System.arraycopy(coordX, 0, result, 0, 32);
		System.arraycopy(coordY, 0, result, 32, 32);
		return result;
	}

	public byte[] getCoordX() {
		return coordX;
	}

	public void setCoordY(byte[] value) {
		coordY = value;
	}

	public byte[] getCoordY() {
		return coordY;
	}
}
