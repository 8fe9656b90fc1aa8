/*
 * Every IActivityListener method here is a no-op, so a subclass overrides just the lifecycle calls
 * it reacts to and ignores the rest.
 */
package com.teltarix.sdk.listener;

import android.content.Intent;

/**
 * Empty IActivityListener, so a listener overrides only the calls it needs.
 */
public abstract class ActivityCallbackAdapter implements IActivityListener {

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Does nothing, so activity results are dropped unless a subclass overrides this.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
