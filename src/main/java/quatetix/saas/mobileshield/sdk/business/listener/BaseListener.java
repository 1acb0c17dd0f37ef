/*
 * This is a string-only callback; success and failure are told apart by which method is called,
 * not by the text.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

/**
 * Answer of one asynchronous operation: the result string on success, the error code otherwise.
 */
public interface BaseListener {
    void onSuccess(String result);

    void onError(String errorCode);
}
