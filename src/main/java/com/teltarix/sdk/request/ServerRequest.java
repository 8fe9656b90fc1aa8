/*
 * Sends form POSTs to the account and order server and turns each answer into a Response for a
 * callback. post copies the caller's params, adds appid and channel, and starts a thread that
 * calls send, parses the body with the given Formatter and ends in deliver, which posts the result
 * to the main looper. A missing server URL, a network error, a non-200 status and an unparsable
 * answer each become a FAIL response whose msg names the cause. Subclasses build typed requests on
 * post and postUser.
 */
package com.teltarix.sdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltarix.sdk.formatter.Formatter;
import com.teltarix.sdk.formatter.UserJsonFormatter;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.model.SdkInfo;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/***
 * Describe: 向游戏账号与订单服务器（meta-data "moyou_server_url"）发送表单请求。
 * 请求在工作线程中执行，应答（失败时 code 为 FAIL）总在主线程交给回调。
 */
public class ServerRequest {
    public static final String FAIL = "FAIL";

    protected Context mContext;

    public ServerRequest(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * POSTs params (plus appid and channel) to path under the server URL, parses the answer
     * with formatter and hands the result to cb (which may be null) on the main thread.
     */
    public <T> void post(final String path, Map<String, String> params, final Formatter<T> formatter,
            final ResponseCallback<T> cb) {
        // Copying leaves the caller's map unchanged, and appid and channel overwrite any keys of
        // the same name in params.
        final Map<String, String> form = new HashMap<String, String>(params);
        SdkInfo info = SdkInfo.get(mContext);
        form.put("appid", info.getAppId());
        form.put("channel", info.getChannel());
        // Each call starts its own thread and nothing here cancels it, so the callback may run
        // after the requesting screen has closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Response<T> response;
                try {
                    response = formatter.format(send(path, form));
                    // A null from the formatter, which JsonFormatter returns on a JSONException,
                    // is turned into a FAIL response.
                    if (response == null) {
                        response = fail("bad answer from server");
                    }
                } catch (Exception e) {
                    Log.d("moyoisdk", "request " + path + " failed : " + e);
                    // msg carries the exception text; a server error, for example, gives
                    // "java.lang.IllegalStateException: HTTP 500".
                    response = fail(e.toString());
                }
                deliver(cb, response);
            }
        }).start();
    }

    /**
     * Like post, for answers carrying a "user". The user's password is the one the server issued
     * ("user"/"password"), else the one sent in params ("password").
     */
    public void postUser(String path, final Map<String, String> params, ResponseCallback<User> cb) {
        post(path, params, new UserJsonFormatter() {
            @Override
            public Response<User> format(String content) {
                Response<User> response = super.format(content);
                if (response != null) {
                    JSONObject user = null;
                    try {
                        user = new JSONObject(content).optJSONObject("user");
                    } catch (JSONException e) {
                    }
                    // optString with a null fallback yields null when the user object has no
                    // password, so the password sent in params is used instead. A visitor login
                    // sends no password, so its User gets only the issued one, or null.
                    String issued = user == null ? null : user.optString("password", null);
                    response.getObj().setPassword(issued != null ? issued : params.get("password"));
                }
                return response;
            }
        }, cb);
    }

    private String send(String path, Map<String, String> form) throws Exception {
        String base = Utils.getMetaData(mContext, "moyou_server_url");
        if (base == null) {
            throw new IllegalStateException("meta-data moyou_server_url is missing");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            // Null values are left out of the body rather than sent as "null". Keys follow HashMap
            // iteration order, so their order in the body is unspecified.
            if (e.getValue() != null) {
                // URLEncoder turns spaces into + and & into %26, so name "a b" and x "1&2" give a
                // body such as name=a+b&x=1%262.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        // A slash is added only when the base lacks one, so a base with or without a trailing /
        // gives the same URL.
        HttpURLConnection conn = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + path)
                .openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, even another 2xx status, throws before the body is read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static <T> Response<T> fail(String msg) {
        // obj stays null, so callbacks check the code before they use getObj.
        Response<T> response = new Response<T>();
        response.setCode(FAIL);
        response.setMsg(msg);
        return response;
    }

    /** Hands response to cb (if any) on the main thread. */
    public static <T> void deliver(final ResponseCallback<T> cb, final Response<T> response) {
        if (cb == null) {
            return;
        }
        // A new Handler on the main looper is made for each call; the callback runs on a later
        // pass of the loop even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onCallback(response);
            }
        });
    }

    /** A formatter whose obj is the whole JSON answer. */
    public static Formatter<JSONObject> jsonFormatter() {
        return new JsonFormatter<JSONObject>() {
            @Override
            protected JSONObject toObj(JSONObject answer) {
                return answer;
            }
        };
    }

    /** A formatter whose obj is built from the whole JSON answer. */
    public abstract static class JsonFormatter<T> extends Formatter<T> {
        @Override
        public Response<T> format(String content) {
            Response<T> response = super.format(content);
            try {
                if (response != null) {
                    response.setObj(toObj(new JSONObject(content)));
                }
            } catch (JSONException e) {
                // Invalid JSON, or a JSONException from toObj, turns the whole response into null,
                // which post reports as a bad answer.
                response = null;
            }
            return response;
        }

        protected abstract T toObj(JSONObject answer) throws JSONException;
    }
}
