package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * The operation's own data, sent as certData. CertRequester only passes it on; a field left null
 * is not sent.
 */
public class BaseRequestData {
    /**
     * p10 ： PKCS#10 请求（DER，Base64 或十六进制）
     */
    public String p10;
    /**
     * dn ： 证书主题
     */
    public String dn;
}
