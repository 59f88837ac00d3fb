/*
 * Exercises the push-notification kit end to end under Robolectric against an in-process game
 * server: device registration and re-registration, allow flags, how incoming FCM messages are
 * shown, and what tapping or dismissing them logs. Before each test newServer installs a new
 * server, and each test then calls launch so a session holds a game token before any push call.
 * The helpers result and allowTypes turn the kit's callback APIs into blocking calls by polling a
 * holder for up to five seconds. The helpers sent and logged read what the server recorded, and
 * request counts rely on sent first letting pending work settle.
 */
package com.zalvovan.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.pushnotification.PushNotification.AllowType;
import com.zalvovan.pushnotification.PushNotification.AllowTypes;
import com.zalvovan.pushnotification.impl.PushNotificationDataManager;
import com.zalvovan.pushnotification.remote.NMFcmListenerService;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Every test calls into this one shared kit instance rather than creating its own, so each
     * test sets the switches it relies on itself.
     */
    private static final PushNotification push = PushNotification.INSTANCE;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced before each test; its requests, push.devices, push.allows and platform.logs are
     * what the assertions read.
     */
    private GameServer server;

    @Before
    public void newServer() {
        server = GameStart.newServer();
    }

    /**
     * Blocks until the session holds a game token, because registration and allow calls need one;
     * the test fails if none appears within 5000 ms.
     */
    private void launch() {
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
    }

    private String token() {
        // Reads the registration id the kit stored locally, which is also the key under which the
        // server's push.devices and push.allows hold this device.
        return new PushNotificationDataManager(app).loadRegistrationId();
    }

    private long sent(String path) {
        // Waits 300 ms so requests still in flight are recorded before counting; the match is a
        // substring, so every request line containing the path counts.
        GameStart.settle(300);
        return server.requests.stream().filter(request -> request.contains(path)).count();
    }

    /**
     * Wraps a callback-style kit call: the lambda handed over as the listener stores the Result
     * and the method polls until it arrives. The AtomicReference lets a listener on another thread
     * publish it. For example, result(l -> push.registerForRemoteNotification(app, l)) returns
     * that call's Result, or fails after five seconds.
     */
    private Result result(Consumer<Function1<Result, Unit>> call) {
        AtomicReference<Result> answer = new AtomicReference<>();
        call.accept(result -> {
            answer.set(result);
            return Unit.INSTANCE;
        });
        assertTrue(GameStart.await(() -> answer.get() != null, 5000));
        return answer.get();
    }

    /**
     * Same pattern for getAllowPushNotification, whose listener gets both a Result and the
     * AllowTypes. The Result leaves through the caller's one-element array and the types through
     * another, and the wait ends when the types are non-null.
     */
    private AllowTypes[] allowTypes(Result[] result) {
        AllowTypes[] types = new AllowTypes[1];
        push.getAllowPushNotification(app, (answer, allowTypes) -> {
            types[0] = allowTypes;
            result[0] = answer;
            return Unit.INSTANCE;
        });
        assertTrue(GameStart.await(() -> types[0] != null, 5000));
        return types;
    }

    /**
     * Polls the server's platform logs for up to five seconds for an entry whose desc holds both
     * the given eventType and instanceId.
     */
    private boolean logged(String eventType, String pushId) {
        return GameStart.await(() -> server.platform.logs.stream().anyMatch(log -> {
            JSONObject desc = log.optJSONObject("desc");
            return eventType.equals(desc.optString("eventType")) && pushId.equals(desc.optString("instanceId"));
        }), 5000);
    }

    @Test
    public void registerAfterTheSessionRegistersTheDeviceOnceUntilSomethingChanges() throws Exception {
        // With auto registration off, launching must send no device request and the kit must
        // report itself unregistered.
        push.disableAutoRegister(app);
        launch();
        assertEquals(0, sent("/push/v3.1/devices"));
        assertFalse(push.isRegistered(app));

        // An explicit register sends the device with the session's player id and the service code,
        // marks it registered and logs an UPDATE_DEVICE event.
        assertTrue(result(listener -> push.registerForRemoteNotification(app, listener)).isSuccess());
        JSONObject device = server.push.devices.get(token());
        assertEquals(SessionImpl.getInstance().getPlayerID(), device.getString("userKey"));
        assertEquals("survival", device.getString("serviceCode"));
        assertTrue(push.isRegistered(app));
        assertTrue(logged("UPDATE_DEVICE", ""));

        // A second register with nothing changed still succeeds but sends no request, so the count
        // stays at 1.
        Result again = result(listener -> push.registerForRemoteNotification(app, listener));
        assertTrue(again.isSuccess());
        assertEquals(1, sent("/push/v3.1/devices"));
    }

    @Test
    public void gameTokenWorldAndLanguageChangesReRegister() throws Exception {
        launch();
        // Auto registration is on here, so launch alone must get the device to the server and log
        // the kit's name.
        assertTrue(GameStart.await(() -> token() != null && server.push.devices.containsKey(token()), 5000));
        assertTrue(server.platform.logs.stream().anyMatch(log -> "PushNotification".equals(log.optJSONObject("desc").optString("kitName"))));
        String token = token();

        // Setting a world id and then clearing it each re-send the device, giving three device
        // requests counting the one from launch; the cleared world reads back empty at the server.
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("worldID", "w1"));
        assertTrue(GameStart.await(() -> "w1".equals(server.push.devices.get(token).optString("world")), 5000));
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("worldID", null));
        assertTrue(GameStart.await(() -> "".equals(server.push.devices.get(token).optString("world")), 5000));
        assertEquals(3, sent("/push/v3.1/devices"));

        // A language change alone triggers a fourth device request.
        Configuration.setLanguage(Configuration.Language.JAPANESE);
        assertTrue(GameStart.await(() -> sent("/push/v3.1/devices") == 4, 5000));
    }

    @Test
    public void allowFlagsAreStoredAtTheServerAndLocallyAndReadBack() throws Exception {
        launch();
        assertTrue(GameStart.await(() -> token() != null && server.push.allows.containsKey(token()), 5000));
        // Game push is left unset on the builder, yet the server stores it as true.
        AllowTypes types = new PushNotification.AllowPushBuilder().setAllowNotice(false).setAllowNightNotice(true).build();
        Result set = result(listener -> push.setAllowPushNotification(app, types, listener));
        assertTrue(set.toString() + server.requests, set.isSuccess());
        JSONObject flags = server.push.allows.get(token());
        assertFalse(flags.getBoolean("allowNoticePush"));
        assertTrue(flags.getBoolean("allowGamePush"));
        assertTrue(flags.getBoolean("allowNightNoticePush"));
        // The flags are also kept locally, and the loaded value must equal this exact number for
        // these settings.
        assertEquals(1000011, new PushNotificationDataManager(app).loadPushAllowFlag("", 0));

        // A builder with nothing set changes nothing: the kit answers with detail code 2 and sends
        // no second allow POST.
        AllowTypes none = new PushNotification.AllowPushBuilder().build();
        Result unchanged = result(listener -> push.setAllowPushNotification(app, none, listener));
        assertEquals(2, unchanged.getDetailCode());
        assertEquals(1, sent("POST /push/v1/push/allow"));

        Result[] answer = new Result[1];
        // Reading back gives OFF first, matching the notice flag that was switched off, and ON for
        // the other two.
        assertEquals(new AllowTypes(AllowType.OFF, AllowType.ON, AllowType.ON), allowTypes(answer)[0]);
        assertTrue(answer[0].isSuccess());
        // Once the server forgets the flags, reading answers all OFF with detail code 404 rather
        // than the locally kept flags.
        server.push.allows.clear();
        assertEquals(new AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF), allowTypes(answer)[0]);
        assertEquals(404, answer[0].getDetailCode());
    }

    @Test
    public void autoRegisterOffAndTheForegroundSwitchesAreKept() {
        // Switches set before launch must survive it, and with auto registration off even a world
        // change sends no device request.
        push.disableAutoRegister(app);
        push.setEnabledForegroundNoticeNotification(app, true);
        push.setEnabledForegroundGameNotification(app, false);
        launch();
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("worldID", "w1"));
        assertEquals(0, sent("/push/v3.1/devices"));
        assertTrue(push.enabledForegroundNoticeNotification(app));
        assertFalse(push.enabledForegroundGameNotification(app));
    }

    /**
     * Builds the FCM data payload from arguments given as key, value pairs; for example
     * deliver("title", "A", "alert", "b") sends {"title":"A","alert":"b"}.
     */
    private static void deliver(String... data) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < data.length; i += 2) {
            json.put(data[i], data[i + 1]);
        }
        GameStart.deliverPush(json);
    }

    /** The app's messaging service in an app whose configuration file holds no gameCode. */
    public static class NoConfigurationService extends NMFcmListenerService {
        @Override
        public String getPackageName() {
            return "com.example.unconfigured";
        }
    }

    /**
     * Finds a posted notification by its title text, or null when none matches.
     */
    private Notification find(String title) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().orElse(null);
    }

    /**
     * Polls up to five seconds, since delivery posts notifications asynchronously.
     */
    private Notification shown(String title) {
        assertTrue(GameStart.await(() -> find(title) != null, 5000));
        return find(title);
    }

    /**
     * Polls for the next started activity; the assignment inside the condition keeps the intent
     * that ended the wait, because getNextStartedActivity removes it from the queue.
     */
    private Intent startedActivity() {
        Intent[] started = new Intent[1];
        assertTrue(GameStart.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        return started[0];
    }

    @Test
    public void fcmMessagesShowInBackgroundAndFollowTheSwitchesInForeground() throws Exception {
        launch();
        // In the background every delivered message is posted.
        GameStart.inForeground(false);
        // Title and alert arrive URL-encoded, with %20 and + both becoming a space; type 10
        // content data adds a big title and big alert, the latter shown as the big text.
        deliver("pushId", "71", "title", "Event%20starts", "alert", "Join+now", "content-data",
                "{\"type\":10,\"big-title\":\"Big event\",\"big-alert\":\"All day\"}");
        // Type 1 carries an image URL on the test server and type 2 carries none, yet both get the
        // big-picture template; type 0 gets big text.
        deliver("title", "Picture", "alert", "a", "content-data", "{\"type\":1,\"url\":\"" + server.baseUrl() + "/none.png\"}");
        deliver("pushId", "72", "title", "Animation", "alert", "b", "content-data", "{\"type\":2}");
        deliver("pushId", "73", "title", "Plain", "alert", "c", "content-data", "{\"type\":0}");
        Notification notice = shown("Event starts");
        assertEquals("Join now", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("All day", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), shown("Picture").extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Notification.BigPictureStyle.class.getName(), shown("Animation").extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Notification.BigTextStyle.class.getName(), shown("Plain").extras.getString(Notification.EXTRA_TEMPLATE));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The posted notifications are grouped, so the notification under this id must carry
        // FLAG_GROUP_SUMMARY.
        assertTrue((shadowOf(manager).getNotification(200000000).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertTrue(logged("RECEIVED", "71"));

        // In the foreground the next two messages are not posted; only after the foreground game
        // switch is turned on is the third shown, while the one with a pushId is still logged as
        // RECEIVED_RUN.
        GameStart.inForeground(true);
        deliver("pushId", "74", "title", "Hidden", "alert", "d");
        deliver("title", "In game", "alert", "e");
        push.setEnabledForegroundGameNotification(app, true);
        deliver("title", "Shown", "alert", "f");
        shown("Shown");
        assertTrue(logged("RECEIVED_RUN", "74"));
        assertNull(find("Hidden"));
        assertNull(find("In game"));

        // With no game code and a service whose package has no configuration, the message is
        // dropped. The check looks for the app label as title, since this message carries no title
        // of its own.
        Configuration.setGameCode(null);
        Robolectric.buildService(NoConfigurationService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("alert", "Dropped")));
        GameStart.settle(300);
        assertNull(find(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString()));
    }

    @Test
    public void tappingRunsTheExecuteUrlOrTheGameAndDismissingIsLogged() throws Exception {
        launch();
        GameStart.inForeground(false);
        // A message whose content data carries an execute url opens that url when tapped; one
        // without opens the game activity.
        deliver("pushId", "81", "title", "Open", "alert", "a", "content-data", "{\"execute-data\":{\"url\":\"https://example.test/event\"}}");
        deliver("title", "Game", "alert", "b");
        shown("Open").contentIntent.send();
        // The tap goes through a started service, run here by the helper before the CLICK log and
        // the started activity are checked.
        GameStart.runStartedServices();
        assertTrue(logged("CLICK", "81"));
        assertEquals("https://example.test/event", startedActivity().getDataString());

        shown("Game").contentIntent.send();
        GameStart.runStartedServices();
        assertEquals("com.zalvovan.survival.SurvivalActivity", startedActivity().getComponent().getClassName());

        // Dismissing sends the delete intent, which is logged as DISMISS.
        shown("Open").deleteIntent.send();
        GameStart.runStartedServices();
        assertTrue(logged("DISMISS", "81"));

        // A refreshed FCM token replaces the stored registration id.
        Robolectric.buildService(NMFcmListenerService.class).create().get().onNewToken("refreshed-token");
        assertEquals("refreshed-token", token());
    }

    @Test
    public void aPushThatStartsANewProcessIsLoggedAndSoIsItsTap() throws Exception {
        launch();
        // After the play command kills the process state, a new push must still be logged as
        // received and its tap as clicked.
        GameStart.play("@kill");
        deliver("pushId", "91", "title", "Come back", "alert", "a");
        assertTrue(logged("RECEIVED", "91"));
        shown("Come back").contentIntent.send();
        GameStart.runStartedServices();
        assertTrue(logged("CLICK", "91"));
    }

    @Test
    public void validationAndServerErrorsReachTheListener() throws Exception {
        launch();
        assertTrue(GameStart.await(() -> token() != null && server.push.devices.containsKey(token()), 5000));
        // A forged game token makes the server answer 401; both the kit's code and the 401 detail
        // code reach the listener.
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("gameToken", "forged"));
        AllowTypes on = new PushNotification.AllowPushBuilder().setAllowGame(true).build();
        Result refused = result(listener -> push.setAllowPushNotification(app, on, listener));
        assertEquals(1048579, refused.getCode());
        assertEquals(401, refused.getDetailCode());
        // Registering after also setting a region answers 401 too.
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("region", "JP"));
        assertEquals(401, result(listener -> push.registerForRemoteNotification(app, listener)).getDetailCode());

        // With the push URL pointed at /gone, reading flags answers all OFF with a different kit
        // code.
        PlatformDetails.INSTANCE.set("pushUrl", server.baseUrl() + "/gone");
        Result[] answer = new Result[1];
        assertEquals(new AllowTypes(AllowType.OFF, AllowType.OFF, AllowType.OFF), allowTypes(answer)[0]);
        assertEquals(1048580, answer[0].getCode());

        // A missing game token gives the validation code and detail code asserted here.
        AuthDataManager.INSTANCE.set(app, Collections.singletonMap("gameToken", null));
        Result invalid = result(listener -> push.registerForRemoteNotification(app, listener));
        assertEquals(1048578, invalid.getCode());
        assertEquals(-8903003, invalid.getDetailCode());
    }
}
