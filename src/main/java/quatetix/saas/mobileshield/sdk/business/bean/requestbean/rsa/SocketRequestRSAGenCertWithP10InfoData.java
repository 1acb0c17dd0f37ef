/*
 * Request body that sends an RSA P10 string together with user details. Data holds the account,
 * key and device fields, p10 and certData. SignV holds the certificate, signature and algorithm
 * name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;

/**
 * RSA twin of SocketRequestSM2GenCertWithP10InfoData: a p10 string and a certData object, no pin.
 * Nested types are inner classes.
 */
public class SocketRequestRSAGenCertWithP10InfoData implements Serializable {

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
        public String p10;
        /**
         * certData accepts any UserInfoForP10Data subclass, and that subclass's own fields travel
         * with it.
         */
        public UserInfoForP10Data certData;
        public String clientType;

    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
