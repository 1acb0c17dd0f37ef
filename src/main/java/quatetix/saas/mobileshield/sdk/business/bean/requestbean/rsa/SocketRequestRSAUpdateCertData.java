/*
 * Request body for updating an RSA certificate. UpdateCertBaseData holds the pin, the key
 * settings, the account and device fields, and dn. SignV holds the certificate, signature and
 * algorithm name. Unlike its siblings, the outer class does not implement Serializable.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

/**
 * RSA twin of SocketRequestSM2UpdateCertData, with Data typed UpdateCertBaseData. Nested types
 * are inner classes needing an outer instance.
 */
public class SocketRequestRSAUpdateCertData {

    public UpdateCertBaseData Data;
    public SignV SignV;

    public class UpdateCertBaseData {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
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
