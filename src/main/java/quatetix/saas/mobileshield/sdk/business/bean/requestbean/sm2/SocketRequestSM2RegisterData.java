/*
 * Methodless data holder with only a Data part; it is the one request holder in this package
 * without a SignV field, and its Data declares the same fields as CUSSocketRequestSM2CertData.Data
 * but does not extend CertBusData.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2;

import java.io.Serializable;

public class SocketRequestSM2RegisterData implements Serializable {

    public Data Data;

    public class Data {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        public int keyLen;
        public String keyType;
        public String appId;
        public String udid;
        public String username;
        public String dn;
        public String secretKey;
        public String phoneBrand;
        public String p1;
    }
}
