// Stand-in for firebase-iid's InstanceIdResult: the token of the app's instance.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
