// Stand-in for play-services-auth's GoogleSignInClient: signing out forgets the device account
// for this app.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Task<Void> signOut() {
        GoogleSignIn.state(context).edit().putBoolean("signedOut", true).commit();
        return Tasks.forResult(null);
    }
}
