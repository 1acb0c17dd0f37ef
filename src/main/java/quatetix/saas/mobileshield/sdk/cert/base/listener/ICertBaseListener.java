package quatetix.saas.mobileshield.sdk.cert.base.listener;

/**
 * Listener handed to the ICertRequestModel operations.
 */
public interface ICertBaseListener {
}
