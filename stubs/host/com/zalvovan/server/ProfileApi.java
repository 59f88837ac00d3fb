// Stand-in for the profile servers: the players' tags, and each game's characters, guilds (with
// their members) and extra values. Tests put the data in through the public fields.
//   constants: profilesUrl = <base>/profiles, profile_api_url = <base>/profile-api
//   POST /profiles/tags {appCode, gameToken, joinedCountryCode, playerId, tagCode[, characterId]}
//        -> {errorCode 0, errorMessage}; errorCode 401 when the game token is not the player's
//   GET  /profiles/tags?appCode=&playerId=[&characterId=]  -> {errorCode 0, errorMessage, resultData[{tagCode}]}
//   GET  /profile-api/characters?gameCode=&playerId=[&worldId=][&characterId=]
//        -> {errorCode 0, resultData[character]} (the player's characters, narrowed by world and character)
//   GET  /profile-api/guilds?gameCode=&guildId=[&worldId=]         -> {errorCode 0, resultData{guild, no members}}
//   GET  /profile-api/guilds/members?gameCode=&guildId=[&worldId=] -> {errorCode 0, resultData{guild, members[member]}}
//   GET  /profile-api/extra?gameCode=&extraKey=[&worldId=]         -> {errorCode 0, resultData{worldId, extraKey, extraInfo, syncTime}}
//        a guild or extra value is found by its ID and world (none when no worldId is asked);
//        errorCode 404 and an errorMessage when there is none.
//   character = {playerId, characterId, worldId, profileName, lv, greeting, ..., createUtcTimeStamp,
//                modifyUtcTimeStamp, gameAccessUtcTimeStamp, guildSummary{guildId, guildName, guildAuth}}
//   guild = {guildId, worldId, name, lv, limit, count, note, createUtcTimestamp, modifyUtcTimestamp,
//            members[{playerId, characterId, profileName, authority, lv, status, createUtcTimestamp, ...}]}
//   Answers echo the requested IDs, add syncTime (the server's time) and hold no JSON nulls.
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProfileApi {
    /** Game code to the tags set there: {playerId, characterId ("" for none), tagCode}. */
    public final Map<String, List<JSONObject>> tags = new ConcurrentHashMap<>();
    /** Game code to its characters, guilds (with "members") and extra values. */
    public final Map<String, List<JSONObject>> characters = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> guilds = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> extraValues = new ConcurrentHashMap<>();

    ProfileApi(GameServer server) throws JSONException {
        server.constants.put("profilesUrl", server.baseUrl() + "/profiles");
        server.constants.put("profile_api_url", server.baseUrl() + "/profile-api");
        server.route("POST", "/profiles/tags", exchange -> {
            JSONObject request = exchange.bodyJson();
            if (server.auth.authorized(request) == null) {
                exchange.json(200, new JSONObject().put("errorCode", 401).put("errorMessage", "invalid game token"));
                return;
            }
            JSONObject tag = new JSONObject().put("playerId", request.getString("playerId"))
                    .put("characterId", request.optString("characterId")).put("tagCode", request.getString("tagCode"));
            List<JSONObject> game = of(tags, request.getString("appCode"));
            if (find(game, tag, "playerId", "characterId", "tagCode") == null) {
                game.add(tag);
            }
            exchange.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success"));
        });
        server.route("GET", "/profiles/tags", exchange -> {
            JSONArray found = new JSONArray();
            for (JSONObject tag : of(tags, exchange.query.get("appCode"))) {
                if (tag.getString("playerId").equals(exchange.query.get("playerId"))
                        && tag.getString("characterId").equals(orEmpty(exchange.query.get("characterId")))) {
                    found.put(new JSONObject().put("tagCode", tag.getString("tagCode")));
                }
            }
            exchange.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success").put("resultData", found));
        });
        server.route("GET", "/profile-api/characters", exchange -> {
            JSONArray found = new JSONArray();
            for (JSONObject character : of(characters, exchange.query.get("gameCode"))) {
                if (character.optString("playerId").equals(exchange.query.get("playerId"))
                        && narrows(character, "worldId", exchange) && narrows(character, "characterId", exchange)) {
                    found.put(synced(character));
                }
            }
            exchange.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success").put("resultData", found));
        });
        server.route("GET", "/profile-api/guilds", exchange -> {
            JSONObject guild = lookUp(exchange, guilds, "guildId");
            if (guild != null) {
                if (!exchange.path.endsWith("/members")) {
                    guild.remove("members");
                }
                answer(exchange, guild);
            }
        });
        server.route("GET", "/profile-api/extra", exchange -> {
            JSONObject value = lookUp(exchange, extraValues, "extraKey");
            if (value != null) {
                answer(exchange, value);
            }
        });
    }

    private static List<JSONObject> of(Map<String, List<JSONObject>> store, String gameCode) {
        return store.computeIfAbsent(orEmpty(gameCode), code -> Collections.synchronizedList(new ArrayList<>()));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static boolean narrows(JSONObject item, String key, GameServer.Exchange exchange) {
        String wanted = exchange.query.get(key);
        return wanted == null || wanted.equals(item.optString(key));
    }

    private static JSONObject find(List<JSONObject> items, JSONObject wanted, String... keys) {
        synchronized (items) {
            for (JSONObject item : items) {
                boolean same = true;
                for (String key : keys) {
                    same &= item.optString(key).equals(wanted.optString(key));
                }
                if (same) {
                    return item;
                }
            }
        }
        return null;
    }

    /** A copy of the stored item with the ID and world asked for, or null after a 404 answer. */
    private static JSONObject lookUp(GameServer.Exchange exchange, Map<String, List<JSONObject>> store, String idKey) throws IOException, JSONException {
        JSONObject wanted = new JSONObject().put(idKey, orEmpty(exchange.query.get(idKey))).put("worldId", orEmpty(exchange.query.get("worldId")));
        JSONObject item = find(of(store, exchange.query.get("gameCode")), wanted, idKey, "worldId");
        if (item == null) {
            exchange.json(200, new JSONObject().put("errorCode", 404).put("errorMessage", "no " + idKey + " " + wanted.getString(idKey)));
            return null;
        }
        JSONObject answer = synced(item).put(idKey, wanted.getString(idKey));
        return exchange.query.containsKey("worldId") ? answer.put("worldId", wanted.getString("worldId")) : answer;
    }

    private static JSONObject synced(JSONObject item) throws JSONException {
        return new JSONObject(item.toString()).put("syncTime", System.currentTimeMillis());
    }

    private static void answer(GameServer.Exchange exchange, JSONObject resultData) throws IOException, JSONException {
        exchange.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success").put("resultData", resultData));
    }
}
