package quatetix.saas.mobileshield.sdk.cert.base.listener;

/**
 * Listener handed to the ICertRequestModel operations.
 */
public interface ICertBaseListener {
    /**
     * @param responseInfo the reply's responseInfo as JSON text, such as {"cert":"..."}
     */
    void onSuccess(String responseInfo);

    /**
     * @param errorCode the reply's result code, or the request thread's own network error code
     * @param errorMsg  the reply's message
     */
    void onFailure(String errorCode, String errorMsg);
}
