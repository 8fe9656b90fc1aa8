package com.teltarix.sdk.request;

import com.teltarix.sdk.http.ResponseCallback;

import org.json.JSONObject;

import java.util.HashMap;

/***
 * Describe: 版本更新查询
 */
public interface IUpdateRequest {
    /** info "version" (x.y.z); "SUCCESS": obj appUrl (empty = no update), appVer, isForce. */
    void queryUpdateInfo(HashMap<String, String> info, ResponseCallback<JSONObject> cb);
}
