/*
 * Plain data holder for one certificate-operation request; CertRequester fills all thirteen
 * fields, and Gson serializes it with these field names as the JSON keys.
 */
package quatetix.saas.mobileshield.sdk.cert.base.bean;

public class CertRequest {
    public String secretKey;
    public String userId;
    public String companyId;
    public String appId;
    public String username;
    public String pin;
    public String keyType;
    public int keyLen;
    public String command;
    public String udid;
    public BaseRequestData certData;
    public String certCommand;
    public String phoneBrand;
}
