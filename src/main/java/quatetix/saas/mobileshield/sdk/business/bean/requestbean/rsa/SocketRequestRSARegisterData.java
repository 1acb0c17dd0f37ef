/*
 * Request body for RSA registration: a single Data object with the pin, key length and type,
 * account and device fields, dn and phoneBrand.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * RSA register request: Data alone, no SignV block and no p1 (the server makes the whole key).
 * Data needs an enclosing instance.
 */
public class SocketRequestRSARegisterData implements Serializable {

    public Data Data;

    public class Data {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        /**
         * keyLen is a primitive int, so it reads 0 until set.
         */
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String username;
        public String dn;
        public String secretKey;
        public String phoneBrand;
    }
}
