/*
 * Request body for an RSA key-and-certificate call. Data holds the command, account, key and
 * device fields plus the inherited business fields. SignV holds a certificate, a signature and an
 * algorithm name.
 */
package quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa;

import java.io.Serializable;

import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;

/**
 * Payload plus SignV block, the RSA twin of CUSSocketRequestSM2CertData without p1. Data inherits
 * every field of CertBusData; both nested classes are inner, so build them as outer.new Data().
 */
public class CUSSocketRequestRSACertData implements Serializable {
    public Data Data;
    public SignV SignV;

    public class Data extends CertBusData {
        public String command;
        public String userId;
        public String companyId;
        public String pin;
        /**
         * keyLen is a primitive int, so an unset value reads 0 rather than absent.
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

    public class SignV {
        public String cert;
        public String signature;
        public String signAlgorithm;
    }
}
