// Stand-in for firebase-messaging's FirebaseMessagingService: the service Android delivers FCM
// messages and new tokens to. Delivering is the host's part (the start and the tests build the
// service and call onMessageReceived / onNewToken). No nullability annotations: the app's Kotlin
// overrides take nullable parameters.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
