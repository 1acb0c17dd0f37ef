/*
 * Request body for an RSA signing call. SignBaseData carries the pin, the key settings, the
 * account and device fields, and e. SignV carries the certificate, signature and algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * Sign request. Data is typed SignBaseData and carries pin and e (the padded block) alongside the
 * account fields; unlike the SM2 form there is no q1. Nested types are inner classes.
 */
public class SocketRequestRSASignData implements Serializable {

    /**
     * The field is named Data but typed SignBaseData. Code that builds a request assigns outer.new
     * SignBaseData() to it.
     */
    public SignBaseData Data;
    public SignV SignV;

    public class SignBaseData {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String e;
        public String username;
        public String secretKey;
        public String clientType;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
