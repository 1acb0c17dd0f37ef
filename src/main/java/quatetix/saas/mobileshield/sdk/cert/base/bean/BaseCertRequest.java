/*
 * This is a one-field wrapper, so the request serializes as an object keyed Data around the
 * CertRequest.
 */
package quatetix.saas.mobileshield.sdk.cert.base.bean;

/**
 * Envelope of a certificate request: the server reads the request under "Data".
 */
public class BaseCertRequest {
    public CertRequest Data;
}
