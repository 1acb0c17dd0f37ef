/*
 * Request envelope that pairs a command string with a data payload. The nested Data subclass
 * carries the login, certificate, algorithm and company fields that different commands fill. Data
 * is an inner, non-static class, so creating one needs an enclosing RequestInfo instance.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

public class RequestInfo {
    /**
     * 请求命令
     */
    public String command;
    /**
     * 数据体
     */
    public RequestBaseData data;

    /**
     * 提交请求的公用的参数类
     */
    public class Data extends RequestBaseData {

        /**
         * 登录ID
         */
        public String loginid;
        /**
         * 登录密码
         */
        public String passwd;
        /**
         * 签名证书
         */
        public String signCert;
        /**
         * 加密证书
         */
        public String encCert;
        public String encPrivate;
        /**
         * 算法类型 ：RSA or SM2
         */
        public String type;
        /**
         * 申请的证书长度 1024 2048
         */
        public int algLength;
        /**
         * 操作类型
         */
        public String operType;

        /**
         * Company details sent with the request, the same three values a registration takes.
         */
        public String comname;
        public String email;
        public String phone;
    }
}
