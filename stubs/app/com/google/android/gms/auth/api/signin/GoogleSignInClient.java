// Stand-in for play-services-auth's GoogleSignInClient: signing in gives the device account (its
// user never declines), signing out forgets it for this app.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignIn.state(context).edit().putBoolean("signedOut", false).commit();
        return Tasks.forResult(GoogleSignIn.getLastSignedInAccount(context));
    }

    public Task<Void> signOut() {
        GoogleSignIn.state(context).edit().putBoolean("signedOut", true).commit();
        return Tasks.forResult(null);
    }
}
