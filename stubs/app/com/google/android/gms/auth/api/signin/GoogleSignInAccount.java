// Stand-in for play-services-auth's GoogleSignInAccount: the signed-in device account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;
    private final String email;

    GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    /**
     * Always gives the email; play-services-auth gives null unless the options requested email.
     */
    public String getEmail() {
        return email;
    }
}
