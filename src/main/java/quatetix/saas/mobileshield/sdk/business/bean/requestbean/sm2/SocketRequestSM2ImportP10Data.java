/*
 * Methodless data holder: Data carries command, ids, keyLen, keyType, appId, udid, username,
 * secretKey and P10, and SignV carries cert, signature and signAlgorithm.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2;

import java.io.Serializable;

public class SocketRequestSM2ImportP10Data implements Serializable {

    public Data Data;
    public SignV SignV;

    public class Data {
        public String command;
        public String userId;
        public String companyId;
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String username;
        public String secretKey;
        /**
         * Spelled P10 in capitals, unlike the lowercase p10 in
         * SocketRequestSM2GenCertWithP10InfoData; Java field names are case-sensitive.
         */
        public String P10;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
