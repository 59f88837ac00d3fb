package com.zalvovan.survival;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

/**
 * Started with the game and kept running with it: when the task is swiped away from recents, it
 * removes the download notification, which would otherwise lead back to a game that is gone.
 */
public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationManagerCompat.from(this).cancel(SurvivalActivity.notificationId);
        stopSelf();
    }
}
