/*
 * Robolectric tests of the session covering four things: guest sign-in and reuse of the same
 * player across launches, the order in which a registered plug-in hears session stages and deep
 * links, how UI show calls are routed by location, and sign-in against a stopped server. Each test
 * starts a new test server first, and signedIn polls for a game token.
 */
package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalvovan.UIView;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionImplTest {
    private GameServer server;

    @Before
    public void newServer() {
        server = GameStart.newServer();
    }

    private boolean signedIn() {
        // Polls because the token may not be set when launch returns. False means none appeared
        // within 5000 ms.
        return GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000);
    }

    @Test
    public void launchSignsInAsGuestAndKeepsThePlayerOnLaterLaunches() {
        GameStart.launch();
        assertTrue(signedIn());
        String playerID = SessionImpl.getInstance().getPlayerID();
        String token = SessionImpl.getInstance().getGameToken();
        // The server's auth table maps each issued token to its player, which ties this token to
        // the returned player ID.
        assertEquals(playerID, server.auth.tokens.get(token));
        assertEquals("KR", SessionImpl.getInstance().getRegion());

        GameStart.launch();
        // A second launch must issue a new token, and the wait ends once it differs from the
        // first.
        assertTrue(GameStart.await(() -> !token.equals(SessionImpl.getInstance().getGameToken()), 5000));
        assertEquals(playerID, SessionImpl.getInstance().getPlayerID());
        // The server still holds a single player, so the relaunch reused the stored guest rather
        // than creating another.
        assertEquals(1, server.auth.players.size());
    }

    @Test
    public void pluginsHearTheSessionStagesLocationsAndDeepLinks() throws Exception {
        // The plug-in is registered after newProcess and before launchActivity, so it hears every
        // stage from the start.
        GameStart.newProcess();
        RecordingPlugin plugin = RecordingPlugin.fresh();
        SessionImpl.getInstance().addPlugin(RecordingPlugin.class.getName(), "recorder");
        // Drops the "location 100" entry that registration may leave, so the expected list holds
        // only stage and deep-link entries.
        plugin.calls.remove("location 100");
        GameStart.launchActivity(Uri.parse("nmsurvival://recorder/show?x=1"));
        assertTrue(GameStart.await(() -> plugin.calls.contains("deep link /show"), 5000));
        // Resume comes before created, signed and initialized, and the deep link to the recorder
        // host arrives last with only its path.
        assertEquals(Arrays.asList("resume", "created", "signed", "initialized", "deep link /show"), plugin.calls);

        List<String> heard = new ArrayList<>();
        UIView.UIViewListener listener = new UIView.UIViewListener() {
            @Override public void onOpened() { heard.add("opened"); }
            @Override public void onClosed() { }
            @Override public void onFailed() { heard.add("failed"); }
            @Override public void onRewarded() { }
        };
        // Location 101 reaches the recorder, which opens at once. Location 99 does not: the last
        // recorded call stays "show 101" and the listener hears failed.
        UIView.show(101, listener);
        UIView.show(99, listener);
        assertEquals("show 101", plugin.calls.get(plugin.calls.size() - 1));
        assertEquals(Arrays.asList("opened", "failed"), heard);

        // startDeepLink returns false both for a host nobody registered and for a scheme other
        // than the game's.
        assertFalse(SessionImpl.getInstance().startDeepLink(Uri.parse("nmsurvival://nobody/show")));
        assertFalse(SessionImpl.getInstance().startDeepLink(Uri.parse("https://recorder/show")));
        // Pausing the activity is forwarded to the plug-in as its newest call.
        GameStart.controller.pause();
        assertEquals("pause", plugin.calls.get(plugin.calls.size() - 1));
    }

    @Test
    public void signInFailureLeavesNoTokenAndSaysSo() throws Exception {
        // Stopping the server before launch makes sign-in fail.
        server.stop();
        RecordingPlugin plugin = RecordingPlugin.fresh();
        GameStart.newProcess();
        // Registered with a null host, since this test needs only the stage calls.
        SessionImpl.getInstance().addPlugin(RecordingPlugin.class.getName(), null);
        GameStart.launchActivity(null);
        // Initialization is still reported after a failed sign-in, so the test waits on it. It
        // then checks that signed never came and that a "Sign-in failed" message was logged under
        // the session's tag.
        assertTrue(GameStart.await(() -> plugin.calls.contains("initialized"), 5000));
        assertFalse(plugin.calls.contains("signed"));
        assertNull(SessionImpl.getInstance().getGameToken());
        assertNotNull(ShadowLog.getLogsForTag("NMG.SessionImpl").stream()
                .filter(log -> log.msg.startsWith("Sign-in failed")).findFirst().orElse(null));
    }
}
