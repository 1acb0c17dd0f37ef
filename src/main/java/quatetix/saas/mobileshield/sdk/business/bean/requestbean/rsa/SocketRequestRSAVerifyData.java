/*
 * Request body for an RSA verification call. VerifyBaseData carries e, signData, the key settings
 * and the account and device fields. SignV carries the certificate, signature and algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * Verify request. Data holds e and signData but has no pin field. Nested types are inner classes.
 */
public class SocketRequestRSAVerifyData implements Serializable {

    public VerifyBaseData Data;
    public SignV SignV;

    public class VerifyBaseData {
        public String command;
        public String userId;
        public String companyId;
        public String e;
        public String signData;
        /**
         * keyLen is an int and reads 0 when unset.
         */
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String username;
        public String secretKey;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
