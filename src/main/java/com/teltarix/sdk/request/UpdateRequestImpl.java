/*
 * Sends the version query through ServerRequest.post and hands the whole JSON answer to the
 * callback as obj.
 */
package com.teltarix.sdk.request;

import android.content.Context;

import com.teltarix.sdk.http.ResponseCallback;

import org.json.JSONObject;

import java.util.HashMap;

/***
 * Describe: 版本更新查询实现
 */
public class UpdateRequestImpl extends ServerRequest implements IUpdateRequest {

    public UpdateRequestImpl(Context context) {
        super(context);
    }

    @Override
    public void queryUpdateInfo(HashMap<String, String> info, ResponseCallback<JSONObject> cb) {
        // post copies info, so adding appid and channel leaves the caller's map unchanged.
        post("update/query", info, jsonFormatter(), cb);
    }
}
