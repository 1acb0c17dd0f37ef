package quatetix.saas.mobileshield.sdk.business.listener;

public interface ResultListener {
	void onSuccess(int successCode, String jsonStr);
	void onFailure(int errorCode, String errorMsg);
}
