/*
 * Tests credential linking through the NMGAuthUnity calls made from Unity, against a test
 * GameServer whose AuthApi holds players, their credentials and a map from game token to player.
 * Each call carries a handler number, and the answer arrives later as a UnityPlayer message
 * "NMGUnityPlayer OnMessage" whose JSON has that handlerNum; reply waits for it and parses it.
 * GameStart.freshInstall followed by signIn gives a new guest on the same server, which lets a
 * test move between two players.
 */
package com.zalvovan.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;
import com.zalvovan.unity.NMGAuthUnity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private GameServer server;

    @Before
    public void launch() {
        // The message list is static; clearing it stops reply from matching a same-numbered answer
        // left by an earlier test.
        UnityPlayer.messages.clear();
        server = GameStart.newServer();
        signIn();
    }

    private void signIn() {
        GameStart.launch();
        // Sign-in counts as done once the session holds a game token, waiting at most five
        // seconds.
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
    }

    /** The reply Unity got for a handler number. */
    private JSONObject reply(int handlerNum) throws Exception {
        // The trailing comma keeps handler 1 from matching the answer for handler 10 or 12.
        String prefix = "NMGUnityPlayer OnMessage {\"handlerNum\":" + handlerNum + ",";
        assertTrue(GameStart.await(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith(prefix)), 5000));
        for (String message : UnityPlayer.messages) {
            if (message.startsWith(prefix)) {
                // Removing the fixed prefix leaves just the JSON object.
                return new JSONObject(message.substring("NMGUnityPlayer OnMessage ".length()));
            }
        }
        throw new AssertionError();
    }

    private String currentPlayer() throws Exception {
        return new JSONObject(NMGAuthUnity.nmg_auth_getCurrentPlayer()).getString("playerID");
    }

    @Test
    public void credentialIsLinkedThenLoadedOnAFreshInstall() throws Exception {
        String first = currentPlayer();
        assertEquals(SessionImpl.getInstance().getPlayerID(), first);
        NMGAuthUnity.nmg_auth_fetchLinkedStateWithCredential(1, "google", "user-1", "{\"idToken\":\"t\"}", 1);
        // The JSON carries the linked state as the enum's ordinal, so it is compared with
        // ordinal().
        assertEquals(LinkedState.NOT_LINKED.ordinal(), reply(1).getInt("linkedState"));
        NMGAuthUnity.nmg_auth_linkWithCredential(1, "google", "user-1", "{}", 2);
        assertEquals(0, reply(2).getJSONObject("result").getInt("code"));
        // Even "not json" as the credential body still gets a linked-state answer.
        NMGAuthUnity.nmg_auth_fetchLinkedStateWithCredential(1, "google", "user-1", "not json", 3);
        JSONObject linked = reply(3);
        assertEquals(LinkedState.LINKED_TO_CURRENT_PLAYER.ordinal(), linked.getInt("linkedState"));
        assertEquals(first, linked.getJSONObject("player").getString("playerID"));

        GameStart.freshInstall();
        signIn();
        String second = currentPlayer();
        assertNotEquals(first, second);
        List<Object> heard = new ArrayList<>();
        // The listener is added after the second sign-in, so it only hears the change the load
        // makes; it returns kotlin.Unit because it stands in for a Kotlin function type.
        AuthDataManager.INSTANCE.addListener((keys, changed, previous) -> {
            heard.add(changed.get("playerID"));
            return kotlin.Unit.INSTANCE;
        });
        NMGAuthUnity.nmg_auth_fetchLinkedStateWithCredential(1, "google", "user-1", "{}", 4);
        assertEquals(LinkedState.LINKED_TO_OTHER_PLAYER.ordinal(), reply(4).getInt("linkedState"));
        NMGAuthUnity.nmg_auth_loadWithCredential(1, "google", "user-1", "{}", 5);
        assertEquals(0, reply(5).getJSONObject("result").getInt("code"));
        assertEquals(first, currentPlayer());
        assertTrue(heard.contains(first));
        // The server's token map now ties the new session token to the first player, so the load
        // switched the player both in the session and on the server.
        assertEquals(first, server.auth.tokens.get(SessionImpl.getInstance().getGameToken()));
    }

    @Test
    public void refusalsUnknownCredentialsAndMissingTokensGiveErrors() throws Exception {
        // Gives an existing player the credential user-2 before the fresh install, so the new
        // guest cannot take it.
        server.auth.players.values().iterator().next().credentials.put("1", "user-2");
        GameStart.freshInstall();
        signIn();
        NMGAuthUnity.nmg_auth_linkWithCredential(1, "google", "user-2", "{}", 1);
        JSONObject refused = reply(1).getJSONObject("result");
        // A credential held by another player gives this result code with detail 409.
        assertEquals(65538, refused.getInt("code"));
        assertEquals(409, refused.getInt("detailCode"));
        NMGAuthUnity.nmg_auth_loadWithCredential(1, "google", "user-9", "{}", 2);
        // A credential no player holds gives detail 404.
        assertEquals(404, reply(2).getJSONObject("result").getInt("detailCode"));

        // freshInstall with no sign-in leaves no game token, and the link fails with another code.
        GameStart.freshInstall();
        NMGAuthUnity.nmg_auth_linkWithCredential(1, "google", "user-2", "{}", 3);
        assertEquals(196609, reply(3).getJSONObject("result").getInt("code"));
    }
}
