/*
 * Methodless data holder whose Data carries both pin and newPin beside the id, key, app and
 * clientType fields; SignV carries cert, signature and signAlgorithm.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2;

import java.io.Serializable;

public class SocketRequestSM2PinOperateData implements Serializable {
    /**
     * The field is still named Data although its class is PinOperateData, so its name lines up
     * with the other request holders.
     */
    public PinOperateData Data;
    public SignV SignV;

    public class PinOperateData {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        public String newPin;
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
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
