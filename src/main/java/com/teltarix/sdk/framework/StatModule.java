/*
 * Implements IStat with an empty createRole, so calling it does nothing.
 */
package com.teltarix.sdk.framework;

public class StatModule implements IStat {

    @Override
    public void createRole() {
    }

}
