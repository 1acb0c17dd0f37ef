/*
 * This is the callback pair for key-and-certificate operations; success and error both receive a
 * CUSCertResponseData, so the handler reads the same bean either way.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.CUSCertResponseData;

/**
 * Answer of a key-and-certificate operation; both calls carry the error code and message, plus the
 * certificate and public key on success.
 */
public interface BaseCertListener {
    void onCertSuccess(CUSCertResponseData data);

    void onCertError(CUSCertResponseData data);
}
