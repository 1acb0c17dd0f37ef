/*
 * Builds JSON command requests for a remote key and certificate service and sends each one on its
 * own background thread, with the outcome reported later through a ResponseListener. Every public
 * method fills a request bean's Data part with a command name, the caller's company, app, secret
 * and user identifiers, the device udid and a key type, and most of them also attach a SignV part
 * whose three fields are empty strings. Each builder then hands the bean to send, which serializes
 * it and starts a SocketRequestThread that carries a ResponseHandler. The listener is given only
 * to that handler, which turns message codes 100000 and 100001 into onFailure and onSuccess. RSA
 * builders derive keyType from a caller-supplied keyLen, while SM2 builders fix keyLen at 256 and
 * keyType at "SM2".
 */
package quatetix.saas.mobileshield.sdk.business.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.CUSSocketRequestRSACertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSADecryptData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAGenCertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAGenCertWithP10InfoData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAImportP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAPinOperateData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSARegisterData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSASignData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAUpdateCertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.rsa.SocketRequestRSAVerifyData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.CUSSocketRequestSM2CertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2DecryptData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2GenCertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2GenCertWithP10InfoData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2ImportP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2PinOperateData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2RegisterData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2SignData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2UpdateCertData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.sm2.SocketRequestSM2VerifyData;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.rsa.SocketResponseRSAForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.business.listener.ResponseListener;
import quatetix.saas.mobileshield.sdk.business.utils.SdkCacheUtils;
import quatetix.saas.mobileshield.sdk.business.utils.SocketRequestThread;

/**
 * Holds no state apart from the Context, so builders can be called repeatedly and in any order.
 * Nothing here sequences commands or checks that an earlier one succeeded, so any ordering the
 * server needs is the caller's job. Parameter order differs between builders: keyLen comes first
 * in rsaCheckPin but after secretKey in rsaUpdateCert. Adjacent String parameters such as userId,
 * pin and udid can be swapped without a compile error.
 */
public class SocketRequester {

    /**
     * Passed to every SocketRequestThread and, only weakly, to every ResponseHandler. The
     * requester itself keeps a strong reference for as long as it lives.
     */
    private final Context context;

    public SocketRequester(Context context) {
        this.context = context;
    }

    /**
     * Turns requestData into a string with the object built by GsonBuilder, then starts a fresh
     * SocketRequestThread for it. Each call gets its own thread and its own handler. Concurrent
     * calls are not queued, cannot be cancelled here, and their callbacks may arrive in any order.
     * clazz must match the family of the request: RSA requests pass SocketResponseRSAForm and SM2
     * requests pass SocketResponseSM2Form.
     */
    private void send(Object requestData, ResponseListener listener, Class<?> clazz) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Serialization happens here, on the calling thread and before any thread starts. Changes
        // made to requestData after send returns therefore never reach the request. Under Gson's
        // default settings, null fields are left out of the JSON, so a null argument makes its key
        // absent rather than sent as null. The empty SignV strings are still written.
        String requestStr = gson.toJson(requestData);
        // ResponseHandler's constructor calls Handler's no-argument constructor, which binds to
        // the current thread's Looper. send must therefore run on a thread that has a Looper, such
        // as the main thread. Otherwise the constructor throws before the request thread is
        // created and the listener is never called.
        SocketRequestThread requestThread = new SocketRequestThread(context)
                .setRequestData(requestStr)
                .setResponseClass(clazz)
                .setHandler(new ResponseHandler(context, listener));
        // start returns at once, so send and every public builder return before the server
        // answers. The only result is what later arrives through the handler.
        requestThread.start();
    }

    /**
     * Static nested class, so it holds no reference to the SocketRequester instance. It keeps only
     * a weak Context and the listener, and each send creates its own instance.
     */
    private static class ResponseHandler extends Handler {

        /**
         * Weak, so a request still in flight does not keep an Activity or other Context from being
         * collected.
         */
        private final WeakReference<Context> contextRef;
        /**
         * Held strongly for the handler's lifetime, unlike the Context. Anything the listener
         * captures stays reachable while the handler does.
         */
        private final ResponseListener listener;

        ResponseHandler(Context context, ResponseListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the Context has been collected, the handler returns without calling either
            // callback. A caller waiting on the listener then hears neither success nor failure
            // for that request.
            Context context = this.contextRef.get();
            if (context == null) {
                return;
            }
            // 100000: request failed, 100001: response received
            switch (msg.what) {
                // The failure payload is cast to SocketResponseForm.SocketResponseData. A message
                // with this code carrying any other type of obj would raise ClassCastException on
                // the handler's thread instead of reaching onFailure.
                case 100000:
                    listener.onFailure((SocketResponseForm.SocketResponseData) msg.obj);
                    break;
                case 100001:
                    // The success payload is passed on uncast. The listener has to know which form
                    // it holds for the response class given to send: RSA forms for rsa builders
                    // and SM2 forms for sm2 builders.
                    listener.onSuccess(msg.obj);
                    break;
                // Any other what value is ignored and the listener is not called.
                default:
                    break;
            }
        }
    }

    /**
     * Sends command checkPin with the PIN for an RSA key. keyType is "RSA" joined with keyLen, so
     * keyLen 2048 gives "RSA2048". keyLen is not range-checked here: 0 gives "RSA0" and -1 gives
     * "RSA-1". Like the other PIN-operation and decrypt builders, it sets clientType but no
     * username.
     */
    public void rsaCheckPin(int keyLen, String companyId, String appId, String secretKey, String userId, String pin, String udid, ResponseListener listener) {
        SocketRequestRSAPinOperateData rsaRequestData = new SocketRequestRSAPinOperateData();
        SocketRequestRSAPinOperateData.PinOperateData data = rsaRequestData.new PinOperateData();
        SocketRequestRSAPinOperateData.SignV signValue = rsaRequestData.new SignV();
        // The three SignV fields are empty strings, not null, so they still appear in the
        // serialized request. The same holds in every builder below that attaches a SignV.
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        data.command = "checkPin";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.pin = pin;
        data.udid = udid;
        data.clientType = "Android";
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        rsaRequestData.Data = data;
        rsaRequestData.SignV = signValue;
        send(rsaRequestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * Sends command DataDec with the RSA input in encData and the PIN. The decrypted result comes
     * back only through the listener's onSuccess payload.
     */
    public void rsaDecrypt(int keyLen, String companyId, String appId, String secretKey, String userId, String pin,
                           String encData, String udid, ResponseListener listener) {
        SocketRequestRSADecryptData rsaRequestData = new SocketRequestRSADecryptData();
        SocketRequestRSADecryptData.SignV signValue = rsaRequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSADecryptData.Data data = rsaRequestData.new Data();
        data.command = "DataDec";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.encData = encData;
        data.pin = pin;
        data.clientType = "Android";
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        rsaRequestData.Data = data;
        rsaRequestData.SignV = signValue;
        send(rsaRequestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * Same shape as rsaCheckPin, but there is no key-length parameter. keyLen is always 256 and
     * keyType always "SM2", and the bean comes from the sm2 package.
     */
    public void sm2CheckPin(String companyId, String appId, String secretKey, String userId, String pin, String udid,
                            ResponseListener listener) {
        SocketRequestSM2PinOperateData sm2RequestData = new SocketRequestSM2PinOperateData();
        SocketRequestSM2PinOperateData.PinOperateData data = sm2RequestData.new PinOperateData();
        SocketRequestSM2PinOperateData.SignV signValue = sm2RequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        data.command = "checkPin";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.pin = pin;
        data.udid = udid;
        data.clientType = "Android";
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        sm2RequestData.Data = data;
        sm2RequestData.SignV = signValue;
        send(sm2RequestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * SM2 DataDec carries its input in firstCipher, whereas rsaDecrypt uses encData. All other
     * fields match the RSA version.
     */
    public void sm2Decrypt(String companyId, String appId, String secretKey, String userId, String pin,
                           String firstCipher, String udid, ResponseListener listener) {
        SocketRequestSM2DecryptData sm2RequestData = new SocketRequestSM2DecryptData();
        SocketRequestSM2DecryptData.SignV signValue = sm2RequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2DecryptData.Data data = sm2RequestData.new Data();
        data.command = "DataDec";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.firstCipher = firstCipher;
        data.pin = pin;
        data.clientType = "Android";
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        sm2RequestData.Data = data;
        sm2RequestData.SignV = signValue;
        send(sm2RequestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * GenCert with a PIN for an SM2 key. Unlike the PIN-check and decrypt builders, no clientType
     * is set, and username is filled in.
     */
    public void sm2GenCertWithPin(String companyId, String appId, String secretKey, String userId, String pin, String udid,
                                  ResponseListener listener) {
        SocketRequestSM2GenCertData sm2RequestData = new SocketRequestSM2GenCertData();
        SocketRequestSM2GenCertData.SignV signValue = sm2RequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2GenCertData.Data data = sm2RequestData.new Data();
        data.command = "GenCert";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        // username repeats userId here and in every later builder. Only the checkPin, changePin
        // and DataDec builders leave username unset.
        data.username = userId;
        data.pin = pin;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        sm2RequestData.Data = data;
        sm2RequestData.SignV = signValue;
        send(sm2RequestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * RSA counterpart of sm2GenCertWithPin. keyType is derived from keyLen, and the response class
     * is SocketResponseRSAForm.
     */
    public void rsaGenCertWithPin(int keyLen, String companyId, String appId, String secretKey, String userId, String pin, String udid,
                                  ResponseListener listener) {
        SocketRequestRSAGenCertData requestData = new SocketRequestRSAGenCertData();
        SocketRequestRSAGenCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAGenCertData.Data data = requestData.new Data();
        data.command = "GenCert";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.pin = pin;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * CertUpdate sends a new subject in dn and no PIN. rsaUpdateCertSWCA builds the same bean with
     * the PIN added and command UpdateCertSWCA.
     */
    public void rsaUpdateCert(String companyId, String appId, String secretKey, int keyLen, String userId, String udid, String dn,
                       ResponseListener listener) {
        SocketRequestRSAUpdateCertData requestData = new SocketRequestRSAUpdateCertData();
        SocketRequestRSAUpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAUpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "CertUpdate";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = dn;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 form of CertUpdate. It sends the caller's dn with no PIN and no clientType, with keyLen
     * fixed at 256.
     */
    public void sm2UpdateCert(String companyId, String appId, String secretKey, String userId, String udid, String dn,
                       ResponseListener listener) {
        SocketRequestSM2UpdateCertData requestData = new SocketRequestSM2UpdateCertData();
        SocketRequestSM2UpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2UpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "CertUpdate";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = dn;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }


    /**
     * The padded block travels in field e. In sm2Verify and sm2Sign, the same field e
     * carries a digest instead.
     */
    public void rsaVerify(String companyId, String appId, String secretKey, int keyLen, String userId, String paddedData,
                          String signData, String udid, ResponseListener listener) {
        // Verify sends neither a PIN nor clientType. signData and the padded block are forwarded
        // exactly as given, and the verdict arrives through the listener.
        SocketRequestRSAVerifyData rsaRequestData = new SocketRequestRSAVerifyData();
        SocketRequestRSAVerifyData.SignV signValue = rsaRequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAVerifyData.VerifyBaseData data = rsaRequestData.new VerifyBaseData();
        data.command = "Verify";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.signData = signData;
        data.e = paddedData;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        rsaRequestData.Data = data;
        rsaRequestData.SignV = signValue;
        send(rsaRequestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * CertRevoke reuses the update-cert bean but never assigns dn or pin. rsaRevokeCertSWCA is the
     * variant that includes the PIN.
     */
    public void rsaRevokeCert(String companyId, String appId, String secretKey, int keyLen, String userId, String udid, ResponseListener listener) {
        SocketRequestRSAUpdateCertData requestData = new SocketRequestRSAUpdateCertData();
        SocketRequestRSAUpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAUpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "CertRevoke";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 CertRevoke, again without dn or PIN. sm2RevokeCertSWCA is the PIN-bearing variant.
     */
    public void sm2RevokeCert(String companyId, String appId, String secretKey, String userId, String udid, ResponseListener listener) {
        SocketRequestSM2UpdateCertData requestData = new SocketRequestSM2UpdateCertData();
        SocketRequestSM2UpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2UpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "CertRevoke";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * Command "Sign", with the PIN and with the padded block in e. clientType is set to
     * "Android".
     */
    public void rsaSign(String companyId, String appId, String secretKey, int keyLen, String userId, String paddedData,
                        String pin, String udid, ResponseListener listener) {
        SocketRequestRSASignData requestData = new SocketRequestRSASignData();
        SocketRequestRSASignData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSASignData.SignBaseData signBaseData = requestData.new SignBaseData();
        signBaseData.command = "Sign";
        signBaseData.appId = appId;
        signBaseData.keyLen = keyLen;
        signBaseData.keyType = "RSA" + keyLen;
        signBaseData.pin = pin;
        signBaseData.clientType = "Android";
        signBaseData.username = userId;
        // The block is forwarded unchanged. No padding, hashing or encoding is applied anywhere in
        // this class, so e must already be in the form the server expects.
        signBaseData.e = paddedData;
        signBaseData.udid = udid;
        signBaseData.secretKey = secretKey;
        signBaseData.userId = userId;
        signBaseData.companyId = companyId;
        requestData.Data = signBaseData;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 Sign sends the digest in e together with q1 and the PIN. Both values are forwarded as
     * given, and keyLen is fixed at 256 rather than taken from the caller.
     */
    public void sm2Sign(String companyId, String appId, String secretKey, String userId, String digest, String pin,
                        String q1, String udid, ResponseListener listener) {
        SocketRequestSM2SignData requestData = new SocketRequestSM2SignData();
        SocketRequestSM2SignData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2SignData.SignBaseData signBaseData = requestData.new SignBaseData();
        signBaseData.command = "Sign";
        signBaseData.appId = appId;
        signBaseData.keyLen = 256;
        signBaseData.keyType = "SM2";
        signBaseData.pin = pin;
        signBaseData.clientType = "Android";
        signBaseData.username = userId;
        signBaseData.udid = udid;
        signBaseData.e = digest;
        signBaseData.q1 = q1;
        signBaseData.secretKey = secretKey;
        signBaseData.userId = userId;
        signBaseData.companyId = companyId;
        requestData.Data = signBaseData;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * GenCert_UserInfo carries a caller-supplied subject in dn. rsaGenCertWithPin sends no dn at
     * all, and rsaGenCert sends a fixed literal.
     */
    public void rsaGenCertUserInfo(String companyId, String appId, String secretKey, int keyLen, String userId, String pin,
                                   String udid, String subjectInfo, ResponseListener listener) {
        SocketRequestRSAGenCertData requestData = new SocketRequestRSAGenCertData();
        SocketRequestRSAGenCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAGenCertData.Data data = requestData.new Data();
        data.command = "GenCert_UserInfo";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.pin = pin;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = subjectInfo;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 GenCert_UserInfo with the caller's subject in dn and the PIN. No clientType is set.
     */
    public void sm2GenCertUserInfo(String companyId, String appId, String secretKey, String userId, String pin,
                                   String udid, String subjectInfo, ResponseListener listener) {
        SocketRequestSM2GenCertData requestData = new SocketRequestSM2GenCertData();
        SocketRequestSM2GenCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2GenCertData.Data data = requestData.new Data();
        data.command = "GenCert_UserInfo";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = subjectInfo;
        data.pin = pin;
        // SignV is assigned before Data here, the reverse of the other builders. The order has no
        // effect, because nothing is read from the bean until send serializes it.
        requestData.SignV = signValue;
        requestData.Data = data;
        send(requestData, listener, SocketResponseSM2Form.class);
    }


    /**
     * GenCert_fjjh sends a P10 request built by the caller in p10, plus userInfo in certData.
     * userInfo is serialized by Gson as a nested object, so any of its fields left null are
     * dropped.
     */
    public void rsaGenCertWithP10(int keyLen, String companyId, String appId, String secretKey, String userId, String p10,
                           UserInfoForP10Data userInfo, String udid, ResponseListener listener) {
        SocketRequestRSAGenCertWithP10InfoData requestData = new SocketRequestRSAGenCertWithP10InfoData();
        SocketRequestRSAGenCertWithP10InfoData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAGenCertWithP10InfoData.Data data = requestData.new Data();
        data.command = "GenCert_fjjh";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.p10 = p10;
        data.username = userId;
        data.clientType = "Android";
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.certData = userInfo;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 version of rsaGenCertWithP10, with the same command, p10 and certData fields. clientType
     * is also set and keyLen is fixed at 256.
     */
    public void sm2GenCertWithP10(String companyId, String appId, String secretKey, String userId, String p10,
                           UserInfoForP10Data userInfo, String udid, ResponseListener listener) {
        SocketRequestSM2GenCertWithP10InfoData requestData = new SocketRequestSM2GenCertWithP10InfoData();
        SocketRequestSM2GenCertWithP10InfoData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2GenCertWithP10InfoData.Data data = requestData.new Data();
        data.command = "GenCert_fjjh";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.p10 = p10;
        data.username = userId;
        data.clientType = "Android";
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.certData = userInfo;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * changePin sends both the current pin and newPin in one request. Apart from newPin and the
     * command name, the request matches rsaCheckPin.
     */
    public void rsaChangePin(int keyLen, String companyId, String appId, String secretKey, String userId, String pin, String newPin, String udid,
                             ResponseListener listener) {
        SocketRequestRSAPinOperateData rsaRequestData = new SocketRequestRSAPinOperateData();
        SocketRequestRSAPinOperateData.PinOperateData data = rsaRequestData.new PinOperateData();
        SocketRequestRSAPinOperateData.SignV signValue = rsaRequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        data.command = "changePin";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.pin = pin;
        data.newPin = newPin;
        data.udid = udid;
        data.clientType = "Android";
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        rsaRequestData.Data = data;
        rsaRequestData.SignV = signValue;
        send(rsaRequestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 changePin, identical to sm2CheckPin except for the command and the added newPin field.
     */
    public void sm2ChangePin(String companyId, String appId, String secretKey, String userId, String pin, String newPin, String udid,
                             ResponseListener listener) {
        SocketRequestSM2PinOperateData sm2RequestData = new SocketRequestSM2PinOperateData();
        SocketRequestSM2PinOperateData.PinOperateData data = sm2RequestData.new PinOperateData();
        SocketRequestSM2PinOperateData.SignV signValue = sm2RequestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        data.command = "changePin";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.pin = pin;
        data.newPin = newPin;
        data.udid = udid;
        data.clientType = "Android";
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        sm2RequestData.Data = data;
        sm2RequestData.SignV = signValue;
        send(sm2RequestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * ImportP10 puts the request into a field named P10 in capitals, while the GenCert_fjjh
     * builders use p10 on their own beans.
     */
    public void rsaImportP10(int keyLen, String companyId, String appId, String secretKey, String userId,
                             String p10, String udid, ResponseListener listener) {
        SocketRequestRSAImportP10Data requestData = new SocketRequestRSAImportP10Data();
        SocketRequestRSAImportP10Data.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAImportP10Data.Data data = requestData.new Data();
        data.command = "ImportP10";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.P10 = p10;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 ImportP10, with the same capitalised P10 field and no PIN.
     */
    public void sm2ImportP10(String companyId, String appId, String secretKey, String userId,
                             String p10, String udid, ResponseListener listener) {
        SocketRequestSM2ImportP10Data requestData = new SocketRequestSM2ImportP10Data();
        SocketRequestSM2ImportP10Data.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2ImportP10Data.Data data = requestData.new Data();
        data.command = "ImportP10";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.P10 = p10;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * SM2 Verify carries the digest in e alongside signData. It sends no PIN and no clientType,
     * like rsaVerify.
     */
    public void sm2Verify(String companyId, String appId, String secretKey, String userId, String digest,
                          String signData, String udid, ResponseListener listener) {
        SocketRequestSM2VerifyData requestData = new SocketRequestSM2VerifyData();
        SocketRequestSM2VerifyData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2VerifyData.VerifyBaseData verifyBaseData = requestData.new VerifyBaseData();
        verifyBaseData.command = "Verify";
        verifyBaseData.appId = appId;
        verifyBaseData.keyLen = 256;
        verifyBaseData.keyType = "SM2";
        verifyBaseData.e = digest;
        verifyBaseData.signData = signData;
        verifyBaseData.username = userId;
        verifyBaseData.udid = udid;
        verifyBaseData.secretKey = secretKey;
        verifyBaseData.userId = userId;
        verifyBaseData.companyId = companyId;
        requestData.Data = verifyBaseData;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * Register attaches no SignV, unlike most builders. It fills phoneBrand from
     * SdkCacheUtils.getDeviceModel() at call time and sends the caller's subject as dn.
     */
    public void rsaRegister(String companyId, String appId, String secretKey, int keyLen, String subjectInfo, String userId, String pin, String udid, ResponseListener listener) {
        SocketRequestRSARegisterData requestData = new SocketRequestRSARegisterData();
        SocketRequestRSARegisterData.Data data = requestData.new Data();
        data.command = "Register";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();
        data.dn = subjectInfo;
        requestData.Data = data;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 Register additionally sends p1, which has no counterpart in rsaRegister.
     */
    public void sm2Register(String companyId, String appId, String secretKey, String subjectInfo, String userId, String pin, String p1, String udid, ResponseListener listener) {
        SocketRequestSM2RegisterData requestData = new SocketRequestSM2RegisterData();
        SocketRequestSM2RegisterData.Data data = requestData.new Data();
        data.command = "Register";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.p1 = p1;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();
        data.dn = subjectInfo;
        requestData.Data = data;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * RegistCert attaches no SignV and copies five fields from certBusData. If certBusData is
     * null, the first getter throws NullPointerException inside this method, before send. No
     * thread starts and the listener is never called.
     */
    public void rsaRegistCert(String companyId, String appId, String secretKey, int keyLen, String userId, String pin,
                              String udid, CertBusData certBusData, ResponseListener listener) {
        CUSSocketRequestRSACertData requestData = new CUSSocketRequestRSACertData();
        CUSSocketRequestRSACertData.Data data = requestData.new Data();
        data.command = "RegistCert";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();
        // dn is this fixed literal rather than a parameter, so every RegistCert request carries
        // the same subject whatever the caller holds.
        data.dn = "C=CN,L=test,OU=test,CN=test";

        data.operType = certBusData.getOperType();
        data.opName = certBusData.getOpName();
        data.opSeqNo = certBusData.getOpSeqNo();
        data.telBpCode = certBusData.getTelBpCode();
        data.unitedNo = certBusData.getUnitedNo();

        requestData.Data = data;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 RegistCert sends p1 as well. It shares the fixed dn and the certBusData copying of
     * rsaRegistCert, including its failure on a null certBusData.
     */
    public void sm2RegistCert(String companyId, String appId, String secretKey, String userId, String pin, String p1,
                              String udid, CertBusData certBusData, ResponseListener listener) {
        CUSSocketRequestSM2CertData requestData = new CUSSocketRequestSM2CertData();
        CUSSocketRequestSM2CertData.Data data = requestData.new Data();
        data.command = "RegistCert";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.p1 = p1;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();

        data.dn = "C=CN,L=test,OU=test,CN=test";

        data.operType = certBusData.getOperType();
        data.opName = certBusData.getOpName();
        data.opSeqNo = certBusData.getOpSeqNo();
        data.telBpCode = certBusData.getTelBpCode();
        data.unitedNo = certBusData.getUnitedNo();

        requestData.Data = data;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * UpdateCertSWCA sends the same fields as rsaUpdateCert plus the PIN, under its own command
     * name.
     */
    public void rsaUpdateCertSWCA(String companyId, String appId, String secretKey, int keyLen, String userId, String pin, String udid, String dn,
                       ResponseListener listener) {
        SocketRequestRSAUpdateCertData requestData = new SocketRequestRSAUpdateCertData();
        SocketRequestRSAUpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAUpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "UpdateCertSWCA";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = dn;
        data.pin = pin;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 UpdateCertSWCA, matching sm2UpdateCert with the PIN added.
     */
    public void sm2UpdateCertSWCA(String companyId, String appId, String secretKey, String userId, String pin, String udid, String dn,
                       ResponseListener listener) {
        SocketRequestSM2UpdateCertData requestData = new SocketRequestSM2UpdateCertData();
        SocketRequestSM2UpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2UpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "UpdateCertSWCA";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = dn;
        data.pin = pin;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * RevokeCertSWCA sends the PIN but no dn, unlike the two UpdateCertSWCA builders.
     */
    public void sm2RevokeCertSWCA(String companyId, String appId, String secretKey, String userId, String pin, String udid, ResponseListener listener) {
        SocketRequestSM2UpdateCertData requestData = new SocketRequestSM2UpdateCertData();
        SocketRequestSM2UpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestSM2UpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "RevokeCertSWCA";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * RSA RevokeCertSWCA, the PIN-bearing counterpart of rsaRevokeCert.
     */
    public void rsaRevokeCertSWCA(String companyId, String appId, String secretKey, int keyLen, String userId, String pin, String udid, ResponseListener listener) {
        SocketRequestRSAUpdateCertData requestData = new SocketRequestRSAUpdateCertData();
        SocketRequestRSAUpdateCertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        SocketRequestRSAUpdateCertData.UpdateCertBaseData data = requestData.new UpdateCertBaseData();
        data.command = "RevokeCertSWCA";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * RegistCertUserInfoSWCA takes the subject from dn and attaches empty SignV fields.
     * rsaRegistCert, by contrast, fixes dn, attaches no SignV and requires a CertBusData. This
     * builder takes none.
     */
    public void rsaRegistCertUserInfo(String companyId, String appId, String secretKey, int keyLen, String userId, String pin, String udid, String dn,
                                      ResponseListener listener) {
        CUSSocketRequestRSACertData requestData = new CUSSocketRequestRSACertData();
        CUSSocketRequestRSACertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        CUSSocketRequestRSACertData.Data data = requestData.new Data();
        data.command = "RegistCertUserInfoSWCA";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.dn = dn;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();
        requestData.Data = data;
        requestData.SignV = signValue;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 RegistCertUserInfoSWCA with p1. dn arrives before p1 in this signature, and both are
     * Strings, so swapping them still compiles.
     */
    public void sm2RegistCertUserInfo(String companyId, String appId, String secretKey, String userId, String pin, String udid, String dn,
                                      String p1, ResponseListener listener) {
        CUSSocketRequestSM2CertData requestData = new CUSSocketRequestSM2CertData();
        CUSSocketRequestSM2CertData.SignV signValue = requestData.new SignV();
        signValue.cert = "";
        signValue.signAlgorithm = "";
        signValue.signature = "";
        CUSSocketRequestSM2CertData.Data data = requestData.new Data();
        data.command = "RegistCertUserInfoSWCA";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.pin = pin;
        data.p1 = p1;
        data.dn = dn;
        data.phoneBrand = SdkCacheUtils.getDeviceModel();
        requestData.SignV = signValue;
        requestData.Data = data;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

    /**
     * GenCert built on the CUS cert bean sends no PIN and no SignV, and uses the fixed dn literal.
     * It also copies the five certBusData fields, so a null certBusData fails before send just as
     * in rsaRegistCert.
     */
    public void rsaGenCert(String companyId, String appId, String secretKey, int keyLen, String userId, String udid,
                           CertBusData certBusData, ResponseListener listener) {
        CUSSocketRequestRSACertData requestData = new CUSSocketRequestRSACertData();
        CUSSocketRequestRSACertData.Data data = requestData.new Data();
        data.command = "GenCert";
        data.appId = appId;
        data.keyLen = keyLen;
        data.keyType = "RSA" + keyLen;
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = "C=CN,L=test,OU=test,CN=test";
        data.phoneBrand = SdkCacheUtils.getDeviceModel();

        data.operType = certBusData.getOperType();
        data.opName = certBusData.getOpName();
        data.opSeqNo = certBusData.getOpSeqNo();
        data.telBpCode = certBusData.getTelBpCode();
        data.unitedNo = certBusData.getUnitedNo();
        requestData.Data = data;
        send(requestData, listener, SocketResponseRSAForm.class);
    }

    /**
     * SM2 GenCert on the CUS bean, matching rsaGenCert with keyLen fixed at 256 and the SM2
     * response class.
     */
    public void sm2GenCert(String companyId, String appId, String secretKey, String userId, String udid,
                           CertBusData certBusData, ResponseListener listener) {
        CUSSocketRequestSM2CertData requestData = new CUSSocketRequestSM2CertData();
        CUSSocketRequestSM2CertData.Data data = requestData.new Data();
        data.command = "GenCert";
        data.appId = appId;
        data.keyLen = 256;
        data.keyType = "SM2";
        data.username = userId;
        data.udid = udid;
        data.secretKey = secretKey;
        data.userId = userId;
        data.companyId = companyId;
        data.dn = "C=CN,L=test,OU=test,CN=test";
        data.phoneBrand = SdkCacheUtils.getDeviceModel();

        data.operType = certBusData.getOperType();
        data.opName = certBusData.getOpName();
        data.opSeqNo = certBusData.getOpSeqNo();
        data.telBpCode = certBusData.getTelBpCode();
        data.unitedNo = certBusData.getUnitedNo();

        requestData.Data = data;
        send(requestData, listener, SocketResponseSM2Form.class);
    }

}
