/*
 * Base parser that turns a JSON reply into a Response, copying the top-level "state" into the code
 * and "desc" into the message. Subclasses override format for their own payload type.
 */
package com.teltarix.sdk.formatter;

import com.teltarix.sdk.http.Response;

import org.json.JSONObject;

/***
 * Describe: 数据解析器基类
 */
public class Formatter<T> {
    public Response<T> format(String content) {
        Response<T> response = new Response<T>();

        try {
            final JSONObject jobj = new JSONObject(content);
            if (jobj.has("state")) {
                response.setCode(jobj.getString("state"));
            }
            if (jobj.has("desc")) {
                response.setMsg(jobj.getString("desc"));
            }

        } catch (Exception e) {
            // Any parse failure yields null rather than a partly filled Response, so callers must
            // check for null.
            response = null;
        }
        return response;
    }

}
