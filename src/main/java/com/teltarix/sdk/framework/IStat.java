package com.teltarix.sdk.framework;

public interface IStat {

    /**
     * Called when a role is created; StatModule leaves it empty.
     */
    void createRole();
}
