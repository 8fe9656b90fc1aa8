// Stand-in for the QQ open SDK (com.tencent.tauth, sign-in), which is not served: the listener of a QQ request.
package com.tencent.tauth;

public interface IUiListener {
    /** answer: the JSONObject QQ answered with (login: openid, access_token, expires_in). */
    void onComplete(Object answer);

    void onError(UiError error);

    void onCancel();
}
