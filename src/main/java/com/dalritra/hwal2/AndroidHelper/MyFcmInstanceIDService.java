/*
 * Whenever Firebase reports a refreshed registration token, reads the current token and stores it
 * through MyFcmListenerService.SetPushToken.
 */
package com.dalritra.hwal2.AndroidHelper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFcmInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        MyFcmListenerService.SetPushToken(FirebaseInstanceId.getInstance().getToken());
    }
}
