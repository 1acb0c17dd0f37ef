/*
 * Builds JSON command requests for a remote service and sends each one on a RequestThread, then
 * reports the outcome to caller-supplied listeners through Android Handlers. Every public method
 * follows the same path. It checks its arguments synchronously and throws on bad input, fills a
 * RequestInfo.Data with the shared appId, secretKey, companyId and device id plus per-call fields,
 * sets a command name, serialises with Gson, and starts a thread aimed at postUrl. Each thread
 * gets an empty result bean and a Handler, and the Handler later receives code 100 with a result
 * object or code 102 with an error string. Handlers are created on the calling thread, so
 * callbacks run on that thread's Looper.
 */
package quatetix.saas.mobileshield.sdk.postinfo.define;

import com.google.gson.GsonBuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.lang.ref.WeakReference;

import lombok.SneakyThrows;
import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.LoginReturnDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.BusRegisterBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.RequestInfo;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISignInfoListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.net.RequestThread;
import quatetix.saas.mobileshield.sdk.postinfo.net.StorageUtils;

/**
 * All state is fixed in the constructor and only read afterwards, so one instance can issue
 * several requests at once, each with its own RequestThread and Handler.
 */
public class PostModelimpl implements PostModel {
    private final String appId;
    private final String secretKey;
    private final String companyId;
    /**
     * Not final because the constructor assigns it in both the try and the catch, which Java's
     * definite-assignment rules reject for a final field.
     */
    private String postUrl;
    private final Context context;

    /**
     * appId is read once through StorageUtils, so every request from this instance carries the
     * same value. postUrl comes from the post_url string resource, and any exception during that
     * lookup, such as the resource being absent, selects the fixed fallback address instead.
     */
    public PostModelimpl(Context context, String comId, String secretKey) {
        this.context = context;
        this.companyId = comId;
        this.secretKey = secretKey;
        this.appId = StorageUtils.getAppPackageName(context);

        try {
            postUrl = this.context.getResources().getString(R.string.post_url);
        } catch (Exception e) {
            postUrl = "http://203.0.113.10:9080/MobileShield/mobileshield.do";
        }
    }


    /**
     * Builds the udid sent with every request: ANDROID_ID from Settings.Secure, with the app
     * package name appended when the did_with_name boolean resource is true. For example, ID
     * "a1b2" in package "com.example" gives "a1b2com.example". A missing resource makes getBoolean
     * throw, which is caught and treated as false, so the bare ID is sent.
     */
    private String getUdid() {
        boolean isDidWithName = false;
        try {
            isDidWithName = context.getResources().getBoolean(R.bool.did_with_name);
        } catch (Exception e) {
            isDidWithName = false;
        }
        if (isDidWithName) {
            return Settings.Secure.getString(context
                    .getContentResolver(), Settings.Secure.ANDROID_ID) + context.getPackageName();
        } else {
            return Settings.Secure.getString(context
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /**
     * Sends the "verifyUser" command for uid. Lombok's SneakyThrows lets the checked Exception
     * below escape without a throws clause. Argument errors therefore reach the caller immediately
     * and no thread is started. The server's answer arrives later through LoginHandler as
     * onSuccess or onError.
     */
    @Override
    @SneakyThrows
    public void canRegisterUser(String uid, final ILoginReturnListener iLoginReturnListener) {
        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || iLoginReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.companyId = companyId;
        body.udid = getUdid();
        rInfo.command = "verifyUser";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);

        // LoginHandler must be built on a thread that has a Looper, because Handler's no-argument
        // constructor binds to the current thread's Looper. These methods must therefore be called
        // from such a thread, for example the main thread.
        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, iLoginReturnListener)).start();

    }


    /**
     * Sends "delKey" to remove one of uid's keys. alg must be exactly "RSA" or "SM2", compared
     * case-sensitively, and an RSA keylen must equal RSA_1024 or RSA_2048. For SM2 any keylen
     * passes, because it is replaced below.
     */
    @Override
    @SneakyThrows
    public void deleteKey(String uid, int keylen, final String alg, final ILoginReturnListener iLoginReturnListener) {
        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(alg) || iLoginReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(alg) && !"SM2".equals(alg)) {
            throw new Exception(" algType :" + alg + " does not support.");
        }
        if ("RSA".equals(alg) && (keylen != RSA_1024 && keylen != RSA_2048)) {
            throw new Exception("algorithm length:" + keylen + " and algType:" + alg + " does not match.");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.companyId = companyId;
        body.udid = getUdid();
        // The type field encodes the algorithm. SM2 sends the bare "SM2", while RSA appends the
        // decimal length, so keylen 2048 gives "RSA2048".
        if ("SM2".equals(alg)) {
            body.type = alg;
            // SM2 keys are always 256 bits
            keylen = 256;
        } else {
            body.type = alg +  keylen;
        }
        rInfo.command = "delKey";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);
        // keylen is reassigned above, so it is not effectively final and the anonymous listener
        // cannot capture it. This final copy carries the value, 256 for SM2, into the success
        // callback.
        final int cacheKeylen = keylen;

        // Wraps the caller's listener so the local cache for uid, alg and key length is cleared
        // only after the server reports success, and before the caller hears of it. On error the
        // cache is left untouched and the error text is passed straight through.
        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, new ILoginReturnListener() {
            @Override
            public void onSuccess() {
                StorageUtils.clearAppCache(context, uid, alg, cacheKeylen);
                iLoginReturnListener.onSuccess();
            }

            @Override
            public void onError(String err) {
                iLoginReturnListener.onError(err);
            }
        })).start();
    }

    /**
     * Sends "getCert" and delivers a CertInfoDataBean through CertInfoHandler. Validation matches
     * deleteKey. For SM2 the keylen value does not affect the request, since type is the bare
     * "SM2".
     */
    @Override
    @SneakyThrows
    public void getCert(String uid, final int keylen, final String alg, final ICertInfoReturnListener certInfoReturnListener) {
        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(alg) || certInfoReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(alg) && !"SM2".equals(alg)) {
            throw new Exception(" algType :" + alg + " does not support.");
        }
        if ("RSA".equals(alg) && (keylen != RSA_1024 && keylen != RSA_2048)) {
            throw new Exception("algorithm length:" + keylen + " and algType:" + alg + " does not match.");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.companyId = companyId;
        body.udid = getUdid();
        if ("SM2".equals(alg)) {
            body.type = alg;
        } else {
            body.type = alg +  keylen;
        }
        rInfo.command = "getCert";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);


        // The fresh CertInfoDataBean passed here is the type CertInfoHandler casts the success
        // result to. A mismatch between the two would surface as the fixed error code, not as
        // onSuccess.
        new RequestThread(context, "post", new CertInfoDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new CertInfoHandler(context, certInfoReturnListener)).start();
    }

    /**
     * Sends "certinfo" with the same validation and type encoding as getCert. The reply arrives as
     * a CertBaseDataBean through CertListHandler.
     */
    @Override
    @SneakyThrows
    public void getCertInfo(String uid, final int keylen, final String alg, final ICertListReturnListener iCertListReturnListener) {

        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(alg) || iCertListReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(alg) && !"SM2".equals(alg)) {
            throw new Exception(" algType :" + alg + " does not support.");
        }
        if ("RSA".equals(alg) && (keylen != RSA_1024 && keylen != RSA_2048)) {
            throw new Exception("algorithm length:" + keylen + " and algType:" + alg + " does not match.");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.udid = getUdid();
        body.companyId = companyId;
        body.loginid = uid;
        if ("SM2".equals(alg)) {
            body.type = alg;
        } else {
            body.type = alg + keylen;
        }
        rInfo.command = "certinfo";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);


        new RequestThread(context, "post", new CertBaseDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new CertListHandler(context, iCertListReturnListener)).start();

    }

    /**
     * Sends "getInfo" with the same checks and type encoding as getCert, delivering an
     * InfoBaseDataBean through InfoHandler. It declares throws Exception rather than using
     * SneakyThrows, so callers must catch or declare the checked exception.
     */
    public void getInfo(String uid, final int keylen, final String alg, final IInfoListener iInfoListener) throws Exception {

        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(alg) || iInfoListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(alg) && !"SM2".equals(alg)) {
            throw new Exception(" algType :" + alg + " does not support.");
        }
        if ("RSA".equals(alg) && (keylen != RSA_1024 && keylen != RSA_2048)) {
            throw new Exception("algorithm length:" + keylen + " and algType:" + alg + " does not match.");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.companyId = companyId;
        body.udid = getUdid();
        if ("SM2".equals(alg)) {
            body.type = alg;
        } else {
            body.type = alg + keylen;
        }
        rInfo.command = "getInfo";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);

        new RequestThread(context, "post", new InfoBaseDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new InfoHandler(context, iInfoListener)).start();
    }

    /**
     * Sends "signinfo" for uid. No algorithm or key length is involved, so the type field is never
     * set. The reply arrives as a SignInfoListDataBean through SignInfoListHandler.
     */
    @Override
    @SneakyThrows
    public void getSignInfoList(String uid, final ISignInfoListReturnListener iSignInfoListReturnListener) {

        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid)  || iSignInfoListReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.udid = getUdid();
        body.companyId = companyId;
        rInfo.command = "signinfo";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);


        new RequestThread(context, "post", new SignInfoListDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new SignInfoListHandler(context, iSignInfoListReturnListener)).start();
    }

    /**
     * Sends "login" with uid and passwd, each of which must be non-empty along with companyId and
     * the listener. The caller only learns success or an error string, because LoginHandler never
     * reads a result object.
     */
    @Override
    @SneakyThrows
    public void login(String uid, String passwd, ILoginReturnListener iLoginReturnListener) {

        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(passwd) || iLoginReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.passwd = passwd;
        body.companyId = companyId;
        body.udid = getUdid();
        rInfo.command = "login";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);

        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, iLoginReturnListener)).start();


    }

    /**
     * Sends "updateCert" with optional certificate material for uid. Algorithm and key-length
     * validation matches getCert, while encCert, signCert and encPrivate may each be null.
     */
    @Override
    @SneakyThrows
    public void recordCert(String uid, final int keylen, final String alg, final int operType, final String encCert, final String signCert, final String encPrivate, final ILoginReturnListener iLoginReturnListener) {

        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid) || StorageUtils.isNullOrEmpty(alg)  || iLoginReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"RSA".equals(alg) && !"SM2".equals(alg)) {
            throw new Exception(" algType :" + alg + " does not support.");
        }
        if ("RSA".equals(alg) && (keylen != RSA_1024 && keylen != RSA_2048)) {
            throw new Exception("algorithm length:" + keylen + " and algType:" + alg + " does not match.");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.loginid = uid;
        body.companyId = companyId;
        body.udid = getUdid();
        if ("SM2".equals(alg)) {
            body.type = alg;
        } else {
            body.type = alg + keylen;
        }
        // A null argument skips the assignment and leaves the field as Data initialises it. Since
        // serializeNulls is not enabled, Gson omits any field that is still null, so that value is
        // simply absent from the JSON.
        if (encCert != null) {
            body.encCert = encCert;
        }
        if (encPrivate != null) {
            body.encPrivate = encPrivate;
        }
        if (signCert != null) {
            body.signCert = signCert;
        }
        // String concatenation turns the int into its decimal text, for example 2 becomes "2",
        // because the field is sent as a string.
        body.operType = operType + "";


        rInfo.command = "updateCert";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);


        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, iLoginReturnListener)).start();
    }

    /**
     * Registers a new user. uid, passwd, comname, phone and email must all be non-empty, as must
     * companyId and the listener, or an exception is thrown before any request starts.
     */
    @Override
    @SneakyThrows
    public void register(String uid, String passwd, String comname, String phone, String email, ILoginReturnListener iLoginReturnListener) {
        if (StorageUtils.isNullOrEmpty(companyId) || StorageUtils.isNullOrEmpty(uid)
                || StorageUtils.isNullOrEmpty(passwd) || StorageUtils.isNullOrEmpty(comname)
                || StorageUtils.isNullOrEmpty(phone) || StorageUtils.isNullOrEmpty(email)
                || iLoginReturnListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }


        RequestInfo rInfo = new RequestInfo();

        RequestInfo.Data body = rInfo.new Data();
        body.appId = appId;
        body.secretKey = secretKey;
        body.udid = getUdid();
        body.companyId = companyId;
        body.comname = comname;
        body.phone = phone;
        body.email = email;

        body.loginid = uid;
        body.passwd = passwd;


        rInfo.command = "register";
        rInfo.data = body;
        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);

        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, iLoginReturnListener)).start();
    }

    /**
     * Sends "register" using a bean the caller has filled. Only companyId is checked here. appId,
     * secretKey, udid and companyId are written into the caller's own object, so those values
     * remain set on it after the call returns.
     */
    @Override
    @SneakyThrows
    public void register(BusRegisterBean body, ILoginReturnListener iLoginReturnListener) {
        if (StorageUtils.isNullOrEmpty(companyId)
        ) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        RequestInfo rInfo = new RequestInfo();

        body.appId = appId;
        body.secretKey = secretKey;
        body.udid = getUdid();
        body.companyId = companyId;
        rInfo.data = body;


        rInfo.command = "register";

        String postBody = new GsonBuilder().disableHtmlEscaping().create().toJson(rInfo);

        new RequestThread(context, "post", new LoginReturnDataBean()).setUrl(postUrl).setBody(postBody).setHandler(new LoginHandler(context, iLoginReturnListener)).start();
    }


    // Message codes: 100 = request succeeded, 102 = request failed
    private static class LoginHandler extends Handler {

        /**
         * Held weakly so a pending reply does not by itself keep the Context alive. If the Context
         * has been collected by the time the message arrives, handleMessage returns and the
         * listener is never called.
         */
        private final WeakReference<Context> mContext;
        private final ILoginReturnListener iLoginReturnListener;


        LoginHandler(Context context, ILoginReturnListener iLoginReturnListener) {
            mContext = new WeakReference<>(context);
            this.iLoginReturnListener = iLoginReturnListener;
        }

        /**
         * Runs on the Looper of the thread that built this handler. On 102, msg.obj is cast to
         * String, so it must hold the error text or be null. A null obj reaches onError as null,
         * and any code other than 100 or 102 is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Context mc = mContext.get();
            if (mc == null) {
                return;
            }

            switch (msg.what) {
                case 100:
                    iLoginReturnListener.onSuccess();
                    break;
                case 102:
                    iLoginReturnListener.onError((String) msg.obj);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Forwards getCert replies to an ICertInfoReturnListener, using the same weak Context check as
     * LoginHandler.
     */
    private static class CertInfoHandler extends Handler {

        private final WeakReference<Context> mContext;
        private final ICertInfoReturnListener certInfoReturnListener;

        CertInfoHandler(Context context, ICertInfoReturnListener certInfoReturnListener) {
            mContext = new WeakReference<>(context);
            this.certInfoReturnListener = certInfoReturnListener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context mc = mContext.get();
            if (mc == null) {
                return;
            }
            // On 100, the cast and the listener call share one try block. Both a result of the
            // wrong type and an exception thrown inside onSuccess are reported as onError with the
            // fixed code "0X00520000", so a listener can see onSuccess followed by onError.
            switch (msg.what) {
                case 100:
                    try {
                        CertInfoDataBean bean = (CertInfoDataBean) msg.obj;
                        certInfoReturnListener.onSuccess(bean);
                    } catch (Exception e) {
                        certInfoReturnListener.onError("0X00520000");
                    }
                    break;
                case 102:

                    certInfoReturnListener.onError((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards getSignInfoList replies. Success handling mirrors CertInfoHandler, with msg.obj
     * expected to be a SignInfoListDataBean.
     */
    private static class SignInfoListHandler extends Handler {

        private final WeakReference<Context> mContext;
        private final ISignInfoListReturnListener iSignInfoListReturnListener;

        SignInfoListHandler(Context context, ISignInfoListReturnListener iSignInfoListReturnListener) {
            mContext = new WeakReference<>(context);
            this.iSignInfoListReturnListener = iSignInfoListReturnListener;
        }

        @Override
        public void handleMessage(Message msg) {


            Context mc = mContext.get();
            if (mc == null) {
                return;
            }
            switch (msg.what) {
                // As in CertInfoHandler, an exception from the cast or from onSuccess becomes
                // onError with "0X00520000".
                case 100:
                    try {
                        SignInfoListDataBean bean = (SignInfoListDataBean) msg.obj;
                        iSignInfoListReturnListener.onSuccess(bean);
                    } catch (Exception e) {
                        iSignInfoListReturnListener.onError("0X00520000");
                    }
                    break;
                case 102:

                    iSignInfoListReturnListener.onError((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Forwards getInfo replies to an IInfoListener, with msg.obj on success expected to be an
     * InfoBaseDataBean.
     */
    private static class InfoHandler extends Handler {

        private final WeakReference<Context> mContext;
        private final IInfoListener iInfoListener;

        InfoHandler(Context context, IInfoListener iInfoListener) {
            mContext = new WeakReference<>(context);
            this.iInfoListener = iInfoListener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context mc = mContext.get();
            if (mc == null) {
                return;
            }
            switch (msg.what) {
                case 100:
                    try {
                        InfoBaseDataBean bean = (InfoBaseDataBean) msg.obj;
                        iInfoListener.onSuccess(bean);
                    } catch (Exception e) {
                        iInfoListener.onError("0X00520000");
                    }
                    break;
                case 102:
                    iInfoListener.onError((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Forwards getCertInfo replies to an ICertListReturnListener, with msg.obj on success expected
     * to be a CertBaseDataBean.
     */
    private static class CertListHandler extends Handler {

        private final WeakReference<Context> mContext;
        private final ICertListReturnListener iCertListReturnListener;

        CertListHandler(Context context, ICertListReturnListener iCertListReturnListener) {
            mContext = new WeakReference<>(context);
            this.iCertListReturnListener = iCertListReturnListener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context mc = mContext.get();
            if (mc == null) {
                return;
            }
            switch (msg.what) {
                // Wrong result types and listener exceptions collapse into the same fixed error
                // code, as in the other result handlers.
                case 100:
                    try {
                        CertBaseDataBean bean = (CertBaseDataBean) msg.obj;
                        iCertListReturnListener.onSuccess(bean);
                    } catch (Exception e) {
                        iCertListReturnListener.onError("0X00520000");
                    }

                    break;
                case 102:

                    iCertListReturnListener.onError((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
