/*
 * This callback delivers a SignInfoListDataBean on success, or an error code.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;

public interface ISignInfoListReturnListener {
    void onSuccess(SignInfoListDataBean bean);

    void onError(String errorCode);
}
