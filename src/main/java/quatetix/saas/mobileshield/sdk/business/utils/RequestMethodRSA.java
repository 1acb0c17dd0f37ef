/*
 * Implements a split-key RSA scheme on an Android device. A secret value (d1) returned by the
 * server at registration is kept on the device, encrypted under a key derived from the PIN digest
 * (or from the device id, depending on a resource flag) and tagged with the device id. The public
 * methods first check their arguments and then send a request through SocketRequester. When the
 * server answers, the device computes its own part with a native routine and merges it with the
 * server's part to form a signature, a plaintext or a PKCS#7 structure. Results reach callers
 * through Android Handlers held in fields: each asynchronous method binds its listener after
 * issuing the request, and callbacks post what 110 for success and 111 for failure. The purely
 * local operations, such as public key lookup, local encryption and verification, and certificate
 * parsing, answer synchronously on the calling thread.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.crypto.core.digest.HashDigest;
import app.crypto.pkcs7.Pkcs7Signature;
import app.crypto.pkcs7.SignerInfoGenerator;
import app.crypto.core.rsa.RsaPublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.jce.provider.X509CertificateObject;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.request.SocketRequester;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.CUSCertResponseData;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.rsa.SocketResponseRSAForm;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.SM2CipherHelper;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.listener.ResponseListener;
import quatetix.saas.mobileshield.sdk.business.listener.ResultListener;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IInfoListener;

/**
 * Holds one Context and four handler fields shared by every call on an instance. Each asynchronous
 * method replaces the relevant handler just after dispatching its request, so callbacks that
 * arrive later go to the most recently bound listener of that kind. Instances are not tied to a
 * user or key length: every call passes userId and keyLen, which select the cache files that
 * SdkCacheUtils reads and writes.
 */
public class RequestMethodRSA {
    /**
     * Held strongly and used for resource lookups, the device id, cache file access and request
     * construction; the callback handlers keep only a weak reference to the same context.
     */
    private Context context = null;
    /**
     * Delivers 110/111 String messages to a BaseListener. bindListener replaces it on each call,
     * and sendStringMessage reads it at send time, so while it is null messages are silently
     * dropped.
     */
    private BaseCallbackHandler baseHandler = null;
    /**
     * Receives the whole result map (110) or an indexed error (111) for batch signing; only
     * batchSignRSA and batchSignPKCS7 set it.
     */
    private BatchCallbackHandler batchHandler = null;
    /**
     * Routes per-item results of signRsaAsync and signPKCS7Async back to a ResultListener, with
     * the item index in arg1; every per-item call rebinds it.
     */
    private ListenerCallbackHandler listenerHandler = null;
    /**
     * Delivers CUSCertResponseData to a BaseCertListener for the certificate registration and
     * issuance calls.
     */
    private CertCallbackHandler certHandler = null;

    //加载分区RSA运算的本地库
    static {
        // Runs once at class initialisation. If the library cannot be found, the class fails to
        // load with UnsatisfiedLinkError; the three native methods below resolve against it.
        System.loadLibrary("RSAPartition");
    }

    /**
     * Does no work; every method uses the context later, so it must stay valid as long as requests
     * may still be answered.
     */
    public RequestMethodRSA(Context context) {
        this.context = context;
    }

    /**
     * Returns the ANDROID_ID secure setting, with the package name appended when the did_with_name
     * boolean resource is true. The same string is sent to the server as the device identifier and
     * is appended to the stored local value. Changing the flag after keys are saved therefore
     * makes extractVerifiedValue reject the stored data.
     */
    private String getDeviceId() {
        boolean didWithName = false;
        try {
            // A missing or unreadable resource leaves the flag false, so the plain ANDROID_ID is
            // used.
            didWithName = context.getResources().getBoolean(R.bool.did_with_name);
        } catch (Exception ignored) {}

        if (didWithName) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                    + context.getPackageName();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Hashes the platform-default byte encoding of the input with HashDigest into a 32-byte buffer
     * and returns it Base64-encoded, not hex. The encoded text is well over the 16 characters
     * later taken as a key prefix in checkKeyValue and extractVerifiedValue.
     */
    private String digestToHex(String input) {
        byte[] bytes = input.getBytes();
        byte[] out = new byte[32];
        HashDigest digest = new HashDigest();
        digest.update(bytes, 0, bytes.length);
        digest.doFinal(out, 0);
        return SdkCacheUtils.base64Encode(out);
    }

    /**
     * Digests the value immediately followed by the suffix. Callers pass the PIN and userId, so
     * PIN "1234" with user "u01" hashes "1234u01"; the result is the PIN hash sent to the server.
     */
    private String digestConcat(String value, String suffix) {
        return digestToHex(value + suffix);
    }

    /**
     * Derives the key material for local storage, which is separate from the PIN hash sent to the
     * server. With pin_process true (also the default when the resource cannot be read) it hashes
     * pin + "0" + keyName, so "1234" and "u01" give the digest of "12340u01". With the flag false
     * the PIN is ignored and the device id followed by keyName is hashed, so the stored value is
     * then bound only to device and user.
     */
    private String buildPinDigest(String pin, String keyName) {
        boolean pinProcess = true;
        try {
            pinProcess = context.getResources().getBoolean(R.bool.pin_process);
        } catch (Exception ignored) {}
        if (pinProcess) {
            return digestToHex(pin + "0" + keyName);
        }
        return digestToHex(getDeviceId() + keyName);
    }

    /**
     * Replaces listenerHandler. The handler is created on the calling thread, whose Looper then
     * dispatches the per-item results.
     */
    private void bindResultListener(ResultListener listener) {
        setListenerHandler(new ListenerCallbackHandler(context, listener));
    }

    /**
     * Posts an indexed per-item result. arg1 carries the index so the ResultListener can key the
     * batch map; nothing is sent before a result listener has been bound.
     */
    private void sendResultMessage(int what, int index, String value) {
        if (listenerHandler != null) {
            Message message = new Message();
            message.what = what;
            message.obj = value;
            message.arg1 = index;
            listenerHandler.sendMessage(message);
        }
    }

    /**
     * Replaces baseHandler, so a request still pending from an earlier call on this instance now
     * reports to this listener.
     */
    private void bindListener(BaseListener baseListener) {
        setBaseHandler(new BaseCallbackHandler(context, baseListener));
    }

    /**
     * Only the batch entry points call this, before the first item is dispatched, so errors from
     * any item can be posted through sendBatchError.
     */
    private void bindBatchListener(BatchSignListener batchSignListener) {
        setBatchHandler(new BatchCallbackHandler(context, batchSignListener));
    }

    /**
     * Reads baseHandler at send time and fills a fresh Message with what and a String payload,
     * which is delivered on the handler's thread.
     */
    private void sendStringMessage(int what, String value) {
        if (baseHandler != null) {
            Message message = new Message();
            message.what = what;
            message.obj = value;
            baseHandler.sendMessage(message);
        }
    }

    /**
     * Same pattern as sendStringMessage, but with a CUSCertResponseData payload for certHandler.
     */
    private void sendCertMessage(int what, CUSCertResponseData data) {
        if (certHandler != null) {
            Message message = new Message();
            message.what = what;
            message.obj = data;
            certHandler.sendMessage(message);
        }
    }

    /**
     * Always sends what 110, because only a complete result map is delivered this way; errors go
     * through sendBatchError instead.
     */
    private void sendMapMessage(HashMap<String, String> map) {
        if (batchHandler != null) {
            Message message = new Message();
            message.what = 110;
            message.obj = map;
            batchHandler.sendMessage(message);
        }
    }

    /**
     * Wraps the listener in a CertCallbackHandler and stores it through bindAsyncListener.
     */
    private void bindCertListener(BaseCertListener baseCertListener) {
        bindAsyncListener(new CertCallbackHandler(context, baseCertListener));
    }

    private void bindAsyncListener(CertCallbackHandler certCallbackHandler) {
        this.certHandler = certCallbackHandler;
    }

    private void setBaseHandler(BaseCallbackHandler baseCallbackHandler) {
        this.baseHandler = baseCallbackHandler;
    }

    private void setBatchHandler(BatchCallbackHandler batchCallbackHandler) {
        this.batchHandler = batchCallbackHandler;
    }

    private void setListenerHandler(ListenerCallbackHandler listenerCallbackHandler) {
        this.listenerHandler = listenerCallbackHandler;
    }

    /**
     * Only 1024- and 2048-bit keys pass. Many checks below rely on keyLen>>3 being the modulus
     * length in bytes, 128 or 256.
     */
    private static boolean isSupportedKeyLength(int keyLen) {
        return keyLen == 1024 || keyLen == 2048;
    }

    //将偏移量检验值保存至本地文件中
    private boolean checkKeyValue(String userId, String inputPin, String savePwd, String cardSN, int keyLen) {
        // The encryption key is the first 16 characters of the Base64 digest from buildPinDigest;
        // a shorter string makes substring throw, so callers must pass that digest.
        String key = inputPin.substring(0, 16);
        // The device id is appended after the stored value so extractVerifiedValue can check the
        // suffix later; value "QUJD" with id "dev42" is encrypted as "QUJDdev42".
        String data = savePwd + cardSN;
        String encData = SdkCacheUtils.encryptString(data, key);
        // Returns the result of the save and leaves the public key file untouched, which is why
        // the PIN-change flow in verifyPublicKey uses this method rather than checkKeyAndCert.
        return SdkCacheUtils.saveDenrandom(context, userId, encData, "RSA", keyLen);
    }

    //将公钥和偏移量数据保存至本地文件中
    private boolean checkKeyAndCert(String userId, String inputPin, String savePwd, String cardSN, String pubKey, int keyLen) {

        // Called after registration with the server's p value. The public key is written as given
        // while the local value is encrypted, and both writes must succeed for the caller to
        // report success.
        boolean flagKey = SdkCacheUtils.savePubKey(context, userId, pubKey, "RSA", keyLen);//保存公钥
        String key = inputPin.substring(0, 16);
        String data = savePwd + cardSN;
        String encData = SdkCacheUtils.encryptString(data, key);
        boolean flagCert = SdkCacheUtils.saveDenrandom(context, userId, encData, "RSA", keyLen);
        // Both saves are attempted even when the first fails, so a false result can still leave
        // one file written.
        return (flagKey && flagCert);
    }

    //解密本地保存的偏移量，校验设备标识后返回
    private String extractVerifiedValue(String userId, String key, int keyLen){
        // Reverses checkKeyValue: it loads the map, decrypts the "Denrandom" entry with the same
        // 16-character key prefix, and accepts the entry only if it ends with the current device
        // id. A missing file or any mismatch returns an empty string, which callers report as an
        // error.
        HashMap<String,String> derMap = SdkCacheUtils.loadDenrandom(context,userId,"RSA",keyLen);
        String cardSN = getDeviceId();
        if(derMap != null) {
            String encDer = derMap.get("Denrandom");
            String strDen = SdkCacheUtils.decryptString(encDer, key.substring(0,16));
            // An empty decryption result stops here with "", the same signal as a device mismatch.
            if(SdkCacheUtils.isNullOrEmpty(strDen))
                return "";
            // Takes as many trailing characters as the current id has. "QUJDdev42" with id "dev42"
            // yields "dev42", which matches, and the method returns "QUJD".
            String saveSN = strDen.substring(strDen.length() - cardSN.length(), strDen.length());
            if (cardSN.equals(saveSN)) {
                strDen = strDen.substring(0, strDen.length() - cardSN.length());
                return strDen;
            }
        }
        // Both a missing store and a different device id end here.
        return "";
    }

    /**
     * Merges the local key value, the server's partial result and the locally computed part; every
     * caller treats a null or empty return as failure.
     */
    private native byte[] combinePartitionRSASignature(byte[] key, byte[] serverPart, byte[] clientPart);

    /**
     * Applies the given key bytes to already padded data. All callers pass type 3, with either the
     * local key value or, in encryptRSA, the stored public key.
     */
    private native byte[] signPartitionRSA(int type, byte[] key, byte[] data);

    /**
     * Checks a signature against padded data with the stored public key bytes; verifyRSASignature
     * treats 0 as a match and any other value as failure.
     */
    private native int verifyPartitionRSASignature(int type, byte[] pubKey, byte[] padded, byte[] signature);

    @SneakyThrows
    public void verifyPublicKey(int keyLen, String companyId, String appId, String secretKey, String userId, String oldPin, String newPin, BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)||SdkCacheUtils.isNullOrEmpty(userId)||listener == null||SdkCacheUtils.isNullOrEmpty(oldPin)||SdkCacheUtils.isNullOrEmpty(newPin)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("unsupported algLength for RSA : algLength "+keyLen);
        }
        String pristinePubKey;
        HashMap<String,String> pubKeyMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
        if(pubKeyMap != null) {
            pristinePubKey = pubKeyMap.get("PUBKEY");
        }else{
            pristinePubKey = null;
        }
        // With no stored key the listener is called directly on this thread, and no handler is
        // bound.
        if(SdkCacheUtils.isNullOrEmpty(pristinePubKey)){
            listener.onError("0X00310000");
        }else {
            PostModelimpl postModel = new PostModelimpl(context, companyId, secretKey);
            // The remaining checks run in the server info callback, and all of them report through
            // baseHandler, which is bound at the end of this branch.
            postModel.getInfo(userId, keyLen, "RSA", new IInfoListener() {
                @Override
                public void onError(String errorCode) {
                    sendStringMessage(111, errorCode);
                }

                @Override
                public void onSuccess(InfoBaseDataBean infoBaseDataBean) {
                    String newPubKey = infoBaseDataBean.info.publicKey;
                    // Compares the Base64 text exactly, so any difference in encoding counts as a
                    // different key and yields 0X00330000.
                    if (pristinePubKey.equals(newPubKey)) {
                        // The local cache files must also exist before any PIN work is attempted.
                        if(SdkCacheUtils.hasCacheFiles(context,userId,"RSA",keyLen)){
                            // oldKey is the server-side PIN hash; the change request below reuses
                            // it unchanged.
                            String oldKey = digestConcat(oldPin, userId);
                            SocketRequester requester = new SocketRequester(context);
                            requester.rsaCheckPin(keyLen, companyId, appId, secretKey, userId, oldKey, getDeviceId(), new ResponseListener() {
                                @Override
                                public void onSuccess(Object responseData) {

                                    // The local value must be readable under the old PIN's key
                                    // before the server is asked to change anything. Otherwise
                                    // 0X00400000 is reported and rsaChangePin is never called.
                                    String pin = buildPinDigest(oldPin, userId);
                                    String DName1 = extractVerifiedValue(userId, pin, keyLen);
                                    byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                                    if (!DName1.isEmpty() && DName1Buff != null) {
                                        // The new hash uses the same PIN-then-userId digest as
                                        // every other server-side PIN hash, so later calls with
                                        // the new PIN match it.
                                        String newKey = digestConcat(newPin, userId);
                                        SocketRequester requester = new SocketRequester(context);
                                        requester.rsaChangePin(keyLen, companyId, appId, secretKey, userId, oldKey, newKey, getDeviceId(), new ResponseListener() {
                                            @Override
                                            public void onSuccess(Object responseData) {
                                                String pin = buildPinDigest(newPin, userId);
                                                // Re-saves the value recovered under the old PIN,
                                                // now encrypted with the new PIN's key and suffixed
                                                // again with the current device id. If this save
                                                // fails after the server accepted the change, the
                                                // listener receives 0X00300000.
                                                boolean result = checkKeyValue(userId, pin, DName1,getDeviceId(), keyLen);
                                                if(result) {
                                                    sendStringMessage(110, "");
                                                }else{
                                                    sendStringMessage(111, "0X00300000");
                                                }
                                            }

                                            @Override
                                            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                                                sendStringMessage(111, socketResponseData.result);
                                            }
                                        });
                                    }else{
                                        sendStringMessage(111, "0X00400000");
                                    }
                                }

                                @Override
                                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                                    sendStringMessage(111, socketResponseData.result);
                                }
                            });
                        }else{
                            sendStringMessage(111, "0X00320000");
                        }
                    }else{
                        sendStringMessage(111, "0X00330000");
                    }
                }
            });
            // Bound after the request has started; the callbacks read baseHandler only when they
            // fire.
            bindListener(listener);
        }
    }

    /**
     * Sends the caller's p10 string and user data to the server and returns the issued certificate
     * text; no local key material is read or written.
     */
    @SneakyThrows
    public void genCertWithP10(int keyLen, final String companyId, final String appId, final String secretKey, String userId, final String p10, UserInfoForP10Data userInfoForP10Data, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(p10) || userInfoForP10Data == null || baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("genCertRSAWithP10Info:algorithm length: " + keyLen + " not supported");
        } else {
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaGenCertWithP10(keyLen, companyId, appId, secretKey, userId, p10, userInfoForP10Data, getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    // The cast expects the requester to answer with a SocketResponseRSAForm; an
                    // empty cert field is reported as 0X00110000 rather than as success.
                    String cert = ((SocketResponseRSAForm) responseData).Data.responseInfo.cert;
                    if (SdkCacheUtils.isNullOrEmpty(cert)) {
                        sendStringMessage(111, "0X00110000");
                    } else {
                        sendStringMessage(110, cert);
                    }
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Requests a certificate for the user, proving the PIN with the userId-suffixed digest; the
     * certificate text goes to onSuccess and nothing is cached locally.
     */
    @SneakyThrows
    public void genCert(int keyLen, final String companyId, final String appId, final String secretKey, String userId, final String pin, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("genCert:algorithm length: " + keyLen + " not supported");
        } else {
            // The same pin-then-userId digest that generateKey sends at registration.
            String pinHash = digestConcat(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaGenCertWithPin(keyLen, companyId, appId, secretKey, userId, pinHash, getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    String cert = ((SocketResponseRSAForm) responseData).Data.responseInfo.cert;
                    if (SdkCacheUtils.isNullOrEmpty(cert)) {
                        sendStringMessage(111, "0X00110000");
                    } else {
                        sendStringMessage(110, cert);
                    }
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Decrypts one RSA block jointly. The server returns its partial result and the device
     * computes its own with the local key value; the native merge then produces the padded block,
     * which is unpadded and returned Base64-encoded.
     */
    @SneakyThrows
    public void decryptData(int keyLen, final String companyId, final String appId, final String secretKey, String userId, final String pin, byte[] encryptedData, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || baseListener == null || encryptedData == null || encryptedData.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen) || keyLen != encryptedData.length<<3) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: "+encryptedData.length+" algorithm length:"+keyLen);
        } else {
            String pinHash = digestConcat(pin, userId);
            // Both PIN values are computed up front so the callback never needs the raw PIN:
            // pinHash goes to the server and pin2 unlocks the local file.
            String pin2 = buildPinDigest(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            // The ciphertext is sent Base64-encoded, and the local file is read only after the
            // server has answered successfully.
            socketRequester.rsaDecrypt(keyLen, companyId, appId, secretKey, userId, pinHash, SdkCacheUtils.base64Encode(encryptedData), getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    String dname = extractVerifiedValue(userId, pin2, keyLen);
                    byte[] dnameBuff = SdkCacheUtils.base64Decode(dname);
                    if(dname.isEmpty()||dnameBuff==null) {
                        sendStringMessage(111, "0X00310000");
                        return;
                    }
                    // Applies the local key value to the same ciphertext the server received.
                    byte[] afterCrypt = signPartitionRSA(3, dnameBuff, encryptedData);
                    if ( afterCrypt == null||afterCrypt.length == 0 ) {
                        sendStringMessage(111, "0X00920000");
                        return;
                    }
                    // decData carries the server's partial result as Base64 text.
                    String decryptData = ((SocketResponseRSAForm)responseData).Data.responseInfo.decData;
                    if(decryptData == null ||decryptData.isEmpty()){
                        sendStringMessage(111, "0X00930000");
                        return;
                    }
                    byte[] decryptDataBuff = SdkCacheUtils.base64Decode(decryptData);
                    if(decryptDataBuff == null||decryptDataBuff.length==0) {
                        sendStringMessage(111, "0X00400000");
                        return;
                    }
                    // The arguments are the local key value, the server part and the local part,
                    // in the same order every signing path uses.
                    byte[] finalData = combinePartitionRSASignature(dnameBuff, decryptDataBuff, afterCrypt);
                    if(finalData == null||finalData.length==0){
                        sendStringMessage(111, "0X00940000");
                        return;
                    }
                    byte[] unpadBytes = null;
                    try {
                        // Any exception from unpadding is swallowed and treated like an empty
                        // result.
                        unpadBytes = SdkCacheUtils.unpadBytes(finalData);
                    } catch (Exception e) {
                    }
                    // The unpadded message must leave 11 bytes for padding: at most 117 bytes for
                    // 1024 bits or 245 for 2048. Longer output is rejected with 0X00420000.
                    if(unpadBytes == null||unpadBytes.length == 0||unpadBytes.length>(keyLen>>3)-11) {
                        sendStringMessage(111, "0X00420000");
                        return;
                    }
                    // Returns the unpadded plaintext, not the raw block, Base64-encoded.
                    String info = SdkCacheUtils.base64Encode(unpadBytes);
                    sendStringMessage(110, info);
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Unwraps in three layers. First, encryptedSymKey is decrypted jointly as in decryptData.
     * Second, the result serves as an AES or SM4 key, in ECB or CBC mode, to decrypt
     * encryptedPrivateKey. Third, that output is used as an RSA key to decrypt encryptedData with
     * BusinessModel.RSANoPadding.
     */
    @SneakyThrows
    public void decryptWithSymmetricKey(int keyLen, final String companyId, final String appId, final String secretKey, String userId, final String pin, byte[] encryptedData, final byte[] encryptedSymKey, final byte[] encryptedPrivateKey, final int symKeyType, final int mode, final byte[] iv, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || baseListener == null || encryptedSymKey == null || encryptedSymKey.length == 0 || encryptedPrivateKey == null || encryptedPrivateKey.length == 0 || encryptedData == null || encryptedData.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen) || keyLen != encryptedSymKey.length<<3) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: " + encryptedSymKey.length + " algorithm length: " + keyLen);
        } else {
            String pinHash = digestConcat(pin, userId);
            String pin2 = buildPinDigest(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            // Only the wrapped symmetric key goes to the server; encryptedData and
            // encryptedPrivateKey stay on the device.
            socketRequester.rsaDecrypt(keyLen, companyId, appId, secretKey, userId, pinHash, SdkCacheUtils.base64Encode(encryptedSymKey), getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    String dname = extractVerifiedValue(userId, pin2, keyLen);
                    byte[] dnameBuff = SdkCacheUtils.base64Decode(dname);
                    if(dname.isEmpty()||dnameBuff==null){
                        sendStringMessage(111, "0X00310000");
                        return;
                    }
                    // Computes the local part over encryptedSymKey, the same bytes sent to the
                    // server.
                    byte[] afterCrypt = signPartitionRSA(3, dnameBuff, encryptedSymKey);
                    if ( afterCrypt == null||afterCrypt.length == 0 ) {
                        sendStringMessage(111, "0X00920000");
                        return;
                    }
                    String decryptData = ((SocketResponseRSAForm)responseData).Data.responseInfo.decData;
                    if(decryptData == null||decryptData.isEmpty()){
                        sendStringMessage(111, "0X00930000");
                        return;
                    }
                    byte[] decryptDataBuff = SdkCacheUtils.base64Decode(decryptData);
                    if(decryptDataBuff == null||decryptDataBuff.length==0) {
                        sendStringMessage(111, "0X00400000");
                        return;
                    }
                    byte[] finalData = combinePartitionRSASignature(dnameBuff, decryptDataBuff, afterCrypt);
                    if(finalData == null||finalData.length==0){
                        sendStringMessage(111, "0X00940000");
                        return;
                    }
                    byte[] unpadBytes = null;
                    try {
                        unpadBytes = SdkCacheUtils.unpadBytes(finalData);
                    } catch (Exception e) {
                    }
                    if(unpadBytes == null||unpadBytes.length == 0||unpadBytes.length>(keyLen>>3)-11) {
                        sendStringMessage(111, "0X00420000");
                        return;
                    }
                    // Mode and key type are validated only after the server round trip, so an
                    // unsupported value still costs a request before 0X00a30000 or 0X00a20000 is
                    // reported.
                    if (mode != BusinessModel.ECBModel && mode != BusinessModel.CBCModel) {
                        sendStringMessage(111, "0X00a30000");
                        return;
                    }
                    if (symKeyType != BusinessModel.AES_SYM_KEY_TYPE && symKeyType != BusinessModel.SM4_SYM_KEY_TYPE) {
                        sendStringMessage(111, "0X00a20000");
                        return;
                    }
                    // The checks above guarantee that exactly one of the four branches runs. An
                    // exception inside any branch leaves asymKey null, which is reported as
                    // 0X00a10000.
                    byte[] asymKey = null;
                    if (symKeyType == BusinessModel.AES_SYM_KEY_TYPE) {
                        if (mode == BusinessModel.ECBModel) {
                            try {
                                // The AES calls pass BusinessModel.AESNoPadding, and the SM4
                                // helpers take no padding argument.
                                asymKey = SM2CipherHelper.aesEcbDecrypt(encryptedPrivateKey, unpadBytes, BusinessModel.AESNoPadding);
                            } catch (Exception e) {
                            }
                        }
                        if (mode == BusinessModel.CBCModel) {
                            try {
                                // iv is used only in CBC mode and is passed through as given.
                                asymKey = SM2CipherHelper.aesCbcDecrypt(encryptedPrivateKey, unpadBytes, iv, BusinessModel.AESNoPadding);
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (symKeyType == BusinessModel.SM4_SYM_KEY_TYPE) {
                        if (mode == BusinessModel.ECBModel) {
                            try {
                                asymKey = SM2CipherHelper.sm4EcbDecrypt(encryptedPrivateKey, unpadBytes);
                            } catch (Exception e) {
                            }
                        }
                        if (mode == BusinessModel.CBCModel) {
                            try {
                                asymKey = SM2CipherHelper.sm4CbcDecrypt(encryptedPrivateKey, unpadBytes, iv);
                            } catch (Exception e) {
                            }
                        }
                    }
                    if(asymKey == null||asymKey.length == 0) {
                        sendStringMessage(111, "0X00a10000");
                        return;
                    }

                    byte[] decBytes = null;
                    try {
                        // The recovered key bytes decrypt the caller's data with no padding;
                        // failures map to 0X009a0000.
                        decBytes = SM2CipherHelper.rsaDecrypt(encryptedData, asymKey, BusinessModel.RSANoPadding);
                    } catch (Exception e) {
                    }
                    if(decBytes == null||decBytes.length == 0) {
                        sendStringMessage(111, "0X009a0000");
                        return;
                    }
                    sendStringMessage(110, SdkCacheUtils.base64Encode(decBytes));
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Writes the certificate text to the local store for this user and key length and answers
     * synchronously; no server request is made.
     */
    @SneakyThrows
    public void saveSignCert(int keyLen, String userId, String cert, BaseListener baseListener) {
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("saveSignCert:algorithm length: " + keyLen + " not supported");
        } else if (SdkCacheUtils.saveSignCert(this.context, userId, cert, "RSA", keyLen)) {
            baseListener.onSuccess("");
        } else {
            baseListener.onError("0X00300000");
        }
    }

    /**
     * Reads the public key saved at registration and returns its stored text synchronously; a
     * missing store or empty entry yields 0X00320000.
     */
    @SneakyThrows
    public void getPublicKey(int keyLen, String userId, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(userId)|| baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("algorithm length: " + keyLen);
        } else {
            String pubKey = null;
            HashMap<String,String> pubKeyMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
            if(pubKeyMap != null){
                pubKey = pubKeyMap.get("PUBKEY");
            }

            if(pubKey == null||pubKey.isEmpty()){
                baseListener.onError("0X00320000");
            }else {
                baseListener.onSuccess(pubKey);
            }
        }
    }

    /**
     * Encrypts locally with the stored public key. The data is padded to the full modulus size and
     * passed to the native routine with the public key bytes, and the Base64 output is returned
     * synchronously.
     */
    @SneakyThrows
    public void encryptRSA(int keyLen, String userId, byte[] data, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(userId) || baseListener == null ||data == null || data.length==0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("keyLen with RSA enc only can be 1024 or 2048");
        } else if(data.length >((keyLen>>3)-11)){
            throw new Exception("data length is incorrect with kenLen : "+ keyLen + " , data length can not be longer  than " + ((keyLen>>3)-11) +". data length :" + data.length);
        } else {
            String publicKey = null;
            byte[] paddingData = SdkCacheUtils.padBytes(data,keyLen);
            // The padded block must be exactly keyLen/8 bytes, such as 256 for 2048 bits, before
            // it goes to native code.
            if(paddingData.length != keyLen>>3){
                baseListener.onError("0X00410000");
                return;
            }
            HashMap<String,String> derMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
            if(derMap != null){
                publicKey = derMap.get("PUBKEY");
            }

            if(publicKey == null||publicKey.isEmpty()){
                baseListener.onError("0X00320000");
                return;
            }
            byte[] publicKeyBuff = SdkCacheUtils.base64Decode(publicKey);
            if(publicKeyBuff == null||publicKeyBuff.length==0) {
                baseListener.onError("0X00400000");
                return;
            }

            // Uses the same native entry point as the signing paths, here fed the public key
            // instead of the local key value.
            byte[] encData = signPartitionRSA(3,publicKeyBuff,paddingData);
            if(encData == null||encData.length== 0){
                baseListener.onError("0X00910000");
                return;
            }
            baseListener.onSuccess(SdkCacheUtils.base64Encode(encData));
        }
    }

    /**
     * Verifies locally against the stored public key: the data is padded to the modulus size and
     * the native verifier checks it against the signature. Answers synchronously on the calling
     * thread.
     */
    @SneakyThrows
    public void verifyRSASignature(int keyLen, String userId, byte[] data, byte[] signature, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(userId) || data == null || data.length==0||signature == null || signature.length==0||baseListener==null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)||((keyLen>>3)-11) < data.length) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: "+data.length+" algorithm length:"+keyLen);
        } else {
            String publicKey = null;
            byte[] paddingData = SdkCacheUtils.padBytes(data,keyLen);
            if(paddingData == null||paddingData.length==0){
                baseListener.onError("0X00410000");
                return;
            }
            HashMap<String,String> derMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
            if(derMap != null){
                publicKey = derMap.get("PUBKEY");
            }

            if(publicKey == null||publicKey.isEmpty()){
                baseListener.onError("0X00320000");
                return;
            }
            byte[] publicKeyBuff = SdkCacheUtils.base64Decode(publicKey);
            if(publicKeyBuff == null) {
                baseListener.onError("0X00400000");
                return;
            }
            // A return of 0 means the signature matched; any other value maps to 0X00340000.
            int result = verifyPartitionRSASignature(3, publicKeyBuff, paddingData, signature);
            if(result != 0) {
                baseListener.onError("0X00340000");
                return;
            }else{
                baseListener.onSuccess("");
            }
        }
    }

    /**
     * Builds a certificate signing request whose signature is computed jointly. The stored public
     * key and subject produce the bytes to sign, which are padded to the modulus size and signed
     * by both server and device; the merged signature is then set on the generator before
     * encoding. Validation errors throw, lookup failures call the listener directly, and failures
     * after the request go through baseHandler.
     */
    @SneakyThrows
    public void getCSR(final String companyId, final String appId, final String secretKey, final int keyLen, final String subject, final String userId, final String pin, String hashAlg, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(secretKey) || SdkCacheUtils.isNullOrEmpty(pin) || listener == null||SdkCacheUtils.isNullOrEmpty(subject)||SdkCacheUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("getCSR_RSA:algorithm length: " + keyLen + " not supported");
        }
        // Unlike the PKCS#7 methods, this list does not accept MD5.
        if(!("SHA1".equals(hashAlg)||"SHA224".equals(hashAlg)||"SHA256".equals(hashAlg)||"SHA384".equals(hashAlg)||"SHA512".equals(hashAlg)) ){
            throw new Exception("getCSR_RSA:hashAlg "+hashAlg+" not supported");
        }
        String publicKey = null;
        HashMap<String,String> pubkeyMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
        if(pubkeyMap != null){
            publicKey = pubkeyMap.get("PUBKEY");
        }
        if(publicKey == null||publicKey.isEmpty()){
            listener.onError("0X00310000");
            return;
        }
        byte[] publicKeyByte = SdkCacheUtils.base64Decode(publicKey);
        if(publicKeyByte == null) {
            listener.onError("0X00400000");
            return;
        }
        RsaPublicKey rsaPubKey = null;
        try{
            // Decoding failures are swallowed, so a corrupt stored key is reported as 0X00700000
            // rather than thrown.
            rsaPubKey = RsaPublicKey.decode(publicKeyByte);
        }catch (Exception e){}
        if(rsaPubKey == null){
            listener.onError("0X00700000");
            return;
        }
        SignerInfoGenerator signerInfoGnerator = null;
        try {
            // An IOException or IllegalArgumentException while building from subject, hash and key
            // leaves the generator null, which yields 0X00710000.
            signerInfoGnerator = SignerInfoGenerator.createFromDn(subject,hashAlg,rsaPubKey);
        } catch (IOException e) {
        }catch (IllegalArgumentException e) {
        }
        if(signerInfoGnerator == null){
            listener.onError("0X00710000");
            return;
        }
        byte[] signerInfoBytes = null;
        try {
            signerInfoBytes = signerInfoGnerator.getSignatureInput();
        } catch (IOException e) {
        }
        if(signerInfoBytes == null){
            listener.onError("0X00720000");
            return;
        }
        byte[] afterPaddingData =null;
        try {
            // Padding is sized from the decoded key's modulus bit length rather than from keyLen,
            // so the next check catches a stored key of another size. A 1024-bit modulus gives a
            // 128-byte block, and 128<<3 = 1024 fails against keyLen 2048.
            afterPaddingData = SdkCacheUtils.padBytes(signerInfoBytes,rsaPubKey.getModulus().bitLength());
        }catch (Exception e){
        }
        if(afterPaddingData == null){
            throw new Exception("getCSR_RSA: info after pkcs1Padding1 is empty");
        }
        if(keyLen != afterPaddingData.length<<3){
            throw new Exception("getCSR_RSA:algorithm length and plaintext length does not match. plaintext length: "+afterPaddingData.length+" algorithm length:"+keyLen);
        }

        // pinHash proves the PIN to the server; pin2 is the local storage key material and serves
        // only to unlock the local file.
        String pinHash = digestConcat(pin, userId);
        String pin2 = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
            listener.onError("0X00880000");
            return;
        }
        SocketRequester requester = new SocketRequester(context);
        // Copied into final locals so the anonymous callback can capture them.
        final byte[] sigData = afterPaddingData;
        final SignerInfoGenerator signerInfoGnerator1 = signerInfoGnerator;
        requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(afterPaddingData), pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                if(DName1.isEmpty()||DName1Buff == null||DName1Buff.length == 0){
                    sendStringMessage(111, "0X00310000");
                    return;
                }
                // Computes the local part over the same padded bytes that were sent to the server
                // for signing.
                byte[] afterCrypt = signPartitionRSA(3,DName1Buff, sigData);
                if(afterCrypt==null||afterCrypt.length==0) {
                    sendStringMessage(111, "0X00950000");
                    return;
                }
                // Guards against a null response object before the signature field is read.
                String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                if(signData== null||signData.isEmpty()){
                    sendStringMessage(111, "0X00210000");
                    return;
                }
                byte[] signDataBuff = null;
                try{
                    signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                }catch (Exception e){
                }
                if(signDataBuff==null){
                    sendStringMessage(111, "0X00400000");
                    return;
                }
                // The merged bytes are the complete signature over the padded signing input.
                byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                if(finalData == null||finalData.length == 0){
                    sendStringMessage(111, "0X00960000");
                    return;
                }
                // Attaches the merged signature to the same generator that produced the signing
                // input; the generator then encodes the complete request, which is returned
                // Base64-encoded.
                signerInfoGnerator1.setSignatureBytes(finalData);
                String result = null;
                try {
                    result = SdkCacheUtils.base64Encode(signerInfoGnerator1.getEncoded());
                } catch (IOException e) {
                }
                if(SdkCacheUtils.isNullOrEmpty(result)){
                    sendStringMessage(111, "0X00730000");
                    return;
                }
                sendStringMessage(110,result);
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                sendStringMessage(111,socketResponseData.result);
            }
        });
        bindListener(listener);
    }

    /**
     * Registers a new key for the user with the server and stores the results locally. The
     * response's p is saved as the public key, and d1 is saved encrypted under the PIN-derived key
     * with the device id appended. On success the public key text is returned.
     */
    @SneakyThrows
    public void generateKey(final String companyId, final String appId, final String secretKey, final int keyLen, final String dn, final String userId, String pin, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("generateKeyRSA:algorithm length: " + keyLen + " not supported");
        }
        // Read once so that the id sent to the server and the suffix stored with d1 are the same
        // string.
        final String cardSN = getDeviceId();
        String pinHash = digestConcat(pin, userId);
        // Digest from buildPinDigest; only its first 16 characters become the file encryption key.
        String key = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(key)){
            listener.onError("0X00880000");
            return;
        }
        SocketRequester socketRequester = new SocketRequester(this.context);
        socketRequester.rsaRegister(companyId, appId, secretKey, keyLen, dn, userId, pinHash, cardSN, new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                SocketResponseRSAForm socketResponseRSAForm = (SocketResponseRSAForm) responseData;
                String p = socketResponseRSAForm.Data.responseInfo.p;
                String d1 = socketResponseRSAForm.Data.responseInfo.d1;
                // Both fields must be present; a response missing either reports 0X00200000 and
                // writes nothing.
                if (p != null && !p.isEmpty() && d1 != null && !d1.isEmpty()) {
                    // key is the buildPinDigest output, so later extraction must derive it the
                    // same way.
                    boolean saveFlag = checkKeyAndCert(userId, key, d1,cardSN, p, keyLen);
                    if(saveFlag){
                        sendStringMessage(110, p);
                        return;
                    }else {
                        sendStringMessage(111, "0X00300000");
                        return;
                    }
                } else {
                    sendStringMessage(111, "0X00200000");
                }
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                sendStringMessage(111, socketResponseData.result);
            }
        });
        bindListener(listener);
    }

    /**
     * Signs up to BusinessModel.BATCH_SIGN_MAX_SIGN Base64 items into PKCS#7 structures with one
     * certificate. The first item is signed alone, and only when it succeeds are the others
     * dispatched together. Results collect in a map keyed by the item index as a string. The map
     * is delivered once every index is present and no error was seen, and the first error is
     * reported with its index.
     */
    @SneakyThrows
    public void batchSignPKCS7(final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, String pin, final List<String> list, final String cert, final String hashAlg, final BatchSignListener batchSignListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || batchSignListener == null || list == null || list.size() == 0 || SdkCacheUtils.isNullOrEmpty(cert)||SdkCacheUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("algorithm length NORMAL_ERROR: " + keyLen);
        } else if(!("MD5".equals(hashAlg)||"SHA1".equals(hashAlg)||"SHA224".equals(hashAlg)||"SHA256".equals(hashAlg)||"SHA384".equals(hashAlg)||"SHA512".equals(hashAlg)) ){
            throw new Exception("signPKCS7_RSA:hashAlg "+hashAlg+" not supported");
        } else if (list.size() > BusinessModel.BATCH_SIGN_MAX_SIGN) {
            throw new Exception("The size of list can not be greater than 20");
        } else {
            // A one-element array lets the anonymous listeners share an error flag. Once it is
            // true, later successes no longer complete the batch and later failures are not
            // reported again.
            final boolean[] flagErr = new boolean[]{false};
            // Keys are String.valueOf(index), such as "0" and "1", so the map holds one entry per
            // item and its size counts the finished items.
            final HashMap<String, String> privateHashMap = new HashMap<>(list.size());
            final String data = list.get(0);
            byte[] dataBuff = SdkCacheUtils.base64Decode(data);
            if (dataBuff == null||dataBuff.length == 0) {
                batchSignListener.onError(0, "0X00400000");
                return;
            }
            // Bound before the first request so errors from any item, including those
            // signPKCS7Async reports before sending, can be posted through sendBatchError.
            bindBatchListener(batchSignListener);
            signPKCS7Async(0, companyId, appId, secretKey, keyLen, userId, pin, dataBuff, cert, hashAlg, new ResultListener() {
                @Override
                public void onSuccess(int arg0, String arg1) {
                    privateHashMap.put(String.valueOf(arg0), arg1);
                    // With a single item the batch is complete as soon as that item succeeds.
                    if (1 == list.size()) {
                        privateHashMap.put(String.valueOf(arg0), arg1);
                        sendMapMessage(privateHashMap);
                        return;
                    }
                    // Items 1 to n-1 start one after another without waiting for each other. A
                    // decoding failure stops the loop and reports that index, but requests already
                    // started keep running.
                    for (int i = 1; i < list.size(); i++) {
                        String data = list.get(i);
                        byte[] dataBuff = SdkCacheUtils.base64Decode(data);
                        if (dataBuff == null||dataBuff.length == 0) {
                            flagErr[0] = true;
                            sendBatchError(i, "0X00400000");
                            break;
                        } else {
                            signPKCS7Async(i, companyId, appId, secretKey, keyLen, userId, pin, dataBuff, cert, hashAlg, new ResultListener() {
                                @Override
                                public void onSuccess(int arg0, String arg1) {
                                    privateHashMap.put(String.valueOf(arg0), arg1);
                                    // Completion is detected by map size, so whichever item
                                    // finishes last, at any index, delivers the map.
                                    if (true != flagErr[0] && privateHashMap.size() == list.size()) {
                                        sendMapMessage(privateHashMap);
                                    }
                                }

                                @Override
                                public void onFailure(int arg0, String arg1) {
                                    if (true != flagErr[0]) {
                                        flagErr[0] = true;
                                        sendBatchError(arg0, arg1);
                                    }
                                }
                            });
                        }
                    }
                }
                @Override
                public void onFailure(int arg0, String arg1) {
                    // A failure of item 0 ends the batch, and the loop for the remaining items
                    // never runs.
                    flagErr[0] = true;
                    sendBatchError(arg0, arg1);
                }
            });
        }
    }

    /**
     * Follows the same batch pattern as batchSignPKCS7, but each item becomes a raw RSA signature
     * from signRsaAsync. Each decoded item must fit within keyLen/8 − 11 bytes (117 or 245) before
     * it is sent.
     */
    @SneakyThrows
    public void batchSignRSA(final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, String pin, final List<String> list, final BatchSignListener batchSignListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || batchSignListener == null || list == null || list.size() == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (list.size() > BusinessModel.BATCH_SIGN_MAX_SIGN) {
            throw new Exception("The size of list can not be greater than 20");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        } else {
            final boolean[] flagErr = new boolean[]{false};
            final HashMap<String, String> privateHashMap = new HashMap<>(list.size());
            final String data = list.get(0);
            byte[] dataBuff = SdkCacheUtils.base64Decode(data);
            if (dataBuff == null||dataBuff.length == 0) {
                batchSignListener.onError(0, "0X00400000");
                return;
            }
            // Item 0 is size-checked synchronously, and its errors go straight to the listener
            // before any handler is bound.
            if(dataBuff.length>((keyLen>>3)-11)){
                batchSignListener.onError(0, "0X00430000");
                return;
            }
            bindBatchListener(batchSignListener);
            signRsaAsync(0, keyLen, companyId, appId, secretKey, userId, pin, dataBuff, new ResultListener() {
                @Override
                public void onSuccess(int arg0, String arg1) {
                    if (1 == list.size()) {
                        privateHashMap.put(String.valueOf(arg0), arg1);
                        sendMapMessage(privateHashMap);
                        return;
                    }
                    privateHashMap.put(String.valueOf(arg0), arg1);
                    // Each later item is decoded and size-checked just before dispatch; the first
                    // bad item stops dispatching and reports its own index.
                    for (int i = 1; i < list.size(); i++) {
                        String data = list.get(i);
                        byte[] dataBuff = SdkCacheUtils.base64Decode(data);
                        if (dataBuff == null||dataBuff.length == 0) {
                            flagErr[0] = true;
                            sendBatchError(i, "0X00400000");
                            break;
                        }
                        if(dataBuff.length>((keyLen>>3)-11)){
                            flagErr[0] = true;
                            sendBatchError(i, "0X00430000");
                            break;
                        }
                        signRsaAsync(i, keyLen, companyId, appId, secretKey, userId, pin, dataBuff, new ResultListener() {
                            @Override
                            public void onSuccess(int arg0, String arg1) {
                                privateHashMap.put(String.valueOf(arg0), arg1);
                                if (true != flagErr[0] && privateHashMap.size() == list.size()) {
                                    sendMapMessage(privateHashMap);
                                }
                            }

                            @Override
                            public void onFailure(int arg0, String arg1) {
                                if (true != flagErr[0]) {
                                    flagErr[0] = true;
                                    sendBatchError(arg0, arg1);
                                }
                            }
                        });
                    }
                }
                @Override
                public void onFailure(int arg0, String arg1) {
                    flagErr[0] = true;
                    sendBatchError(arg0, arg1);
                }
            });
        }
    }

    /**
     * Signs one padded item jointly and reports through listenerHandler with the item index.
     * Failures before the request call callbackListener directly. Later results are posted with
     * the index in arg1, so whichever ResultListener is bound stores each result under that
     * message's own index.
     */
    private void signRsaAsync(int index, final int keyLen, final String companyId, final String appId, final String secretKey, String userId, final String pin, final byte[] data, final ResultListener callbackListener) {
        // Pads to the modulus size using keyLen; the batch caller has already limited the raw item
        // size.
        final byte[] paddingData = SdkCacheUtils.padBytes(data,keyLen);
        if (paddingData == null||paddingData.length == 0) {
            callbackListener.onFailure(index,"0X00410000");
            return;
        }
        String pinHash = digestConcat(pin, userId);
        String pin2 = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
            callbackListener.onFailure(index,"0X00880000");
            return;
        }
        SocketRequester requester = new SocketRequester(context);
        // Each item gets its own PIN digests and server request; items share only the map and
        // error flag owned by the batch caller.
        requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData), pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                if (DName1.isEmpty()||DName1Buff == null||DName1Buff.length==0) {
                    sendResultMessage(111,index,"0X00310000");
                    return;
                }
                byte[] afterCrypt = signPartitionRSA(3,DName1Buff, paddingData);
                if(afterCrypt==null||afterCrypt.length==0) {
                    sendResultMessage(111,index,"0X00950000");
                    return;
                }
                String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                if(signData== null||signData.isEmpty()) {
                    sendResultMessage(111, index,"0X00210000");
                    return;
                }
                byte[] signDataBuff = null;
                try{
                    signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                }catch (Exception e){
                }
                if(signDataBuff==null) {
                    sendResultMessage(111,index,"0X00400000");
                    return;
                }
                byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                if(finalData == null||finalData.length == 0) {
                    sendResultMessage(111,index,"0X00960000");
                    return;
                }else{
                    sendResultMessage(110,index, SdkCacheUtils.base64Encode(finalData));
                }
            }
            @Override
            public void onFailure(SocketResponseForm.SocketResponseData error) {
                sendResultMessage(111,index,error.result);
            }
        });
        // Bound after dispatch, as in every other asynchronous method; the request callback reads
        // the field only when it fires.
        bindResultListener(callbackListener);
    }

    /**
     * Posts an indexed error to the batch listener; the index becomes the first argument of
     * BatchSignListener.onError.
     */
    private void sendBatchError(int index, String errorCode) {
        if (this.batchHandler != null) {
            Message message = new Message();
            message.what = 111;
            message.obj = errorCode;
            message.arg1 = index;
            this.batchHandler.sendMessage(message);
        }
    }

    /**
     * Handles per-item PKCS#7 signing for batchSignPKCS7. It parses the Base64 certificate, lets
     * Pkcs7Signature compute the bytes to sign over data, pads them to keyLen and signs them
     * jointly. The signed data is then encoded with the merged signature. Early failures call
     * resultListener.onFailure directly with the index, and later ones are posted through
     * listenerHandler.
     */
    private void signPKCS7Async(int index, final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, final String pin, byte[] data, final String cert, final String hashAlg, final ResultListener resultListener) {
        X509CertificateObject[] certificates = new X509CertificateObject[1];
        byte[] signingInput = null;
        ASN1InputStream certInput = null;
        try{
            certInput = new ASN1InputStream(SdkCacheUtils.base64Decode(cert));
        }catch (Exception e){}
        // A decoding failure that leaves no input stream reports 0X00970000 for this index without
        // contacting the server.
        if (certInput == null) {
            resultListener.onFailure(index, "0X00970000");
        } else {
            ASN1Sequence certSequence = null;
            try{
                // Parse and construction errors here are only printed, leaving null values for the
                // Pkcs7Signature step below.
                certSequence = (ASN1Sequence)certInput.readObject();
            }catch (Exception e){
                e.printStackTrace();
            }

            X509CertificateObject certificate = null;
            try {
                certificate = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(certSequence));
            }catch (Exception e){
                e.printStackTrace();
            }
            certificates[0] = certificate;
            Pkcs7Signature pkcs7Signature = null;
            try {
                // The signing time is taken here, before the server request, and kept in the same
                // object that later encodes the result.
                pkcs7Signature = new Pkcs7Signature(null, certificates, hashAlg, new Date());
                pkcs7Signature.update(data);
                signingInput = pkcs7Signature.getSigningInput();
            }catch (Exception e){}
            if (pkcs7Signature == null||signingInput==null||signingInput.length==0) {
                resultListener.onFailure(index, "0X00980000");
            } else {
                // Padded with keyLen rather than the certificate's key size.
                final byte[] paddingData = SdkCacheUtils.padBytes(signingInput,keyLen);
                if (paddingData == null||paddingData.length == 0) {
                    resultListener.onFailure(index,"0X00410000");
                    return;
                }
                String pinHash = digestConcat(pin, userId);
                String pin2 = buildPinDigest(pin, userId);
                if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
                    resultListener.onFailure(index,"0X00880000");
                    return;
                }
                SocketRequester requester = new SocketRequester(context);
                final Pkcs7Signature finalPkcs7Signature = pkcs7Signature;
                requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData), pinHash, getDeviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object responseData) {
                        String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                        byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                        if (DName1.isEmpty()||DName1Buff == null||DName1Buff.length==0) {
                            sendResultMessage(111,index,"0X00310000");
                            return;
                        }
                        byte[] afterCrypt = signPartitionRSA(3,DName1Buff, paddingData);
                        if(afterCrypt==null||afterCrypt.length==0) {
                            sendResultMessage(111,index,"0X00950000");
                            return;
                        }
                        String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                        if(signData== null||signData.isEmpty()) {
                            sendResultMessage(111, index,"0X00210000");
                            return;
                        }
                        byte[] signDataBuff = null;
                        try{
                            signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                        }catch (Exception e){
                        }
                        if(signDataBuff==null) {
                            sendResultMessage(111,index,"0X00400000");
                            return;
                        }
                        byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                        if(finalData == null||finalData.length == 0) {
                            sendResultMessage(111,index,"0X00960000");
                            return;
                        }
                        byte[] pkcs7Data = new byte[0];
                        try {
                            // encodeSignedData receives the merged signature and returns the full
                            // PKCS#7 encoding, which is sent Base64-encoded.
                            pkcs7Data = finalPkcs7Signature.encodeSignedData(finalData);

                        }catch (Exception e){}
                        if ( pkcs7Data == null||pkcs7Data.length == 0) {
                            sendResultMessage(111,index,"0X00990000");
                            return;
                        }else{
                            sendResultMessage(110,index, SdkCacheUtils.base64Encode(pkcs7Data));
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData error) {
                        sendResultMessage(111,index,error.result);
                    }
                });
                // Bound only on the branch that actually sends a request.
                bindResultListener(resultListener);
            }
        }
    }

    /**
     * Registers a key and also asks for a certificate. p and d1 are stored exactly as in
     * generateKey, and certHandler then returns a CUSCertResponseData with the server's result
     * code, message, certificate and public key. Failures before the request go straight to
     * onCertError on the calling thread.
     */
    @SneakyThrows
    public void generateKeyWithCertData(String companyId, String appId, String secretKey, int keyLen, final String userId, final String pin, CertBusData certBusData, final BaseCertListener asyncListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || asyncListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("generateKeyRSA:algorithm length: " + keyLen + " not supported");
        }
        final String cardSN = getDeviceId();
        String pinHash = digestConcat(pin, userId);
        String key = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(key)){
            // Reported synchronously before any handler is bound, so the listener runs on the
            // caller's thread.
            CUSCertResponseData CusData = new CUSCertResponseData();
            CusData.errorCode = "0X00880000";
            asyncListener.onCertError(CusData);
            return;
        }
        SocketRequester socketRequester = new SocketRequester(this.context);
        socketRequester.rsaRegistCert(companyId, appId, secretKey, keyLen, userId, pinHash, cardSN, certBusData, new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                SocketResponseRSAForm socketResponseRSAForm = (SocketResponseRSAForm) responseData;
                String p = socketResponseRSAForm.Data.responseInfo.p;
                String d1 = socketResponseRSAForm.Data.responseInfo.d1;
                if (p != null && !p.isEmpty() && d1 != null && !d1.isEmpty()) {
                    // key is the buildPinDigest output; only its 16-character prefix encrypts d1.
                    boolean saveFlag = checkKeyAndCert(userId, key, d1, cardSN, p, keyLen);
                    if(saveFlag) {
                        CUSCertResponseData CusData = new CUSCertResponseData();
                        // On success errorCode carries the server's own result field rather than a
                        // fixed success value.
                        CusData.errorCode = socketResponseRSAForm.Data.result;
                        CusData.errorMsg = socketResponseRSAForm.Data.msg;
                        CusData.cert = socketResponseRSAForm.Data.responseInfo.cert;
                        CusData.publicKey = p;
                        sendCertMessage(110, CusData);
                        return;
                    }
                    CUSCertResponseData CusData = new CUSCertResponseData();
                    CusData.errorCode = "0X00300000";
                    sendCertMessage(111, CusData);
                } else {
                    CUSCertResponseData CusData = new CUSCertResponseData();
                    CusData.errorCode = "0X00200000";
                    sendCertMessage(111, CusData);
                }
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                CUSCertResponseData CusData = new CUSCertResponseData();
                CusData.errorCode = socketResponseData.result;
                CusData.errorMsg = socketResponseData.msg;
                sendCertMessage(111, CusData);
            }
        });
        bindCertListener(asyncListener);
    }

    /**
     * Asks the server to update the user's certificate; only the device id and dn accompany the
     * request, and nothing local changes.
     */
    @SneakyThrows
    public void updateCert(String companyId, String appId, String secretKey, int keyLen, String userId, String dn, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)|| SdkCacheUtils.isNullOrEmpty(userId) || baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("updateRSACert:algorithm length: " + keyLen + " not supported");
        } else {
            String cardSN = getDeviceId();
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaUpdateCert(companyId, appId, secretKey, keyLen, userId, cardSN, dn, new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    sendStringMessage(110,"");
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111,socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Single-item version of the PKCS#7 path: it builds the signing input from the certificate and
     * data, signs it jointly and returns the Base64 PKCS#7 encoding through baseHandler.
     */
    @SneakyThrows
    public void signPKCS7(final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, final String pin, byte[] data, final String cert, final String hashAlg, final BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || baseListener == null || data == null||data.length == 0 || SdkCacheUtils.isNullOrEmpty(cert)||SdkCacheUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("algorithm length NORMAL_ERROR: " + keyLen);
        } else if(!("MD5".equals(hashAlg)||"SHA1".equals(hashAlg)||"SHA224".equals(hashAlg)||"SHA256".equals(hashAlg)||"SHA384".equals(hashAlg)||"SHA512".equals(hashAlg)) ){
            throw new Exception("signPKCS7_RSA:hashAlg "+hashAlg+" not supported");
        }
        X509CertificateObject[] certificates= new X509CertificateObject[1];
        byte[] signingInput = null;
        ASN1InputStream certInput = null;
        try{
            certInput = new ASN1InputStream(SdkCacheUtils.base64Decode(cert));
        }catch (Exception e){}
        if (certInput == null) {
            baseListener.onError("0X00970000");
            return;
        }
        // Unlike signPKCS7Async, parse errors here are not caught, and @SneakyThrows lets them
        // propagate to the caller.
        ASN1Sequence certSequence = (ASN1Sequence)certInput.readObject();
        X509CertificateObject certificate = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(certSequence));
        certificates[0] = certificate;
        Pkcs7Signature pkcs7Signature = null;
        try {
            pkcs7Signature = new Pkcs7Signature(null, certificates, hashAlg, new Date());
            pkcs7Signature.update(data);
            // getSigningInput yields the bytes that are padded and signed; the same object later
            // wraps the signature.
            signingInput = pkcs7Signature.getSigningInput();
        }catch (Exception e){}
        if (pkcs7Signature == null||signingInput==null||signingInput.length==0) {
            baseListener.onError("0X00980000");
            return;
        }
        final byte[] paddingData = SdkCacheUtils.padBytes(signingInput,keyLen);
        if (paddingData == null||paddingData.length == 0) {
            baseListener.onError("0X00410000");
            return;
        }
        String pinHash = digestConcat(pin, userId);
        String pin2 = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
            baseListener.onError("0X00880000");
            return;
        }
        SocketRequester requester = new SocketRequester(context);
        final Pkcs7Signature finalPkcs7Signature = pkcs7Signature;
        // The listener is bound only after this call, so argument and certificate errors above
        // reach it directly rather than through the handler.
        requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData), pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                if (DName1.isEmpty()||DName1Buff == null||DName1Buff.length==0) {
                    sendStringMessage(111,"0X00310000");
                    return;
                }
                byte[] afterCrypt = signPartitionRSA(3,DName1Buff, paddingData);
                if(afterCrypt==null||afterCrypt.length==0) {
                    sendStringMessage(111,"0X00950000");
                    return;
                }
                String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                if(signData== null||signData.isEmpty()) {
                    sendStringMessage(111,"0X00210000");
                    return;
                }
                byte[] signDataBuff = null;
                try{
                    signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                }catch (Exception e){
                }
                if(signDataBuff==null) {
                    sendStringMessage(111,"0X00400000");
                    return;
                }
                byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                if(finalData == null||finalData.length == 0) {
                    sendStringMessage(111,"0X00960000");
                    return;
                }
                byte[] pkcs7Data = new byte[0];
                try {
                    // Any exception while encoding leaves the empty array, which reports
                    // 0X00990000.
                    pkcs7Data = finalPkcs7Signature.encodeSignedData(finalData);
                }catch (Exception e){}
                if ( pkcs7Data == null||pkcs7Data.length == 0) {
                    sendStringMessage(111,"0X00990000");
                    return;
                }else{
                    sendStringMessage(110, SdkCacheUtils.base64Encode(pkcs7Data));
                }
            }
            @Override
            public void onFailure(SocketResponseForm.SocketResponseData error) {
                sendStringMessage(111,error.result);
            }
        });
        bindListener(baseListener);
    }

    /**
     * Signs raw data jointly. Data of at most keyLen/8 − 11 bytes is padded and the server signs
     * it after checking the PIN hash. The device computes its part with the local key value, and
     * the merged result is returned Base64-encoded.
     */
    @SneakyThrows
    public void signRSA(final String companyId, final String appId, final String secretKey, final int keyLen, String userId,String inputPwd , byte[] data, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(inputPwd) || listener == null||data == null||data.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        } else if(data.length >((keyLen>>3)-11)){
            throw new Exception("data length is incorrect with keyLen : "+ keyLen + " , data length can not be longer  than " + ((keyLen>>3)-11) +". data length :" + data.length);
        }
        final byte[] paddingData = SdkCacheUtils.padBytes(data,keyLen);
        if (paddingData == null||paddingData.length == 0) {
            listener.onError("0X00410000");
            return;
        }

        String pinHash = digestConcat(inputPwd, userId);
        // Holds the buildPinDigest output, not the raw inputPwd.
        String pin = buildPinDigest(inputPwd, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin)){
            listener.onError("0X00880000");
            return;
        }

        SocketRequester requester = new SocketRequester(context);
        requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData), pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                if (DName1.isEmpty()||DName1Buff == null||DName1Buff.length==0) {
                    sendStringMessage(111,"0X00310000");
                    return;
                }
                byte[] afterCrypt = signPartitionRSA(3,DName1Buff, paddingData);
                if(afterCrypt==null||afterCrypt.length==0) {
                    sendStringMessage(111,"0X00950000");
                    return;
                }
                String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                if(signData== null||signData.isEmpty()) {
                    sendStringMessage(111,"0X00210000");
                    return;
                }
                byte[] signDataBuff = null;
                try{
                    signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                }catch (Exception e){
                }
                if(signDataBuff==null) {
                    sendStringMessage(111,"0X00400000");
                    return;
                }
                // The merged bytes are the final signature; unlike decryptData, no unpadding is
                // applied.
                byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                if(finalData == null||finalData.length == 0) {
                    sendStringMessage(111,"0X00960000");
                    return;
                }else{
                    sendStringMessage(110, SdkCacheUtils.base64Encode(finalData));
                }
            }
            @Override
            public void onFailure(SocketResponseForm.SocketResponseData error) {
                sendStringMessage(111,error.result);
            }
        });
        bindListener(listener);
    }

    /**
     * Asks the server to issue a certificate from certBusData for this device and returns it in a
     * CUSCertResponseData; an empty certificate reports errorCode 0x00000061.
     */
    @SneakyThrows
    public void updateCertWithData(String companyId, String appId, String secretKey, int keyLen, String userId, CertBusData certBusData, final BaseCertListener asyncListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)|| SdkCacheUtils.isNullOrEmpty(userId) || asyncListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("updateRSACert:algorithm length: " + keyLen + " not supported");
        } else {
            String cardSN = getDeviceId();
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaGenCert(companyId, appId, secretKey, keyLen, userId, cardSN, certBusData, new ResponseListener() {

                @Override
                public void onSuccess(Object responseData) {
                    String cert = ((SocketResponseRSAForm)responseData).Data.responseInfo.cert;
                    if(cert == null||cert.isEmpty()) {
                        CUSCertResponseData certData = new CUSCertResponseData();
                        certData.errorCode = "0x00000061";
                        sendCertMessage(111, certData);
                        return;
                    }
                    CUSCertResponseData certData = new CUSCertResponseData();
                    // The server's result field is copied into errorCode even on success.
                    certData.errorCode = ((SocketResponseRSAForm)responseData).Data.result;
                    certData.cert = cert;
                    sendCertMessage(110,certData);
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    CUSCertResponseData certData = new CUSCertResponseData();
                    certData.errorCode = socketResponseData.result;
                    certData.errorMsg = socketResponseData.msg;
                    sendCertMessage(111,certData);
                }
            });
            bindCertListener(asyncListener);
        }
    }

    /**
     * Revokes the user's certificate on the server using only the device id; no local files are
     * removed.
     */
    @SneakyThrows
    public void logoutCertificate(String companyId, String appId, String secretKey, int keyLen, String userId, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)|| SdkCacheUtils.isNullOrEmpty(userId) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("logoutRSACert:algorithm length: " + keyLen + " not supported");
        } else {
            String cardSN = getDeviceId();
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaRevokeCert(companyId, appId, secretKey, keyLen, userId, cardSN, new ResponseListener() {

                @Override
                public void onSuccess(Object responseData) {
                    sendStringMessage(110,"");
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111,socketResponseData.result);
                }
            });
            bindListener(listener);
        }
    }

    /**
     * Performs a server-side verification despite its name: the data is padded to the modulus size
     * and sent with the signature to rsaVerify, and success or the server's result code is
     * relayed.
     */
    @SneakyThrows
    public void encryptRSAData(String companyId, String appId, String secretKey, int keyLen, String userId, byte[] data, byte[] signature, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)||SdkCacheUtils.isNullOrEmpty(userId) || signature==null||signature.length == 0|| listener == null||data == null ||data.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)||((keyLen>>3)-11) < data.length) {
            throw new Exception("algorithm length and plaintext length does not match.plaintext length: "+data.length+" algorithm length:"+keyLen);
        } else {
            String cardSN = getDeviceId();
            byte[] paddingData = SdkCacheUtils.padBytes(data,keyLen);
            if(paddingData == null||paddingData.length==0){
                listener.onError("0X00410000");
                return;
            }
            SocketRequester socketRequester = new SocketRequester(this.context);
            // Both the padded data and the signature are sent Base64-encoded.
            socketRequester.rsaVerify(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData),SdkCacheUtils.base64Encode(signature), cardSN, new ResponseListener() {

                @Override
                public void onSuccess(Object responseData) {
                    sendStringMessage(110,"");
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111,socketResponseData.result);
                }
            });
            bindListener(listener);
        }
    }

    /**
     * Confirms that the locally stored public key equals the one the server reports for this user
     * and that the cache files exist, then returns the stored key text. A missing local key is
     * reported synchronously.
     */
    @SneakyThrows
    public void checkKeyPair(String userId, String companyId, String secretKey, int keyLen, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)||SdkCacheUtils.isNullOrEmpty(userId) ||listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("keyExist:algorithm length: " + keyLen + " not supported");
        }else {
            String storePubKey = null;
            HashMap<String,String> pubKeyMap = SdkCacheUtils.loadPubKeyStore(context, userId, "RSA", keyLen);
            if(pubKeyMap != null){
                storePubKey = pubKeyMap.get("PUBKEY");
            }
            if(SdkCacheUtils.isNullOrEmpty(storePubKey)){
                listener.onError("0X00310000");
                return;
            }
            // Copied into a final local so the anonymous callback can capture it.
            final String finalStorePubKey = storePubKey;
            PostModelimpl postModel = new PostModelimpl(context, companyId, secretKey);
            postModel.getInfo(userId, keyLen, "RSA", new IInfoListener() {
                @Override
                public void onError(String errorCode) {
                    sendStringMessage(111, errorCode);
                }

                @Override
                public void onSuccess(InfoBaseDataBean infoBaseDataBean) {
                    String newPubKey = infoBaseDataBean.info.publicKey;
                    // Strict string comparison, so any difference in the server's text counts as a
                    // mismatch (0X00330000).
                    if (finalStorePubKey.equals(newPubKey)) {
                        if(SdkCacheUtils.hasCacheFiles(context,userId, "RSA", keyLen)){
                            sendStringMessage(110, finalStorePubKey);
                        }else{
                            sendStringMessage(111, "0X00320000");
                        }
                    }else{
                        sendStringMessage(111, "0X00330000");
                    }
                }
            });
            bindListener(listener);
        }
    }

    @SneakyThrows
    public boolean verifyPKCS7Signature(byte[] data, byte[] signedData) {
        if (data == null || data.length == 0 || signedData == null ||signedData.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        Pkcs7Signature signature = new Pkcs7Signature(signedData);
        signature.update(data);
        return signature.verify();
    }

    /**
     * Parses an X.509 certificate, decrypts cipherData with its public key and checks that the
     * result equals plainText byte for byte. paddingType 0 is treated like RSAPKCS1Padding, and
     * any value outside the three BusinessModel constants throws before a cipher is created.
     */
    public boolean verifyCertRSA(byte[] cert, byte[] plainText, byte[] cipherData, int paddingType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {

        if (plainText == null || cert == null || plainText.length == 0 ||cert.length==0||cipherData ==null||cipherData.length==0) {
            throw new SdkException("parameterIsEmptyOrNull");
        }

        //cert to public key

        CertificateFactory cf = CertificateFactory.getInstance("X509");
        // Only a CertificateException from parsing is turned into SdkException; other exceptions
        // keep their declared types.
        InputStream in = new ByteArrayInputStream(cert);
        Certificate c;
        try{
            c = cf.generateCertificate(in);
        }catch (CertificateException e1){
            throw new SdkException("certificate could not be parsed");
        }

        PublicKey pub = c.getPublicKey();

        Cipher cipher = null;
        // Checked before cipher selection, so cipher is never null by the time init runs.
        if(paddingType != 0&&paddingType != BusinessModel.RSAPKCS1Padding&&paddingType != BusinessModel.RSAOAEPPadding&&paddingType != BusinessModel.RSANoPadding)
            throw new SdkException("unsupported paddingModel: " + paddingType);

        if((paddingType == 0)||(paddingType == BusinessModel.RSAPKCS1Padding)) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        }
        if(paddingType == BusinessModel.RSAOAEPPadding) {
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        }
        if(paddingType == BusinessModel.RSANoPadding) {
            cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        }


        // Decrypt mode with a public key recovers what a private-key RSA operation produced over
        // plainText.
        cipher.init(Cipher.DECRYPT_MODE, pub);

        cipher.update(cipherData);
        byte[] decData = cipher.doFinal();

        // Requires equal length and identical bytes.
        if(Arrays.equals(decData, plainText))
            return true;
        else
            return false;
    }

    /**
     * Uploads the p10 string for the user and device; only success or the server's result code is
     * returned.
     */
    @SneakyThrows
    public void importP10(int keyLen, String companyId, final String appId, final String secretKey, String userId, final String p10, BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(p10) || baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("importP10:algorithm length: " + keyLen + " not supported");
        } else {
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaImportP10(keyLen, companyId, appId, secretKey, userId, p10, getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    sendStringMessage(110,"");
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111,socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Reads the certificate that saveSignCert stored under the name passed as fileName and answers
     * synchronously; a missing store yields 0X00310000.
     */
    @SneakyThrows
    public void readSignCert(int algLength, String fileName, BaseListener listener) {
        if (!isSupportedKeyLength(algLength)) {
            throw new Exception("readSignCert:algorithm length: " + algLength + " not supported");
        } else {
            String certB = null;
            HashMap<String,String> certMap = SdkCacheUtils.loadSignCert(context, fileName, "RSA", algLength);
            if(certMap != null){
                certB = certMap.get("SignCert");
                if(!certB.isEmpty()){
                    listener.onSuccess(certB);
                    return;
                }
            }

            listener.onError("0X00310000");
        }
    }

    /**
     * Works like genCert, but sends a subject string along with the PIN hash and returns the
     * issued certificate.
     */
    @SneakyThrows
    public void generateCert(String companyId, String appId, String secretKey, int keyLen, final String userId, final String pin, String subject, final BaseListener baseListener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin)||SdkCacheUtils.isNullOrEmpty(subject) || baseListener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("genCert:algorithm length: " + keyLen + " not supported");
        } else {
            String pinHash = digestConcat(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaGenCertUserInfo(companyId, appId, secretKey, keyLen, userId, pinHash, getDeviceId(), subject, new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    String cert = ((SocketResponseRSAForm) responseData).Data.responseInfo.cert;
                    if (cert == null || cert.isEmpty()) {
                        sendStringMessage(111, "0X00110000");
                    } else {
                        sendStringMessage(110, cert);
                    }
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(baseListener);
        }
    }

    /**
     * Checks the PIN twice: the server validates the PIN hash, and then the local value must still
     * decrypt under the PIN-derived key and carry this device's id. Success is reported only after
     * both checks, and nothing is modified.
     */
    @SneakyThrows
    public void verifyPin(final String companyId, final String appId, final String secretKey, final int keyLen, String userId, String pin, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("keyLen with RSA sign only can be 1024 or 2048");
        }
        String pinHash = digestConcat(pin, userId);
        String pin2 = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
            listener.onError("0X00880000");
            return;
        }
        SocketRequester requester = new SocketRequester(context);
        requester.rsaCheckPin(keyLen, companyId, appId, secretKey, userId, pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                // Only readability is checked; the decoded value is not used further.
                if (!DName1.isEmpty() && DName1Buff != null && DName1Buff.length != 0) {
                    sendStringMessage(110, "");
                } else {
                    sendStringMessage(111, "0X00310000");
                }
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                sendStringMessage(111, socketResponseData.result);
            }
        });
        bindListener(listener);
    }

    /**
     * Detached PKCS#7 variant. The bytes to sign come from
     * BusinessModelRSAimpl.hashDataAndEncodeHashAlg over data rather than from Pkcs7Signature. The
     * Pkcs7Signature built with the extra constructor arguments still encodes the final structure
     * around the merged signature.
     */
    @SneakyThrows
    public void signPKCS7Detached(final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, final String pin, byte[] data, final String cert, final String hashAlg, final BaseListener baseListener) throws CertificateParsingException {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || baseListener == null || data == null||data.length == 0 || SdkCacheUtils.isNullOrEmpty(cert)||SdkCacheUtils.isNullOrEmpty(hashAlg)) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)){
            throw new Exception("algorithm length NORMAL_ERROR: " + keyLen);
        } else if(!("MD5".equals(hashAlg)||"SHA1".equals(hashAlg)||"SHA224".equals(hashAlg)||"SHA256".equals(hashAlg)||"SHA384".equals(hashAlg)||"SHA512".equals(hashAlg)) ){
            throw new Exception("signPKCS7_RSA:hashAlg "+hashAlg+" not supported");
        }
        X509CertificateObject[] certificates= new X509CertificateObject[1];
        byte[] signingInput = null;
        ASN1InputStream certInput = null;
        try{
            certInput = new ASN1InputStream(SdkCacheUtils.base64Decode(cert));
        }catch (Exception e){}
        if (certInput == null) {
            baseListener.onError("0X00970000");
            return;
        }
        ASN1Sequence certSequence = (ASN1Sequence)certInput.readObject();
        X509CertificateObject certificate = new X509CertificateObject(org.bouncycastle.asn1.x509.Certificate.getInstance(certSequence));
        certificates[0] = certificate;
        Pkcs7Signature pkcs7Signature = null;
        try {
            // Built with the six-argument constructor; it is fed data but its own signing input is
            // not used here.
            pkcs7Signature = new Pkcs7Signature(null, certificates, null, hashAlg, new Date(), false);
            pkcs7Signature.update(data);
            // A new BusinessModelRSAimpl is created on every call just to produce the hashed and
            // encoded input, which is then padded to keyLen.
            signingInput = new BusinessModelRSAimpl(context, companyId, secretKey).hashDataAndEncodeHashAlg(data, hashAlg);
        }catch (Exception e){}
        if (pkcs7Signature == null||signingInput==null||signingInput.length==0) {
            baseListener.onError("0X00980000");
            return;
        }
        final byte[] paddingData = SdkCacheUtils.padBytes(signingInput,keyLen);
        if (paddingData == null||paddingData.length == 0) {
            baseListener.onError("0X00410000");
            return;
        }
        String pinHash = digestConcat(pin, userId);
        String pin2 = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(pin2)){
            baseListener.onError("0X00880000");
            return;
        }
        SocketRequester requester = new SocketRequester(context);
        final Pkcs7Signature finalPkcs7Signature = pkcs7Signature;
        requester.rsaSign(companyId, appId, secretKey, keyLen, userId, SdkCacheUtils.base64Encode(paddingData), pinHash, getDeviceId(), new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                String DName1 = extractVerifiedValue(userId, pin2, keyLen);
                byte[] DName1Buff = SdkCacheUtils.base64Decode(DName1);
                if (DName1.isEmpty()||DName1Buff == null||DName1Buff.length==0) {
                    sendStringMessage(111,"0X00310000");
                    return;
                }
                byte[] afterCrypt = signPartitionRSA(3,DName1Buff, paddingData);
                if(afterCrypt==null||afterCrypt.length==0) {
                    sendStringMessage(111,"0X00950000");
                    return;
                }
                String signData = ((SocketResponseRSAForm)responseData)==null?null:((SocketResponseRSAForm)responseData).Data.responseInfo.signData;
                if(signData== null||signData.isEmpty()) {
                    sendStringMessage(111,"0X00210000");
                    return;
                }
                byte[] signDataBuff = null;
                try{
                    signDataBuff = SdkCacheUtils.base64Decode(((SocketResponseRSAForm)responseData).Data.responseInfo.signData);
                }catch (Exception e){
                }
                if(signDataBuff==null) {
                    sendStringMessage(111,"0X00400000");
                    return;
                }
                byte[] finalData = combinePartitionRSASignature(DName1Buff, signDataBuff, afterCrypt);
                if(finalData == null||finalData.length == 0) {
                    sendStringMessage(111,"0X00960000");
                    return;
                }
                byte[] pkcs7Data = new byte[0];
                try {
                    pkcs7Data = finalPkcs7Signature.encodeSignedData(finalData);
                }catch (Exception e){}
                if ( pkcs7Data == null||pkcs7Data.length == 0) {
                    sendStringMessage(111,"0X00990000");
                    return;
                }else{
                    sendStringMessage(110, SdkCacheUtils.base64Encode(pkcs7Data));
                }
            }
            @Override
            public void onFailure(SocketResponseForm.SocketResponseData error) {
                sendStringMessage(111,error.result);
            }
        });
        bindListener(baseListener);
    }

    /**
     * Sends a p10 string with the PIN hash and device id to the server and returns the new
     * certificate; the local key files are left unchanged.
     */
    @SneakyThrows
    public void updateCertificate(String companyId, String appId, String secretKey, int keyLen, String userId, String pin, String p10, BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)|| SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("updateCert:algorithm length: " + keyLen + " not supported");
        } else {
            String pinHash = digestConcat(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaUpdateCertSWCA(companyId, appId, secretKey, keyLen, userId, pinHash, getDeviceId(), p10, new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    String cert = ((SocketResponseRSAForm)responseData).Data.responseInfo.cert;
                    if (cert == null || cert.isEmpty()) {
                        sendStringMessage(111, "0X00110000");
                    } else {
                        sendStringMessage(110, cert);
                    }
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111, socketResponseData.result);
                }
            });
            bindListener(listener);
        }
    }

    /**
     * Revocation variant that also proves the PIN hash to the server; like logoutCertificate, it
     * leaves local files in place.
     */
    @SneakyThrows
    public void logoutCert(String companyId, String appId, String secretKey, int keyLen, String userId, String pin, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId)|| SdkCacheUtils.isNullOrEmpty(userId) || SdkCacheUtils.isNullOrEmpty(pin) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        } else if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("logoutCert:algorithm length: " + keyLen + " not supported");
        } else {
            String pinHash = digestConcat(pin, userId);
            SocketRequester socketRequester = new SocketRequester(this.context);
            socketRequester.rsaRevokeCertSWCA(companyId, appId, secretKey, keyLen, userId, pinHash, getDeviceId(), new ResponseListener() {
                @Override
                public void onSuccess(Object responseData) {
                    sendStringMessage(110,"");
                }

                @Override
                public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                    sendStringMessage(111,socketResponseData.result);
                }
            });
            bindListener(listener);
        }
    }

    /**
     * Registration variant of generateKey that also passes a subject string; it stores p and d1
     * the same way and returns p.
     */
    @SneakyThrows
    public void genKeyAndCert(final String companyId, final String appId, final String secretKey, final int keyLen, final String userId, String pin, String subject, final BaseListener listener) {
        if (SdkCacheUtils.isNullOrEmpty(companyId) || SdkCacheUtils.isNullOrEmpty(userId)||SdkCacheUtils.isNullOrEmpty(pin)||SdkCacheUtils.isNullOrEmpty(subject) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!isSupportedKeyLength(keyLen)) {
            throw new Exception("genKey&Cert:algorithm length: " + keyLen + " not supported");
        }
        final String cardSN = getDeviceId();
        String pinHash = digestConcat(pin, userId);
        String key = buildPinDigest(pin, userId);
        if(SdkCacheUtils.isNullOrEmpty(pinHash) || SdkCacheUtils.isNullOrEmpty(key)){
            listener.onError("0X00880000");
            return;
        }
        SocketRequester socketRequester = new SocketRequester(this.context);
        socketRequester.rsaRegistCertUserInfo(companyId, appId, secretKey, keyLen, userId, pinHash, cardSN, subject, new ResponseListener() {
            @Override
            public void onSuccess(Object responseData) {
                SocketResponseRSAForm socketResponseRSAForm = (SocketResponseRSAForm) responseData;
                String p = socketResponseRSAForm.Data.responseInfo.p;
                String d1 = socketResponseRSAForm.Data.responseInfo.d1;
                if (p != null && !p.isEmpty() && d1 != null && !d1.isEmpty()) {
                    boolean saveFlag = checkKeyAndCert(userId, key, d1, cardSN, p, keyLen);
                    if(saveFlag){
                        sendStringMessage(110, p);
                        return;
                    }else {
                        sendStringMessage(111, "0X00300000");
                        return;
                    }
                } else {
                    sendStringMessage(111, "0X00200000");
                }
            }

            @Override
            public void onFailure(SocketResponseForm.SocketResponseData socketResponseData) {
                sendStringMessage(111, socketResponseData.result);
            }
        });
        bindListener(listener);
    }

    /**
     * Delivers certificate results on the thread whose Looper was current when the handler was
     * created. The context is held weakly, and a message is dropped once it has been collected;
     * what values other than 110 and 111 are ignored.
     */
    private static class CertCallbackHandler extends Handler {
        private final BaseCertListener listener;
        /**
         * Used only as a liveness check; the listener itself is held strongly.
         */
        private final WeakReference<Context> wfContext;

        CertCallbackHandler(Context context, BaseCertListener baseCertListener) {
            this.wfContext = new WeakReference<>(context);
            this.listener = baseCertListener;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = this.wfContext.get();
            if (context != null) {
                if (message.what == 110) {
                    this.listener.onCertSuccess((CUSCertResponseData) message.obj);
                } else if (message.what == 111) {
                    this.listener.onCertError((CUSCertResponseData) message.obj);
                }
            }
        }
    }

    /**
     * String-payload counterpart used by most single-operation methods. The payload is cast to
     * String, so only sendStringMessage posts to it.
     */
    private static class BaseCallbackHandler extends Handler {
        private final BaseListener listener;
        private final WeakReference<Context> wfContext;

        BaseCallbackHandler(Context context, BaseListener baseListener) {
            this.wfContext = new WeakReference<>(context);
            this.listener = baseListener;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = this.wfContext.get();
            if (context != null) {
                if (message.what == 110) {
                    this.listener.onSuccess((String) message.obj);
                } else if (message.what == 111) {
                    this.listener.onError((String) message.obj);
                }
            }
        }
    }

    /**
     * Delivers the completed map or an indexed error. An exception thrown from the caller's
     * onSuccess is caught and turned into onError(0, "0X00440000"), so a listener failure appears
     * as a batch error at index 0.
     */
    private static class BatchCallbackHandler extends Handler {
        private final BatchSignListener listener;
        private final WeakReference<Context> wfContext;

        BatchCallbackHandler(Context context, BatchSignListener batchSignListener) {
            this.wfContext = new WeakReference<>(context);
            this.listener = batchSignListener;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = this.wfContext.get();
            if (context != null) {
                if (message.what == 110) {
                    // Only delivery of the map is guarded; an exception thrown by onError in the
                    // 111 branch is not caught.
                    try {
                        this.listener.onSuccess((HashMap) message.obj);
                    } catch (Exception e) {
                        this.listener.onError(0, "0X00440000");
                    }
                } else if (message.what == 111) {
                    this.listener.onError(message.arg1, (String) message.obj);
                }
            }
        }
    }

    /**
     * Internal bridge for per-item batch results: it hands the index from arg1 and the String
     * payload to the ResultListener, which updates the shared map or reports the error.
     */
    private static class ListenerCallbackHandler extends Handler {
        private final ResultListener listener;
        private final WeakReference<Context> wfContext;

        ListenerCallbackHandler(Context context, ResultListener resultListener) {
            this.wfContext = new WeakReference<>(context);
            this.listener = resultListener;
        }

        @Override
        public void handleMessage(Message message) {
            Context context = this.wfContext.get();
            if (context != null) {
                if (message.what == 110) {
                    this.listener.onSuccess(message.arg1, (String) message.obj);
                } else if (message.what == 111) {
                    this.listener.onFailure(message.arg1, (String) message.obj);
                }
            }
        }
    }
}
