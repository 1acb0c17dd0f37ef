/*
 * This callback is for a request that returns the list of recorded certificates, or an error code.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;

public interface ICertListReturnListener {
    void onSuccess(CertBaseDataBean bean);

    void onError(String errorCode);
}
