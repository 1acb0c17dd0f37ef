/*
 * Builds certificate-operation requests and sends them to the server asynchronously. The
 * constructor reads the device id, package name and device model once. Each public operation
 * copies the caller's BaseMSInfo and request data into a CertRequest, replaces the PIN with an SM3
 * hash, wraps the result in a BaseCertRequest and calls sendRequest. sendRequest turns the wrapper
 * into JSON and starts a new SocketRequestThread that carries a CertResponseHandler. Results come
 * back as Handler messages, which the handler routes to the caller's ResponseListener as success
 * or failure.
 */
package quatetix.saas.mobileshield.sdk.cert.base.request;

import com.google.gson.Gson;
import org.bouncycastle.crypto.digests.SM3Digest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.listener.ResponseListener;
import quatetix.saas.mobileshield.sdk.business.utils.SocketRequestThread;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseCertRequest;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseMSInfo;
import quatetix.saas.mobileshield.sdk.cert.base.bean.BaseRequestData;
import quatetix.saas.mobileshield.sdk.cert.base.bean.CertRequest;
import quatetix.saas.mobileshield.sdk.cert.base.device.DeviceInfo;

public class CertRequester {
    private Context context;
    /**
     * These three values are filled once in the constructor and copied into every request; with a
     * null Context, udid is empty and appId is "NoPackageName".
     */
    private String udid;
    private String appId;
    private String phoneBrand;

    public CertRequester(Context context) {
        this.context = context;
        // The device values are read here and nowhere else, so a later change to the did_with_name
        // resource or the package doesn't reach requests from an existing instance.
        udid = DeviceInfo.getDeviceId(context);
        appId = DeviceInfo.getAppPackageName(this.context);
        phoneBrand = DeviceInfo.getDeviceModel();
    }

    // 32-byte digest of the string, Base64 encoded
    private String hashString(String string) {
        // getBytes uses the platform default charset, so non-ASCII text is hashed as the bytes of
        // that encoding.
        byte[] data = string.getBytes();
        // SM3 always gives a 32-byte digest, which is why the buffer is fixed at that size and
        // doFinal writes from offset 0.
        byte[] hash = new byte[32];
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        digest.doFinal(hash, 0);
        // No-wrap Base64 turns the 32 digest bytes into 44 characters, and the last of them is a
        // single '=' pad.
        return DeviceInfo.encodeBase64(hash);
    }

    private String hashPin(String pin, String username) {
        // The username is appended to the PIN before hashing; for example, PIN "1234" with
        // username "user01" hashes the string "1234user01". The request carries only this hash.
        return this.hashString(pin + username);
    }

    private void sendRequest(Object request, ResponseListener listener, Class classType) {
        // HTML escaping is turned off so that '=' (the pad at the end of the PIN hash), '<', '>'
        // and '&' are written as they are instead of as Unicode escapes.
        Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
        // A new thread and a new handler are made on each call. The no-argument Handler
        // constructor binds to the calling thread's Looper, so these request methods must run on a
        // thread that has one.
        SocketRequestThread socketRequestThread = new SocketRequestThread(context)
                .setRequestData(gson.toJson(request))
                .setResponseClass(classType)
                .setHandler(new CertResponseHandler(context, listener));

        // The method returns as soon as the thread starts; the outcome reaches the listener only
        // through CertResponseHandler.
        socketRequestThread.start();
    }

    /**
     * Sends the "GenerateCertThird" operation. classType goes unchanged to the request thread as
     * its response class.
     */
    public void generateCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        // "SM2" is kept as it is; any other value becomes "RSA" plus the length, for example
        // keyType "RSA" with algLength 2048 gives "RSA2048". A null keyType throws
        // NullPointerException here, before anything is sent.
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        // The username fills both userId and username.
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        // command is "CertOperate" for every operation in this class; only certCommand tells the
        // operations apart.
        certRequest.command = "CertOperate";
        certRequest.certCommand = "GenerateCertThird";
        certRequest.appId = this.appId;
        // The caller's BaseRequestData is placed into the request as it is and serialized inside
        // Data.
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        // This step is asynchronous; errors from the server never come back as exceptions from
        // this method.
        this.sendRequest(baseCertRequest, listener, classType);
    }
    
    /**
     * Builds the same request as generateCert with certCommand "UpdateCertThird". Keep the copied
     * fields in step across all eight builders when changing one.
     */
    public void updateCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "UpdateCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }

    /**
     * Same request layout as generateCert, sent with certCommand "FreezeCertThird".
     */
    public void freezeCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "FreezeCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }
    
    /**
     * Same request layout as generateCert, sent with certCommand "ThawCertThird".
     */
    public void thawCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        // keyType is set before keyLen here, unlike in the other builders; neither assignment
        // reads the other, so the order has no effect.
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "ThawCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }

    /**
     * Same request layout as generateCert, sent with certCommand "RevokeCertThird".
     */
    public void revokeCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "RevokeCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }
    
    /**
     * Same request layout as generateCert, sent with certCommand "DelayCertThird".
     */
    public void delayCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "DelayCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }
    
    /**
     * Same request layout as generateCert, sent with certCommand "ReapplyCertThird".
     */
    public void reapplyCert(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "ReapplyCertThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }

    /**
     * Same request layout as generateCert, sent with certCommand "UpdateCertUserInfoThird".
     */
    public void updateCertUserInfo(BaseMSInfo baseMSInfo, BaseRequestData baseRequestData, ResponseListener listener, Class classType) {
        BaseCertRequest baseCertRequest = new BaseCertRequest();
        CertRequest certRequest = new CertRequest();
        certRequest.companyId = baseMSInfo.companyId;
        certRequest.secretKey = baseMSInfo.secretKey;
        certRequest.keyLen = baseMSInfo.algLength;
        certRequest.keyType = baseMSInfo.keyType.equals("SM2")?baseMSInfo.keyType:"RSA" + baseMSInfo.algLength;
        certRequest.userId = baseMSInfo.username;
        certRequest.username = baseMSInfo.username;
        certRequest.pin = hashPin(baseMSInfo.pin, baseMSInfo.username);
        certRequest.command = "CertOperate";
        certRequest.certCommand = "UpdateCertUserInfoThird";
        certRequest.appId = this.appId;
        certRequest.certData = baseRequestData;
        certRequest.udid = this.udid;
        certRequest.phoneBrand = this.phoneBrand;
        baseCertRequest.Data = certRequest;
        this.sendRequest(baseCertRequest, listener, classType);
    }

    /**
     * Being a static nested class, it holds no reference to the CertRequester that created it. Its
     * only ties are a weak reference to the Context and a strong reference to the listener.
     */
    private static class CertResponseHandler extends Handler {
        private final WeakReference<Context> mContext;
        private final ResponseListener listener;

        CertResponseHandler(Context context, ResponseListener listener) {
            // Because the reference is weak, a message still waiting in the queue doesn't keep the
            // Context from being garbage collected.
            mContext = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the Context has been collected, both result codes are dropped and the listener
            // is never called.
            Context context = mContext.get();
            // 100000: failure, 100001: response data
            switch (msg.what) {
                case 100000:
                    if (context != null) {
                        // msg.obj must be a SocketResponseForm.SocketResponseData for the failure
                        // code, or the cast throws ClassCastException on the handler's thread.
                        listener.onFailure((SocketResponseForm.SocketResponseData)msg.obj);
                    }
                    break;
                case 100001:
                    if (context != null) {
                        // On success the object is passed on uncast, so the listener has to cast
                        // it to the type it expects.
                        listener.onSuccess(msg.obj);
                    }
                    // Any other msg.what value matches no case and is ignored.
                    break;
            }
        }
    }

}
