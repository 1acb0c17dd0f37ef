package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 注册、登录等只返回结果码的调用的返回
 */
public class LoginReturnDataBean extends BaseData {
}
