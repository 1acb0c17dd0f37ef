/*
 * Holds an EC key pair with an integer key id and converts it to and from a fixed 100-byte record.
 * The key id sits at offset 0 as 4 little-endian bytes, the private key at 4, public X at 36 and
 * public Y at 68, each 32 bytes. toPoint exposes the public half as an EccPoint. Setters keep the
 * given arrays by reference, so later changes made by the caller show up here.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

public class EccKeyPair {
    private int keyId;
    private byte[] privateKey;
    private byte[] publicX;
    private byte[] publicY;

    EccKeyPair() {
    }

    /**
     * Reads only the first 100 bytes, so longer input is accepted and the rest ignored; key id
     * bytes {01 02 00 00} decode to 513 through SdkCacheUtils.bytesToInt.
     */
    EccKeyPair(byte[] data) throws Exception {
        if (data.length < 100) {
            throw new Exception("EccKeyPair data length too small");
        }
        byte[] keyIdArr = new byte[4];
        byte[] privateKeyArr = new byte[32];
        byte[] publicXArr = new byte[32];
        byte[] publicYArr = new byte[32];
        System.arraycopy(data, 0, keyIdArr, 0, 4);
        System.arraycopy(data, 4, privateKeyArr, 0, 32);
        System.arraycopy(data, 36, publicXArr, 0, 32);
        System.arraycopy(data, 68, publicYArr, 0, 32);

        setKeyId(SdkCacheUtils.bytesToInt(keyIdArr));
        setPrivateKey(privateKeyArr);
        setPublicX(publicXArr);
        setPublicY(publicYArr);
    }

    public void setKeyId(int value) {
        keyId = value;
    }

    public void setPrivateKey(byte[] value) {
        privateKey = value;
    }

    /**
     * Writes the inverse of the parsing constructor, so a record round-trips. All three arrays
     * must be set and at least 32 bytes long, or arraycopy throws.
     */
    public byte[] toBytes() {
        byte[] result = new byte[100];
        byte[] keyIdArr = SdkCacheUtils.intToBytes(keyId);
        System.arraycopy(keyIdArr, 0, result, 0, 4);
        System.arraycopy(privateKey, 0, result, 4, 32);
        System.arraycopy(publicX, 0, result, 36, 32);
        System.arraycopy(publicY, 0, result, 68, 32);
        return result;
    }

    /**
     * The returned point shares the public arrays rather than copying them.
     */
    public EccPoint toPoint() {
        EccPoint result = new EccPoint();
        result.setCoordX(publicX);
        result.setCoordY(publicY);
        return result;
    }

    public void setPublicX(byte[] value) {
        publicX = value;
    }

    public void setPublicY(byte[] value) {
        publicY = value;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }
}
