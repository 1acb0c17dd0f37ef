/*
 * Runs SM2 key, certificate, signing and decryption operations on Android by combining values
 * returned by a remote service with key material held on the device and in native code. Most
 * public methods check their arguments and throw through @SneakyThrows on bad input. They then
 * derive a PIN digest and a local encryption key from pin and alias, take a key pair from a native
 * call, issue a SocketRequester operation, and in its callback merge the server's reply with a
 * locally stored secret through another native function. Results travel back through Android
 * Handlers that each call binds after issuing its request; callbacks post what = 100 for success
 * and 101 for error. Secrets persist through SdkCacheUtils under the alias, encrypted with the
 * first 16 characters of secretKey and suffixed with deviceId, and recoverStoredSecret checks that
 * suffix when reading them back.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.crypto.keys.Sm2Certificates;
import app.crypto.keys.Sm2PublicKey;
import gm.crypto.sm.engine.Sm2Engine;
import gm.crypto.sm.engine.Sm2SignatureValue;
import app.crypto.pkcs7.SignerInfoGenerator;
import app.crypto.pkcs7.Pkcs7Signature;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.SdkException;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.CertBusData;
import quatetix.saas.mobileshield.sdk.business.bean.requestbean.UserInfoForP10Data;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.CUSCertResponseData;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.sm2.SocketResponseSM2Form;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.define.SM2CipherHelper;
import quatetix.saas.mobileshield.sdk.business.listener.BaseCertListener;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.business.listener.BatchSignListener;
import quatetix.saas.mobileshield.sdk.business.listener.ResponseListener;
import quatetix.saas.mobileshield.sdk.business.listener.ResultListener;
import quatetix.saas.mobileshield.sdk.business.request.SocketRequester;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.define.PostModelimpl;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IInfoListener;

/**
 * A single instance holds one Context and one current Handler of each kind, and it is not tied to
 * any alias. The same object can serve calls for different aliases, but every new call replaces
 * the handler of its kind, so later messages from any pending request go to whichever listener was
 * bound most recently.
 */
public class RequestMethodSM2 {
    /**
     * Used for resource flags, for SdkCacheUtils storage, for reading ANDROID_ID through the
     * content resolver and as the weak context of every handler.
     */
    private Context context;

    /**
     * Target of sendToListener for calls that report a single String result. It is null until the
     * first bindListener call; while it is null, sendToListener posts nothing.
     */
    private BaseListenerHandler listenerHandler = null;
    /**
     * Receives the final map or the first error of a batch. It is bound by batchSignPkcs7 and
     * batchSignRawHashes just before they sign their first item.
     */
    private BatchSignHandler batchHandler = null;
    /**
     * Rebound by every signBatchItem and signBatchItemWithCert call. The item index travels in
     * Message.arg1, so any bound item listener can store a reply under the correct key.
     */
    private BatchItemHandler itemHandler = null;
    /**
     * Receives CUSCertResponseData for applyCertificate and renewCertificate. It is set only
     * through setCertHandler.
     */
    private CertCallbackHandler certHandler = null;

    /**
     * Stores the context and does nothing else; the native library is already loaded by the static
     * initialiser before any instance exists.
     */
    public RequestMethodSM2(Context context) {
        this.context = context;
    }

    /**
     * Builds a PKCS#10 request around the public key stored for alias. The request's 32-byte
     * signature input goes to the server together with a fresh public point from native code. In
     * the callback, the server's r, s2 and s3 are combined with the stored secret and the fresh
     * private key. The result is then DER-encoded into the request, and the hex encoding of the
     * whole request goes to the listener.
     */
    @SneakyThrows
    public void generateCsr(
            final String appId,
            final String companyId,
            final String userId,
            final String subject,
            final String alias,
            final String pin,
            final String signatureAlgorithm,
            final BaseListener listener) {
        // Parameter failures throw to the caller instead of reaching the listener; companyId is
        // the one argument that may be empty.
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(userId)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || SdkCacheUtils.isEmpty(subject)
                || SdkCacheUtils.isEmpty(signatureAlgorithm)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The comparison is exact and case-sensitive, so "sm3" is rejected as well.
        if (!"SM3".equals(signatureAlgorithm)) {
            throw new Exception("getCSR_SM2:hashAlg " + signatureAlgorithm + " not supported");
        }

        // Errors before the request is sent go straight to listener.onError on the calling thread,
        // because no handler has been bound for this call yet.
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        String publicKey = null;
        if (keyPair != null) {
            publicKey = keyPair.get("PUBKEY");
        }
        if (publicKey == null || publicKey.isEmpty()) {
            listener.onError("0X00310000");
            return;
        }
        // A null from hexToBytes means the stored public key could not be decoded; it is reported
        // as 0X00400000 rather than 0X00310000.
        byte[] publicKeyByte = SdkCacheUtils.hexToBytes(publicKey);
        if (publicKeyByte == null) {
            listener.onError("0X00400000");
            return;
        }

        // The request embeds the stored public key; the key pair taken from fetchBusinessData
        // further down is used only for the signing exchange.
        Sm2PublicKey ecc = Sm2PublicKey.fromRawBytes(publicKeyByte);
        SignerInfoGenerator csrGenerator = null;
        try {
            // An IOException or IllegalArgumentException is swallowed here, which leaves
            // csrGenerator null and produces 0X00710000.
            csrGenerator = SignerInfoGenerator.createFromDn(subject, signatureAlgorithm, ecc);
        } catch (IOException | IllegalArgumentException e) {
        }
        if (csrGenerator == null) {
            listener.onError("0X00710000");
            return;
        }
        byte[] plaintext = null;
        try {
            plaintext = csrGenerator.getSignatureInput();
        } catch (IOException e) {
        }
        if (plaintext == null) {
            throw new Exception("getCSR_SM2:plaintext is Null");
        }

        // The signature input must be exactly 32 bytes; any other length throws to the caller
        // instead of calling the listener.
        if (plaintext.length != 32) {
            throw new Exception("wrong plaintext length: " + plaintext.length);
        }

        String plaintextStr = SdkCacheUtils.bytesToHex(plaintext);
        // A new pair is taken from native code on every call. Its public point is sent with the
        // request, and its private key stays local for combineSignature.
        byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onError("0X00870000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }
        // All four parts must be present and non-empty. A pair built from malformed native output
        // fails here with 0X00870000, the same code as an empty buffer.
        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onError("0X00870000");
            return;
        }
        final byte[] signingRandom1 = eccKeyPair.getPrivateKey();
        String signingPublicKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        // pinDigest hashes pin + alias and is sent to the server. encKey hashes either pin + "0" +
        // alias or deviceId + alias, depending on the pin_process flag, and stays on the device to
        // unlock the stored secret.
        String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        // The generator is copied into a final local so the anonymous callback can set its
        // signature once the server replies.
        final SignerInfoGenerator generator = csrGenerator;
        // The server receives the 32-byte input as hex, the PIN digest, the fresh public point and
        // the device id; the listener receives the outcome only through sendToListener.
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                plaintextStr,
                pinHash,
                signingPublicKey,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        // The stored secret is read only after the server has accepted the
                        // request. An empty result, from failed decryption or a deviceId suffix
                        // mismatch, ends the call with 0X00310000 even though the server step
                        // succeeded.
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToListener(101, "0X00310000");
                            return;
                        }
                        // The reply is cast without a check; the requester must deliver a
                        // SocketResponseSM2Form to this callback.
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        // All three parts must be non-null and non-empty text before any hex
                        // decoding is attempted.
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToListener(101, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        // Text that is present but does not decode as hex is reported as
                        // 0X00400000, which is distinct from 0X00210000 for a missing part.
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }

                        // The argument order matters: stored secret first, then the fresh private
                        // key, then the server parts, which combineSignature packs into a single
                        // buffer.
                        byte[] sign = combineSignature(signingRandom2Bytes, signingRandom1, r_byte, s2_byte, s3_byte);
                        if (sign == null || sign.length == 0) {
                            sendToListener(101, "0X00850000");
                            return;
                        }

                        String csr = null;
                        try {
                            // The raw combined signature is converted to DER with EcSignature
                            // before it goes into the request, and getEncoded then yields the
                            // complete request bytes. An exception in either step leaves csr null.
                            generator.setSignatureBytes(EcSignature.fromRaw(sign).toDer());
                            csr = SdkCacheUtils.bytesToHex(generator.getEncoded());
                        } catch (Exception e) {
                        }
                        // An empty encoding is reported as 0X00730000; otherwise the hex-encoded
                        // request is posted with what = 100.
                        if (SdkCacheUtils.isEmpty(csr)) {
                            sendToListener(101, "0X00730000");
                        } else {
                            sendToListener(100, csr);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        // A server-side failure forwards the server's own result code unchanged.
                        sendToListener(101, response.result);
                    }
                });
        // The handler is bound after the request is issued, and replies posted earlier than this
        // would find the previous handler or none.
        bindListener(listener);
    }

    /**
     * Creates a key pair in native code and registers its public point with the server under
     * alias. It then stores the public key returned by the server and keeps the native private key
     * on the device as the encrypted secret that later signing and decryption calls recover.
     */
    @SneakyThrows
    public void registerKeyPair(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final String alias,
            final String pin,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // registerClient is called with null input; its output must parse as an EccKeyPair that
        // holds a private key and a point.
        final byte[] keyPair = registerClient();
        if (keyPair == null || keyPair.length == 0) {
            listener.onError("0X00860000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(keyPair);
        } catch (Exception e) {
        }
        if (eccKeyPair == null || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0
                || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0) {
            listener.onError("0X00860000");
            return;
        }

        // This hex private key is the value verifyKeyPair persists as the alias's secret, and
        // recoverStoredSecret later returns it as signingRandom2.
        final String priKey = SdkCacheUtils.bytesToHex(eccKeyPair.getPrivateKey());
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());
        // The device id is fixed here and captured by the callback, so the stored suffix matches
        // the id in use when the request began.
        final String deviceId = deviceId();
        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        // Only the public point and the PIN digest leave the device; priKey and encKey stay in the
        // closure.
        new SocketRequester(context).sm2Register(
                appId,
                companyId,
                userId,
                companyUserId,
                alias,
                pinHash,
                pubKey,
                deviceId,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        // The server's p field is the public key that gets stored; it is also the
                        // value delivered to the listener on success.
                        String publicKey = ((SocketResponseSM2Form) obj).Data.responseInfo.p;
                        if (publicKey == null || publicKey.isEmpty()) {
                            sendToListener(101, "0X00200000");
                            return;
                        }
                        // Success requires both the public key save and the encrypted secret save
                        // to succeed; if either one fails, the call reports 0X00300000.
                        if (verifyKeyPair(alias, encKey, priKey, deviceId, publicKey)) {
                            sendToListener(100, publicKey);
                        } else {
                            sendToListener(101, "0X00300000");
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Signs one batch entry as PKCS#7 signed data and reports through the item handler with its
     * index. The flow mirrors signPkcs7Data, but early failures go to listener.onFailure with the
     * same index instead of throwing.
     */
    private void signBatchItemWithCert(
            final int index,
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] data,
            final String certificate,
            final String signatureAlgorithm,
            final ResultListener listener) {
        X509Certificate[] certChain = new X509Certificate[1];
        byte[] hash = null;
        X509Certificate cert;
        // A certificate that fails to parse is printed and kept as a null chain entry; the call
        // continues, and any failure appears later as 0X008a0000 or 0X008b0000.
        try {
            cert = Sm2Certificates.parse(SdkCacheUtils.hexToBytes(certificate));
        } catch (Exception e) {
            e.printStackTrace();
            cert = null;
        }
        certChain[0] = cert;

        // A new native key pair is taken for every item, so n batch entries make n native calls
        // and n server requests.
        byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onFailure(index, "0X00870000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }
        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onFailure(index, "0X00870000");
            return;
        }
        final byte[] priKey = eccKeyPair.getPrivateKey();
        String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        Pkcs7Signature pkcs7Signature = null;
        try {
            // The signing time is the construction time, and the same object later encodes the
            // signed data, so that time is fixed before the server is contacted.
            pkcs7Signature = new Pkcs7Signature(null, certChain, signatureAlgorithm, new Date());
            pkcs7Signature.update(data);
            // getSigningInput yields the bytes sent to the server. Any exception in this block
            // leaves hash null and produces 0X008a0000.
            hash = pkcs7Signature.getSigningInput();
        } catch (Exception e) {
        }
        if (pkcs7Signature == null || hash == null || hash.length == 0) {
            listener.onFailure(index, "0X008a0000");
            return;
        }

        String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onFailure(index, "0X00880000");
            return;
        }
        // The PKCS#7 object is kept for the callback because encodeSignedData must run on the
        // object that processed the data.
        final Pkcs7Signature signature = pkcs7Signature;
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                SdkCacheUtils.bytesToHex(hash),
                pinHash,
                pubKey,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        // Every error from here on carries the item index, so BatchItemHandler can
                        // pass it on to the per-batch ResultListener.
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToItemHandler(101, index, "0X00310000");
                            return;
                        }
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToItemHandler(101, index, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToItemHandler(101, index, "0X00400000");
                            return;
                        }

                        // The argument order matches generateCsr: stored secret, this item's fresh
                        // private key, then r, s2 and s3.
                        byte[] sign = combineSignature(signingRandom2Bytes, priKey, r_byte, s2_byte, s3_byte);

                        if (sign == null || sign.length == 0) {
                            sendToItemHandler(101, index, "0X00850000");
                            return;
                        }
                        // The empty initial array makes a swallowed encoding exception fall
                        // through to the 0X008b0000 check instead of reaching the listener as a
                        // success.
                        byte[] signed = new byte[0];
                        try {
                            signed = signature.encodeSignedData(EcSignature.fromRaw(sign).toDer());
                        } catch (Exception e) {
                        }
                        if (signed == null || signed.length == 0) {
                            sendToItemHandler(101, index, "0X008b0000");
                            return;
                        }

                        // The hex of the full signed data, not the bare signature, becomes this
                        // item's value in the batch map.
                        sendToItemHandler(100, index, SdkCacheUtils.bytesToHex(signed));
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToItemHandler(101, index, response.result);
                    }
                });
        // Each item rebinds the shared item handler; because replies carry their index in arg1,
        // the most recently bound listener stores every reply under the right key.
        bindItemListener(listener);
    }

    /**
     * Signs one raw 32-byte hash for a batch. The caller has already checked the length, so this
     * method accepts any data it is given.
     */
    private void signBatchItem(
            final int index,
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] data,
            final ResultListener listener) {

        // The hash is sent as plain hex; no PKCS#7 or DER wrapping is applied on the way in or on
        // the way out.
        String input = SdkCacheUtils.bytesToHex(data);
        byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onFailure(index, "0X00870000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }
        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onFailure(index, "0X00870000");
            return;
        }
        final byte[] priKey = eccKeyPair.getPrivateKey();
        String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onFailure(index, "0X00880000");
            return;
        }
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                input,
                pinHash,
                pubKey,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToItemHandler(101, index, "0X00310000");
                            return;
                        }
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToItemHandler(101, index, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToItemHandler(101, index, "0X00400000");
                            return;
                        }

                        // The item result is the raw combineSign output, hex-encoded without the
                        // DER conversion the PKCS#7 paths apply.
                        byte[] result = combineSignature(signingRandom2Bytes, priKey, r_byte, s2_byte, s3_byte);

                        if (result == null || result.length == 0) {
                            sendToItemHandler(101, index, "0X00850000");
                            return;
                        }

                        String signature = SdkCacheUtils.bytesToHex(result);
                        sendToItemHandler(100, index, signature);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToItemHandler(101, index, response.result);
                    }
                });
        bindItemListener(listener);
    }

    /**
     * Signs up to BusinessModel.BATCH_SIGN_MAX_SIGN entries as PKCS#7. Item 0 is signed first;
     * only after it succeeds are the other items dispatched, one after another without waiting. A
     * shared map collects signatures by index, and the batch listener gets either the full map or
     * the first error. For example, with three inputs, index 0 completes, then items 1 and 2 go
     * out together, and the map is sent once its size reaches 3.
     */
    @SneakyThrows
    public void batchSignPkcs7(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final List<String> inputs,
            final String certificate,
            final String signatureAlgorithm,
            final BatchSignListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || inputs == null
                || inputs.size() == 0
                || SdkCacheUtils.isEmpty(certificate)
                || SdkCacheUtils.isEmpty(signatureAlgorithm)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // The upper bound comes from BusinessModel.BATCH_SIGN_MAX_SIGN; the exception text is
        // fixed and does not read that constant.
        if (inputs.size() > BusinessModel.BATCH_SIGN_MAX_SIGN) {
            throw new Exception("The size of list can not be greater than 20");
        }
        if (!"SM3".equals(signatureAlgorithm)) {
            throw new Exception("signPKCS7_SM2:hashAlg " + signatureAlgorithm + " not supported");
        }
        // A one-element array lets the anonymous listeners share a mutable flag. Once it is true,
        // later successes no longer complete the batch, and later failures are not reported.
        final boolean stop[] = {false};

        // Keys are decimal index strings such as "0" and "2", which is how the caller matches each
        // signature to its input.
        final HashMap<String, String> result = new HashMap<String, String>(inputs.size());

        // Only item 0 is decoded up front. A failure here goes straight to listener.onError with
        // index 0, before the batch handler is bound.
        byte[] data = SdkCacheUtils.hexToBytes(inputs.get(0));
        if (data == null || data.length == 0) {
            listener.onError(0, "0X00400000");
            return;
        }
        // Binding happens before the first item so sendBatchResult and sendBatchError always find
        // a handler.
        bindBatchListener(listener);
        signBatchItemWithCert(0, appId, companyId, userId, alias, pin, data, certificate, signatureAlgorithm, new ResultListener() {
            @Override
            public void onSuccess(int index, String signature) {
                result.put(String.valueOf(index), signature);
                // With a single input the batch finishes as soon as item 0 succeeds, and the map
                // holds one entry.
                if (1 == inputs.size()) {
                    result.put(String.valueOf(index), signature);
                    sendBatchResult(result);
                } else {
                    // Items 1 to n−1 are issued back to back, so their replies can arrive in any
                    // order; only the map size decides completion.
                    for (int i = 1; i < inputs.size(); i++) {
                        byte[] itemData = SdkCacheUtils.hexToBytes(inputs.get(i));
                        // An undecodable entry sets stop and ends the loop. Items already issued
                        // still run, but their results no longer complete the batch.
                        if (itemData == null || itemData.length == 0) {
                            stop[0] = true;
                            sendBatchError(i, "0X00400000");
                            break;
                        }
                        signBatchItemWithCert(i, appId, companyId, userId, alias, pin, itemData, certificate, signatureAlgorithm, new ResultListener() {
                            @Override
                            public void onSuccess(int itemIndex, String itemSignature) {
                                result.put(String.valueOf(itemIndex), itemSignature);
                                // Example: with three inputs, key "0" is already present; when
                                // items 2 and 1 return, the size becomes 3 and the map is posted
                                // once.
                                if (!stop[0] && result.size() == inputs.size()) {
                                    sendBatchResult(result);
                                }
                            }

                            @Override
                            public void onFailure(int itemIndex, String errorCode) {
                                // Only the first item failure is reported; every later failure
                                // sees stop already set.
                                if (!stop[0]) {
                                    stop[0] = true;
                                    sendBatchError(itemIndex, errorCode);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int index, String errorCode) {
                // If item 0 fails, no other item is ever issued.
                stop[0] = true;
                sendBatchError(index, errorCode);
            }
        });
    }

    /**
     * Batch signing of raw 32-byte hashes. The sequencing matches batchSignPkcs7 (item 0 first,
     * then the rest in parallel, completion by map size), but there is no certificate or algorithm
     * and each entry must decode to exactly 32 bytes.
     */
    @SneakyThrows
    public void batchSignRawHashes(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final List<String> inputs,
            final BatchSignListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || inputs == null
                || inputs.size() == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (inputs.size() > BusinessModel.BATCH_SIGN_MAX_SIGN) {
            throw new Exception("The size of list can not be greater than 20");
        }
        final boolean stop[] = {false};
        final HashMap<String, String> result = new HashMap<String, String>(inputs.size());
        byte[] data = SdkCacheUtils.hexToBytes(inputs.get(0));
        if (data == null || data.length == 0) {
            listener.onError(0, "0X00400000");
            return;
        }
        // Item 0 of the wrong length is rejected directly with 0X00430000, before the batch
        // handler exists.
        if (data.length != 32) {
            listener.onError(0, "0X00430000");
            return;
        }

        bindBatchListener(listener);
        signBatchItem(0, appId, companyId, userId, alias, pin, data, new ResultListener() {
            @Override
            public void onSuccess(int index, String signature) {
                result.put(String.valueOf(index), signature);
                if (1 == inputs.size()) {
                    result.put(String.valueOf(index), signature);
                    sendBatchResult(result);
                } else {
                    for (int i = 1; i < inputs.size(); i++) {
                        byte[] itemData = SdkCacheUtils.hexToBytes(inputs.get(i));
                        if (itemData == null || itemData.length == 0) {
                            stop[0] = true;
                            sendBatchError(i, "0X00400000");
                            break;
                        }
                        // A later item of the wrong length stops the batch with 0X00430000 and
                        // that item's index, through the batch handler.
                        if (itemData.length != 32) {
                            stop[0] = true;
                            sendBatchError(i, "0X00430000");
                            break;
                        }
                        signBatchItem(i, appId, companyId, userId, alias, pin, itemData, new ResultListener() {

                            @Override
                            public void onSuccess(int itemIndex, String itemSignature) {
                                result.put(String.valueOf(itemIndex), itemSignature);
                                if (!stop[0] && result.size() == inputs.size()) {
                                    sendBatchResult(result);
                                }
                            }

                            @Override
                            public void onFailure(int itemIndex, String errorCode) {
                                if (!stop[0]) {
                                    stop[0] = true;
                                    sendBatchError(itemIndex, errorCode);
                                }
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(int index, String errorCode) {
                stop[0] = true;
                sendBatchError(index, errorCode);
            }
        });
    }

    /**
     * Registers a new native key pair like registerKeyPair, but through sm2RegistCert with
     * certBusData. It reports a CUSCertResponseData that carries the certificate, message and
     * stored public key. Early failures call onCertError directly; later ones go through the cert
     * handler.
     */
    @SneakyThrows
    public void applyCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final CertBusData certBusData,
            final BaseCertListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }

        final byte[] keyPair = registerClient();
        if (keyPair == null || keyPair.length == 0) {
            // Pre-request errors create a response object with only errorCode set and call the
            // listener synchronously.
            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
            cusCertResponseData.errorCode = "0X00860000";
            listener.onCertError(cusCertResponseData);
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(keyPair);
        } catch (Exception e) {
        }

        if (eccKeyPair == null || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0
                || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0) {
            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
            cusCertResponseData.errorCode = "0X00860000";
            listener.onCertError(cusCertResponseData);
            return;
        }

        final String priKey = SdkCacheUtils.bytesToHex(eccKeyPair.getPrivateKey());
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());
        final String deviceId = deviceId();
        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
            cusCertResponseData.errorCode = "0X00880000";
            listener.onCertError(cusCertResponseData);
            return;
        }
        new SocketRequester(context).sm2RegistCert(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                pubKey,
                deviceId,
                certBusData,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String publicKey = socketResponseForm.Data.responseInfo.p;
                        if (publicKey == null || publicKey.isEmpty()) {
                            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                            cusCertResponseData.errorCode = "0X00200000";
                            sendToCertHandler(101, cusCertResponseData);
                            return;
                        }
                        // The public key and the encrypted private key are stored before the
                        // certificate is reported, so a save failure hides a certificate the
                        // server did issue.
                        boolean isSuccess = verifyKeyPair(alias, encKey, priKey, deviceId, publicKey);
                        if (isSuccess) {
                            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                            // On success errorCode holds the server's own result field rather than
                            // a fixed code.
                            cusCertResponseData.errorCode = socketResponseForm.Data.result;
                            cusCertResponseData.errorMsg = socketResponseForm.Data.msg;
                            cusCertResponseData.cert = socketResponseForm.Data.responseInfo.cert;
                            cusCertResponseData.publicKey = publicKey;
                            sendToCertHandler(100, cusCertResponseData);
                        } else {
                            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                            cusCertResponseData.errorCode = "0X00300000";
                            sendToCertHandler(101, cusCertResponseData);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                        cusCertResponseData.errorCode = response.result;
                        cusCertResponseData.errorMsg = response.msg;
                        sendToCertHandler(101, cusCertResponseData);
                    }
                });
        bindCertListener(listener);
    }

    /**
     * Asks the server to issue a certificate from the user data in informationForP10. No PIN,
     * stored secret or local key is used, and the certificate text from the reply is passed to the
     * listener.
     */
    @SneakyThrows
    public void submitP10Request(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final String alias,
            final UserInfoForP10Data informationForP10,
            final BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || SdkCacheUtils.isEmpty(alias)
                || informationForP10 == null
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        new SocketRequester(context).sm2GenCertWithP10(
                appId,
                companyId,
                userId,
                companyUserId,
                alias,
                informationForP10,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String cert = socketResponseForm.Data.responseInfo.cert;
                        // An empty certificate in an otherwise successful reply is reported as
                        // 0X00110000.
                        if (SdkCacheUtils.isEmpty(cert)) {
                            sendToListener(101, "0X00110000");
                        } else {
                            sendToListener(100, cert);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Sends an sm2UpdateCert request for companyUserId and reports success with an empty string.
     * The alias is forwarded without being checked.
     */
    @SneakyThrows
    public void submitOperation(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final String alias,
            final BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        new SocketRequester(context).sm2UpdateCert(
                appId,
                companyId,
                userId,
                companyUserId,
                deviceId(),
                alias, new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        sendToListener(100, "");
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Signs data as PKCS#7 signed data with the given certificate. It takes a fresh native key
     * pair, sends the PKCS#7 signing input to the server, combines the reply with the stored
     * secret and reports the hex of the encoded signed data.
     */
    @SneakyThrows
    public void signPkcs7Data(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] data,
            final String certificate,
            final String signatureAlgorithm,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || data == null
                || data.length == 0
                || SdkCacheUtils.isEmpty(certificate)
                || SdkCacheUtils.isEmpty(signatureAlgorithm)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"SM3".equals(signatureAlgorithm)) {
            throw new Exception("signPKCS7_SM2:hashAlg " + signatureAlgorithm + " not supported");
        }

        // The certificate is parsed outside any try block, so a malformed certificate throws to
        // the caller instead of reaching the listener.
        X509Certificate[] certChain = new X509Certificate[]{Sm2Certificates.parse(SdkCacheUtils.hexToBytes(certificate))};

        // The business data is fetched before the certificate chain is used, so an empty native
        // result fails with 0X00870000 even when the certificate is valid.
        final byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onError("0X00870000");
            return;
        }
        byte[] hash = null;
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }

        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onError("0X00870000");
            return;
        }
        final byte[] priKey = eccKeyPair.getPrivateKey();
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        Pkcs7Signature pkcs7Signature = null;
        try {
            pkcs7Signature = new Pkcs7Signature(null, certChain, signatureAlgorithm, new Date());
            pkcs7Signature.update(data);
            hash = pkcs7Signature.getSigningInput();
        } catch (Exception e) {
        }
        if (pkcs7Signature == null || hash == null || hash.length == 0) {
            listener.onError("0X008a0000");
            return;
        }

        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }

        final Pkcs7Signature signature = pkcs7Signature;
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                SdkCacheUtils.bytesToHex(hash),
                pinHash,
                pubKey,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToListener(101, "0X00310000");
                            return;
                        }
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToListener(101, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }

                        byte[] sign = combineSignature(signingRandom2Bytes, priKey, r_byte, s2_byte, s3_byte);
                        if (sign == null || sign.length == 0) {
                            sendToListener(101, "0X00850000");
                            return;
                        }

                        // Starting from an empty array means any exception during encoding is
                        // reported as 0X008b0000.
                        byte[] signed = new byte[0];
                        try {
                            signed = signature.encodeSignedData(EcSignature.fromRaw(sign).toDer());
                        } catch (Exception e) {
                        }
                        if (signed == null || signed.length == 0) {
                            sendToListener(101, "0X008b0000");
                            return;
                        }
                        String result = SdkCacheUtils.bytesToHex(signed);
                        sendToListener(100, result);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Signs a caller-supplied 32-byte hash and returns the raw combined signature as hex, with no
     * DER or PKCS#7 wrapping.
     */
    @SneakyThrows
    public void signHash(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] data,
            final BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || data == null
                || data.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // Only the length is checked; any 32 bytes are treated as the value to sign.
        if (data.length != 32) {
            throw new Exception("wrong plaintext length: " + data.length);
        }
        final String plaintextStr = SdkCacheUtils.bytesToHex(data);
        final byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onError("0X00870000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }

        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onError("0X00870000");
            return;
        }
        final byte[] priKey = eccKeyPair.getPrivateKey();
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                plaintextStr,
                pinHash,
                pubKey,
                deviceId(),
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToListener(101, "0X00310000");
                            return;
                        }
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToListener(101, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }

                        // The output is the same raw buffer that the PKCS#7 paths pass to
                        // EcSignature.fromRaw; here it is returned unchanged.
                        byte[] result = combineSignature(signingRandom2Bytes, priKey, r_byte, s2_byte, s3_byte);
                        if (result == null || result.length == 0) {
                            sendToListener(101, "0X00850000");
                            return;
                        }
                        String signature = SdkCacheUtils.bytesToHex(result);
                        sendToListener(100, signature);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Recovers a payload in several stages. The ASN.1 ciphertext in encryptedData2Bytes is
     * flattened and partly decrypted in native code with the stored secret; that result goes to
     * the server, and the server's reply is combined with the same flattened ciphertext into a
     * symmetric key. That key decrypts encryptedData3Bytes, and the first 32 bytes of that result
     * decrypt encryptedData1 with SM2. The listener receives the final plaintext as hex.
     */
    @SneakyThrows
    public void decryptEncryptedData(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] encryptedData1,
            final byte[] encryptedData2Bytes,
            final byte[] encryptedData3Bytes,
            final int symKeyType,
            final int mode,
            final byte[] iv,
            BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || listener == null
                || encryptedData2Bytes == null
                || encryptedData2Bytes.length == 0
                || encryptedData3Bytes == null
                || encryptedData3Bytes.length == 0
                || encryptedData1 == null
                || encryptedData1.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        // 97 is 1 + 64 + 32. Any shorter buffer throws before ASN.1 parsing is attempted.
        if (encryptedData2Bytes.length < 1 + 64 + 32) {
            throw new Exception("data with SM2decrypt can be 97 or longer");
        }

        // ASN.1 ciphertext (x, y, C3, C2) flattened to raw x|y|C3|C2
        ASN1Sequence sequence = (ASN1Sequence) (new ASN1InputStream(encryptedData2Bytes)).readObject();
        // The elements must appear in this order and be of these ASN.1 types; any other structure
        // makes the casts throw to the caller.
        ASN1Integer xb = (ASN1Integer) sequence.getObjectAt(0);
        ASN1Integer yb = (ASN1Integer) sequence.getObjectAt(1);
        DEROctetString c3 = (DEROctetString) sequence.getObjectAt(2);
        DEROctetString encData = (DEROctetString) sequence.getObjectAt(3);
        // Example: a 16-byte C2 gives a 112-byte buffer, with x at 0–31, y at 32–63, C3 at 64–95
        // and C2 at 96–111. Coordinates are left-padded to exactly 32 bytes, and C3 is copied as
        // its first 32 bytes.
        final byte[] encryptedData2Random = new byte[encData.getOctets().length + 96];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, xb.getValue()), 0, encryptedData2Random, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, yb.getValue()), 0, encryptedData2Random, 32, 32);
        System.arraycopy(c3.getOctets(), 0, encryptedData2Random, 64, 32);
        System.arraycopy(encData.getOctets(), 0, encryptedData2Random, 96, encData.getOctets().length);

        String pinHash = pinDigest(pin, alias);
        String encKey = secretKey(pin, alias);

        // Either empty value aborts with 0X00880000 before the stored secret is touched.
        if (SdkCacheUtils.isEmpty(pinHash) | SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }

        // The recovered secret is the key for clientDecrypt; an empty string means decryption or
        // the deviceId suffix check failed.
        String signingRandom1Str = recoverStoredSecret(alias, encKey);
        if (signingRandom1Str.isEmpty()) {
            listener.onError("0X00310000");
            return;
        }
        // The native stage works on the flattened x|y|C3|C2 buffer, and its output is what the
        // server receives as hex.
        byte[] stage2Result = clientDecrypt(SdkCacheUtils.hexToBytes(signingRandom1Str), encryptedData2Random);
        if (stage2Result == null || stage2Result.length == 0) {
            listener.onError("0X00820000");
            return;
        }

        String second_Cipher = SdkCacheUtils.bytesToHex(stage2Result);
        new SocketRequester(context).sm2Decrypt(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                second_Cipher,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String secondCipher = socketResponseForm.Data.responseInfo.secondCipher;
                        if (secondCipher == null || secondCipher.isEmpty()) {
                            sendToListener(101, "0X00830000");
                            return;
                        }
                        byte[] secondCipher_byte = SdkCacheUtils.hexToBytes(secondCipher);
                        if (secondCipher_byte == null || secondCipher_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }
                        // The same flattened buffer that went into clientDecrypt goes into
                        // combineDecrypt together with the server's reply; the output is the
                        // symmetric key.
                        byte[] second_Cipher_plaintext = combineDecrypt(secondCipher_byte, encryptedData2Random);
                        if (second_Cipher_plaintext == null || second_Cipher_plaintext.length == 0) {
                            sendToListener(101, "0X00840000");
                            return;
                        }

                        String data = null;

                        // Only ECB and CBC with AES or SM4 are accepted, and the check happens
                        // here, after the server has replied.
                        if (mode != BusinessModel.ECBModel && mode != BusinessModel.CBCModel) {
                            sendToListener(101, "0X00a30000");
                            return;
                        }
                        if (symKeyType != BusinessModel.AES_SYM_KEY_TYPE && symKeyType != BusinessModel.SM4_SYM_KEY_TYPE) {
                            sendToListener(101, "0X00a20000");
                            return;
                        }

                        byte[] sm2DecryptData = null;

                        // Exactly one of the four branches matches. A decryption exception is
                        // swallowed, leaves the result null and is reported as 0X00a10000. For
                        // both CBC branches, iv is passed through as given.
                        if (symKeyType == BusinessModel.AES_SYM_KEY_TYPE && mode == BusinessModel.ECBModel) {
                            try {
                                sm2DecryptData = SM2CipherHelper.aesEcbDecrypt(encryptedData3Bytes, second_Cipher_plaintext, BusinessModel.AESNoPadding);
                            } catch (Exception e) {
                            }
                        }
                        if (symKeyType == BusinessModel.AES_SYM_KEY_TYPE && mode == BusinessModel.CBCModel) {
                            try {
                                sm2DecryptData = SM2CipherHelper.aesCbcDecrypt(encryptedData3Bytes, second_Cipher_plaintext, iv, BusinessModel.AESNoPadding);
                            } catch (Exception e) {
                            }
                        }

                        if (symKeyType == BusinessModel.SM4_SYM_KEY_TYPE && mode == BusinessModel.ECBModel) {
                            try {
                                sm2DecryptData = SM2CipherHelper.sm4EcbDecrypt(encryptedData3Bytes, second_Cipher_plaintext);
                            } catch (Exception e) {
                            }
                        }
                        if (symKeyType == BusinessModel.SM4_SYM_KEY_TYPE && mode == BusinessModel.CBCModel) {
                            try {
                                sm2DecryptData = SM2CipherHelper.sm4CbcDecrypt(encryptedData3Bytes, second_Cipher_plaintext, iv);
                            } catch (Exception e) {
                            }
                        }

                        if (sm2DecryptData == null || sm2DecryptData.length == 0) {
                            sendToListener(101, "0X00a10000");
                            return;
                        }
                        byte[] keyBytes = null;
                        // The symmetric plaintext must be at least 32 bytes long; its first 32
                        // bytes become the key for the final SM2 decryption, and any remaining
                        // bytes are ignored.
                        byte[] keyByte = new byte[32];
                        System.arraycopy(sm2DecryptData, 0, keyByte, 0, keyByte.length);

                        try {
                            // Only SdkException is caught here; a null or empty result is reported
                            // as 0X008e0000.
                            keyBytes = SM2CipherHelper.sm2Decrypt(encryptedData1, keyByte);
                        } catch (SdkException e) {
                        }

                        if (keyBytes == null || keyBytes.length == 0) {
                            sendToListener(101, "0X008e0000");
                            return;
                        }
                        data = SdkCacheUtils.bytesToHex(keyBytes);
                        sendToListener(100, data);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Requests a new certificate for companyUserId through sm2GenCert and reports it in a
     * CUSCertResponseData. No PIN, alias or stored key is involved.
     */
    @SneakyThrows
    public void renewCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final CertBusData certBusData,
            final BaseCertListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        new SocketRequester(context).sm2GenCert(
                appId,
                companyId,
                userId,
                companyUserId,
                deviceId(),
                certBusData, new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String cert = socketResponseForm.Data.responseInfo.cert;
                        // A successful reply without a certificate produces the fixed code
                        // "0x00000061"; this code is written in lower case, unlike the others in
                        // this class.
                        if (cert == null || cert.isEmpty()) {
                            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                            cusCertResponseData.errorCode = "0x00000061";
                            sendToCertHandler(101, cusCertResponseData);
                        } else {
                            CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                            cusCertResponseData.errorCode = socketResponseForm.Data.result;
                            cusCertResponseData.cert = socketResponseForm.Data.responseInfo.cert;
                            sendToCertHandler(100, cusCertResponseData);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        CUSCertResponseData cusCertResponseData = new CUSCertResponseData();
                        cusCertResponseData.errorCode = response.result;
                        cusCertResponseData.errorMsg = response.msg;
                        sendToCertHandler(101, cusCertResponseData);
                    }
                });
        bindCertListener(listener);
    }

    /**
     * Sends an sm2RevokeCert request for companyUserId and reports success with an empty string.
     * Nothing stored on the device is changed.
     */
    @SneakyThrows
    public void submitRequest(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        new SocketRequester(context).sm2RevokeCert(
                appId,
                companyId,
                userId,
                companyUserId,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        sendToListener(100, "");
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Checks a signature on the server. data must be 32 bytes and signature 64 bytes; both are
     * sent as hex, and the server's success or failure code is passed through unchanged.
     */
    @SneakyThrows
    public void verifyRemoteSignature(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final byte[] data,
            final byte[] signature,
            final BaseListener listener) {

        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || signature == null
                || signature.length == 0
                || listener == null
                || data == null
                || data.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (data.length != 32) {
            throw new Exception("wrong plaintext length: " + data.length);
        }
        if (signature.length != 64) {
            throw new Exception("wrong signature length: " + "length of SM2 signature ,can't be " + signature.length + " . only can be byte[64], please check length.");
        }
        String dataStr = SdkCacheUtils.bytesToHex(data);
        String signStr = SdkCacheUtils.bytesToHex(signature);
        new SocketRequester(context).sm2Verify(
                appId,
                companyId,
                userId,
                companyUserId,
                dataStr,
                signStr,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        sendToListener(100, "");
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Compares the public key stored for alias with the one the server reports through
     * PostModelimpl.getInfo. Success requires the keys to match and the local cache files for
     * alias to exist, and it returns the local key. A mismatch reports 0X00330000, and missing
     * files report 0X00320000.
     */
    @SneakyThrows
    public void verifyPublicKeyOnServer(
            final String alias,
            final String appId,
            final String userId,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        String localPublicKey = null;
        if (keyPair != null) {
            localPublicKey = keyPair.get("PUBKEY");
        }
        if (SdkCacheUtils.isEmpty(localPublicKey)) {
            // The handler is still bound at the end of this branch, but this error itself goes
            // directly to the listener.
            listener.onError("0X00310000");
        } else {
            final String finalLocalPublicKey = localPublicKey;
            new PostModelimpl(context, appId, userId).getInfo(alias, 256, "SM2", new IInfoListener() {
                @Override
                public void onError(String errorCode) {
                    sendToListener(101, errorCode);
                }

                @Override
                public void onSuccess(InfoBaseDataBean data) {
                    if (finalLocalPublicKey.equals(data.info.publicKey)) {
                        boolean result = SdkCacheUtils.hasCacheFiles(context, alias, "SM2", 256);
                        if (result) {
                            sendToListener(100, finalLocalPublicKey);
                        } else {
                            sendToListener(101, "0X00320000");
                        }
                    } else {
                        sendToListener(101, "0X00330000");
                    }
                }
            });
        }
        bindListener(listener);
    }

    /**
     * Saves value as the signing certificate for alias and reports the outcome synchronously: an
     * empty string on success, 0X00300000 on failure. The listener is called directly, without a
     * handler.
     */
    public void hasStoredKeyPair(
            final String alias,
            final String value,
            final BaseListener listener) {
        if (SdkCacheUtils.saveSignCert(context, alias, value, "SM2", 256)) {
            listener.onSuccess("");
        } else {
            listener.onError("0X00300000");
        }
    }

    /**
     * Returns the stored public key hex for alias synchronously; a missing key gives 0X00320000.
     */
    @SneakyThrows
    public void getPublicKey(
            final String alias,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(alias) || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        String publicKey = null;
        if (keyPair != null) {
            publicKey = keyPair.get("PUBKEY");
        }
        if (publicKey == null || publicKey.isEmpty()) {
            listener.onError("0X00320000");
        } else {
            listener.onSuccess(publicKey);
        }
    }

    /**
     * Encrypts content locally with the stored public key: the point is split into X and Y, packed
     * as an EccPublicKey with key id 256 and passed to native encrypt. The hex of the ciphertext
     * is reported synchronously.
     */
    @SneakyThrows
    public void encryptWithPublicKey(
            final String alias,
            final byte[] content,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(alias) || listener == null || content == null || content.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        String localPublicKey = null;
        if (keyPair != null) {
            localPublicKey = keyPair.get("PUBKEY");
        }
        if (localPublicKey == null || localPublicKey.isEmpty()) {
            listener.onError("0X00320000");
            return;
        }
        byte[] publicKeyByte = SdkCacheUtils.hexToBytes(localPublicKey);
        if (publicKeyByte == null || publicKeyByte.length == 0) {
            listener.onError("0X00400000");
            return;
        }
        EccPoint ecc = null;
        try {
            ecc = new EccPoint(publicKeyByte);
        } catch (Exception e) {
        }
        // Both coordinates must come out non-empty, otherwise 0X008c0000 is reported.
        if (ecc == null || ecc.getCoordX() == null || ecc.getCoordX().length == 0
                || ecc.getCoordY() == null || ecc.getCoordY().length == 0) {
            listener.onError("0X008c0000");
            return;
        }
        EccPublicKey eccPublicKey = new EccPublicKey();
        eccPublicKey.setKeyId(256);
        eccPublicKey.setPublicX(ecc.getCoordX());
        eccPublicKey.setPublicY(ecc.getCoordY());
        byte[] publicKey = eccPublicKey.toBytes();
        if (publicKey == null || publicKey.length == 0) {
            listener.onError("0X008d0000");
            return;
        }
        // toBytes is called again here; the length check above applies to the earlier call's
        // result.
        byte[] output = encrypt(eccPublicKey.toBytes(), content);
        if (output == null || output.length == 0) {
            listener.onError("0X00810000");
        } else {
            String encryptData = SdkCacheUtils.bytesToHex(output);
            listener.onSuccess(encryptData);
        }
    }

    /**
     * Verifies a 64-byte signature over a 32-byte value against the stored public key in native
     * code. Results go straight to the listener: an empty string on success, 0X00340000 on
     * failure.
     */
    @SneakyThrows
    public void verifyWithPublicKey(
            final String alias,
            final byte[] data,
            final byte[] signature,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(alias)
                || data == null
                || data.length == 0
                || signature == null
                || signature.length == 0
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (data.length != 32) {
            throw new Exception("wrong plaintext length: " + data.length);
        }
        if (signature.length != 64) {
            throw new Exception("wrong signature length: " + "length of SM2 signature ,can't be " + signature.length + " . only can be byte[64], please check length.");
        }
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        String localPublicKey = null;
        if (keyPair != null) {
            localPublicKey = keyPair.get("PUBKEY");
        }
        byte[] publicKey = SdkCacheUtils.hexToBytes(localPublicKey);
        // The stored key must decode to exactly 64 bytes, so a key stored with a leading format
        // byte is rejected as 0X00320000.
        if (localPublicKey == null || localPublicKey.isEmpty() || publicKey == null || publicKey.length != 64) {
            listener.onError("0X00320000");
            return;
        }
        // Bytes 0–31 become X and bytes 32–63 become Y.
        byte[] x = new byte[32];
        byte[] y = new byte[32];
        System.arraycopy(publicKey, 0, x, 0, 32);
        System.arraycopy(publicKey, 32, y, 0, 32);
        EccPublicKey eccPublicKey = new EccPublicKey();
        eccPublicKey.setKeyId(256);
        eccPublicKey.setPublicX(x);
        eccPublicKey.setPublicY(y);
        boolean flag = verifyNative(data, eccPublicKey.toBytes(), signature);
        if (flag) {
            listener.onSuccess("");
        } else {
            listener.onError("0X00340000");
        }
    }

    /**
     * Parses signature as a PKCS#7 structure, feeds it inputData and returns the verification
     * result synchronously. Null or empty input throws; parse and verification errors also reach
     * the caller as exceptions.
     */
    @SneakyThrows
    public boolean verifyDigestSignature(byte[] inputData, byte[] signature) {
        if (inputData == null
                || inputData.length == 0
                || signature == null
                || signature.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        Pkcs7Signature pkcs7 = new Pkcs7Signature(signature);
        pkcs7.update(inputData);
        return pkcs7.verify();
    }

    /**
     * Verifies a raw r|s signature over a 32-byte value with the public key from an X.509
     * certificate, entirely in Java. The key is normalised to an uncompressed point,
     * Sm2Engine.verify fills in calculatedR, and the signature is valid when that value equals r.
     */
    public boolean verifyWithCertificate(
            final byte[] cert,
            final byte[] random,
            final byte[] rs)
            throws SdkException {
        if (cert == null
                || random == null
                || random.length == 0
                || cert.length == 0
                || rs == null
                || rs.length == 0) {
            throw new SdkException("parameterIsEmptyOrNull");
        }
        if (random.length != 32) {
            throw new SdkException("wrong plaintext length:" + random.length);
        }
        if (rs.length != 64) {
            throw new SdkException("wrong signature length: length of SM2 signature ,can't be " + rs.length + ". only can be byte[64], please check length.");
        }
        X509Certificate certificate;
        try {
            certificate = Sm2Certificates.parse(cert);
        } catch (IOException e) {
            throw new SdkException("the format of cert is incorrect,please check the format");
        }
        Sm2PublicKey publick;
        try {
            publick = Sm2PublicKey.fromEncoded(certificate.getPublicKey().getEncoded());
        } catch (IOException e) {
            throw new SdkException("key transform NORMAL_ERROR");
        }

        byte[] pk = publick.getRawBytes();
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        // rs[0..31] becomes r and rs[32..63] becomes s, each read as an unsigned big-endian
        // integer.
        System.arraycopy(rs, 0, r, 0, 32);
        System.arraycopy(rs, 32, s, 0, 32);
        BigInteger xR = BigIntegers.fromUnsignedByteArray(r);
        BigInteger xS = BigIntegers.fromUnsignedByteArray(s);
        // A 64-byte X|Y key gains the 0x04 prefix and becomes 65 bytes, the form decodePoint
        // accepts; keys of other lengths are passed through unchanged.
        if (pk.length == 64) {
            // uncompressed point prefix
            byte[] xP = new byte[1 + pk.length];
            xP[0] = 0x04;
            System.arraycopy(pk, 0, xP, 1, pk.length);
            pk = xP;
        }
        Sm2Engine sm2 = Sm2Engine.getInstance();
        org.bouncycastle.math.ec.ECPoint publicKey = sm2.curve.decodePoint(pk);

        Sm2SignatureValue dsa = new Sm2SignatureValue();
        dsa.r = xR;
        dsa.s = xS;
        sm2.verify(random, publicKey, dsa.r, dsa.s, dsa);

        // The result depends entirely on the calculatedR value written into dsa during verify.
        return dsa.r.equals(dsa.calculatedR);
    }

    /**
     * Changes the PIN in four dependent steps: the local public key must match the server's, the
     * cache files must exist, the server must accept the old PIN digest, and the stored secret
     * must decrypt with the old key. Only then does the server switch to the new digest, and the
     * secret is re-encrypted under the new key.
     */
    @SneakyThrows
    public void changePin(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String oldPin,
            final String newPin,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || listener == null
                || SdkCacheUtils.isEmpty(oldPin)
                || SdkCacheUtils.isEmpty(newPin)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        HashMap<String, String> keyPair = SdkCacheUtils.loadPubKeyStore(context, alias, "SM2", 256);
        final String publicKey = keyPair != null ? keyPair.get("PUBKEY") : null;
        // A missing local key is reported directly; no handler is bound on this path.
        if (SdkCacheUtils.isEmpty(publicKey)) {
            listener.onError("0X00310000");
        } else {
            new PostModelimpl(context, appId, userId).getInfo(alias, 256, "SM2", new IInfoListener() {
                @Override
                public void onError(String errorCode) {
                    sendToListener(101, errorCode);
                }

                @Override
                public void onSuccess(InfoBaseDataBean data) {
                    if (publicKey.equals(data.info.publicKey)) {
                        if (SdkCacheUtils.hasCacheFiles(context, alias, "SM2", 256)) {
                            final String oldPinHash = pinDigest(oldPin, alias);
                            new SocketRequester(context).sm2CheckPin(
                                    appId,
                                    companyId,
                                    userId,
                                    alias,
                                    oldPinHash,
                                    deviceId(), new ResponseListener() {
                                        @Override
                                        public void onSuccess(Object obj) {
                                            // The old key is derived only after the server has
                                            // accepted the old PIN, and the secret it unlocks is
                                            // kept in memory for re-encryption.
                                            String oldKey = secretKey(oldPin, alias);
                                            final String random = recoverStoredSecret(alias, oldKey);
                                            if (!random.isEmpty()
                                                    && SdkCacheUtils.hexToBytes(random) != null) {
                                                String newPinHash = pinDigest(newPin, alias);
                                                new SocketRequester(context).sm2ChangePin(appId, companyId, userId, alias, oldPinHash, newPinHash, deviceId(), new ResponseListener() {
                                                    @Override
                                                    public void onSuccess(Object result) {
                                                        String newKey = secretKey(newPin, alias);
                                                        // The secret is re-encrypted with the new key only
                                                        // after the server has accepted the new digest. If
                                                        // the save fails, the server already holds the new
                                                        // PIN and the error 0X00300000 is reported.
                                                        if (checkStoredKey(alias, newKey, random, deviceId())) {
                                                            sendToListener(100, "");
                                                        } else {
                                                            sendToListener(101, "0X00300000");
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                                                        sendToListener(101, response.result);
                                                    }
                                                });
                                            } else {
                                                sendToListener(101, "0X00400000");
                                            }
                                        }

                                        @Override
                                        public void onFailure(SocketResponseForm.SocketResponseData response) {
                                            sendToListener(101, response.result);
                                        }
                                    });
                            // The return keeps the 0X00320000 report below from running once the
                            // PIN check has been issued.
                            return;
                        }
                        sendToListener(101, "0X00320000");
                    } else {
                        sendToListener(101, "0X00330000");
                    }
                }
            });
            // Binding happens only on the path that reaches the server.
            bindListener(listener);
        }
    }

    /**
     * Asks the server for a certificate using the PIN digest. The stored secret is not read, so a
     * wrong local state does not affect this call.
     */
    @SneakyThrows
    public void getCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        final String pinHash = pinDigest(pin, alias);
        new SocketRequester(context).sm2GenCertWithPin(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String cert = socketResponseForm.Data.responseInfo.cert;
                        if (SdkCacheUtils.isEmpty(cert)) {
                            sendToListener(101, "0X00110000");
                        } else {
                            sendToListener(100, cert);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Produces PKCS#7 signed data like signPkcs7Data, but the value sent for signing is computed
     * by SM3DataWithPublicKey over the raw data and the certificate's encoded public point, not by
     * the PKCS#7 signing input. Certificate parse errors throw to the caller.
     */
    @SneakyThrows
    public void signPkcs7Detached(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] data,
            final String certificate,
            final String signatureAlgorithm,
            final BaseListener listener) throws IOException {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null
                || data == null
                || data.length == 0
                || SdkCacheUtils.isEmpty(certificate)
                || SdkCacheUtils.isEmpty(signatureAlgorithm)) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (!"SM3".equals(signatureAlgorithm)) {
            throw new Exception("signPKCS7_SM2:hashAlg " + signatureAlgorithm + " not supported");
        }

        X509Certificate[] certs = new X509Certificate[1];
        X509Certificate cert = Sm2Certificates.parse(SdkCacheUtils.hexToBytes(certificate));
        certs[0] = cert;

        byte[] businessData = fetchBusinessData();
        if (businessData == null || businessData.length == 0) {
            listener.onError("0X00870000");
            return;
        }

        byte[] hash = null;
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(businessData);
        } catch (Exception e) {
        }

        if (eccKeyPair == null || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0
                || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0) {
            listener.onError("0X00870000");
            return;
        }
        final byte[] priKey = eccKeyPair.getPrivateKey();
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());

        Pkcs7Signature sig = null;
        try {
            sig = new Pkcs7Signature(null, certs, null, signatureAlgorithm, new Date(), false);
            sig.update(data);
            // The cast requires the certificate's public key to be an Sm2PublicKey; any other key
            // type throws inside this block and leads to 0X008a0000.
            byte[] pub = ((Sm2PublicKey) cert.getPublicKey()).getEncodedPoint();
            hash = new BusinessModelSM2impl(context, appId, userId).SM3DataWithPublicKey(data, pub);
        } catch (Exception e) {
        }

        if (sig == null || hash == null || hash.length == 0) {
            listener.onError("0X008a0000");
            return;
        }

        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash)
                || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }

        final Pkcs7Signature signature = sig;
        new SocketRequester(context).sm2Sign(
                appId,
                companyId,
                userId,
                alias,
                SdkCacheUtils.bytesToHex(hash),
                pinHash,
                pubKey,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(final Object obj) {
                        String signingRandom2 = recoverStoredSecret(alias, encKey);
                        byte[] signingRandom2Bytes = SdkCacheUtils.hexToBytes(signingRandom2);
                        if (SdkCacheUtils.isEmpty(signingRandom2) || signingRandom2Bytes == null || signingRandom2Bytes.length == 0) {
                            sendToListener(101, "0X00310000");
                            return;
                        }
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String r = socketResponseForm.Data.responseInfo.r;
                        String s2 = socketResponseForm.Data.responseInfo.s2;
                        String s3 = socketResponseForm.Data.responseInfo.s3;
                        if (r == null
                                || s2 == null
                                || s3 == null
                                || r.isEmpty()
                                || s2.isEmpty()
                                || s3.isEmpty()) {
                            sendToListener(101, "0X00210000");
                            return;
                        }
                        byte[] r_byte = SdkCacheUtils.hexToBytes(r);
                        byte[] s2_byte = SdkCacheUtils.hexToBytes(s2);
                        byte[] s3_byte = SdkCacheUtils.hexToBytes(s3);
                        if (r_byte == null || r_byte.length == 0 || s2_byte == null || s2_byte.length == 0 ||
                                s3_byte == null || s3_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }
                        byte[] sign_result = combineSignature(signingRandom2Bytes, priKey, r_byte, s2_byte, s3_byte);
                        if (sign_result == null || sign_result.length == 0) {
                            sendToListener(101, "0X00850000");
                            return;
                        }
                        byte[] signed = new byte[0];
                        try {
                            // The DER form of the combined signature is placed into the structure
                            // built with the six-argument constructor above.
                            signed = signature.encodeSignedData(EcSignature.fromRaw(sign_result).toDer());
                        } catch (Exception e) {
                        }
                        if (signed == null || signed.length == 0) {
                            sendToListener(101, "0X008b0000");
                            return;
                        }
                        String result = SdkCacheUtils.bytesToHex(signed);
                        sendToListener(100, result);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Decrypts a flat ciphertext of at least 97 bytes. The native stage uses the stored secret,
     * the server processes that result, and combineDecrypt merges the server's reply with the
     * original bytes. There is no ASN.1 parsing and no symmetric stage, and the listener receives
     * the combined output as hex.
     */
    @SneakyThrows
    public void decryptWithSecret(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final byte[] encryptedData,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || listener == null
                || encryptedData == null
                || encryptedData.length == 0) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        if (encryptedData.length < 1 + 64 + 32) {
            throw new Exception("data with SM2decrypt can be 97 or longer");
        }

        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash)
                | SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        // The stored secret is read before any network call, so a wrong PIN-derived key fails
        // locally with 0X00310000.
        String signingRandom2 = recoverStoredSecret(alias, encKey);
        if (signingRandom2.isEmpty()) {
            listener.onError("0X00310000");
            return;
        }
        byte[] c2PlainBytes = clientDecrypt(SdkCacheUtils.hexToBytes(signingRandom2), encryptedData);
        if (c2PlainBytes == null || c2PlainBytes.length == 0) {
            listener.onError("0X00820000");
            return;
        }

        final String second_Cipher = SdkCacheUtils.bytesToHex(c2PlainBytes);
        new SocketRequester(context).sm2Decrypt(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                second_Cipher,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String secondCipher = socketResponseForm.Data.responseInfo.secondCipher;
                        if (secondCipher == null || secondCipher.isEmpty()) {
                            sendToListener(101, "0X00830000");
                            return;
                        }
                        byte[] secondCipher_byte = SdkCacheUtils.hexToBytes(secondCipher);
                        if (secondCipher_byte == null || secondCipher_byte.length == 0) {
                            sendToListener(101, "0X00400000");
                            return;
                        }
                        byte[] result = combineDecrypt(secondCipher_byte, encryptedData);
                        if (result == null || result.length == 0) {
                            sendToListener(101, "0X00840000");
                            return;
                        }
                        String second_Cipher_plaintext = SdkCacheUtils.bytesToHex(result);
                        sendToListener(100, second_Cipher_plaintext);
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Returns the stored signing certificate for alias synchronously; a missing certificate or an
     * empty string reports 0X00310000. alias and listener are used without checks.
     */
    public void getSignCertificate(final String alias, final BaseListener listener) {
        HashMap<String, String> cert = SdkCacheUtils.loadSignCert(context, alias, "SM2", 256);
        if (cert != null) {
            String signCert = cert.get("SignCert");
            if (!signCert.isEmpty()) {
                listener.onSuccess(signCert);
                return;
            }
        }
        listener.onError("0X00310000");
    }

    /**
     * Requests certificate information of certType from the server with the PIN digest and reports
     * the certificate text; an empty certificate gives 0X00110000.
     */
    @SneakyThrows
    public void queryCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final String certType,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || SdkCacheUtils.isEmpty(certType)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        final String pinHash = pinDigest(pin, alias);
        new SocketRequester(context).sm2GenCertUserInfo(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId(),
                certType,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String cert = socketResponseForm.Data.responseInfo.cert;
                        if (cert == null || cert.isEmpty()) {
                            sendToListener(101, "0X00110000");
                        } else {
                            sendToListener(100, cert);
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Sends sm2ImportP10 for companyUserId and alias and reports success with an empty string.
     */
    @SneakyThrows
    public void submitConfirmation(
            final String appId,
            final String companyId,
            final String userId,
            final String companyUserId,
            final String alias,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(companyUserId)
                || SdkCacheUtils.isEmpty(alias)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        new SocketRequester(context).sm2ImportP10(
                appId,
                companyId,
                userId,
                companyUserId,
                alias,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        sendToListener(100, "");
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Requests an updated certificate with the PIN digest and certType; unlike queryCertificate,
     * certType is not checked before sending.
     */
    @SneakyThrows
    public void updateCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final String certType,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        final String pinHash = pinDigest(pin, alias);
        new SocketRequester(context).sm2UpdateCertSWCA(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId(), certType, new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String cert = ((SocketResponseSM2Form) obj).Data.responseInfo.cert;
                        if (cert != null && !cert.isEmpty()) {
                            sendToListener(100, cert);
                        } else {
                            sendToListener(101, "0X00110000");
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Succeeds only if the server accepts the PIN digest and the stored secret also decrypts with
     * the PIN-derived key and carries this device's id. Either check failing reports an error.
     */
    @SneakyThrows
    public void verifyPin(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash) || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        new SocketRequester(context).sm2CheckPin(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String random = recoverStoredSecret(alias, encKey);
                        byte[] randomBytes = SdkCacheUtils.hexToBytes(random);
                        // A server-accepted PIN whose local secret cannot be recovered still
                        // reports 0X00310000.
                        if (!SdkCacheUtils.isEmpty(random) && randomBytes != null && randomBytes.length != 0) {
                            sendToListener(100, "");
                        } else {
                            sendToListener(101, "0X00310000");
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Registration variant that sends a caller-supplied code together with the new public point
     * through sm2RegistCertUserInfo. On success it stores the returned public key and the
     * encrypted native private key exactly as registerKeyPair does.
     */
    @SneakyThrows
    public void registerKeyPairByCode(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final String code,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || SdkCacheUtils.isEmpty(code)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        final byte[] keyPair = registerClient();
        if (keyPair == null || keyPair.length == 0) {
            listener.onError("0X00860000");
            return;
        }
        EccKeyPair eccKeyPair = null;
        try {
            eccKeyPair = new EccKeyPair(keyPair);
        } catch (Exception e) {
        }
        if (eccKeyPair == null || eccKeyPair.getPrivateKey() == null || eccKeyPair.getPrivateKey().length == 0
                || eccKeyPair.toPoint().toBytes() == null
                || eccKeyPair.toPoint().toBytes().length == 0) {
            listener.onError("0X00860000");
            return;
        }

        final String priKey = SdkCacheUtils.bytesToHex(eccKeyPair.getPrivateKey());
        final String pubKey = SdkCacheUtils.bytesToHex(eccKeyPair.toPoint().toBytes());
        final String deviceId = deviceId();
        final String pinHash = pinDigest(pin, alias);
        final String encKey = secretKey(pin, alias);
        if (SdkCacheUtils.isEmpty(pinHash)
                || SdkCacheUtils.isEmpty(encKey)) {
            listener.onError("0X00880000");
            return;
        }
        new SocketRequester(context).sm2RegistCertUserInfo(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId,
                code,
                pubKey,
                new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        SocketResponseSM2Form socketResponseForm = (SocketResponseSM2Form) obj;
                        String publicKey = socketResponseForm.Data.responseInfo.p;
                        if (publicKey == null || publicKey.isEmpty()) {
                            sendToListener(101, "0X00200000");
                            return;
                        }
                        boolean isSuccess = verifyKeyPair(alias, encKey, priKey, deviceId, publicKey);
                        if (isSuccess) {
                            sendToListener(100, publicKey);
                        } else {
                            sendToListener(101, "0X00300000");
                        }
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * Sends sm2RevokeCertSWCA with the PIN digest and reports success with an empty string;
     * nothing stored locally is removed.
     */
    @SneakyThrows
    public void removeCertificate(
            final String appId,
            final String companyId,
            final String userId,
            final String alias,
            final String pin,
            final BaseListener listener) {
        if (SdkCacheUtils.isEmpty(appId)
                || SdkCacheUtils.isEmpty(alias)
                || SdkCacheUtils.isEmpty(pin)
                || listener == null) {
            throw new Exception("parameterIsEmptyOrNull");
        }
        final String pinHash = pinDigest(pin, alias);
        new SocketRequester(context).sm2RevokeCertSWCA(
                appId,
                companyId,
                userId,
                alias,
                pinHash,
                deviceId(), new ResponseListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        sendToListener(100, "");
                    }

                    @Override
                    public void onFailure(SocketResponseForm.SocketResponseData response) {
                        sendToListener(101, response.result);
                    }
                });
        bindListener(listener);
    }

    /**
     * All SM3 hashing goes through the native hashwithSM3, which receives and returns Strings.
     */
    private String sm3Hash(String src) {
        return hashwithSM3(src);
    }

    /**
     * Example: pin "1234" with alias "k" hashes "1234k", while secretKey hashes "12340k", so the
     * digest sent to the server and the local key always differ by the inserted "0".
     */
    private String pinDigest(String pin, String alias) {
        return sm3Hash(pin + alias);
    }

    /**
     * Packs the three server parts into an EccKeyPair used only as a container: r in the
     * private-key slot, s2 as X and s3 as Y, with key id 256. Its toBytes form is passed to
     * combineSign with the stored secret and the fresh private key.
     */
    private byte[] combineSignature(
            byte[] signingRandom2Bytes,
            byte[] sPrvC,
            byte[] r,
            byte[] s2,
            byte[] s3
    ) {
        EccKeyPair eccKeyPair = new EccKeyPair();
        eccKeyPair.setKeyId(256);
        eccKeyPair.setPrivateKey(r);
        eccKeyPair.setPublicX(s2);
        eccKeyPair.setPublicY(s3);
        return combineSign(signingRandom2Bytes, sPrvC, eccKeyPair.toBytes());
    }

    /**
     * Reorders the arguments into the native order: public key first, then data, then signature.
     */
    private boolean verifyNative(byte[] data, byte[] publicKey, byte[] signature) {
        return verify(publicKey, data, signature);
    }

    // key used to encrypt the locally stored random
    private String secretKey(String pin, String alias) {
        // If the pin_process flag cannot be read, the default of true keeps the PIN-based key.
        boolean isPinProcess = true;
        try {
            isPinProcess = context.getResources().getBoolean(R.bool.pin_process);
        } catch (Exception e) {
        }
        // With the flag false the key depends only on device and alias, so the PIN no longer
        // affects local decryption.
        if (isPinProcess) {
            return sm3Hash(pin + "0" + alias);
        } else {
            return sm3Hash(deviceId() + alias);
        }
    }

    // stored random is kept as random + deviceId; returns "" unless the suffix matches
    private String recoverStoredSecret(String alias, String key) {
        // Reads the "Denrandom" entry for alias, decrypts it with the first 16 characters of key
        // and returns everything before the deviceId suffix. Example: a decrypted text of 80
        // characters with a 16-character deviceId yields the first 64 characters, but only if the
        // last 16 equal the current deviceId.
        HashMap<String, String> keyPair = SdkCacheUtils.loadDenrandom(context, alias, "SM2", 256);
        String deviceId = deviceId();
        if (keyPair != null) {
            String encSecret = keyPair.get("Denrandom");
            // key must have at least 16 characters; the SM3 hashes produced by secretKey are used
            // here.
            String clearEncKey = key.substring(0, 16);
            String secret = SdkCacheUtils.decryptString(encSecret, clearEncKey);
            if (secret != null && !secret.isEmpty()) {
                String keyPre = secret.substring(secret.length() - deviceId.length(), secret.length());
                if (deviceId.equals(keyPre)) {
                    return secret.substring(0, secret.length() - deviceId.length());
                }
            }
        }
        return "";
    }

    /**
     * Re-encrypts random + deviceId with the first 16 characters of key and overwrites the stored
     * entry; it returns whether the save succeeded.
     */
    private boolean checkStoredKey(String alias, String key, String random, String deviceId) {
        String encKey = key.substring(0, 16);
        String secretStore = SdkCacheUtils.encryptString(random + deviceId, encKey);
        return SdkCacheUtils.saveDenrandom(context, alias, secretStore, "SM2", 256);
    }

    /**
     * Saves the server's public key and the encrypted random + deviceId for alias. Both saves are
     * always attempted, and the result is true only when both succeed.
     */
    private boolean verifyKeyPair(String alias, String key, String random, String deviceId, String publicKey) {
        boolean publicKeySaved = SdkCacheUtils.savePubKey(context, alias, publicKey, "SM2", 256);
        String encKey = key.substring(0, 16);
        String secretStore = SdkCacheUtils.encryptString(random + deviceId, encKey);
        boolean randomSaved = SdkCacheUtils.saveDenrandom(context, alias, secretStore, "SM2", 256);
        return publicKeySaved && randomSaved;
    }

    /**
     * Returns ANDROID_ID, with the package name appended when the did_with_name flag is true.
     * Changing this flag changes the suffix recoverStoredSecret expects, so secrets stored under
     * the old form are no longer returned.
     */
    private String deviceId() {
        boolean isWithNameProcess = false;
        try {
            // If the flag cannot be read, the default of false keeps the plain ANDROID_ID.
            isWithNameProcess = context.getResources().getBoolean(R.bool.did_with_name);
        } catch (Exception e) {
        }
        String deviceId;
        if (isWithNameProcess) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + context.getPackageName();
        } else {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * Wraps the native clientBusiness call with null input; every signing path parses its output
     * as a fresh EccKeyPair.
     */
    private byte[] fetchBusinessData() {
        return clientBusiness(null);
    }

    /**
     * Wraps the native clientRegister call with null input; the registration paths parse its
     * output as the key pair whose private key becomes the stored secret.
     */
    private byte[] registerClient() {
        return clientRegister(null);
    }

    /**
     * Each call creates a new Handler on the calling thread, which must have a Looper, and
     * replaces the previous one.
     */
    private void bindListener(BaseListener listener) {
        listenerHandler = new BaseListenerHandler(context, listener);
    }

    private void bindBatchListener(BatchSignListener listener) {
        batchHandler = new BatchSignHandler(context, listener);
    }

    private void bindItemListener(ResultListener listener) {
        itemHandler = new BatchItemHandler(context, listener);
    }

    private void bindCertListener(BaseCertListener listener) {
        setCertHandler(new CertCallbackHandler(context, listener));
    }

    private void setCertHandler(CertCallbackHandler certHandler) {
        this.certHandler = certHandler;
    }

    /**
     * Builds a Message with what = key and the String in obj; if no handler has been bound yet,
     * nothing is posted.
     */
    private void sendToListener(int key, String value) {
        if (null != listenerHandler) {
            Message msg = new Message();
            msg.what = key;
            msg.obj = value;
            listenerHandler.sendMessage(msg);
        }
    }

    private void sendToCertHandler(int key, CUSCertResponseData data) {
        if (certHandler != null) {
            Message msg = new Message();
            msg.what = key;
            msg.obj = data;
            certHandler.sendMessage(msg);
        }
    }

    /**
     * Always posts what = 100 with the result map; BatchSignHandler hands the map to
     * listener.onSuccess.
     */
    private void sendBatchResult(HashMap<String, String> result) {
        if (null != batchHandler) {
            Message message = new Message();
            message.what = 100;
            message.obj = result;
            batchHandler.sendMessage(message);
        }
    }

    /**
     * Posts what = 101 with the error code in obj and the failing item index in arg1.
     */
    private void sendBatchError(int index, String errorCode) {
        if (null != batchHandler) {
            Message message = new Message();
            message.what = 101;
            message.obj = errorCode;
            message.arg1 = index;
            batchHandler.sendMessage(message);
        }
    }

    /**
     * Posts the item result or error with its index in arg1, so the bound ResultListener gets the
     * index back.
     */
    private void sendToItemHandler(int key, int index, String value) {
        if (null != itemHandler) {
            Message msg = new Message();
            msg.what = key;
            msg.obj = value;
            msg.arg1 = index;
            itemHandler.sendMessage(msg);
        }
    }

    /**
     * Delivers CUSCertResponseData on the Looper of the binding thread: what 100 calls
     * onCertSuccess, 101 calls onCertError, and any other value is ignored.
     */
    private static class CertCallbackHandler extends Handler {
        private final WeakReference<Context> mContext;
        private final BaseCertListener cusCertListener;

        CertCallbackHandler(Context context, BaseCertListener cusCertListener) {
            mContext = new WeakReference<>(context);
            this.cusCertListener = cusCertListener;
        }

        @Override
        public void handleMessage(Message msg) {
            // The context is held weakly; once it has been collected, messages are dropped and the
            // listener is never called.
            Context context = mContext.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        cusCertListener.onCertSuccess((CUSCertResponseData) msg.obj);
                        break;
                    case 101:
                        cusCertListener.onCertError((CUSCertResponseData) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Delivers String results for single-result calls: 100 to onSuccess, 101 to onError; messages
     * are dropped once the context has been collected.
     */
    private static class BaseListenerHandler extends Handler {
        private final WeakReference<Context> mContext;
        private final BaseListener listener;

        BaseListenerHandler(Context context, BaseListener listener) {
            this.mContext = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        listener.onSuccess((String) msg.obj);
                        break;
                    case 101:
                        listener.onError((String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Delivers the final batch map or the first error with its index; messages are dropped if the
     * context has been collected.
     */
    private static class BatchSignHandler extends Handler {
        private final WeakReference<Context> mContext;

        private final BatchSignListener listener;

        BatchSignHandler(Context context, BatchSignListener listener) {
            this.mContext = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        // An exception thrown by the listener's onSuccess, including a bad cast of
                        // the map, is turned into onError with index 0 and code 0X00440000.
                        try {
                            listener.onSuccess((HashMap) msg.obj);
                        } catch (Exception e) {
                            listener.onError(0, "0X00440000");
                        }
                        break;
                    case 101:
                        listener.onError(msg.arg1, (String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Routes each item's outcome to the ResultListener with the index from arg1, which the batch
     * methods use to fill their result maps.
     */
    private static class BatchItemHandler extends Handler {
        private final WeakReference<Context> mContext;

        private final ResultListener listener;

        BatchItemHandler(Context context, ResultListener listener) {
            this.mContext = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = mContext.get();
            if (context != null) {
                switch (msg.what) {
                    case 100:
                        listener.onSuccess(msg.arg1, (String) msg.obj);
                        break;
                    case 101:
                        listener.onFailure(msg.arg1, (String) msg.obj);
                        break;
                }
            }
        }
    }

    /**
     * Called only with null through fetchBusinessData; its bytes must parse as an EccKeyPair.
     */
    private native byte[] clientBusiness(byte[] data);

    /**
     * Called with the stored secret as key and a ciphertext buffer; its non-empty output is what
     * the server's decrypt step receives.
     */
    private native byte[] clientDecrypt(byte[] key, byte[] content);

    /**
     * Called only with null through registerClient; its bytes must parse as an EccKeyPair.
     */
    private native byte[] clientRegister(byte[] data);

    /**
     * Takes the server's reply bytes and the same ciphertext buffer given to clientDecrypt, and
     * returns the decryption result.
     */
    private native byte[] combineDecrypt(byte[] combineData, byte[] c2CipherData);

    /**
     * Takes the stored secret, a fresh private key and the packed buffer from combineSignature,
     * and returns the raw signature bytes.
     */
    private native byte[] combineSign(byte[] random, byte[] sPrvC, byte[] signParts);

    /**
     * Takes a serialised EccPublicKey and plaintext; an empty or null result is reported as
     * 0X00810000.
     */
    private native byte[] encrypt(byte[] pub_key, byte[] plainData);

    /**
     * The only hash routine used by this class; both the PIN digest and the local key come from
     * it.
     */
    private native String hashwithSM3(String plainData);

    /**
     * Takes a serialised EccPublicKey, the 32-byte value and a 64-byte signature, and returns
     * whether the signature matches.
     */
    private native boolean verify(byte[] pub_key, byte[] data, byte[] signData);

    static {
        // The library is loaded once during class initialisation; if it cannot be loaded,
        // initialisation fails and no instance can be created.
        System.loadLibrary("SM2Partition");
    }
}
