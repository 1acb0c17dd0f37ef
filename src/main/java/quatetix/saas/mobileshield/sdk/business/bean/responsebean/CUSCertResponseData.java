/*
 * Holder of four public strings. Nothing here fills them, so any of them may be null.
 */
package quatetix.saas.mobileshield.sdk.business.bean.responsebean;

import java.io.Serializable;

/**
 * What a key-and-certificate operation hands to BaseCertListener: the result code and message,
 * and on success the certificate and public key.
 */
public class CUSCertResponseData implements Serializable {
    public String errorCode;
    public String errorMsg;
    public String cert;
    public String publicKey;
}
