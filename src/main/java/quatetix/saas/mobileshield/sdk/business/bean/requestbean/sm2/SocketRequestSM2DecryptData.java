/*
 * Plain data holder with no methods, pairing a Data part (command, ids, pin, keyLen, keyType,
 * firstCipher, clientType, secretKey) with a SignV part of cert, signature and signAlgorithm.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2;

import java.io.Serializable;

public class SocketRequestSM2DecryptData implements Serializable {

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
         * Primitive int, so a Data left unset carries keyLen 0, never null.
         */
        public int keyLen;
        public String keyType;
        public String firstCipher;
        public String clientType;
        public String secretKey;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
