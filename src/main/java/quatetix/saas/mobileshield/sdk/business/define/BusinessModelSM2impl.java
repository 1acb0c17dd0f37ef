/*
 * Implements BusinessModel by forwarding every operation to a fresh RequestMethodSM2 built from
 * the Android context given at construction. The app id and secret supplied by the caller, plus a
 * device id read once from SdkCacheUtils, are kept in final fields. They are passed along with
 * each request that needs app credentials. Calls such as public-key encryption, certificate export
 * and PKCS#7 verification forward only user data. Results reach the caller through the supplied
 * listener, except certVerifySignature and verifyPKCS7, which return a boolean directly.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodSM2;
import quatetix.saas.mobileshield.sdk.business.utils.SdkCacheUtils;

/**
 * implementation of BusinessModel
 * 业务二次封装接口实现类
 */
public class BusinessModelSM2impl extends BusinessModel {
    /**
     * Used both to read the device id in the constructor and to build each RequestMethodSM2, so it
     * must stay valid for the lifetime of this object.
     */
    private final Context context;

    /**
     * App id and secret are stored exactly as given and sent with every credentialed request; no
     * call here changes them.
     */
    private final String appId;

    private final String appSecret;

    /**
     * Read once in the constructor, so a device id cached later in SdkCacheUtils is not seen by
     * this instance.
     */
    private final String deviceId;

    /**
     * SdkCacheUtils.getDeviceId runs here, so the context must already be usable when the model is
     * constructed.
     */
    public BusinessModelSM2impl(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
        this.deviceId = SdkCacheUtils.getDeviceId(context);
    }

    /** A RequestMethodSM2 of its own for each call, so that each call answers its own listener. */
    private RequestMethodSM2 requestMethod() {
        return new RequestMethodSM2(context);
    }

    /**
     * The whole list goes to batchSignRawHashes in one call, and the outcome for the batch is
     * reported through batchSignListener.
     */
    @Override
    public void batchSign(int type, String userID, String devSN, List<String> originDataList, BatchSignListener batchSignListener) {
        requestMethod().batchSignRawHashes(appId, this.deviceId, appSecret, userID, devSN, originDataList, batchSignListener);
    }

    /**
     * Same as batchSign, but cert and digestAlgorithm are passed on as strings so the delegate can
     * build PKCS#7 signatures.
     */
    @Override
    public void batchSignP7(int type, String userID, String devSN, List<String> originDataList, String cert, String digestAlgorithm, BatchSignListener batchSignListener) {
        requestMethod().batchSignPkcs7(appId, this.deviceId, appSecret, userID, devSN, originDataList, cert, digestAlgorithm, batchSignListener);

    }

    /**
     * Synchronous and credential-free: the boolean comes straight from verifyWithCertificate, and
     * any SdkException it throws reaches the caller.
     */
    @Override
    public boolean certVerifySignature(byte[] exCert, byte[] data, byte[] signatureData, int signaturealg) throws SdkException {
        return requestMethod().verifyWithCertificate(exCert, data, signatureData);
    }

    /**
     * Only the new PIN is forwarded; this signature has no current-PIN parameter.
     */
    @Override
    public void changePin(int type, String userID, String devSN, String newPIN, BaseListener baseListener) {
        requestMethod().changePin(appId, this.deviceId, appSecret, userID, devSN, newPIN, baseListener);
    }

    /**
     * No PIN value is passed; verifyPin receives only credentials, user and device serial.
     */
    @Override
    public void checkPin(int type, String userID, String devSN, BaseListener baseListener) {
        requestMethod().verifyPin(appId, this.deviceId, appSecret, userID, devSN, baseListener);
    }

    /**
     * Plain decryption by user and device serial. It differs from decDataByEncCert, which also
     * forwards certificates and algorithm codes.
     */
    @Override
    public void decData(int type, String userID, String devSN, byte[] dataToBeDecrypted, BaseListener baseListener) {
        requestMethod().decryptWithSecret(appId, this.deviceId, appSecret, userID, devSN, dataToBeDecrypted, baseListener);
    }

    /**
     * All certificate arrays and both algorithm integers are forwarded positionally in the
     * declared order, so keep that order when editing.
     */
    @Override
    public void decDataByEncCert(int type, String userID, String devSN, byte[] dataToBeDecrypted, byte[] openCert, byte[] encryptcert, int decAlgorithm, int encAlgorithm, byte[] enCert, BaseListener baseListener) {
        requestMethod().decryptEncryptedData(appId, this.deviceId, appSecret, userID, devSN, dataToBeDecrypted, openCert, encryptcert, decAlgorithm, encAlgorithm, enCert, baseListener);

    }

    /**
     * No app credentials or device serial are sent, only userID and the plaintext.
     */
    @Override
    public void encData(int type, String userID, byte[] dataToBeEncrypted, BaseListener baseListener) {
        requestMethod().encryptWithPublicKey(userID, dataToBeEncrypted, baseListener);
    }

    /**
     * Maps to getSignCertificate with userID only, without credentials.
     */
    @Override
    public void exportLocalCert(int type, String userID, BaseListener baseListener) {
        requestMethod().getSignCertificate(userID, baseListener);
    }

    /**
     * Maps to getCertificate using the stored credentials plus user and device serial.
     */
    @Override
    public void genCert(int type, String userID, String devSN, BaseListener baseListener) {
        requestMethod().getCertificate(appId, this.deviceId, appSecret, userID, devSN, baseListener);
    }

    /**
     * refno is appended after devSN when calling queryCertificate.
     */
    @Override
    public void genCertSWCA(int type, String userID, String devSN, String refno, BaseListener baseListener) {
        requestMethod().queryCertificate(appId, this.deviceId, appSecret, userID, devSN, refno, baseListener);
    }

    /**
     * Same argument layout as genCertSWCA, but it registers a key pair through
     * registerKeyPairByCode.
     */
    @Override
    public void genKeyAndCertSWCA(int type, String userID, String devSN, String refno, BaseListener baseListener) {
        requestMethod().registerKeyPairByCode(appId, this.deviceId, appSecret, userID, devSN, refno, baseListener);

    }

    /**
     * Argument order differs from the public signature: cn is placed before userID and cnValue
     * after devSN.
     */
    @Override
    public void generateCSR(int type, String userID, String devSN, String cn, String cnValue, BaseListener baseListener) {
        requestMethod().generateCsr(appId, this.deviceId, appSecret, cn, userID, devSN, cnValue, baseListener);
    }

    @Override
    public void generateCert_FJJH(int type, String userID, String devSN, UserInfoForP10Data p10Data, BaseListener baseListener) {
        // The P10 user data object is passed as is, without conversion here.
        this.requestMethod().submitP10Request(appId, this.deviceId, appSecret, userID, devSN, p10Data, baseListener);
    }

    /**
     * newPIN is placed before userID here, unlike changePin, where it follows devSN.
     */
    @Override
    public void generateKey(int type, String userID, String devSN, String newPIN, BaseListener baseListener) {
        requestMethod().registerKeyPair(appId, this.deviceId, appSecret, newPIN, userID, devSN, baseListener);
    }

    /**
     * Uses a BaseCertListener rather than a BaseListener, so certificate results arrive through
     * that listener type.
     */
    @Override
    public void generateKeyCusCert(int type, String userID, String devSN, CertBusData certBusData, BaseCertListener baseCertListener) {
        requestMethod().applyCertificate(appId, this.deviceId, appSecret, userID, devSN, certBusData, baseCertListener);
    }


    @Override
    public void getPublicKey(int type, String userID, BaseListener baseListener) {
        // Credential-free lookup keyed by userID alone.
        requestMethod().getPublicKey(userID, baseListener);
    }


    @Override
    public void importLocalCert(int type, String userID, String devSN, BaseListener baseListener) {
        // Despite the method name, this only asks hasStoredKeyPair about userID and devSN.
        requestMethod().hasStoredKeyPair(userID, devSN, baseListener);
    }

    @Override
    public void importP10(int type, String userID, String devSN, BaseListener baseListener) {
        // Forwards to submitConfirmation with the full credential set and device serial.
        requestMethod().submitConfirmation(appId, this.deviceId, appSecret, userID, devSN, baseListener);
    }

    @Override
    public void keyExist(int type, String userID, BaseListener baseListener) {
        // Unlike other credentialed calls, userID comes first, followed by appId and appSecret,
        // and no device id is sent.
        requestMethod().verifyPublicKeyOnServer(userID, appId, appSecret, baseListener);
    }

    @Override
    public void localVerify(int type, String userID, byte[] dataToBeVerify, String sharedSecret, BaseListener baseListener) {
        // sharedSecret is passed through SdkCacheUtils.hexToBytes first. The raw string is never
        // handed to localVerify.
        requestMethod().verifyWithPublicKey(userID, dataToBeVerify,
                SdkCacheUtils.hexToBytes(sharedSecret), baseListener);
    }

    @Override
    public void logoutCert(int type, String userID, BaseListener baseListener) {
        // Sends no device serial, unlike logoutCertSWCA below.
        requestMethod().submitRequest(appId, this.deviceId, appSecret, userID, baseListener);
    }

    @Override
    public void logoutCertSWCA(int type, String userID, String devSN, BaseListener baseListener) {
        // Forwards to removeCertificate with credentials, user and device serial.
        requestMethod().removeCertificate(appId, this.deviceId, appSecret, userID, devSN, baseListener);
    }

    @Override
    public void serverVerify(int type, String userID, byte[] originData, String signValue, BaseListener baseListener) {
        // Only signValue goes through SdkCacheUtils.hexToBytes. originData is forwarded unchanged.
        requestMethod().verifyRemoteSignature(appId, this.deviceId, appSecret, userID, originData,
                SdkCacheUtils.hexToBytes(signValue), baseListener);
    }

    @Override
    public void sign(int type, String userID, String devSN, byte[] dataToBeSigned, BaseListener baseListener) {
        // The bytes are forwarded unchanged to signHash.
        requestMethod().signHash(appId, this.deviceId, appSecret, userID, devSN, dataToBeSigned, baseListener);
    }

    @Override
    public void signPKCS7(int type, String userID, String devSN, byte[] originData, String cert, String digestAlgorithm, BaseListener baseListener) {
        // Attached-content PKCS#7 signing; cert and digestAlgorithm pass through as strings.
        requestMethod().signPkcs7Data(appId, this.deviceId, appSecret, userID, devSN, originData, cert, digestAlgorithm, baseListener);
    }

    @Override
    public void signPKCS7NoAuthContent(int type, String userID, String devSN, byte[] originData, String cert, String digestAlgorithm, BaseListener baseListener) throws IOException {
        // Detached variant via signPkcs7Detached. It declares IOException, so callers must handle
        // it.
        requestMethod().signPkcs7Detached(appId, this.deviceId, appSecret, userID, devSN, originData, cert, digestAlgorithm, baseListener);
    }

    @Override
    public void updateCert(int type, String userID, String devSN, BaseListener baseListener) {
        // Forwards to submitOperation with credentials, user and device serial.
        requestMethod().submitOperation(appId, this.deviceId, appSecret, userID, devSN, baseListener);
    }

    @Override
    public void updateCertSWCA(int type, String userID, String devSN, String refno, BaseListener baseListener) {
        // Forwards to updateCertificate, with refno last before the listener.
        requestMethod().updateCertificate(appId, this.deviceId, appSecret, userID, devSN, refno, baseListener);
    }

    @Override
    public void updateCusCert(int type, String userID, CertBusData certBusData, BaseCertListener baseCertListener) {
        // No device serial is forwarded, and the result arrives through a BaseCertListener.
        requestMethod().renewCertificate(appId, this.deviceId, appSecret, userID, certBusData, baseCertListener);
    }

    @Override
    public boolean verifyPKCS7(byte[] data, byte[] p7) {
        // Synchronous, with no credentials; the result is whatever verifyDigestSignature returns
        // for the data and PKCS#7 blob.
        return requestMethod().verifyDigestSignature(data, p7);
    }
}
