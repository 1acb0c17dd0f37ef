/*
 * This callback is for a request that returns one certificate record, or an error code.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public interface ICertInfoReturnListener {
    void onSuccess(CertInfoDataBean bean);

    void onError(String errorCode);
}
