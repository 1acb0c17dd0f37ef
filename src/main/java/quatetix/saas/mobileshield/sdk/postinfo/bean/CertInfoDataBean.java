/*
 * This is one recorded certificate entry; it extends BaseData, so each entry also carries its own
 * error code and message.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 获取证书的返回
 */
public class CertInfoDataBean extends BaseData {
    public String type; // 算法类型：RSA1024、RSA2048 或 SM2
    public String operType; // 操作类型，参考 PostModel.OPERATE_TYPE_...
    public String signCert; // 签名证书
    public String encCert; // 加密证书
    public String encPrivate; // 加密私钥
    public String time; // 记录时间
}
