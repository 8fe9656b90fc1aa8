package com.teltarix.sdk.listener;

import android.content.Intent;

/**
 * Lifecycle calls of the host activity, forwarded through TeltarixSdk's static methods.
 */
public interface IActivityListener {

    void onDestroy();

    void onResume();

    void onPause();

    void onRestart();

    void onStart();

    void onNewIntent(Intent intent);

    void onStop();

    void onBackPressed();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
