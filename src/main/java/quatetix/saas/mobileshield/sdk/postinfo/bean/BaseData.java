/*
 * These are the status fields that the postinfo reply beans inherit.
 */
package quatetix.saas.mobileshield.sdk.postinfo.bean;

/**
 * 所有返回结果公用的参数
 */
public class BaseData {
    public String errCode; // 错误码，0X01000000 为成功
    public String errMsg; // 错误信息
}
