/*
 * This callback delivers an InfoBaseDataBean on success, or an error code.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;

public interface IInfoListener {
    void onSuccess(InfoBaseDataBean bean);

    void onError(String errorCode);
}
