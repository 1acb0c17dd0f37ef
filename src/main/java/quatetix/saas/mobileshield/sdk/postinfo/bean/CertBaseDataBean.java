package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 获取证书信息的返回
 */
public class CertBaseDataBean extends BaseData {
}
