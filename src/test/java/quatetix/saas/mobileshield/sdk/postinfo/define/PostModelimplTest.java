package quatetix.saas.mobileshield.sdk.postinfo.define;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quatetix.saas.mobileshield.sdk.TestHost;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModel;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelRSAimpl;
import quatetix.saas.mobileshield.sdk.business.define.BusinessModelSM2impl;
import quatetix.saas.mobileshield.sdk.business.listener.BaseListener;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.InfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoBaseDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.SignInfoListDataBean;
import quatetix.saas.mobileshield.sdk.postinfo.bean.jsonbody.BusRegisterBean;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ICertListReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.IInfoListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;
import quatetix.saas.mobileshield.sdk.postinfo.listener.ISignInfoListReturnListener;

/** PostModelimpl's jobs against the account server stand-in, in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class PostModelimplTest {
    private static final String COMPANY = "post-test-company";
    private static final String SECRET = "post-test-secret";
    private static final String PIN = "123456";

    private PostModelimpl post;
    private BusinessModel rsa;
    private BusinessModel sm2;

    @Before
    public void setUp() throws Exception {
        Context context = TestHost.context();
        // All three share COMPANY and SECRET, so keys made through rsa and sm2 are the ones post
        // queries and deletes.
        post = new PostModelimpl(context, COMPANY, SECRET);
        rsa = new BusinessModelRSAimpl(context, COMPANY, SECRET);
        sm2 = new BusinessModelSM2impl(context, COMPANY, SECRET);
    }

    @Test
    public void registerBothFormsThenLogin() throws Exception {
        // This is the string form of register; the bean form below leaves phone and email unset.
        assertEquals("OK", ask(a -> post.register("reg-strings", "pw-1", "Strings Co", "555-0100", "s@example.com", a)).text);
        BusRegisterBean bean = new BusRegisterBean();
        bean.loginid = "reg-bean";
        bean.passwd = "pw-2";
        bean.comname = "Bean Co";
        assertEquals("OK", ask(a -> post.register(bean, a)).text);

        assertEquals("OK", ask(a -> post.login("reg-strings", "pw-1", a)).text);
        assertEquals("OK", ask(a -> post.login("reg-bean", "pw-2", a)).text);
        // The password of the other account is refused.
        assertEquals("ERR 0X01000021", ask(a -> post.login("reg-bean", "pw-1", a)).text);
    }

    @Test
    public void canRegisterUserOnlyWhileUnregistered() throws Exception {
        // This succeeds only while the name is free; after registering it, the same call fails
        // with 0X01000022.
        assertEquals("OK", ask(a -> post.canRegisterUser("can-register", a)).text);
        assertEquals("OK", ask(a -> post.register("can-register", "pw", "Co", "555-0101", "c@example.com", a)).text);
        assertEquals("ERR 0X01000022", ask(a -> post.canRegisterUser("can-register", a)).text);
    }

    @Test
    public void getInfoGivesTheKeyTheBusinessServerHolds() throws Exception {
        // Each row holds a model, a key length and an algorithm name, so both algorithms go
        // through the same steps.
        for (Object[] kind : new Object[][]{{rsa, 1024, "RSA"}, {sm2, 256, "SM2"}}) {
            String publicKey = generateKey((BusinessModel) kind[0], (int) kind[1], "info-user");
            InfoBaseDataBean bean = (InfoBaseDataBean) ask(a -> post.getInfo("info-user", (int) kind[1], (String) kind[2], a)).value;
            // getInfo reports the same public key that generateKey answered.
            assertEquals(publicKey, bean.info.publicKey);
        }
    }

    @Test
    public void recordedCertComesBack() throws Exception {
        String user = "record-user";
        // The encryption certificate comes before the signing certificate in the argument list,
        // and the last argument is null.
        assertEquals("OK", ask(a -> post.recordCert(user, 2048, "RSA", PostModel.OPERATE_TYPE_C32_SIGN_CERT__ENC_CERT,
                "enc-cert-b64", "sign-cert-b64", null, a)).text);

        CertInfoDataBean cert = (CertInfoDataBean) ask(a -> post.getCert(user, 2048, "RSA", a)).value;
        // type joins the algorithm and the length, so "RSA" and 2048 give "RSA2048", and the
        // operate type comes back as "4".
        assertEquals(Arrays.asList("RSA2048", "4", "sign-cert-b64", "enc-cert-b64"),
                Arrays.asList(cert.type, cert.operType, cert.signCert, cert.encCert));

        CertBaseDataBean list = (CertBaseDataBean) ask(a -> post.getCertInfo(user, 2048, "RSA", a)).value;
        // One recordCert gives exactly one entry in the list.
        assertEquals(1, list.certs.size());
        assertEquals("sign-cert-b64", list.certs.get(0).signCert);
    }

    @Test
    public void signInfoListHoldsTheUsersSignatures() throws Exception {
        String user = "signs-user";
        byte[] data = "to be signed".getBytes(StandardCharsets.UTF_8);
        generateKey(rsa, 1024, user);
        // Signing through the business model is what puts an entry in the signature list.
        assertEquals("OK", ask(a -> rsa.sign(1024, user, PIN, data, a)).text);

        SignInfoListDataBean list = (SignInfoListDataBean) ask(a -> post.getSignInfoList(user, a)).value;
        assertEquals(1, list.signs.size());
        SignInfoBaseDataBean sign = list.signs.get(0);
        assertEquals("RSA1024", sign.keyType);
        // The MIME decoder tolerates line breaks in the Base64 text.
        byte[] block = Base64.getMimeDecoder().decode(sign.data);
        // The recorded block ends with the signed data, so its last data.length bytes equal data.
        assertArrayEquals(data, Arrays.copyOfRange(block, block.length - data.length, block.length));
    }

    @Test
    public void deleteKeyForgetsServerKeyAndPhoneShare() throws Exception {
        for (Object[] kind : new Object[][]{{rsa, 1024, "RSA"}, {sm2, 256, "SM2"}}) {
            BusinessModel model = (BusinessModel) kind[0];
            int keyLen = (int) kind[1];
            generateKey(model, keyLen, "delete-user");
            // The key exists before deletion, so the failures below come from deleteKey.
            assertEquals("OK", ask(a -> model.getPublicKey(keyLen, "delete-user", a)).text);

            assertEquals("OK", ask(a -> post.deleteKey("delete-user", keyLen, (String) kind[2], a)).text);
            // The phone's share is gone, so getPublicKey now fails.
            assertTrue(ask(a -> model.getPublicKey(keyLen, "delete-user", a)).text.startsWith("ERR "));
            // The server no longer holds the key either.
            assertEquals("ERR 0X01000023", ask(a -> post.getInfo("delete-user", keyLen, (String) kind[2], a)).text);
        }
    }

    @Test
    public void emptyArgumentsAndUnsupportedAlgorithmsThrow() {
        // These calls throw before any listener runs, so nothing is awaited.
        Answer a = new Answer();
        assertThrows(Exception.class, () -> post.login("", "pw", a));
        assertThrows(Exception.class, () -> post.getInfo("u", 256, "", a));
        assertThrows(Exception.class, () -> post.getCert("u", 256, "ECC", a));
        // The cases are an empty login id, an empty algorithm name, "ECC", and RSA at 512 bits.
        assertThrows(Exception.class, () -> post.deleteKey("u", 512, "RSA", a));
    }

    @Test
    public void httpFailureAndServerErrorReachOnError() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, so nothing listens there and connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PostModelimpl down = new PostModelimpl(TestHost.context("http://127.0.0.1:" + closedPort + "/MobileShield/mobileshield.do"), COMPANY, SECRET);
        // A failed HTTP connection reaches onError with this code.
        assertEquals("ERR 0X00500000", ask(a -> down.login("down-user", "pw", a)).text);

        // A server-side error, here a certificate never recorded, reaches onError with its own
        // code.
        assertEquals("ERR 0X01000030", ask(a -> post.getCert("never-recorded", 2048, "RSA", a)).text);
    }

    /** Registers a key through the business model and returns the public key it answers. */
    private static String generateKey(BusinessModel model, int keyLen, String user) throws Exception {
        Answer answer = ask(a -> model.generateKey(keyLen, user, PIN, "CN=" + user, a));
        assertEquals("OK", answer.text);
        // generateKey's success value is the public key string.
        return (String) answer.value;
    }

    private interface Job {
        /**
         * Declares Exception because the calls under test may throw before answering.
         */
        void run(Answer answer) throws Exception;
    }

    /** Runs the job and idles the main Looper until its listener answers. */
    private static Answer ask(Job job) throws Exception {
        Answer answer = new Answer();
        job.run(answer);
        TestHost.await(answer.result);
        // text is read only after the wait, so it holds the callback's result.
        answer.text = answer.result.get();
        return answer;
    }

    /** Any of the listeners: "OK" with the value, or "ERR " + the error code. */
    private static final class Answer implements ILoginReturnListener, IInfoListener, ICertInfoReturnListener,
            ICertListReturnListener, ISignInfoListReturnListener, BaseListener {
        /**
         * Set once by a callback and read by the waiting test.
         */
        final AtomicReference<String> result = new AtomicReference<>();
        String text;
        Object value;

        private void ok(Object answer) {
            // value is assigned before result, so once result is seen as set, value is already in
            // place.
            value = answer;
            result.set("OK");
        }

        @Override
        public void onSuccess() {
            // There is no value here, so value stays null.
            ok(null);
        }

        @Override
        public void onSuccess(String answer) {
            ok(answer);
        }

        @Override
        public void onSuccess(InfoBaseDataBean bean) {
            ok(bean);
        }

        @Override
        public void onSuccess(CertInfoDataBean bean) {
            ok(bean);
        }

        @Override
        public void onSuccess(CertBaseDataBean bean) {
            ok(bean);
        }

        @Override
        public void onSuccess(SignInfoListDataBean bean) {
            ok(bean);
        }

        @Override
        public void onError(String errorCode) {
            // value stays null on error.
            result.set("ERR " + errorCode);
        }
    }
}
