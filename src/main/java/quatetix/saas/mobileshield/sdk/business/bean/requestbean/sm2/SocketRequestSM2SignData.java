/*
 * Methodless data holder whose Data carries pin, q1, e and clientType along with the id, key and
 * app fields; SignV carries cert, signature and signAlgorithm.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2;

import java.io.Serializable;

public class SocketRequestSM2SignData implements Serializable {

    /**
     * Named Data although typed SignBaseData, keeping the field name the same as in the sibling
     * request holders.
     */
    public SignBaseData Data;
    public SignV SignV;

    public class SignBaseData {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        public String q1;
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
