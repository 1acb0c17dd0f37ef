/*
 * Declares the operations the SDK exposes to callers: registration, login, a permission check, and
 * certificate fetch, record and query. It also covers the signature list and key deletion. Each
 * operation reports its outcome asynchronously through a listener instead of a return value. The
 * constants list the values accepted for the operType, algorithmType and keyLen arguments.
 */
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
    /**
     * C31 codes cover one item each: 1 is the sign certificate, 2 the encryption certificate and 3
     * the encryption private key.
     */
    int OPERATE_TYPE_C31_SIGN_CERT = 1;
    int OPERATE_TYPE_C31_ENC_PRIVATE = 3;
    /**
     * C32证书操作类型
     */
    int OPERATE_TYPE_C32_SIGN_CERT__ENC_CERT = 4;
    /**
     * C32 codes name a pair of items: 4 is sign plus encryption certificate, 5 is sign certificate
     * plus encryption private key, and 6 is encryption certificate plus encryption private key.
     */
    int OPERATE_TYPE_C32_SIGN_CERT__ENC_PRIVATE = 5;
    int OPERATE_TYPE_C32_ENC_CERT__ENC_PRIVATE = 6;
    /**
     * 算法类型
     */
    String ALGORITHM_TYPE_RSA = "RSA";
    /**
     * String values for the algorithmType arguments below.
     */
    String ALGORITHM_TYPE_SM2 = "SM2";
    /**
     * 证书长度
     */
    int RSA_1024 = 1024;
    /**
     * Key lengths for keyLen when the algorithm is RSA.
     */
    int RSA_2048 = 2048;

    /**
     * 注册管理员
     *
     * @param uid      登录ID
     * @param passwd   密码
     * @param comname  企业名称
     * @param phone    手机号码
     * @param email    邮箱
     * @param listener 注册完成的监听
     */
    void register(String uid, String passwd, String comname,
                  String phone, String email, ILoginReturnListener listener);

    /**
     * Registration overload that takes its input as one BusRegisterBean instead of separate
     * strings.
     */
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
     * @param uid 登录ID
     */
    void canRegisterUser(String uid, ILoginReturnListener listener);

    /**
     * 获取证书
     *
     * @param uid           登录ID
     * @param keyLen        证书长度
     * @param algorithmType 参考ALGORITHM_TYPE_...
     * @param listener      获取完成的监听
     */
    void getCert(String uid, int keyLen, String algorithmType,
                 ICertInfoReturnListener listener);

    /**
     * operType takes an OPERATE_TYPE_ code, whose name lists which of encCert, signCert and
     * encPrivate it concerns.
     */
    void recordCert(String uid, int keyLen, String algorithmType,
                    int operType, String encCert, String signCert, String encPrivate,
                    ILoginReturnListener listener);

    /**
     * Queries certificate information for the user, key length and algorithm; the result comes
     * back through ICertListReturnListener.
     */
    void getCertInfo(String uid, int keyLen, String algorithmType,
                     ICertListReturnListener listener);

    /**
     * Fetches the user's signature records and delivers them through ISignInfoListReturnListener.
     */
    void getSignInfoList(String uid, ISignInfoListReturnListener listener);

    /**
     * Deletes the key identified by user, key length and algorithm; completion is reported through
     * an ILoginReturnListener.
     */
    void deleteKey(String uid, int keyLen, String algorithmType,
                   ILoginReturnListener listener);
}
