/*
 * Implemented by callers of ServerRequest.post, which hands each answer over through deliver.
 */
package com.teltarix.sdk.http;

/***
 * Describe: 请求结果回调，在主线程收到应答
 */
public interface ResponseCallback<T> {
    void onCallback(Response<T> response);
}
