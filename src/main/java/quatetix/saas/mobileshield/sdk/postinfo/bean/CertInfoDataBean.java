package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 获取证书的返回
 */
public class CertInfoDataBean extends BaseData {
}
