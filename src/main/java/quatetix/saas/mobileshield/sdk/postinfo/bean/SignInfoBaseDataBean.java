package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 签名信息列表中的一条
 */
public class SignInfoBaseDataBean {
}
