/*
 * The eight ICertRequestModel certificate operations are forwarded to one CertRequester, built
 * once from the Context and reused by every call. Each method passes the caller's BaseMSInfo and
 * BaseRequestData straight through, asks for the reply as a raw JsonObject, and wraps the
 * ICertBaseListener with answer. The adapter turns a successful reply into the text of
 * Data.responseInfo and a failure into its result code and message. As a result, every operation
 * gives its listener the same success and failure shape, whatever the server returned.
 */
package quatetix.saas.mobileshield.sdk.cert.base.define;

import com.google.gson.JsonObject;

import android.content.Context;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.listener.ResponseListener;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.listener.ICertBaseListener;
import quatetix.saas.mobileshield.sdk.cert.base.request.CertRequester;

/**
 * Certificate operations. Each one is sent through CertRequester; the listener is called on the
 * caller's Looper with the reply's responseInfo, or with the reply's result code and message.
 */
public class CertRequestModelimpl implements ICertRequestModel {
    private final CertRequester certRequester;

    public CertRequestModelimpl(Context context) {
        this.certRequester = new CertRequester(context);
    }

    @Override
    public void generateCertWithP10(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        // With JsonObject.class the requester hands back the reply untyped, and answer then reads
        // the fields it needs from it.
        certRequester.generateCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void updateCertWithP10(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.updateCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void freezeCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.freezeCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void thawCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.thawCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.revokeCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void delayCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.delayCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void reissueCert(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        // reissueCert goes to CertRequester.reapplyCert, and changeCertUserInfo below goes to
        // updateCertUserInfo; the names differ between the two layers.
        certRequester.reapplyCert(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    @Override
    public void changeCertUserInfo(BaseMSInfo baseMSInfo, BaseRequestData dataRealName, ICertBaseListener listener) {
        certRequester.updateCertUserInfo(baseMSInfo, dataRealName, answer(listener), JsonObject.class);
    }

    // The reply arrives whole as a JsonObject; the listener gets its Data.responseInfo.
    private static ResponseListener answer(final ICertBaseListener listener) {
        return new ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                // String.valueOf of the JsonElement gives its JSON text, so a string responseInfo
                // arrives with quotes and an object as {...}. A missing responseInfo yields the
                // text null, and a reply without a Data object throws NullPointerException in this
                // callback.
                listener.onSuccess(String.valueOf(((JsonObject) response).getAsJsonObject("Data").get("responseInfo")));
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData error) {
                // Only the status part's result code and msg reach the listener.
                listener.onFailure(error.result, error.msg);
            }
        };
    }
}
