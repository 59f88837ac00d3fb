/*
 * Bridges a Unity game to Android services: Unity calls the static methods, and each result goes
 * back through UnityPlayer.UnitySendMessage to the object named in unityTargetObjectName. onCreate
 * stores the static context and activity that the static methods read, so they can only be used
 * after an activity has been created. The cert value can be computed in the background, where a
 * worker thread polls a token field shared under a lock. The achievement and leaderboard calls
 * look up the last signed-in Google account on every call. Download notifications post to a
 * channel that onCreate creates.
 */
package com.zalvovan.survival;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.locks.ReentrantLock;

import nmss.app.NmssSa;

/**
 * Unity player activity whose static methods are the entry points for the game scripts, and whose
 * overrides forward lifecycle, touch, focus, permission and activity-result events to NmssSa or to
 * Unity.
 */
public class SurvivalActivity extends NMGUnityPlayerActivity {
    /**
     * Worker created lazily by Nmss_GetCertValueThread and reused by every later call; it is never
     * stopped or replaced.
     */
    static Thread certCalcThread = null;
    /**
     * Token waiting for the worker to process. The empty string means nothing is queued. Reads and
     * writes happen while holding certThreadLock.
     */
    static String serverToken = "";
    private static final String TAG = "survival";
    /**
     * Most recently created instance. The static permission, games-services and leaderboard
     * methods pass it as the Activity argument.
     */
    private static SurvivalActivity activity;
    private static final boolean EnableDebugLog = false;

    /**
     * Receiver of every UnitySendMessage in this class. It is public and non-final, so Unity-side
     * code can point callbacks at another GameObject.
     */
    public static String unityTargetObjectName = "PlatformManager";
    /**
     * Guards serverToken between the calling thread and the worker.
     */
    private static final ReentrantLock certThreadLock = new ReentrantLock();

    /**
     * Application context rather than the activity, so the notification, sign-in and app-name
     * helpers keep working across activity recreation.
     */
    private static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else in onCreate, because the static bridge methods below
        // dereference context and activity.
        context = getApplicationContext();
        activity = this;
        startService(new Intent(context, OnClearFromRecentService.class));

        NmssSa.getInstObj().init(this, null);

        // The channel is created here so it exists before ShowDownloadNotification posts with
        // CHANNEL_ID on API 26+.
        createDownloadNotificationChannel();

        super.onCreate(savedInstanceState);
    }

    @Override protected void onPause() {
        NmssSa.getInstObj().onPause();
        super.onPause();
    }

    @Override protected void onResume() {
        NmssSa.getInstObj().onResume();
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 10001 is handled as a sign-out confirmation. Any other result is reported to
        // Unity as an error text, including the return from the achievement and leaderboard
        // screens opened with requestCode 0. For example, requestCode 0 and resultCode -1 become
        // "onActivityResult requestCode=0 resultCode=-1".
        if (10001 == resultCode) {
            // sign out 확인용 callback
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
            if (mGoogleSignInClient != null) {
                mGoogleSignInClient.signOut(); //계정 공통 Application 내부에서 sign out 호출
            }

            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveGoogleSignoutCallback", "");
        }
        else {
            // ReceiveErrorMessage 메시지 발송 예제
            String msg = "onActivityResult" + " requestCode=" + String.valueOf(requestCode) + " resultCode=" + String.valueOf(resultCode);
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", msg);
        }
    }

    //Nmss
    public static int Nmss_Run(String packageName) {
        // Always returns 1, whatever the run call does.
        NmssSa.getInstObj().run(packageName);
        return 1;
    }

    public static String Nmss_GetCertValue(String serverToken)	{
        // Computes synchronously on the caller's thread and returns the value directly. Compare
        // Nmss_GetCertValueThread, which delivers its result through a callback.
        return NmssSa.getInstObj().getCertValue(serverToken);
    }

    /**
     * Returns "" at once; the real value arrives later as a ReceiveCertValue message. If a second
     * token is queued before the worker picks up the first, it overwrites the first, so only the
     * latest token produces a result.
     */
    public static String Nmss_GetCertValueThread(String serverToken)	{
        try {
            if (certCalcThread == null) {
                // Background worker that computes the cert value whenever a new server token is queued
                certCalcThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls rather than waits, so a result can take up to about 300 ms plus
                        // the computation time after the token is queued.
                        while (true) {

                            // The lock is held during the computation and the reset below. A
                            // caller blocked at the enqueue step therefore writes its token after
                            // the reset, and the reset cannot erase that token.
                            certThreadLock.lock();
                            try {
                                if (SurvivalActivity.serverToken != "") {
                                    String result = NmssSa.getInstObj().getCertValue(SurvivalActivity.serverToken);

                                    UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveCertValue", result);
                                    SurvivalActivity.serverToken = "";
                                }
                            } finally {
                                certThreadLock.unlock();
                            }

                            try {
                                // The sleep happens outside the lock, which lets callers queue
                                // tokens between polls.
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });

                certCalcThread.setPriority(Thread.MIN_PRIORITY);
                certCalcThread.start();
            }

            // Queuing happens on every call, including the first call that starts the worker. The
            // worker sees the token on its next poll.
            certThreadLock.lock();
            try {
                SurvivalActivity.serverToken = serverToken;
            } finally {
                certThreadLock.unlock();
            }
        }
        catch(Exception e) {
            // Reached when creating or starting the worker, or queuing the token, throws. Unity
            // then gets "FailCertValue" in place of a cert value.
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveCertValue", "FailCertValue");
        }

        return "";
    }

    public static void Nmssf() {
        NmssSa.getInstObj().detectApkIntgError(true, true);
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only the press-down position is forwarded. Move and up events are ignored, and every
        // event still goes on to the superclass.
        if ( motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            NmssSa.getInstObj().GetPoint(x,y);
        }

        return super.onTouchEvent(motionEvent);
    }


    //CHECK PERMISSION
    public static boolean isMicPermission()
    {
        // Reads the static activity, so it needs onCreate to have run.
        return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean shouldRequestMicPermission()
    {
        //Returns true if the app has requested this permission previously and the user denied the request.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult. Returning true only means the
     * request was issued, not that it was granted.
     */
    public static boolean requestMicPermission()
    {
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request code goes to Unity, not the grant result, so Unity has to call
        // isMicPermission to learn the outcome.
        if (requestCode == 1) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveAndroidMicPermissionResult", "requestCode=" + requestCode );
        }
    }

    //Google Play Game Service
    public static void LoadAchievement() {
        // Sends "f, " when there is no account or client. On success it sends one "s, <id>"
        // message for each unlocked achievement. If the task fails or nothing is unlocked, no
        // LoadAchievementResult is sent; only ReceiveErrorMessage diagnostics are.
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signedInAccount == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "LoadAchievementResult", "f, ");
            return;
        }

        AchievementsClient mAchievementsClient = Games.getAchievementsClient(activity, signedInAccount);
        if (mAchievementsClient == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "LoadAchievementResult", "f, ");
            return;
        }

        // load(false) allows cached data. The listener is registered with the activity, so it is
        // tied to that activity's lifecycle.
        mAchievementsClient.load(false).addOnCompleteListener(activity,
                new OnCompleteListener<AnnotatedData<AchievementBuffer>>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task)
                    {
                        UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "requestAchievements; task complete");

                        if (task.isSuccessful()) {
                            AchievementBuffer buffer = task.getResult().get();
                            for (Achievement item : buffer) {
                                UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "Reading achievement " + item);

                                if ( item.getState() == Achievement.STATE_UNLOCKED  )	{
                                    UnityPlayer.UnitySendMessage(unityTargetObjectName, "LoadAchievementResult", "s, " + item.getAchievementId());
                                }
                                else {
                                    UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "Achievement is NOT unlocked. " + item.getAchievementId());
                                }
                            }
                            // The buffer is released after the loop, and none of its achievements
                            // are used afterwards.
                            buffer.release();
                        }
                        else {
                            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "requestAchievements ; task failed");
                        }
                    }
                });
    }

    public static void UnlockAchievement(String achivmentID) {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signedInAccount == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "UnlockAchievement() failed1.");
            return;
        }

        AchievementsClient mAchievementsClient = Games.getAchievementsClient(activity, signedInAccount);
        if (mAchievementsClient == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "UnlockAchievement() failed2.");
            return;
        }

        // Fire-and-forget: the unlock's outcome is not reported to Unity.
        mAchievementsClient.unlock(achivmentID);
    }

    public static void ShowAchievement() {
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signedInAccount == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowAchievement() failed1.");
            return;
        }

        AchievementsClient mAchievementsClient = Games.getAchievementsClient(activity, signedInAccount);
        if (mAchievementsClient == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowAchievement() failed2.");
            return;
        }

        mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Request code 0 sends this screen's close back through onActivityResult, which
                // reports it to Unity as an error message.
                activity.startActivityForResult(intent, 0);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowAchievement() failed3.");
            }
        });
    }

    public static void UpdateLeaderboardScore(String leadboardID, int score)	{
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signedInAccount == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "UpdateLeaderboardScore() failed1.");
            return;
        }

        LeaderboardsClient mLeaderboardsClient = Games.getLeaderboardsClient(activity, signedInAccount);
        if (mLeaderboardsClient == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "UpdateLeaderboardScore() failed2.");
            return;
        }

        // Fire-and-forget, like the achievement unlock: the submission's outcome is not reported
        // back.
        mLeaderboardsClient.submitScore(leadboardID, score);
    }

    public static void ShowLeaderboard(String leadboardID)	{
        GoogleSignInAccount signedInAccount = GoogleSignIn.getLastSignedInAccount(context);
        if (signedInAccount == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowLeaderboard() failed1.");
            return;
        }

        LeaderboardsClient mLeaderboardsClient = Games.getLeaderboardsClient(activity, signedInAccount);
        if (mLeaderboardsClient == null) {
            UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowLeaderboard() failed2.");
            return;
        }

        mLeaderboardsClient.getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Same requestCode 0 path as ShowAchievement: closing the screen ends up in
                // onActivityResult.
                activity.startActivityForResult(intent, 0);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveErrorMessage", "ShowLeaderboard() failed3.");
            }
        });
    }

    //Notification
    static int notificationId = 2;
    /**
     * Must match the ID passed to NotificationCompat.Builder, or posts on API 26+ have no channel.
     * notificationId is fixed, so each show replaces the previous notification and hide removes
     * it.
     */
    static String CHANNEL_ID = "DownloadNotiChannel";

    private void createDownloadNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Download Notification";
            String description = "Download Notification Description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            // Allows the full notification content to be shown on the lock screen.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            channel.setLightColor(Color.BLUE);
            channel.enableLights(true);
            channel.enableVibration(true);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void ShowDownloadNotification(String msg_title, String msg_text) {
        Intent intent = new Intent(context, SurvivalActivity.class);
        // Tapping the notification brings the existing activity to the front instead of stacking a
        // new one. FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // DEFAULT_ALL and the priority apply below API 26; from API 26 the channel's importance,
        // lights and vibration settings govern. BigTextStyle shows the whole msg_text when
        // expanded, and auto-cancel removes the notification on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(R.drawable.push_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg_text))
                .setLargeIcon((BitmapFactory.decodeResource(context.getResources(),R.drawable.a3_icon)))
                .setContentTitle(msg_title)
                .setContentText(msg_text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }

    public static void HideDownloadNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Cancels by the same fixed ID; if nothing is showing, this has no effect.
        notificationManager.cancel(notificationId);
    }

    // Kills the own process after a short delay
    static void KillApp()	{
        // The kill runs on a separate thread after 100 ms, so the caller returns before the
        // process dies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
        }).start();
    }

    /**
     * Per activity, so a recreated activity adds the layout listener to its own new decor view.
     */
    boolean resizedcallbackadded = false;
    @Override
    public void onWindowFocusChanged(boolean pHasFocus) {
        super.onWindowFocusChanged(pHasFocus);

        // The listener is attached only when focus is gained and only once per instance, so
        // repeated focus changes do not stack listeners.
        if (pHasFocus == true) {
            if (resizedcallbackadded == false) {
                View view = getWindow().getDecorView();
                if (view != null) {
                    // The flag is set before adding, so a later focus event cannot register a
                    // second listener.
                    resizedcallbackadded = true;

                    //Register a callback to be invoked when a layout parameter changes or a view's visibility changes.
                    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                            // Layout passes that keep the same bounds are ignored. Otherwise Unity
                            // receives "width;height"; for example, left 0, right 1080, top 0 and
                            // bottom 2340 send "1080;2340".
                            if( left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom ) {
                                String newRes = "" + (right-left) + ";" + (bottom-top);
                                UnityPlayer.UnitySendMessage(unityTargetObjectName, "ReceiveDeviceResolutionChange", newRes);
                            }
                        }
                    });
                }
            }
        }
    }

    private int GetDeviceVersionSDKINT() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String GetAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;

        // A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel is
        // used. Otherwise the string resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }
}
