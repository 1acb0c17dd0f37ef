/*
 * Response holder with no methods: result, command and msg strings plus a nested ResponseInfo
 * holding the string fields r, s2, p, cert, s3 and secondCipher.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2;

import java.io.Serializable;

public class SocketResponseSM2Data implements Serializable{
    public String result;
    public String command;
    public String msg;
    public ResponseInfo responseInfo;
    public class ResponseInfo {
        public String r;
        public String s2;
        public String p;
        public String cert;
        public String s3;
        public String secondCipher;
    }
}
