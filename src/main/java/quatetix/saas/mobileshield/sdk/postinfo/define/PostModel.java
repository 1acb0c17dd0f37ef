package quatetix.saas.mobileshield.sdk.postinfo.define;

import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.BusRegisterBean;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISignInfoListReturnListener;

/**
 * 对外接口：所有的对外的使用类都继承此接口，并使用此接口进行交互
 */
public interface PostModel {
    /**
     * C33证书操作类型
     */
    int OPERATE_TYPE_C33 = 0;
    /**
     * C31证书操作类型
     */
    int OPERATE_TYPE_C31_ENC_CERT = 2;
    int OPERATE_TYPE_C31_SIGN_CERT = 1;
    int OPERATE_TYPE_C31_ENC_PRIVATE = 3;
    /**
     * C32证书操作类型
     */
    int OPERATE_TYPE_C32_SIGN_CERT__ENC_CERT = 4;
    int OPERATE_TYPE_C32_SIGN_CERT__ENC_PRIVATE = 5;
    int OPERATE_TYPE_C32_ENC_CERT__ENC_PRIVATE = 6;
    /**
     * 算法类型
     */
    String ALGORITHM_TYPE_RSA = "RSA";
    String ALGORITHM_TYPE_SM2 = "SM2";
    /**
     * 证书长度
     */
    int RSA_1024 = 1024;
    int RSA_2048 = 2048;

    /**
     * 注册管理员
     *
     * @param busName  企业名称
     * @param email    邮箱
     * @param phoneNumber 手机号码
     * @param password 密码
     * @param algorithmType 参考ALGORITHM_TYPE_...
     * @param listener 注册完成的监听
     */
    void register(String busName, String email, String phoneNumber,
                  String password, String algorithmType, ILoginReturnListener listener);

    void register(BusRegisterBean bean, ILoginReturnListener listener);

    /**
     * 登录
     *
     * @param loginId  登录ID
     * @param password 密码
     */
    void login(String loginId, String password, ILoginReturnListener listener);

    /**
     * 是否可以开通客户的操作
     *
     * @param password 密码
     */
    void canRegisterUser(String password, ILoginReturnListener listener);

    /**
     * 获取证书
     *
     * @param password      密码
     * @param operateType   参考OPERATE_TYPE_...
     * @param algorithmType 参考ALGORITHM_TYPE_...
     * @param listener      获取完成的监听
     */
    void getCert(String password, int operateType, String algorithmType,
                 ICertInfoReturnListener listener);

    void recordCert(String password, int operateType, String algorithmType,
                    int algorithmLen, String cert, String kmcCert, String kmcPrivate,
                    ILoginReturnListener listener);

    void getCertInfo(String password, int operateType, String algorithmType,
                     ICertListReturnListener listener);

    void getSignInfoList(String password, ISignInfoListReturnListener listener);

    void deleteKey(String password, int operType, String algorithmType,
                   ILoginReturnListener listener);
}
