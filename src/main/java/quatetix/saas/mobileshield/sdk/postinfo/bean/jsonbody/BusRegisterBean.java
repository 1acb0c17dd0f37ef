/*
 * This is the administrator registration body: RequestBaseData's common fields plus the login
 * credentials and company contact details.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody;

/**
 * 注册管理员的参数，与 register 的字符串形式发送的字段相同
 */
public class BusRegisterBean extends RequestBaseData {
    public String loginid; // 登录ID
    public String passwd; // 登录密码
    public String comname; // 企业名称
    public String phone; // 企业电话
    public String email; // 企业邮箱
}
