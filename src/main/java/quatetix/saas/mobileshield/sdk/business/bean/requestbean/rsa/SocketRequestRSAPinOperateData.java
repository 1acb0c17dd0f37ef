/*
 * Request body for PIN operations. PinOperateData holds the current pin and newPin with the key,
 * account and device fields. SignV holds the certificate, signature and algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

/**
 * RSA twin of SocketRequestSM2PinOperateData: pin and newPin in one body, no username. Nested
 * types are inner classes.
 */
public class SocketRequestRSAPinOperateData implements Serializable {
    /**
     * The field is named Data, but its type is PinOperateData, unlike the plain Data classes of
     * the sibling requests.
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
        public String secretKey;
        public String clientType;
    }

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }

}
