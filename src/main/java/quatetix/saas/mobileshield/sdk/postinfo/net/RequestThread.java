/*
 * Runs one HTTP call on a background thread and reports the outcome to a Handler. Callers
 * construct it with a method name and a sample bean whose class shapes the parsed reply. They then
 * chain setUrl, setBody and setHandler before start(). run sends the request through
 * SecureHttpClient and posts what=100 with the parsed bean only when the status is "200" and
 * errCode is "0X01000000". Every other outcome posts what=102 with a code string or an exception
 * message.
 */
package quatetix.saas.mobileshield.sdk.postinfo.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

/**
 * 请求后台的类，包括回调到业务侧
 */
public class RequestThread extends Thread {
    private final String method;
    /**
     * Only its runtime class is used: Gson builds a new object of that class from the reply body.
     */
    private final Object bean;
    private final SecureHttpClient client;
    /**
     * Defaults to empty, so setUrl should be called before start().
     */
    private String url = "";
    private String body;
    // 发送回调的Handler
    private Handler handler = null;

    public RequestThread(Context context, String _method, Object _bean) {
        method = _method;
        bean = _bean;
        client = new SecureHttpClient(context);
    }

    /**
     * 发送回调
     *
     * @param code 消息类型（100 成功，102 失败）
     * @param data 消息内容
     */
    private void sendResult(int code, Object data) {
        // Without a handler, results are dropped silently.
        if (null != handler) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = data;

            handler.sendMessage(msg);
        }
    }

    /**
     * 设置请求回调的Handler
     *
     * @param _handler 回调的Handler
     * @return 当前对象
     */
    public RequestThread setHandler(Handler _handler) {
        handler = _handler;
        return this;
    }

    /**
     * 设置请求地址
     *
     * @param _url 请求地址
     * @return 当前对象
     */
    public RequestThread setUrl(String _url) {
        url = _url;
        return this;
    }

    /**
     * 设置请求包体
     *
     * @param _body 请求包体
     * @return 当前对象
     */
    public RequestThread setBody(String _body) {
        body = _body;
        return this;
    }

    /**
     * 执行操作
     */
    @Override
    public void run() {
        try {
            String[] response = null;
            // 根据请求方式分发动作
            if ("get".equalsIgnoreCase(method)) {
                response = client.doGet(url);
            }
            // Any method other than get or post leaves response null, which falls into the failure
            // branch below.
            if ("post".equalsIgnoreCase(method)) {
                response = client.doPost(url, body);
            }

            // SecureHttpClient leaves both slots null for non-2xx replies or transport errors. It
            // returns null when the certificate stream is missing. All of those cases end here.
            if (null == response || null == response[0] || null == response[1]
                    || TextUtils.isEmpty(response[0]) || TextUtils.isEmpty(response[1])) {
                sendResult(102, "0X00500000");

                return;
            }

            String responseBody = response[0];
            String httpCode = response[1];
            // Failure code posted when the status is 200 but the body carries no errCode.
            String code = "0X00510000";

            Gson gson = new Gson();

            // HTTP状态码为 OK 时发送回调
            if ("200".equals(httpCode)) {
                // 解析响应包体
                JSONObject resObj = JSON.parseObject(responseBody);
                // Parsed before the errCode check so the success path can post it directly.
                Object responseData = gson.fromJson(responseBody, bean.getClass());

                if (null != resObj.getString("errCode")) {
                    code = resObj.getString("errCode");

                    // 后台处理成功时发送回调
                    if ("0X01000000".equals(code)) {
                        sendResult(100, responseData);

                        return;
                    }
                }
            } else {
                // Reached for 2xx statuses other than 200, e.g. 201, because non-2xx replies were
                // already caught by the empty-slot check.
                code = "0X00530000";
            }

            sendResult(102, code);
        } catch (Exception e) {
            // Covers JSON parse errors and a null resObj; the posted message may itself be null.
            sendResult(102, e.getMessage());
        }
    }
}
