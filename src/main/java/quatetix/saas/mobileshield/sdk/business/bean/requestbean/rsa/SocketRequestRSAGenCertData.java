/*
 * Request body for generating an RSA certificate. Data carries the pin, key length and type,
 * account and device fields, and dn. SignV carries the certificate, signature and algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * RSA twin of SocketRequestSM2GenCertData. Nested types are inner classes.
 */
public class SocketRequestRSAGenCertData implements Serializable {

    public Data Data;
    public SignV SignV;

    public class Data {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        /**
         * keyLen is an int and reads 0 when never set.
         */
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String username;
        public String secretKey;
        public String dn;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }

}
