/*
 * Abstract base for certificate, key, PIN, signing and encryption operations. Subclasses implement
 * the abstract methods, and all but verifyPKCS7 and certVerifySignature return void and hand their
 * outcome to a BaseListener, BaseCertListener or BatchSignListener. The concrete methods read no
 * instance state: they forward to SM2CipherHelper for SM2, RSA, SM4, AES, SM3 and digest work, and
 * to SdkCacheUtils for the device id, the user list and file writing. EncryptMode/DecryptMode and
 * ECBModel/CBCModel are the codes the concrete en/decrypt methods compare against, so callers must
 * pass exactly these values.
 */
package quatetix.saas.mobileshield.sdk.business.define;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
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
import quatetix.saas.mobileshield.sdk.business.utils.SdkCacheUtils;

public abstract class BusinessModel {

    //block cipher mode
    public static final int ECBModel = 48;
    /**
     * SM4SymEnDecrypt and AESSymEnDecrypt compare their mode argument with ECBModel and CBCModel;
     * any other mode throws, and only CBCModel makes them pass the iv on.
     */
    public static final int CBCModel = 49;

    public static final int SM4_SYM_KEY_TYPE = 65;
    public static final int AES_SYM_KEY_TYPE = 64;

    //rsa key padding
    public static final int RSANoPadding = 16;
    /**
     * The RSA padding codes reach the SM2CipherHelper RSA methods unchanged as paddingModel; this
     * class does not compare against them itself.
     */
    public static final int RSAPKCS1Padding = 17;
    public static final int RSAOAEPPadding = 18;

    //aes key padding
    public static final int AESNoPadding = 32;
    public static final int AESPKCS5Padding = 33;

    //EncryptMode
    public static final int EncryptMode = 0;
    /**
     * Direction codes: the en/decrypt dispatchers encrypt on 0, decrypt on 1, and return null for
     * any other value instead of throwing.
     */
    public static final int DecryptMode = 1;

    //BatchSignMaxSign
    public static final int BATCH_SIGN_MAX_SIGN = 20;

    /**
     * Static, so it works without any subclass instance; BusinessModelRSAimpl stores the same
     * SdkCacheUtils.getDeviceId result as its udid.
     */
    public static String getDeviceID(Context context) {
        return SdkCacheUtils.getDeviceId(context);
    }

    /**
     * Returns a fixed literal, trailing space included, so any comparison against it must allow
     * for that space.
     */
    public static String getVersion() {
        return "SM2&RSA SEGMENT : 1.0.14 ";//项目版本号
    }

    /**
     * An instance method, unlike getDeviceID, though it reads no instance state; the list comes
     * straight from SdkCacheUtils.listAppDataDirs.
     */
    public List<String> getUserList(Context context) {
        return SdkCacheUtils.listAppDataDirs(context);
    }

    /**
     * The abstract operations from here on return void and deliver their outcome only through the
     * listener argument, except verifyPKCS7 and certVerifySignature, which return a boolean.
     */
    public abstract void genCert(int keyLen, String userId, String pin, BaseListener listener);

    public abstract void genCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener);

    public abstract void genKeyAndCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener);

    public abstract void updateCert(int keyLen, String userId, String pin, BaseListener listener);

    public abstract void updateCertSWCA(int keyLen, String userId, String pin, String dnSubject, BaseListener listener);

    /**
     * Takes no pin, unlike logoutCertSWCA below.
     */
    public abstract void logoutCert(int keyLen, String userId, BaseListener listener);

    /**
     * 证书注销
     *
     * @param keyLen
     * @param userId
     * @param pin
     * @param listener
     */
    public abstract void logoutCertSWCA(int keyLen, String userId, String pin, BaseListener listener);

    public abstract void generateKey(int keyLen, String userId, String pin, String dn, BaseListener listener);

    /**
     * Uses BaseCertListener rather than BaseListener, as updateCusCert does; certData is the
     * CertBusData type that CUSSocketRequestSM2CertData.Data extends.
     */
    public abstract void generateKeyCusCert(int keyLen, String userId, String pin, CertBusData certData, BaseCertListener listener);

    /**
     * Has no pin parameter, unlike generateKeyCusCert.
     */
    public abstract void updateCusCert(int keyLen, String userId, CertBusData certData, BaseCertListener listener);

    public abstract void keyExist(int keyLen, String userId, BaseListener listener);

    /*
    重置pin码
     */
    public abstract void changePin(int keyLen, String userId, String oldPin, String newPin, BaseListener listener);

    /*
    验证pin码
     */
    public abstract void checkPin(int keyLen, String userId, String pin, BaseListener listener);

    public abstract void getPublicKey(int keyLen, String userId, BaseListener listener);

    public abstract void exportLocalCert(int keyLen, String userId, BaseListener listener);

    public abstract void importLocalCert(int keyLen, String userId, String cert, BaseListener listener);

    public abstract void importP10(int keyLen, String userId, String subject, BaseListener listener);

    public abstract void generateCSR(int keyLen, String userId, String pin, String subject, String content, BaseListener listener);

    public abstract void generateCert_FJJH(int keyLen, String userId, String pin, UserInfoForP10Data userInfoForP10Data, BaseListener listener);

    public abstract void sign(int keyLen, String userId, String pin, byte[] data, BaseListener listener);

    /**
     * Items arrive as a List of String rather than byte arrays, and the results go to a
     * BatchSignListener.
     */
    public abstract void batchSign(int keyLen, String userId, String pin, List<String> data, BatchSignListener listener);//batchSign

    public abstract void signPKCS7(int keyLen, String userId, String pin, byte[] data, String cert, String digestAlgorithm, BaseListener listener);

    public abstract void batchSignP7(int keyLen, String userId, String pin, List<String> data, String cert, String digestAlgorithm, BatchSignListener listener);

    /**
     * 使用crt签名
     * @param keyLen
     * @param userId
     * @param pin
     * @param data
     * @param cert
     * @param digestAlgorithm
     * @param listener
     * @throws IOException
     * @throws CertificateParsingException
     */
    public abstract void signPKCS7NoAuthContent(int keyLen, String userId, String pin, byte[] data, String cert, String digestAlgorithm, BaseListener listener) throws IOException, CertificateParsingException;

    /*
    使用crt验签
     */
    public abstract boolean verifyPKCS7(byte[] data, byte[] p7);

    /**
     * Returns its result directly, and failures surface through the declared checked exceptions
     * rather than through a listener.
     */
    public abstract boolean certVerifySignature(byte[] oriDigest, byte[] signature, byte[] crt, int algoType) throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, SdkException;

    /**
     * @param keyLen        密钥算法
     * @param userId
     * @param originalData
     * @param listener      异步回调
     */
    public abstract void encData(int keyLen, String userId, byte[] originalData, BaseListener listener);

    /**
     * 用户本地私钥解密加密数据
     *
     * @param keyLen        密钥算法
     * @param userId
     * @param firstCipher   hex解码后
     * @param listener      异步回调
     */
    public abstract void decData(int keyLen, String userId, String pin, byte[] firstCipher, BaseListener listener);

    /**
     * 解密加密证书密钥加密的数据
     *
     * @param keyLen
     * @param userId
     * @param pin
     * @param encCert
     * @param encryptedSymKey
     * @param iv
     * @param symCypherModel
     * @param mode
     * @param originData
     * @param listener
     */
    public abstract void decDataByEncCert(int keyLen, String userId, String pin, byte[] encCert, byte[] encryptedSymKey, byte[] iv, int symCypherModel, int mode, byte[] originData, BaseListener listener);

    /**
     * 本地验签
     *
     * @param keyLen        密钥算法
     * @param userId
     * @param originData
     * @param signValue
     * @param listener      异步回调
     */
    public abstract void localVerify(int keyLen, String userId, byte[] originData, String signValue, BaseListener listener);

    /**
     * 服务端验签
     *
     * @param keyLen        密钥算法
     * @param userId
     * @param originData
     * @param signValue
     * @param listener      异步回调
     */
    public abstract void serverVerify(int keyLen, String userId, byte[] originData, String signValue, BaseListener listener);

    /**
     * Picks SM2 encryption or decryption from isEncrypt, using the same key bytes either way: 0
     * calls sm2Encrypt, 1 calls sm2Decrypt, and 2 returns null without touching the helper, so
     * callers must null-check the result.
     */
    public byte[] SM2ASymEnDecrypt(int isEncrypt,byte[] originData,byte[] key) throws SdkException {
        if (isEncrypt==EncryptMode){
            return SM2CipherHelper.sm2Encrypt(originData,key);
        }else if (isEncrypt==DecryptMode){
            return SM2CipherHelper.sm2Decrypt(originData,key);
        }
        return null;
    }

    /**
     * Same 0/1/other dispatch as SM2ASymEnDecrypt, with paddingModel forwarded untouched; it
     * declares a bare Exception, so callers must catch or rethrow Exception.
     */
    public byte[] RSAASymEnDecrypt(int isEncrypt,byte[] originData,byte[] key,int paddingModel) throws Exception {
        if (isEncrypt==EncryptMode){
            return SM2CipherHelper.rsaEncrypt(originData,key,paddingModel);
        }else if (isEncrypt==DecryptMode){
            return SM2CipherHelper.rsaDecrypt(originData,key,paddingModel);
        }
        return null;
    }

    /**
     * Takes certificate bytes rather than raw key bytes; this class has no cert-based decrypt
     * counterpart.
     */
    public byte[] SM2CertEncrypt(byte[] originData,byte[] cert) throws SdkException {
        return SM2CipherHelper.sm2CertEncrypt(originData,cert);
    }

    /**
     * RSA counterpart of SM2CertEncrypt, with paddingModel passed through.
     */
    public byte[] RSACertEncrypt(byte[] originData,byte[] cert,int paddingModel) throws Exception {
        return SM2CipherHelper.rsaCertEncrypt(originData,cert,paddingModel);
    }

    /**
     * Direction is checked first, then mode. For example (0, CBCModel) calls sm4CbcEncrypt with
     * iv, (1, ECBModel) calls sm4EcbDecrypt and ignores iv, (0, 50) throws "unsupported enc model
     * 50", and (2, anything) returns null without looking at mode.
     */
    public byte[] SM4SymEnDecrypt(int encOrDec, int mode, byte[] originData, byte[] key, byte[] iv) throws Exception{
        if (encOrDec == EncryptMode) {
            if (mode == ECBModel)
                return SM2CipherHelper.sm4EcbEncrypt(originData,key);
            else if (mode == CBCModel)
                return SM2CipherHelper.sm4CbcEncrypt(originData, key, iv);
            else {
                throw new Exception("unsupported enc model " + mode);
            }
        } else if (encOrDec == DecryptMode) {
            if (mode == ECBModel)
                return SM2CipherHelper.sm4EcbDecrypt(originData,key);
            else if (mode == CBCModel)
                return SM2CipherHelper.sm4CbcDecrypt(originData, key, iv);
            else {
                throw new Exception("unsupported dec model " + mode);
            }
        }
        return null;
    }

    /**
     * Same direction-then-mode dispatch as SM4SymEnDecrypt, with profile forwarded unchanged to
     * every AES helper; the public signature takes profile before iv, while the CBC helpers take
     * iv before profile, so keep that swap when editing.
     */
    public byte[] AESSymEnDecrypt(int encOrDec, int mode, byte[] originData, byte[] key, int profile, byte[] iv) throws Exception{
        if (encOrDec == EncryptMode) {
            if (mode == ECBModel)
                return SM2CipherHelper.aesEcbEncrypt(originData,key,profile);
            else if (mode == CBCModel)
                return SM2CipherHelper.aesCbcEncrypt(originData, key, iv, profile);
            else {
                throw new Exception("unsupported enc model " + mode);
            }
        } else if (encOrDec == DecryptMode) {
            if (mode == ECBModel)
                return SM2CipherHelper.aesEcbDecrypt(originData,key,profile);
            else if (mode == CBCModel)
                return SM2CipherHelper.aesCbcDecrypt(originData, key, iv, profile);
            else {
                throw new Exception("unsupported dec model " + mode);
            }
        }
        // Reached only when encOrDec is neither EncryptMode nor DecryptMode.
        return null;
    }

    /**
     * The three SM3 methods differ only in the extra input they give the helper: none, a public
     * key, or a public key plus an id.
     */
    public byte[] SM3Data(byte[] originData){
        return SM2CipherHelper.sm3Hash(originData);
    }

    public byte[] SM3DataWithPublicKey(byte[] originData,byte[] key){
        return SM2CipherHelper.sm3HashWithPublicKey(originData,key);
    }

    public byte[] SM3DataWithPublicKeyAndId(byte[] originData,byte[] key,byte[] id){
        return SM2CipherHelper.sm3HashWithPublicKeyAndId(originData,key,id);
    }

    /**
     * This method and DERDecodeSM2Signature only forward to SM2CipherHelper and return its result
     * unchanged.
     */
    public byte[] DEREncodeSM2Signature(byte[] oriSignature){
        return SM2CipherHelper.derEncodeSM2Signature(oriSignature);
    }

    public byte[] DERDecodeSM2Signature(byte[] derSignature){
        return SM2CipherHelper.derDecodeSM2Signature(derSignature);
    }

    public byte[] digestMessage(byte[] message, String digestAlgorithm) throws NoSuchAlgorithmException{
        return SM2CipherHelper.digestMessage(message,digestAlgorithm);
    }

    public byte[] encodeDigestValue(byte[] digestvalue, String alg) throws IOException{
        return SM2CipherHelper.encodeDigestValue(digestvalue,alg);
    }

    /**
     * Digest first, then encode: the same alg string goes to digestMessage and to
     * encodeDigestValue, so it must be a name both accept, and an unknown name fails with
     * NoSuchAlgorithmException at the digest step, before any encoding.
     */
    public byte[] hashDataAndEncodeHashAlg(byte[] message, String alg) throws IOException, NoSuchAlgorithmException {
        byte[] digest = digestMessage(message,alg);
        return encodeDigestValue(digest,alg);
    }

    /**
     * Writing is left entirely to SdkCacheUtils.writeBytesToFile with algType passed through, and
     * any failure surfaces as the declared Exception.
     */
    public void saveFileStream(byte[] fileStream, String algType) throws Exception {
        SdkCacheUtils.writeBytesToFile(fileStream,algType);
    }

    /**
     * A static helper call exposed as an instance method, so callers must hold a BusinessModel and
     * handle its three checked exceptions.
     */
    public RSAPublicKey parseEncodedKeyToRSAPublicKey(byte[] key) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException{
        return SM2CipherHelper.parseEncodedKeyToRSAPublicKey(key);
    }

}
