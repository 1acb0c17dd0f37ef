package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * 封装 MobileShield 依赖数据
 */
public class BaseMSInfo {
    /**
     * companyId ： 企业号
     */
    public String companyId;
    /**
     * secretKey ： 密钥
     */
    public String secretKey;
    /**
     * keyType ： 密钥算法 RSA/SM2
     */
    public String keyType;
    /**
     * algLength ： 密钥长度
     */
    public int algLength;
    /**
     * username ： 用户名
     */
    public String username;
    /**
     * pin ： PIN 码
     */
    public String pin;
}
