// Stand-in for firebase-iid's FirebaseInstanceId: a local token issuer. The app gets one token per
// install, kept in its data, handed out through a play-services-tasks Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            // As the real library does, the instance works for the app it runs in.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences store = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String token = store.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("token", token).commit();
            }
            String issued = token;
            return Tasks.forResult(() -> issued);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Tasks.forException(new IllegalStateException("no instance ID: " + e));
        }
    }
}
