/*
 * Request body for an RSA decryption call. It pairs a Data object, holding the pin, the key
 * settings and the encData to decrypt, with a SignV block of certificate, signature and algorithm
 * name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * Decrypt request carrying encData in Data, where the SM2 form uses firstCipher. Nested types are
 * inner classes needing an enclosing instance.
 */
public class SocketRequestRSADecryptData implements Serializable {

    public Data Data;
    public SignV SignV;

    public class Data {
        public String command;
        public String userId;
        public String companyId;
        public String appId;
        public String udid;
        public String pin;
        /**
         * keyLen is a primitive int and defaults to 0 when unset.
         */
        public int keyLen;
        public String keyType;
        public String encData;
        public String clientType;
        public String secretKey;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
