package quatetix.saas.mobileshield.sdk.cert.base.define;

import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;

/**
 * 证书操作请求接口
 */
public interface ICertRequestModel {

    /**
     * 申请证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void generateCertWithP10(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 更新证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void updateCertWithP10(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 冻结证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void freezeCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     *      解冻证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void thawCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 作废证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 延期证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void delayCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 补发证书
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void reissueCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

    /**
     * 修改证书信息
     *
     * @param baseMSInfo      关键参数：包括 companyId、secretKey、username、pin 等
     * @param dataRealName    请求关键数据
     * @param listener        实现的监听器
     */
    void changeCertUserInfo(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener);

}
