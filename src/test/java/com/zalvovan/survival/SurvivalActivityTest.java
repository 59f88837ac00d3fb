/*
 * Checks the activity's static bridges, as Unity calls them, under Robolectric: anti-cheat calls,
 * microphone permission, Play Games achievements and leaderboards, the download notification, the
 * app name and process kill. Each test starts with an empty UnityPlayer message list and a freshly
 * launched activity. Most checks read the messages the bridges send back to Unity. Because many
 * bridges answer asynchronously, assertSent first lets work settle, then matches a message
 * exactly, formatting included.
 */
package com.zalvovan.survival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.start.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import nmss.app.NmssSa;

@RunWith(RobolectricTestRunner.class)
public class SurvivalActivityTest {
    private SurvivalActivity activity;

    @Before
    public void launch() {
        // Cleared before launch so messages left by earlier tests cannot satisfy assertSent.
        UnityPlayer.messages.clear();
        activity = GameStart.launch();
    }

    private void assertSent(String message) {
        // Waits 100 ms, then requires an exact match and prints the whole list on failure.
        GameStart.settle(100);
        assertTrue(UnityPlayer.messages + " lacks " + message, UnityPlayer.messages.contains(message));
    }

    @Test
    public void launchStartsServiceNmssChannelAndReportsResize() {
        // The last service started at launch must be the one that reacts to the task being
        // removed.
        assertTrue(GameStart.services.get(GameStart.services.size() - 1) instanceof OnClearFromRecentService);
        assertEquals(activity, NmssSa.getInstObj().activity);
        assertFalse(NmssSa.getInstObj().paused);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("DownloadNotiChannel"));

        // Laying out the window at 800 by 480 must report the size to Unity as "800;480".
        activity.getWindow().getDecorView().layout(0, 0, 800, 480);
        assertSent("PlatformManager ReceiveDeviceResolutionChange 800;480");
    }

    @Test
    public void antiCheatBridges() throws Exception {
        assertEquals(1, SurvivalActivity.Nmss_Run("com.zalvovan.survival"));
        // The cert value depends on the token: the bridge answers what the anti-cheat object
        // gives, and another token gives another value.
        String cert = SurvivalActivity.Nmss_GetCertValue("token-a");
        assertEquals(NmssSa.getInstObj().getCertValue("token-a"), cert);
        assertFalse(cert.equals(SurvivalActivity.Nmss_GetCertValue("token-b")));

        // The thread variant answers empty at once and later delivers the value as a Unity
        // message, polled for up to three seconds.
        assertEquals("", SurvivalActivity.Nmss_GetCertValueThread("token-b"));
        long end = System.currentTimeMillis() + 3000;
        String expected = "PlatformManager ReceiveCertValue " + NmssSa.getInstObj().getCertValue("token-b");
        while (!UnityPlayer.messages.contains(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertSent(expected);

        int checks = NmssSa.getInstObj().integrityChecks;
        // Each call to Nmssf runs exactly one more integrity check.
        SurvivalActivity.Nmssf();
        assertEquals(checks + 1, NmssSa.getInstObj().integrityChecks);

        // A touch at 12, 34 must be forwarded to the anti-cheat object as its last point.
        GameStart.play("@touch 12 34");
        assertEquals(12f, NmssSa.getInstObj().lastPoint[0], 0f);
        assertEquals(34f, NmssSa.getInstObj().lastPoint[1], 0f);
    }

    @Test
    public void microphonePermission() throws Exception {
        // Before any grant the permission is missing and no rationale is due; the request goes out
        // with request code 1.
        assertFalse(SurvivalActivity.isMicPermission());
        assertFalse(SurvivalActivity.shouldRequestMicPermission());
        assertTrue(SurvivalActivity.requestMicPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting delivers the result to Unity with that request code and makes the check pass.
        GameStart.play("@permission grant");
        assertSent("PlatformManager ReceiveAndroidMicPermissionResult requestCode=1");
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO));
        assertTrue(SurvivalActivity.isMicPermission());
    }

    @Test
    public void playGamesAchievementsLeaderboardsAndSignOut() throws Exception {
        // An unlock followed by a load reports success as "s, " followed by the unlocked id.
        SurvivalActivity.UnlockAchievement("first_blood");
        SurvivalActivity.LoadAchievement();
        assertSent("PlatformManager LoadAchievementResult s, first_blood");

        SurvivalActivity.ShowAchievement();
        GameStart.settle(50);
        // Show calls start the Play Games intents for achievements and then leaderboards.
        assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(activity).getNextStartedActivity().getAction());
        SurvivalActivity.ShowLeaderboard("top");
        GameStart.settle(50);
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, shadowOf(activity).getNextStartedActivity().getAction());

        SurvivalActivity.UpdateLeaderboardScore("top", 4200);
        // The submitted score is kept by the leaderboard client of the signed-in account.
        assertEquals(Long.valueOf(4200), Games.getLeaderboardsClient(activity, GoogleSignIn.getLastSignedInAccount(activity)).getScore("top"));

        // An unhandled result code is reported as an error message, while result code 10001 signs
        // the player out, after which loading achievements reports "f, ".
        GameStart.play("@result 0 7");
        assertSent("PlatformManager ReceiveErrorMessage onActivityResult requestCode=0 resultCode=7");
        GameStart.play("@result 0 10001");
        assertSent("PlatformManager ReceiveGoogleSignoutCallback ");
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        SurvivalActivity.LoadAchievement();
        assertSent("PlatformManager LoadAchievementResult f, ");
    }

    @Test
    public void downloadNotificationShownHiddenAndClearedWithTheTask() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The download notification uses id 2, the push icon, a large icon and a content intent
        // back to the activity.
        SurvivalActivity.ShowDownloadNotification("Downloading", "3 of 10");
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("Downloading", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SurvivalActivity.class.getName(), back.getComponent().getClassName());

        SurvivalActivity.HideDownloadNotification();
        // Hiding cancels the notification under id 2.
        assertNull(shadowOf(manager).getNotification(2));

        SurvivalActivity.ShowDownloadNotification("Downloading", "4 of 10");
        // Removing the task clears the notification through the service started at launch.
        GameStart.services.get(GameStart.services.size() - 1).onTaskRemoved(null);
        assertNull(shadowOf(manager).getNotification(2));
    }

    @Test
    public void appNameAndKillApp() throws Exception {
        assertEquals("Survival", SurvivalActivity.GetAppName());
        ShadowProcess.clearKilledProcesses();
        // KillApp kills the process after a delay: not at once, but within 400 ms.
        SurvivalActivity.KillApp();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Thread.sleep(400);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
