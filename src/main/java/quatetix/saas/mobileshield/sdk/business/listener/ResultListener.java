/*
 * Callback pair that reports, per index, either a result string or an error code.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

public interface ResultListener {
	void onSuccess(int index, String result);
	void onFailure(int index, String errorCode);
}
