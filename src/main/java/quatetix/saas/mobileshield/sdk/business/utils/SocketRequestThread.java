/*
 * Runs one line-based request and reply with a business server on its own thread and reports the
 * outcome to an Android Handler. Callers set the handler, response class and request text through
 * the chained setters, then start the thread. run opens a plain or TLS socket, writes the request
 * as one line, reads one reply line and parses it with Gson. A reply whose Data.result equals
 * "0x00000000" is posted as what 100001, parsed into the response class. Every other outcome is
 * posted as what 100000 with a SocketResponseData carrying a message and result code. Host, port
 * and the TLS switch are read from app resources once, in the constructor.
 */
package quatetix.saas.mobileshield.sdk.business.utils;

import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import quatetix.saas.R;
import quatetix.saas.mobileshield.sdk.business.bean.responsebean.SocketResponseForm;

public class SocketRequestThread extends Thread{
    private final Context context;
    private Handler handler = null;
    private Class responseClass = null;
	private String host;
	private int port;
	// Set from R.bool.without_safe_flag; true selects the TLS socket
	private boolean useSsl;
	private String requestData = "";

    public SocketRequestThread(Context context) {
    	this.context = context;
		// Each resource lookup that throws falls back to a built-in default, so a missing resource
		// never stops construction.
		try {
			host = context.getResources().getString(R.string.business_ip);
		} catch (Exception e) {
			host = "203.0.113.10";
		}
		try {
			port = context.getResources().getInteger(R.integer.business_port);
		} catch (Exception e) {
			port = 14000;
		}
		try {
			useSsl = context.getResources().getBoolean(R.bool.without_safe_flag);
		} catch (Exception e) {
			useSsl = false;
		}
    }

    /**
     * Returns null on any failure. The TLS path builds an SSLContext whose key managers come from
     * a BKS client store in R.raw.c2 and whose trust managers come from a BKS store in
     * R.raw.rootrsa.
     */
    private Socket createSocket(){
        Socket s = null;
        if(useSsl){
            try {
                SSLContext tlsContext = SSLContext.getInstance("SSL");
                KeyManagerFactory keyMF = KeyManagerFactory.getInstance("X509");
                TrustManagerFactory trustMF = TrustManagerFactory.getInstance("X509");
                KeyStore clientStore = KeyStore.getInstance("BKS");
                KeyStore trustStore = KeyStore.getInstance("BKS");
                InputStream inputStream;
                inputStream = context.getResources().openRawResource(R.raw.c2);
                try {
                    clientStore.load(inputStream,"KEYSTORE_PASSWORD".toCharArray());
                    inputStream = context.getResources().openRawResource(R.raw.rootrsa);
                    trustStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
                } catch (Exception e) {
                    return null;
                }
                keyMF.init(clientStore, "KEYSTORE_PASSWORD".toCharArray());
                trustMF.init(trustStore);
                tlsContext.init(keyMF.getKeyManagers(), trustMF.getTrustManagers(), null);
                SocketFactory socketFactory = tlsContext.getSocketFactory();
                s = socketFactory.createSocket(host, port);
            } catch (Exception e) {
                s = null;
            }
        } else {
            try {
                s = new Socket(host, port);
            } catch (Exception e) {
                s = null;
            }
        }

        return s;
    }


    /**
     * Without a handler the result is dropped silently; message.what carries 100001 or 100000 and
     * obj carries the bean.
     */
    private void postResult(int code, Object responseBean){
        if(handler != null){
            Message message = new Message();
            message.what = code;
            message.obj = responseBean;
            handler.sendMessage(message);
        }
    }

    private String sendRequestAndRead(){
		Socket socket = createSocket();
		if (socket == null) {
			return null;
		}
		StringBuilder sbRecv = new StringBuilder("");
		String lineTmp = "";
		BufferedReader br = null;
		PrintStream ps = null;
		try {
			// The 10-second read timeout bounds the wait in readLine; a timeout surfaces as an
			// IOException, and the method returns null.
			socket.setSoTimeout(10 * 1000);
		} catch (SocketException e) {
			return null;
		}
		try {
			br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			ps = new PrintStream(socket.getOutputStream());
		} catch (IOException e) {
			return null;
		}
		// println ends the request with a line separator, which marks where the request ends for a
		// server that reads lines.
		ps.println(requestData);
		try {
			// Only the first reply line is read; an empty line or end of stream gives null, which
			// run reports as a communication error.
			if ((lineTmp = br.readLine()) != null && !lineTmp.isEmpty()) {
				sbRecv.append(lineTmp);
			} else {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		try {
			br.close();
		} catch (IOException e) {
			return null;
		}
		ps.close();
		try {
			socket.close();
		} catch (IOException e) {
			return null;
		}
		return sbRecv.toString();
    }

    /**
     * The setters return this so configuration can be chained before start().
     */
    public SocketRequestThread setHandler(Handler handler){
        this.handler = handler;
        return this;
    }

    public SocketRequestThread setResponseClass(Class responseClass){
        this.responseClass = responseClass;
        return this;
    }

    public SocketRequestThread setRequestData(String requestData) {
    	this.requestData = requestData;
    	return this;
    }
    
    @Override
    public void run() {
        super.run();
        try{
            String respStr = sendRequestAndRead();
            // TextUtils.isEmpty covers both the null returned on any socket failure and an empty
            // string.
            if(TextUtils.isEmpty(respStr)){
                SocketResponseForm.SocketResponseData socketResponseData = new SocketResponseForm.SocketResponseData();
                socketResponseData.msg = "网络通讯异常";
                socketResponseData.result = "0X00100000";
                postResult(100000, socketResponseData);//网络通讯异常
            }else{
                Gson gson = new Gson();
                // The reply is parsed twice: once as SocketResponseForm to check the result code,
                // and again into responseClass in the success case. The comparison is exact, so a
                // code with different letter case counts as failure.
                SocketResponseForm socketResponseForm = gson.fromJson(respStr, SocketResponseForm.class);
                if("0x00000000".equals(socketResponseForm.Data.result)){//成功
                    postResult(100001, gson.fromJson(respStr, responseClass));//成功
                }else{//异常
                    postResult(100000, socketResponseForm.Data);
                }
            }
        }catch (Exception e){
            // Any exception while parsing, such as malformed JSON or a missing Data field, lands
            // here and is reported as a data error with its own result code.
            SocketResponseForm.SocketResponseData socketResponseData = new SocketResponseForm.SocketResponseData();
            socketResponseData.msg = "网络数据异常";
            socketResponseData.result = "0X00110000";
            postResult(100000, socketResponseData);//网络数据异常
        }
    }
}
