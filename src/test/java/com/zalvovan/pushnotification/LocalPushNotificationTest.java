/*
 * Tests LocalPushNotification scheduling through WorkManager under Robolectric.
 * setLocalNotification checks its input, returns an id, and enqueues unique work named
 * "NSP-Local-<id>" with the tag "NSP-Local-Notification". Once the delay passes, that work posts a
 * notification if the app is in the background or the foreground switch is on. Helpers read work
 * state, let the delay pass and poll the shadow NotificationManager by id. processStart gives each
 * test a fresh process, and defaultWorker restores the default worker afterwards.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.zalvovan.pushnotification.local.NMLocalNotificationWorker;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalPushNotificationTest {
    /**
     * This singleton is shared by every test, which is why defaultWorker resets the worker class
     * after each one.
     */
    private static final LocalPushNotification local = LocalPushNotification.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A game's own worker, named in the manifest or set by the game: it retitles the notification and adds its reward. */
    public static class GameWorker extends NMLocalNotificationWorker {
        public GameWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public void localNotification(PushNotificationPayload payload) {
            payload.setTitle("Game worker");
            payload.setExtras(Collections.singletonMap("reward", new JSONObject(Collections.singletonMap("item", "seeds"))));
            super.localNotification(payload);
        }
    }

    @Before
    public void processStart() {
        GameStart.newProcess(); // the process starts: WorkManager with it
    }

    @After
    public void defaultWorker() {
        local.setLocalNotificationWorker(NMLocalNotificationWorker.class);
    }

    private static PushNotificationPayload payload(String message) {
        // Only the message and the title "Title" are set; all other fields are empty or null.
        return new PushNotificationPayload(message, "Title", 0, "", "", "", "", "", null);
    }

    private int schedule(PushNotificationPayload payload) {
        // Delay 1 and group 0; a delay of 0 is refused with -1, and group 5 shows up in the tag
        // "NSP-Local-Group-5".
        return local.setLocalNotification(app, 1, 0, payload);
    }

    private List<WorkInfo> work(int id) throws Exception {
        // The unique work name is built from the id that setLocalNotification returned.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork("NSP-Local-" + id).get();
    }

    private WorkInfo.State state(int id) {
        try {
            return work(id).get(0).getState();
        } catch (Exception e) {
            // The checked exception is wrapped so state() can be called inside the await lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the delay (1 s) pass once WorkManager has taken in the work asked for so far. */
    private void delayPasses() throws Exception {
        WorkManager.getInstance(app).getWorkInfosByTag("NSP-Local-Notification").get();
        GameStart.later(1000);
    }

    private Notification find(int id) {
        // This returns null until a notification is posted under that id, which is the id
        // setLocalNotification returned.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private Notification shown(int id) {
        assertTrue(GameStart.await(() -> find(id) != null, 5000));
        return find(id);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private String appLabel() {
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }

    @Test
    public void aScheduledNotificationIsPostedInBackgroundOnceItsDelayHasPassed() throws Exception {
        // In the background the worker posts without needing the foreground switch.
        GameStart.inForeground(false);
        File file = new File(app.getFilesDir(), "harvest.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> extras = new HashMap<>();
        extras.put("reward", "seeds");
        extras.put("count", 3);
        // A blank title is expected to fall back to the app label, and the text is shown in
        // big-text style. The extras reward and count are copied into the content intent.
        int bigText = local.setLocalNotification(app, 1, 5,
                new PushNotificationPayload("Crops are ready", " ", 10, "", "", "", "", " ", extras));
        int image = local.setLocalNotification(app, 1, 5,
                new PushNotificationPayload("Come and see", "Harvest", 1, "", file.getPath(), "", "", "", null));
        // Ids are handed out one after another.
        assertEquals(bigText + 1, image);
        assertTrue(work(bigText).get(0).getTags().contains("NSP-Local-Group-5"));
        GameStart.settle(300);
        // Before the 1 s delay has passed, nothing is posted.
        assertNull(find(bigText));

        delayPasses();
        Notification notice = shown(bigText);
        assertEquals(appLabel(), text(notice, Notification.EXTRA_TITLE));
        assertEquals("Crops are ready", text(notice, Notification.EXTRA_TEXT));
        assertEquals(appLabel(), text(notice, Notification.EXTRA_TITLE_BIG));
        assertEquals("Crops are ready", text(notice, Notification.EXTRA_BIG_TEXT));
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("com.zalvovan.survival.SurvivalActivity", intent.getComponent().getClassName());
        assertEquals("seeds", intent.getStringExtra("reward"));
        assertEquals(3, intent.getIntExtra("count", 0));

        Notification picture = shown(image);
        assertEquals("Harvest", text(picture, Notification.EXTRA_TITLE));
        // An image path in the payload gives a BigPictureStyle notification.
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        // Group 5 gives the group key "NSP-Local-300000005" and a summary notification posted
        // under id 300000005.
        assertEquals("NSP-Local-300000005", picture.getGroup());
        assertTrue((shown(300000005).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void badInputReturnsItsCodeAndSchedulesNothing() throws Exception {
        // A delay of 0 gives -1, a negative group -2 and an empty message -4. None of them
        // enqueues work, and the first valid call in a fresh process returns id 1.
        assertEquals(-1, local.setLocalNotification(app, 0, 1, payload("Hello")));
        assertEquals(-2, local.setLocalNotification(app, 10, -1, payload("Hello")));
        assertEquals(-4, local.setLocalNotification(app, 10, 1, payload("")));
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("NSP-Local-Notification").get().isEmpty());
        assertEquals(1, local.setLocalNotification(app, 10, 1, payload("Hello")));
    }

    @Test
    public void cancellingOneOrAllKeepsTheirNotificationsFromBeingPosted() throws Exception {
        GameStart.inForeground(false);
        int cancelled = schedule(payload("a"));
        int kept = schedule(payload("b"));
        // Id 0 was never returned, so cancelling it fails.
        assertFalse(local.cancelLocalNotification(app, 0));
        assertTrue(local.cancelLocalNotification(app, cancelled));
        delayPasses();
        shown(kept);
        // The cancelled work ends CANCELLED and never posts, while the kept work posts.
        assertEquals(WorkInfo.State.CANCELLED, state(cancelled));
        assertNull(find(cancelled));

        int first = schedule(payload("c"));
        int second = local.setLocalNotification(app, 1, 7, payload("d"));
        // cancelAll covers work in different groups, here groups 0 and 7.
        assertTrue(local.cancelAllLocalNotifications(app));
        delayPasses();
        assertTrue(GameStart.await(() -> state(first) == WorkInfo.State.CANCELLED && state(second) == WorkInfo.State.CANCELLED, 5000));
        assertNull(find(first));
        assertNull(find(second));
    }

    @Test
    public void inForegroundTheNotificationIsPostedOnlyWithTheSwitchOn() throws Exception {
        GameStart.inForeground(true);
        // The switch is off by default. In the foreground the work still succeeds, but nothing is
        // posted.
        assertFalse(local.enabledForegroundLocalNotification(app));
        int hidden = schedule(payload("Hidden"));
        delayPasses();
        assertTrue(GameStart.await(() -> state(hidden) == WorkInfo.State.SUCCEEDED, 5000));
        assertNull(find(hidden));

        local.setEnabledForegroundLocalNotification(app, true);
        assertTrue(local.enabledForegroundLocalNotification(app));
        int shown = schedule(payload("Shown"));
        delayPasses();
        assertEquals("Shown", text(shown(shown), Notification.EXTRA_TEXT));
    }

    @Test
    public void theManifestWorkerIsUsedAnUnusableOneFallsBackAndOtherwiseTheSetOne() throws Exception {
        GameStart.inForeground(false);
        Bundle metaData = new Bundle();
        // The package's metadata bundle is changed between calls, and each schedule takes the
        // worker named at that moment.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        metaData.putString("com.zalvovan.pushnotification.Worker", GameWorker.class.getName());
        int named = schedule(payload("a"));
        // A class that can't be found, and a class that is not a worker, both fall back to the
        // default worker, which keeps "Title".
        metaData.putString("com.zalvovan.pushnotification.Worker", "com.zalvovan.NoSuchWorker");
        int missing = schedule(payload("b"));
        metaData.putString("com.zalvovan.pushnotification.Worker", "java.lang.String");
        int notAWorker = schedule(payload("d"));
        metaData.remove("com.zalvovan.pushnotification.Worker");
        // With the metadata entry removed, the worker set here is the one used.
        local.setLocalNotificationWorker(GameWorker.class);
        int set = schedule(payload("e"));

        delayPasses();
        assertEquals("Game worker", text(shown(named), Notification.EXTRA_TITLE));
        assertEquals("Title", text(shown(missing), Notification.EXTRA_TITLE));
        assertEquals("Title", text(shown(notAWorker), Notification.EXTRA_TITLE));
        assertEquals("Game worker", text(shown(set), Notification.EXTRA_TITLE));
        // The JSONObject extra arrives in the intent as its string form.
        assertEquals("{\"item\":\"seeds\"}", shadowOf(shown(set).contentIntent).getSavedIntent().getStringExtra("reward"));
    }
}
