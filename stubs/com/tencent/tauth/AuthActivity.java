// Stand-in for the QQ open SDK's bridge activity (sign-in), which is not served: it asks the QQ app
// to sign in and hands its answer to the pending Tencent.login listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {
    public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent login = new Intent(ACTION_LOGIN).setPackage(Tencent.QQ_PACKAGE)
                .putExtras(getIntent());
        try {
            startActivityForResult(login, Tencent.REQUEST_LOGIN);
        } catch (ActivityNotFoundException e) {
            Tencent.onResult(RESULT_CANCELED, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Tencent.REQUEST_LOGIN) {
            Tencent.onResult(resultCode, data);
            finish();
        }
    }
}
