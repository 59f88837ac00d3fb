// Stand-in for Google sign-in (play-services-auth; sign-in services are not rebuilt). The device
// has one Google account, signed in at first; signing out is kept in the app's data, so clearing
// the app's data signs the same account in again.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String DEVICE_ACCOUNT_ID = "110000000000000000001";
    static final String DEVICE_ACCOUNT_EMAIL = "player@device.example";

    private GoogleSignIn() {
    }

    static SharedPreferences state(Context context) {
        return context.getApplicationContext().getSharedPreferences("google-sign-in-stand-in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        if (state(context).getBoolean("signedOut", false)) {
            return null;
        }
        return new GoogleSignInAccount(DEVICE_ACCOUNT_ID, DEVICE_ACCOUNT_EMAIL);
    }
}
