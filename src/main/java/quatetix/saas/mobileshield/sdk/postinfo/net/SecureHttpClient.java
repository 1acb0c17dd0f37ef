/*
 * Wraps an OkHttpClient for plain GET and JSON POST calls, returning each reply as a two-slot
 * array of body and status code. The constructor reads two boolean resources. self_signed_cert
 * opens a certificate file from assets, named by a string resource. do_not_verify_https_cert
 * installs a host name verifier that accepts every host. For https URLs with self_signed_cert set,
 * each call loads that certificate and installs a socket factory trusting it before executing.
 * Missing resources fall back to false, and network errors produce empty slots rather than
 * exceptions.
 */
package quatetix.saas.mobileshield.sdk.postinfo.net;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;

class SecureHttpClient {
    /**
     * HTTP连接客户端对象
     */
    private final OkHttpClient okHttpClient;
    /**
     * Accepts any host name for every session; installed only when do_not_verify_https_cert reads
     * true.
     */
    private static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return true;
        }
    };
    /**
     * JSON请求内容类型
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json;"
            + " charset=utf-8");
    /**
     * Opened once in the constructor; stays null if self_signed_cert is false or the asset cannot
     * be opened.
     */
    private InputStream certStream;
    private boolean selfSignedCert = false;
    /**
     * 构造函数
     */
    SecureHttpClient(Context context) {
        try {
            // A missing or unreadable resource is treated as false.
            selfSignedCert = context.getResources().getBoolean(R.bool.self_signed_cert);
        } catch (Exception e) {
            selfSignedCert = false;
        }
        // 初始化证书流
        if (selfSignedCert) {
            // Fallback asset name used when sdk_trust_cert_filename cannot be read.
            String certFileName = "xxx.cer";
            try {
                try{
                    certFileName = context.getResources().getString(R.string.sdk_trust_cert_filename);
                } catch (Exception e) {
                }
                // On IOException certStream stays null, and doGet and doPost then return null for
                // https URLs.
                certStream = context.getAssets().open(certFileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        okHttpClient = new OkHttpClient();

        //尝试连接的时间限制为10 秒
        long timeout = 10 * 1000;
        // 10 * 1000 = 10000 ms, applied alike to connect, read and write.
        okHttpClient.setConnectTimeout(timeout, TimeUnit.MILLISECONDS);
        okHttpClient.setReadTimeout(timeout, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(timeout, TimeUnit.MILLISECONDS);

        boolean doNotverifyhttpscert = false;
        try
        {
            doNotverifyhttpscert = context.getResources().getBoolean(R.bool.do_not_verify_https_cert);
        } catch(Exception e){
            doNotverifyhttpscert = false;
        }
        // Only the host name check changes here; certificate trust is set separately in
        // loadCertificates.
        if(doNotverifyhttpscert){
            okHttpClient.setHostnameVerifier(TRUST_ALL_HOSTS);
        }
    }

    /**
     * 加载证书
     *
     * @param certificates 待加载的证书
     */
    private void loadCertificates(InputStream... certificates) {
        // Each stream becomes a certificate entry in an empty KeyStore, aliased by its index ("0",
        // "1", ...). Trust managers built from that store replace the client's socket factory, so
        // later https calls trust only those certificates. Any failure is printed and leaves the
        // previous socket factory in place.
        try {
            // Load the certificates into a KeyStore
            CertificateFactory certificateFactory = CertificateFactory
                    .getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // load(null) initialises an empty in-memory store so entries can be added.
            keyStore.load(null);
            int index = 0;
            for (InputStream certificate : certificates) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias,
                        certificateFactory.generateCertificate(certificate));
                // Each stream is closed once its certificate has been parsed.
                if (certificate != null) {
                    try {
                        certificate.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Create an SSLContext that uses a TrustManager trusting the KeyStore
            SSLContext context = SSLContext.getInstance("TLS");
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            context.init(null, tmf.getTrustManagers(), new SecureRandom());
            okHttpClient.setSslSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求GET服务
     *
     * @param url 请求URL
     * @return { "响应包体", "HTTP响应状态码" }
     */
    String[] doGet(String url) {
        // Slot 0 holds the body and slot 1 the status code; both stay null unless the response is
        // 2xx.
        String[] httpResponse = new String[2];

        // 构造GET请求
        Request request = new Request.Builder()
                .url(url).get().build();

        // https情况下加载证书
        if (request.isHttps()) {
            if (selfSignedCert) {
                InputStream cis = this.certStream;
                // Returning null instead of an array makes RequestThread post its generic failure
                // code.
                if (null == cis) {
                    //证书流处理错误
                    return null;
                }
                // Runs before every https call, rebuilding the trust setup each time.
                loadCertificates(cis);
            }
        }

        // 发送GET请求
        Response response = null;
        try {
            // IOExceptions are swallowed; response stays null and the array is returned with empty
            // slots.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {

        }

        // 请求成功时解析包体和状态码
        if (null != response && response.isSuccessful()) {
            try {
                httpResponse[0] = response.body().string();
            } catch (IOException e) {

            }
            // Set even when reading the body failed, so slot 0 can be null while slot 1 is e.g.
            // "200".
            httpResponse[1] = String.valueOf(response.code());
        }

        return httpResponse;
    }

    /**
     * 请求POST服务
     *
     * @param url      请求URL
     * @param jsonBody 请求包体
     * @return { "响应包体", "HTTP响应状态码" }
     */
    String[] doPost(String url, String jsonBody) {
        // Same result contract as doGet: {body, status}, with empty slots for non-2xx and null
        // when the https certificate stream is missing.
        String[] httpResponse = new String[2];

        // 构造请求
        RequestBody requestBody = RequestBody.create(JSON_TYPE,
                jsonBody);
        Request request = new Request.Builder().url(url).post(requestBody).build();

        // https情况下加载证书
        if (request.isHttps()) {
            if( selfSignedCert) {
                InputStream cis = this.certStream;
                if (null == cis) {
                    //证书流处理错误
                    return null;
                }
                loadCertificates(cis);
            }
        }

        // 发送POST请求
        Response response = null;
        try {
            // execute() runs synchronously on the caller's thread until the reply or a timeout
            // arrives.
            response = okHttpClient.newCall(request).execute();
        } catch (IOException e) {

        }

        // 请求成功时解析包体和状态码
        if (null != response && response.isSuccessful()) {
            try {
                httpResponse[0] = response.body().string();
            } catch (IOException e) {

            }
            httpResponse[1] = String.valueOf(response.code());
        }

        return httpResponse;
    }
}
