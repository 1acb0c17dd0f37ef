/*
 * Request body for importing an RSA P10 request. Data carries the key, account and device fields
 * and the P10 string. SignV carries the certificate, signature and algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * RSA twin of SocketRequestSM2ImportP10Data; the field is P10 with a capital P.
 */
public class SocketRequestRSAImportP10Data implements Serializable {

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
         * P10 breaks the lower-case pattern of the other fields, so code that sets it must use the
         * capital P.
         */
        public String P10;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
