/*
 * Holds the status fields and a ResponseInfo under Data. Both nested classes are inner classes, so
 * each needs a SocketResponseRSAForm instance. ResponseInfo is reached through Data.responseInfo
 * rather than directly from the form.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean.rsa;

import java.io.Serializable;

/**
 * Reply to an RSA request: the status fields plus responseInfo. Nested types are inner classes.
 */
public class SocketResponseRSAForm implements Serializable {
    public Data Data;

    public class Data {
        public String result;
        public String command;
        public String msg;
        public ResponseInfo responseInfo;
    }

    public class ResponseInfo {
        public String cert;
        public String p;
        public String d1;
        public String signData;
        public String decData;
    }
}
