/*
 * This callback is for calls that return only a status: no data on success, the code on failure.
 */
package quatetix.saas.mobileshield.sdk.postinfo.listener;

public interface ILoginReturnListener {
    void onSuccess();

    void onError(String errorCode);
}
