/*
 * This is the batch-signature callback: a HashMap of signatures keyed by String, or the single
 * failing item's position and error code.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import java.util.HashMap;

/**
 * Answer of a batch signature: every signature on success, or the index of the failed item and
 * its error code.
 */
public interface BatchSignListener {
    void onSuccess(HashMap<String, String> results);

    void onError(int index, String errorCode);
}
