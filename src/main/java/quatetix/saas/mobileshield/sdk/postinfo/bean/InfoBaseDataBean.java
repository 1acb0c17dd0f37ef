/*
 * Holds the customer profile returned after a successful call, nested under info: company name,
 * email, phone and public key.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 调用成功后公用的参数
 */
public class InfoBaseDataBean {

    public Info info;

    /**
     * 获取客户信息
     */
    public class Info {

        public String comname; // 企业名称
        public String email; // 企业邮箱
        public String phone; // 企业电话
        public String publicKey;// 企业的公钥信息
    }
}
