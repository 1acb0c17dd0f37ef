/*
 * These fields go into every request body; subclasses such as BusRegisterBean add their own.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

/**
 * 每个请求都带的参数
 */
public class RequestBaseData {
    public String appId; // 应用包名
    public String secretKey; // 密钥
    public String udid; // 设备标识
    public String companyId; // 企业号
}
