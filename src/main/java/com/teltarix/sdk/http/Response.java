/*
 * Carries one server answer from a formatter to a callback; ServerRequest.fail builds one with
 * code FAIL, a message and no obj.
 */
package com.teltarix.sdk.http;

/***
 * Describe: 服务器应答，code 为应答状态（"state"），msg 为说明（"desc"），obj 为解析出的数据
 */
public class Response<T> {
    /**
     * Compared with strings such as "SUCCESS", "00" or ServerRequest.FAIL to tell success from
     * failure.
     */
    private String code;
    private String msg;
    private T obj;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + ", msg=" + msg + ", obj=" + obj + "}";
    }
}
