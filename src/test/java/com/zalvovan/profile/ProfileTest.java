/*
 * Exercises ProfileImpl against the in-process GameServer started in launch(), which first waits
 * up to 5 s for SessionImpl to hold a game token. Numbered actions go through execute, which
 * returns 1 when it accepts a request or a negative code for bad parameters. Their answers reach
 * the registered listener on the main looper as maps, which answer() collects by action. The tag
 * methods take their own callbacks, read through await(). Tests cover the character-id caches,
 * tags, server look-ups followed by local cache reads, listener removal, parameter checks and
 * server errors.
 */
package com.zalvovan.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * These 32 hex characters form a playerId that execute accepts, whereas "player-1" is refused
     * with -5.
     */
    private static final String PLAYER = "0123456789ABCDEF0123456789ABCDEF";

    private GameServer server;
    private final ProfileImpl profile = ProfileImpl.getInstance();
    /**
     * The listener writes from the main thread while the test thread polls through
     * GameStart.await, so the map must be concurrent.
     */
    private final Map<Integer, Map<String, Object>> answers = new ConcurrentHashMap<>();
    private final Profile.ProfileListener listener = (action, map) -> {
        // This assertion makes the listener fail if an answer is delivered off the main looper.
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        answers.put(action, map);
    };

    @Before
    public void launch() {
        server = GameStart.newServer();
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
        profile.setProfileListener(listener);
    }

    /**
     * Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException on i +
     * 1, and a non-String key throws ClassCastException. With no arguments the result is an empty
     * map.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The map the listener hears for an action started with these parameters. */
    private Map<String, Object> answer(int action, Object... params) {
        // Any stale answer is cleared first, so the wait below can't be satisfied by an earlier
        // answer to the same action.
        answers.remove(action);
        assertEquals(1, profile.execute(action, map(params)));
        assertTrue(GameStart.await(() -> answers.containsKey(action), 5000));
        // The answer is removed on return, so the next call for this action starts empty.
        return answers.remove(action);
    }

    private static int code(Map<String, Object> answer) {
        return ((Result) answer.get("result")).getCode();
    }

    private static <T> T await(List<T> heard) {
        // Waits up to 5 s and then takes the oldest entry, so callbacks are consumed in the order
        // they arrived.
        assertTrue(GameStart.await(() -> !heard.isEmpty(), 5000));
        return heard.remove(0);
    }

    @Test
    public void characterIdIsSetAndClearedInTheNetworkAndLogCaches() {
        // Action 1 is expected to store the id under NMCharacterID in the network cache and
        // I_NMCharacterID in the log cache. Action 2, even with null parameters, clears both.
        assertEquals(1, profile.execute(1, map("characterId", "hero-1")));
        assertEquals("hero-1", NetworkExtensionCache.getInstance().getAll().get("NMCharacterID"));
        assertEquals("hero-1", LogExtensionCache.getInstance().get("I_NMCharacterID"));
        assertEquals(1, profile.execute(2, null));
        assertNull(NetworkExtensionCache.getInstance().getAll().get("NMCharacterID"));
        assertNull(LogExtensionCache.getInstance().get("I_NMCharacterID"));
        profile.setCharacterID("hero-2");
        assertEquals("hero-2", LogExtensionCache.getInstance().get("I_NMCharacterID"));
        // An empty id is expected to clear the network cache entry, as action 2 does.
        profile.setCharacterID("");
        assertNull(NetworkExtensionCache.getInstance().getAll().get("NMCharacterID"));
    }

    @Test
    public void tagsAreStoredAtTheServerAndListed() {
        List<Result> set = Collections.synchronizedList(new ArrayList<>());
        List<List<String>> listed = Collections.synchronizedList(new ArrayList<>());
        // Tags set without a character id and tags set with "hero-1" are listed apart. The
        // player's list gets vip and, through action 3, raider, while hero-1's list holds only
        // hunter.
        profile.setTag("vip", set::add);
        assertTrue(await(set).isSuccess());
        profile.setTag("hunter", "hero-1", set::add);
        assertTrue(await(set).isSuccess());
        // In listener maps a result code of 0 marks success.
        assertEquals(0, code(answer(3, "tag", "raider")));

        profile.requestMyTag((result, tags) -> listed.add(tags));
        // The expected list keeps the order in which the tags were set.
        assertEquals(Arrays.asList("vip", "raider"), await(listed));
        profile.requestMyTag("hero-1", (result, tags) -> listed.add(tags));
        assertEquals(Collections.singletonList("hunter"), await(listed));
        // Action 4 is the listener form of the listing, and its map carries tagList.
        Map<String, Object> mine = answer(4, "characterId", "hero-1");
        assertEquals(0, code(mine));
        assertEquals(Collections.singletonList("hunter"), mine.get("tagList"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lookupsAnswerFromTheServerAndThenFromSQLite() throws Exception {
        // Ann has a long timestamp and a nested guildSummary; both must survive the later read
        // from SQLite.
        JSONObject ann = new JSONObject().put("playerId", PLAYER).put("characterId", "hero-1").put("worldId", "w1")
                .put("profileName", "Ann").put("lv", 12).put("createUtcTimeStamp", 1700000000000L)
                .put("guildSummary", new JSONObject().put("guildId", "g1").put("guildName", "Wolves"));
        JSONObject bob = new JSONObject().put("playerId", PLAYER).put("characterId", "hero-2").put("worldId", "w2").put("profileName", "Bob");
        server.profile.characters.put("survival", new ArrayList<>(Arrays.asList(ann, bob)));
        JSONObject member = new JSONObject().put("playerId", PLAYER).put("characterId", "hero-1").put("profileName", "Ann").put("lv", 12);
        // Both guilds share guildId g1 and differ only in worldId. So look-ups must use both keys:
        // w1 gives Wolves with a member, w2 gives Bears.
        server.profile.guilds.put("survival", new ArrayList<>(Arrays.asList(
                new JSONObject().put("guildId", "g1").put("worldId", "w1").put("name", "Wolves").put("limit", 30)
                        .put("createUtcTimestamp", 1600000000000L).put("members", new JSONArray().put(member)),
                new JSONObject().put("guildId", "g1").put("worldId", "w2").put("name", "Bears").put("limit", 20))));
        server.profile.extraValues.put("survival", new ArrayList<>(Collections.singletonList(
                new JSONObject().put("extraKey", "season").put("worldId", "w1").put("extraInfo", "week 3"))));

        // Action 5 lists the player's characters, and the server returns both Ann and Bob. Action
        // 7 returns a guild with its members, action 6 the guild itself and action 8 an extra
        // value.
        Map<String, Object> characters = answer(5, "playerId", PLAYER);
        assertEquals(0, code(characters));
        assertEquals(2, ((List<?>) characters.get("resultData")).size());
        Map<String, Object> members = (Map<String, Object>) answer(7, "guildId", "g1", "worldId", "w1").get("resultData");
        assertEquals(30, members.get("limit"));
        assertEquals("Ann", ((List<Map<String, Object>>) members.get("members")).get(0).get("profileName"));
        assertEquals("Bears", ((Map<String, Object>) answer(6, "guildId", "g1", "worldId", "w2").get("resultData")).get("name"));
        assertEquals("week 3", ((Map<String, Object>) answer(8, "extraKey", "season", "worldId", "w1").get("resultData")).get("extraInfo"));

        // The store saves each answer on its own thread, a look-up queuing a write: the writes are
        // queued once a first cache read has come back.
        int requests = server.requests.size();
        answer(8, "extraKey", "season", "cache", true);
        // Cache answers are expected to carry no "result" key. Filtering by characterId puts Ann
        // first.
        Map<String, Object> cached = answer(5, "playerId", PLAYER, "characterId", "hero-1", "cache", true);
        assertFalse(cached.containsKey("result"));
        Map<String, Object> hero = ((List<Map<String, Object>>) cached.get("resultData")).get(0);
        assertEquals(1700000000000L, hero.get("createUtcTimeStamp"));
        assertEquals("Wolves", ((Map<String, Object>) hero.get("guildSummary")).get("guildName"));
        assertEquals("Wolves", ((Map<String, Object>) answer(6, "guildId", "g1", "worldId", "w1", "cache", true).get("resultData")).get("name"));
        assertEquals("Bears", ((Map<String, Object>) answer(6, "guildId", "g1", "worldId", "w2", "cache", true).get("resultData")).get("name"));
        members = (Map<String, Object>) answer(7, "guildId", "g1", "worldId", "w1", "cache", true).get("resultData");
        assertEquals(1600000000000L, members.get("createUtcTimestamp"));
        assertEquals(12, ((List<Map<String, Object>>) members.get("members")).get(0).get("lv"));
        assertEquals("week 3", ((Map<String, Object>) answer(8, "extraKey", "season", "worldId", "w1", "cache", true).get("resultData")).get("extraInfo"));
        // The server's request count is unchanged, which shows every cache read was answered
        // locally.
        assertEquals(requests, server.requests.size());
        // Action 9 is expected to return -999 from execute.
        assertEquals(-999, profile.execute(9, map()));
    }

    @Test
    public void withoutAListenerAnswersAreDropped() throws Exception {
        // Setting a null listener is refused. Removing a listener returns true only while one is
        // registered.
        assertFalse(profile.setProfileListener(null));
        assertTrue(profile.removeProfileListener());
        assertFalse(profile.removeProfileListener());
        int requests = server.requests.size();
        // Without a listener, execute still accepts the request and it still reaches the server.
        // settle then gives the dropped answer time to be delivered.
        assertEquals(1, profile.execute(8, map("extraKey", "season")));
        assertTrue(GameStart.await(() -> server.requests.size() > requests, 5000));
        GameStart.settle(200);

        // Removed while its answer waits for the main thread.
        profile.setProfileListener(listener);
        assertEquals(1, profile.execute(6, map("guildId", "g1")));
        Thread.sleep(500);
        // The listener is removed 500 ms after the request, while its answer may be waiting for
        // the main thread. The empty answers map shows the listener is checked at delivery, not
        // when the request starts.
        profile.removeProfileListener();
        GameStart.settle(100);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void badParametersAndAMissingGameTokenGiveTheirErrors() {
        // Expected codes: null parameters -2, no characterId -15, a non-String id -16, an
        // uppercase id -17. For tags, no tag -27 and a 61-character tag -29. A null id for action
        // 4 gives -17. For players, no playerId -3, a badly shaped one -5, and "cache" given as a
        // String -25. gameCode "x" gives -14, an uppercase worldId -20 and an uppercase extraKey
        // -11.
        assertEquals(-2, profile.execute(1, null));
        assertEquals(-15, profile.execute(1, map()));
        assertEquals(-16, profile.execute(1, map("characterId", 7)));
        assertEquals(-17, profile.execute(1, map("characterId", "Hero")));
        assertEquals(-27, profile.execute(3, map()));
        // new char[61] is all '\0', so the replace builds a string of 61 't' characters.
        assertEquals(-29, profile.execute(3, map("tag", new String(new char[61]).replace('\0', 't'))));
        assertEquals(-17, profile.execute(4, map("characterId", null)));
        assertEquals(-3, profile.execute(5, map()));
        assertEquals(-5, profile.execute(5, map("playerId", "player-1")));
        assertEquals(-25, profile.execute(5, map("playerId", PLAYER, "cache", "true")));
        assertEquals(-14, profile.execute(6, map("guildId", "g1", "gameCode", "x")));
        assertEquals(-20, profile.execute(7, map("guildId", "g1", "worldId", "W1")));
        assertEquals(-11, profile.execute(8, map("extraKey", "Season")));
        List<Result> set = new ArrayList<>();
        List<Result> listed = new ArrayList<>();
        // These lists are plain and read without waiting, so the test expects empty-argument
        // callbacks to run before the call returns.
        profile.setTag("", set::add);
        profile.setTag("vip", "", set::add);
        profile.requestMyTag("", (result, tags) -> listed.add(result));
        assertEquals(Arrays.asList(196610, 196610), Arrays.asList(set.get(0).getCode(), set.get(1).getCode()));
        assertEquals(196610, listed.get(0).getCode());

        // After freshInstall, execute is expected to return -1 and the tag callbacks get 196609,
        // again before the calls return.
        GameStart.freshInstall();
        assertEquals(-1, profile.execute(3, map("tag", "vip")));
        profile.setTag("vip", set::add);
        profile.requestMyTag((result, tags) -> listed.add(result));
        assertEquals(196609, set.get(2).getCode());
        assertEquals(196609, listed.get(1).getCode());
    }

    @Test
    public void serverErrorsReachTheListeners() {
        // With its tokens cleared, the server refuses requests with 401. That surfaces as 65538
        // with "(401)" in the message.
        server.auth.tokens.clear();
        List<Result> set = Collections.synchronizedList(new ArrayList<>());
        profile.setTag("vip", set::add);
        Result refused = await(set);
        assertEquals(65538, refused.getCode());
        assertTrue(refused.getMessage().contains("(401)"));

        // An unknown guild gives 65538, and the map carries the HTTP status under errorCode.
        Map<String, Object> unknown = answer(6, "guildId", "nope");
        assertEquals(65538, code(unknown));
        assertEquals(404, unknown.get("errorCode"));
        server.stop();
        // With the server stopped, the expected code changes to 65537.
        assertEquals(65537, code(answer(8, "extraKey", "season")));
    }
}
