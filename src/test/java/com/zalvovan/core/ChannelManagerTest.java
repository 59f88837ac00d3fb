/*
 * Tests ChannelManager's link, load, create, cancel and disconnect flows for a channel against the
 * test GameServer; results come back asynchronously through callbacks. Every test starts from a
 * signed-in guest. connect returns the first Result and keeps the offered options in a field that
 * select reads, so a select relies on the connect before it. Outcomes are checked on the server's
 * player records and token map, the session's channel IDs, the calls a RecordingPlugin records and
 * platform logs with logId 101. GameStart.freshInstall and newProcess give a new guest or a new
 * process against the same server.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.zalvovan.Result;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelConnectOptionType;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.server.AuthApi;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChannelManagerTest {
    /**
     * A singleton shared by every test, which is why forgetListener removes the sign-in listener
     * afterwards.
     */
    private final ChannelManager channels = ChannelManager.getInstance();
    private GameServer server;
    private RecordingPlugin plugin;
    private List<ChannelConnectOption> options;

    @Before
    public void launch() {
        server = GameStart.newServer();
        signIn();
    }

    @After
    public void forgetListener() {
        channels.setChannelSignInListener(null);
    }

    /** Launches the game and waits for the guest sign-in; a recording plug-in hears the session from then on. */
    private void signIn() {
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
        // plugin is the object fresh returns, while the session is handed only the class name; the
        // test reads calls from plugin.
        plugin = RecordingPlugin.fresh();
        try {
            SessionImpl.getInstance().addPlugin(RecordingPlugin.class.getName(), null);
        } catch (ReflectiveOperationException e) {
            // Wraps the checked reflection exception so signIn can be called from @Before and from
            // tests without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    private Result connect(String channel) {
        List<Result> heard = new ArrayList<>();
        channels.connectToChannel(channel, (result, offered) -> {
            // Each connect overwrites options, which offeredTypes and select read afterwards.
            options = offered;
            heard.add(result);
        });
        assertTrue(GameStart.await(() -> !heard.isEmpty(), 5000));
        // Only the first reply counts; any later one is ignored.
        return heard.get(0);
    }

    private Result select(ChannelConnectOption option) {
        List<Result> heard = new ArrayList<>();
        channels.selectChannelConnectOption("google", option, heard::add);
        assertTrue(GameStart.await(() -> !heard.isEmpty(), 5000));
        return heard.get(0);
    }

    private List<ChannelConnectOptionType> offeredTypes() {
        List<ChannelConnectOptionType> types = new ArrayList<>();
        for (ChannelConnectOption option : options) {
            types.add(option.getType());
        }
        return types;
    }

    private static String deviceAccount() {
        // The ID of the Google account signed in on the device, which a link stores as googleId.
        return GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()).getId();
    }

    private AuthApi.Player player() {
        return server.auth.players.get(SessionImpl.getInstance().getPlayerID());
    }

    private boolean logged(int logDetailId, String channelId) {
        // Streams a copy of the log list and matches logId 101, the given detail ID and the
        // channelId inside desc; await gives false after five seconds with no match.
        return GameStart.await(() -> new ArrayList<>(server.platform.logs).stream().anyMatch(log ->
                log.optInt("logId") == 101 && log.optInt("logDetailId") == logDetailId
                        && channelId.equals(log.optJSONObject("desc").optString("channelId"))), 5000);
    }

    private long lookups() {
        // Counts GET requests under /channels, the owner lookups for a channel.
        return new ArrayList<>(server.requests).stream().filter(request -> request.startsWith("GET /channels")).count();
    }

    @Test
    public void connectLinksAnUnusedGoogleAccountToTheGuest() throws Exception {
        Result result = connect("google");
        assertEquals(0, result.getCode());
        assertEquals(deviceAccount(), player().channels.get("googleId"));
        assertEquals(deviceAccount(), channels.getChannelID("google"));
        assertEquals(deviceAccount(), new JSONObject(SessionImpl.getInstance().getConnectedChannelsByAuthServer()).getString("googleId"));
        assertTrue(plugin.calls.contains("updated 5"));
        // Detail ID 2 with the device account is logged for this link.
        assertTrue(logged(2, deviceAccount()));
    }

    @Test
    public void anotherPlayersAccountIsLoadedOrCancelledAndANewAccountMakesANewPlayer() throws Exception {
        String guest = SessionImpl.getInstance().getPlayerID();
        player().channels.put("googleId", "another-google-account"); // linked before, on another device
        // Signing in again makes the session pick up the changed record, so the device account can
        // no longer be linked to this guest.
        signIn();
        assertEquals(327683, connect("google").getCode());
        assertEquals(Arrays.asList(ChannelConnectOptionType.Cancel, ChannelConnectOptionType.CreateChannelConnection), offeredTypes());
        // Choosing CreateChannelConnection makes a new player: the session's player ID changes and
        // the token map points the new token at it.
        assertEquals(0, select(options.get(1)).getCode());
        String created = SessionImpl.getInstance().getPlayerID();
        assertNotEquals(guest, created);
        assertEquals(created, server.auth.tokens.get(SessionImpl.getInstance().getGameToken()));
        assertEquals(deviceAccount(), player().channels.get("googleId"));
        assertEquals(deviceAccount(), new JSONObject(SessionImpl.getInstance().getConnectedChannelsByAuthServer()).getString("googleId"));
        assertTrue(plugin.calls.contains("updated 3"));

        GameStart.freshInstall();
        signIn();
        // After the fresh install the device account belongs to created, so connect offers Cancel
        // and a Load that carries that player's ID.
        assertEquals(327682, connect("google").getCode());
        assertEquals(Arrays.asList(ChannelConnectOptionType.Cancel, ChannelConnectOptionType.LoadChannelConnection), offeredTypes());
        assertEquals(created, options.get(1).getPlayerID());
        // Cancel leaves the channel unset and signs the device's Google account out.
        assertEquals(0, select(options.get(0)).getCode());
        assertNull(channels.getChannelID("google"));
        assertTrue(GameStart.await(() -> GoogleSignIn.getLastSignedInAccount(RuntimeEnvironment.getApplication()) == null, 5000));

        assertEquals(327682, connect("google").getCode());
        // A new connect offers the Load again; choosing it switches the session and the server
        // token to created.
        assertEquals(0, select(options.get(1)).getCode());
        assertEquals(created, SessionImpl.getInstance().getPlayerID());
        assertEquals(created, server.auth.tokens.get(SessionImpl.getInstance().getGameToken()));
        // The plug-in's last two calls are "signed" then "updated 4", in that order.
        assertEquals(Arrays.asList("signed", "updated 4"), plugin.calls.subList(plugin.calls.size() - 2, plugin.calls.size()));
    }

    @Test
    public void connectErrorsGiveTheirResultsAndASanctionedPlayerEndsTheGame() {
        Result unknown = connect("facebook");
        // An unknown channel name gives this code with detail -102100.
        assertEquals(Arrays.asList(196611, -102100), Arrays.asList(unknown.getCode(), unknown.getDetailCode()));

        // The tokens are copied before clearing so they can be put back and later steps can sign
        // in.
        Map<String, String> tokens = new HashMap<>(server.auth.tokens);
        server.auth.tokens.clear(); // the server refuses the game token
        List<Result> heard = new ArrayList<>();
        // Two connects run back to back: the reply heard first has a negative detail code and the
        // second has the server's 401.
        channels.connectToChannel("google", (result, offered) -> heard.add(result));
        channels.connectToChannel("google", (result, offered) -> heard.add(result));
        assertTrue(GameStart.await(() -> heard.size() == 2, 5000));
        assertEquals(Arrays.asList(196614, -102104), Arrays.asList(heard.get(0).getCode(), heard.get(0).getDetailCode()));
        assertEquals(Arrays.asList(65538, 401), Arrays.asList(heard.get(1).getCode(), heard.get(1).getDetailCode()));
        server.auth.tokens.putAll(tokens);

        assertEquals(0, connect("google").getCode());
        AuthApi.Player owner = player();
        // A player with statusCode 2 and a reason is the sanctioned owner of the account.
        owner.statusCode = 2;
        owner.sanctionReason = "Banned for cheating";
        GameStart.freshInstall();
        Result noToken = connect("google");
        // With no game token after the fresh install, connect fails at once with detail -102001.
        assertEquals(Arrays.asList(196609, -102001), Arrays.asList(noToken.getCode(), noToken.getDetailCode()));

        signIn();
        assertEquals(327682, connect("google").getCode());
        List<Result> selected = new ArrayList<>();
        channels.selectChannelConnectOption("google", options.get(1), selected::add);
        // Loading the sanctioned player shows a dialog with the reason and an OK button instead of
        // calling back.
        assertTrue(GameStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Banned for cheating", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(GameStart.await(() -> ShadowProcess.wasKilled(Process.myPid()), 5000));
        // Pressing OK ends the process, and the selection callback never runs.
        assertTrue(selected.isEmpty());
    }

    @Test
    public void aLoadRefusedWithoutAPlayerFailsTheSelection() {
        assertEquals(0, connect("google").getCode());
        GameStart.freshInstall();
        signIn();
        assertEquals(327682, connect("google").getCode());
        // Replaces the sign-in route with a 200 answer whose body holds resultCode 401, so the
        // load is refused without a player.
        server.route("POST", "/auth/signin", exchange -> exchange.json(200, new JSONObject().put("resultCode", 401).put("resultMessage", "refused")));
        Result refused = select(options.get(1));
        // The refusal's 401 comes back as the selection's detail code.
        assertEquals(Arrays.asList(65538, 401), Arrays.asList(refused.getCode(), refused.getDetailCode()));
    }

    @Test
    public void disconnectSignsOutAndALaterLaunchSignsTheLinkedChannelInByItself() {
        assertEquals(0, connect("google").getCode());
        String channelID = channels.getChannelID("google");
        List<Result> heard = new ArrayList<>();
        channels.disconnectFromChannel("google", heard::add);
        assertTrue(GameStart.await(() -> !heard.isEmpty(), 5000));
        assertEquals(0, heard.get(0).getCode());
        assertNull(channels.getChannelID("google"));
        // Disconnecting logs detail ID 3 with the old channel ID.
        assertTrue(logged(3, channelID));

        long lookups = lookups();
        assertEquals(0, connect("google").getCode()); // still linked on the session: no lookup
        assertEquals(lookups, lookups());
        // Setting gameToken to null through AuthDataManager ends the session, and with it the
        // channel ID.
        AuthDataManager.INSTANCE.set(RuntimeEnvironment.getApplication(), Collections.singletonMap("gameToken", null));
        assertNull(channels.getChannelID("google"));

        List<String> signIns = new ArrayList<>();
        launchListening(signIns);
        assertTrue(GameStart.await(() -> !signIns.isEmpty(), 5000));
        // The new process signs the linked channel in by itself, and the listener hears code 0 for
        // google.
        assertEquals(Collections.singletonList("0 google"), signIns);

        player().channels.remove("googleId"); // unlinked on the server: the next launch signs the channel out
        launchListening(signIns);
        assertTrue(GameStart.await(() -> channels.getChannelID("google") == null, 5000));
        // The second launch signed the channel out without a new sign-in, so the listener still
        // holds one entry.
        assertEquals(1, signIns.size());
    }

    /** Launches the game in a new process where the game listens for channel sign-ins from its start. */
    private void launchListening(List<String> signIns) {
        // The listener is set after the new process starts and before the activity launches, so a
        // sign-in made during startup reaches it.
        GameStart.newProcess();
        channels.setChannelSignInListener((result, channel) -> signIns.add(result.getCode() + " " + channel));
        GameStart.launchActivity(null);
    }

    @Test
    public void ownerLookupAnswersForThisPlayerAndPassesNetworkFailuresOn() {
        player().channels.put("googleId", deviceAccount()); // linked by this player on another device
        Result result = connect("google");
        assertEquals(0, result.getCode());
        // The owner is this player, so connect succeeds with no options and never posts a link
        // request.
        assertTrue(options.isEmpty());
        assertTrue(server.requests.stream().noneMatch(request -> request.startsWith("POST /channels/link")));

        server.stop();
        // With the server down the lookup fails, and that network failure is passed back as the
        // result code.
        assertEquals(65537, connect("google").getCode());
    }
}
