// Stand-in for Firebase's instance ID: no Firebase project is configured for this app, so no
// token is ever issued and getToken answers null, as Firebase does before it has a token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }
}
