/*
 * RSA implementation of BusinessModel. The constructor stores the context, appId and secretKey and
 * reads the device id once. Each override creates a RequestMethodRSA and forwards its arguments,
 * adding the stored appId, udid and secretKey where the callee takes them. The overrides only
 * reorder arguments; the one extra step is in localVerify and serverVerify, which base64-decode
 * the signature text first. The RequestMethodRSA methods take several String parameters in
 * differing orders, so a swapped argument still compiles, and each forwarding call has to be
 * checked against its callee.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.utils.RequestMethodRSA;
import quatetix.saas.mobileshield.sdk.business.utils.SdkCacheUtils;

public class BusinessModelRSAimpl extends BusinessModel {

    /**
     * Held for the object's lifetime and handed to every RequestMethodRSA it creates.
     */
    private final Context context;
    /**
     * Computed once in the constructor; later device id changes do not reach this instance.
     */
    private final String udid;
    private final String appId;
    /**
     * Forwarded as-is; this class never reads or transforms it.
     */
    private final String secretKey;

    /**
     * appId and secretKey are stored unchecked and reach RequestMethodRSA unchanged.
     */
    public BusinessModelRSAimpl(Context context,String appId, String secretKey) {
        this.context = context;
        this.appId = appId;
        this.secretKey = secretKey;
        udid = SdkCacheUtils.getDeviceId(context);
    }

    /** A RequestMethodRSA of its own for each call, so that each call answers its own listener. */
    private RequestMethodRSA requestMethod() {
        return new RequestMethodRSA(context);
    }

    @Override
    public void genCert(int keyLen, String userId, String pin, BaseListener listener) {
        // Here keyLen leads the argument list, unlike genCertSWCA below, where appId, udid and
        // secretKey come first.
        requestMethod().genCert(keyLen,appId,udid,secretKey,userId,pin,listener);
    }

    @Override
    public void genCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener) {
        // genCertSWCA maps to RequestMethodRSA.generateCert, not genCert, with dnSubject last
        // before the listener.
        requestMethod().generateCert(appId,udid,secretKey,keyLen,userId,pin,dnSubject,listener);
    }

    @Override
    public void genKeyAndCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener) {
        requestMethod().genKeyAndCert(appId,udid,secretKey,keyLen,userId,pin,dnSubject,listener);
    }

    @Override
    public void updateCert(int keyLen, String userId, String pin, BaseListener listener) {
        requestMethod().updateCert(appId,udid,secretKey,keyLen,userId,pin,listener);
    }

    @Override
    public void updateCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener) {
        // The SWCA variant calls updateCertificate and adds dnSubject after pin, while plain
        // updateCert calls RequestMethodRSA.updateCert.
        requestMethod().updateCertificate(appId,udid,secretKey,keyLen,userId,pin,dnSubject,listener);
    }

    @Override
    public void logoutCert(int keyLen, String userId, BaseListener listener) {
        // Plain logoutCert calls logoutCertificate without a pin, and logoutCertSWCA calls
        // RequestMethodRSA.logoutCert with one, so the method names are crossed between the two
        // classes.
        requestMethod().logoutCertificate(appId,udid,secretKey,keyLen,userId,listener);
    }

    @Override
    public void logoutCertSWCA(int keyLen, String userId, String pin, BaseListener listener) {
        requestMethod().logoutCert(appId,udid,secretKey,keyLen,userId,pin,listener);
    }

    @Override
    public void generateKey(int keyLen, String userId, String pin, String dn, BaseListener listener) {
        // dn goes before userId and pin here; all three are Strings, so a misordered edit would
        // compile and still send the wrong values.
        requestMethod().generateKey(appId,udid,secretKey,keyLen,dn,userId,pin,listener);
    }

    @Override
    public void generateKeyCusCert(int keyLen, String userId, String pin, CertBusData certData, BaseCertListener listener) {
        // Passes the BaseCertListener through; updateCusCert below does the same but sends no pin.
        requestMethod().generateKeyWithCertData(appId,udid,secretKey,keyLen,userId,pin,certData,listener);
    }

    @Override
    public void updateCusCert(int keyLen, String userId, CertBusData certData, BaseCertListener listener) {
        requestMethod().updateCertWithData(appId,udid,secretKey,keyLen,userId,certData,listener);
    }

    @Override
    public void keyExist(int keyLen, String userId, BaseListener listener) {
        // checkKeyPair takes userId first and receives no udid.
        requestMethod().checkKeyPair(userId,appId,secretKey,keyLen,listener);
    }

    @Override
    public void changePin(int keyLen, String userId, String oldPin, String newPin, BaseListener listener) {
        // changePin is served by RequestMethodRSA.verifyPublicKey, which gets oldPin and then
        // newPin after userId.
        requestMethod().verifyPublicKey(keyLen,appId,udid,secretKey,userId,oldPin,newPin,listener);
    }

    @Override
    public void checkPin(int keyLen, String userId, String pin, BaseListener listener) {
        requestMethod().verifyPin(appId,udid,secretKey,keyLen,userId,pin,listener);
    }

    @Override
    public void getPublicKey(int keyLen, String userId, BaseListener listener) {
        // getPublicKey, exportLocalCert, importLocalCert, encData and localVerify pass only
        // keyLen, userId and their own data, with none of the stored appId, udid or secretKey.
        requestMethod().getPublicKey(keyLen,userId,listener);
    }

    @Override
    public void exportLocalCert(int keyLen, String userId, BaseListener listener) {
        // Export maps to readSignCert and import to saveSignCert.
        requestMethod().readSignCert(keyLen,userId,listener);
    }

    @Override
    public void importLocalCert(int keyLen, String userId, String cert, BaseListener listener) {
        requestMethod().saveSignCert(keyLen,userId,cert,listener);
    }

    @Override
    public void importP10(int keyLen, String userId, String subject, BaseListener listener) {
        requestMethod().importP10(keyLen,appId,udid,secretKey,userId,subject,listener);
    }

    @Override
    public void generateCSR(int keyLen, String userId, String pin, String subject, String content, BaseListener listener) {
        // The order sent is subject, userId, pin, content, which differs from this method's own
        // userId, pin, subject, content.
        requestMethod().getCSR(appId,udid,secretKey,keyLen,subject,userId,pin,content,listener);
    }

    @Override
    public void sign(int keyLen, String userId, String pin, byte[] data, BaseListener listener) {
        requestMethod().signRSA(appId,udid,secretKey,keyLen,userId,pin,data,listener);
    }

    @Override
    public void batchSign(int keyLen, String userId, String pin, List<String> data, BatchSignListener listener) {
        // The list is forwarded unchanged; this class checks neither its size against
        // BATCH_SIGN_MAX_SIGN nor its contents.
        requestMethod().batchSignRSA(appId,udid,secretKey,keyLen,userId,pin,data,listener);
    }

    @Override
    public void signPKCS7(int keyLen, String userId, String pin, byte[] data, String cert, String digestAlgorithm, BaseListener listener) {
        // cert and digestAlgorithm are passed through as strings for the callee to interpret, as
        // in batchSignP7.
        requestMethod().signPKCS7(appId,udid,secretKey,keyLen,userId,pin,data,cert,digestAlgorithm,listener);
    }

    @Override
    public void batchSignP7(int keyLen, String userId, String pin, List<String> data, String cert, String digestAlgorithm, BatchSignListener listener) {
        requestMethod().batchSignPKCS7(appId,udid,secretKey,keyLen,userId,pin,data,cert,digestAlgorithm,listener);
    }

    @Override
    public void signPKCS7NoAuthContent(int keyLen, String userId, String pin, byte[] data, String cert, String digestAlgorithm, BaseListener listener) throws CertificateParsingException {
        // Narrows the base throws clause to CertificateParsingException, which an override may do;
        // the call goes to signPKCS7Detached.
        requestMethod().signPKCS7Detached(appId,udid,secretKey,keyLen,userId,pin,data,cert,digestAlgorithm,listener);
    }

    @Override
    public boolean verifyPKCS7(byte[] data, byte[] p7) {
        // Creates a RequestMethodRSA only to return its result directly, using neither a listener
        // nor the stored identity; certVerifySignature below works the same way.
        return requestMethod().verifyPKCS7Signature(data,p7);
    }

    @Override
    public boolean certVerifySignature(byte[] oriDigest, byte[] signature, byte[] crt, int algoType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException {
        return requestMethod().verifyCertRSA(oriDigest,signature,crt,algoType);
    }


    @Override
    public void encData(int keyLen, String userId, byte[] originalData, BaseListener listener) {
        requestMethod().encryptRSA(keyLen,userId,originalData,listener);
    }

    @Override
    public void decData(int keyLen, String userId, String pin, byte[] firstCipher, BaseListener listener) {
        // decData maps to decryptData, and the firstCipher bytes go through unchanged.
        requestMethod().decryptData(keyLen,appId,udid,secretKey,userId,pin,firstCipher,listener);
    }

    @Override
    public void decDataByEncCert(int keyLen, String userId, String pin, byte[] encCert, byte[] encryptedSymKey, byte[] iv, int symCypherModel, int mode, byte[] originData, BaseListener listener) {
        // The symmetric inputs (encryptedSymKey, iv, symCypherModel, mode, originData) are
        // forwarded unchanged after the identity prefix; this class does not check the mode codes.
        requestMethod().decryptWithSymmetricKey(keyLen,appId,udid,secretKey,userId,pin,encCert,encryptedSymKey,iv,symCypherModel,mode,originData,listener);
    }

    @Override
    public void localVerify(int keyLen, String userId, byte[] originData, String signValue, BaseListener listener) {
        // signValue arrives as text and is converted with base64Decode before forwarding;
        // serverVerify does the same.
        requestMethod().verifyRSASignature(keyLen,userId,originData, SdkCacheUtils.base64Decode(signValue),listener);
    }

    @Override
    public void serverVerify(int keyLen, String userId, byte[] originData, String signValue, BaseListener listener) {
        // Forwards to RequestMethodRSA.encryptRSAData with the stored appId, udid and secretKey,
        // unlike localVerify, which sends none of them.
        requestMethod().encryptRSAData(appId,udid,secretKey,keyLen,userId,originData, SdkCacheUtils.base64Decode(signValue),listener);
    }

    @Override
    public void generateCert_FJJH(int keyLen, String userId, String pin, UserInfoForP10Data userInfoForP10Data, BaseListener listener) {
        // generateCert_FJJH maps to genCertWithP10, where keyLen comes first, ahead of the
        // identity prefix.
        requestMethod().genCertWithP10(keyLen,appId,udid,secretKey,userId,pin,userInfoForP10Data,listener);
    }
}
