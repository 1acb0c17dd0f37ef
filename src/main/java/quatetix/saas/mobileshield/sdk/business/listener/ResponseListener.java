/*
 * This is an untyped server-reply callback: onSuccess receives an Object that the receiver casts
 * to the class it asked for, as CertRequestModelimpl does with JsonObject.
 */
package quatetix.saas.mobileshield.sdk.business.listener;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

/**
 * Answer of one server request: on success the reply parsed into the response class the request
 * named, on failure the reply's status part (or a local network error).
 */
public interface ResponseListener {
    void onSuccess(Object response);

    void onFailure(SocketResponseForm.SocketResponseData error);
}
