/*
 * This is one signing record: the key type, the signed data and when it was signed, with no status
 * fields.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 签名信息列表中的一条
 */
public class SignInfoBaseDataBean {
    public String keyType; // 密钥类型：RSA1024、RSA2048 或 SM2
    public String data; // 签名的数据（RSA 为填充后的 Base64，SM2 为摘要的十六进制）
    public String signTime; // 签名时间
}
