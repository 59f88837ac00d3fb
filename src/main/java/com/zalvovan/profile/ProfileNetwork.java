/*
 * Builds requests to the profile servers from plain detail holders and hands each to a new
 * HttpAsyncTask along with the caller's listener, which receives the server's answer. The tag
 * write sends its details as a JSON body. Every read goes through get, which sends a map of query
 * parameters as a GET on the base URL plus a path. Both guild reads share one parameter map built
 * by guild. Nothing is kept between calls, since every method builds a fresh task.
 */
package com.zalvovan.profile;

import androidx.annotation.NonNull;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Calls to the profile servers; every answer is {errorCode, errorMessage, resultData}.
 * Tags ("profilesUrl"): POST {url}/tags with a JSON body, GET {url}/tags.
 * Profiles ("profile_api_url"): GET {url}/characters, {url}/guilds, {url}/guilds/members and
 * {url}/extra. Fields left null are not sent.
 */
public class ProfileNetwork {
    private static final String TAG = ProfileNetwork.class.getCanonicalName();

    /**
     * Fields of a tag request: setTag sends all six, while getTag sends only appCode, playerId and
     * characterId.
     */
    public static class TagDetails {
        public String appCode;
        public String gameToken;
        public String joinedCountryCode;
        public String playerId;
        public String tagCode;
        public String characterId;
    }

    public static class CharacterDetails {
        public String gameCode;
        public String playerId;
        public String worldId;
        public String characterId;
    }

    /**
     * Query fields shared by the guild read and the guild-member read.
     */
    public static class GuildDetails {
        public String gameCode;
        public String guildId;
        public String worldId;
    }

    public static class ExtraValueDetails {
        public String gameCode;
        public String extraKey;
        public String worldId;
    }

    public static void setTag(@NonNull String profilesUrl, @NonNull TagDetails tagDetails, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request POST /tags");

        JSONObject body = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields drop out of the
            // body instead of being sent as JSON null.
            body.put("appCode", tagDetails.appCode)
                    .put("gameToken", tagDetails.gameToken)
                    .put("joinedCountryCode", tagDetails.joinedCountryCode)
                    .put("playerId", tagDetails.playerId)
                    .put("tagCode", tagDetails.tagCode)
                    .put("characterId", tagDetails.characterId);
        } catch (JSONException e) {
            // The keys are literals and the values are strings, so this is not expected to fail;
            // if it does, the exception is unchecked and never reaches the listener.
            throw new IllegalStateException(e);
        }

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(String.format(Locale.US, "%s/tags", profilesUrl), "POST");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.execute(body, listener);
    }

    /**
     * Reads tags with only three of the tag fields; gameToken, joinedCountryCode and tagCode are
     * not used here.
     */
    public static void getTag(@NonNull String profilesUrl, @NonNull TagDetails tagDetails, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("appCode", tagDetails.appCode);
        data.put("playerId", tagDetails.playerId);
        data.put("characterId", tagDetails.characterId);
        get(profilesUrl, "tags", data, listener);
    }

    public static void requestCharacterDetails(@NonNull String profileUrl, @NonNull CharacterDetails details, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("gameCode", details.gameCode);
        data.put("playerId", details.playerId);
        data.put("worldId", details.worldId);
        data.put("characterId", details.characterId);
        get(profileUrl, "characters", data, listener);
    }

    public static void requestGuildDetails(@NonNull String profileUrl, @NonNull GuildDetails details, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        get(profileUrl, "guilds", guild(details), listener);
    }

    public static void requestGuildMembersDetails(@NonNull String profileUrl, @NonNull GuildDetails details, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        get(profileUrl, "guilds/members", guild(details), listener);
    }

    public static void requestExtraValue(@NonNull String profileUrl, @NonNull ExtraValueDetails details, @NonNull HttpAsyncTask.HttpAsyncTaskListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("gameCode", details.gameCode);
        data.put("extraKey", details.extraKey);
        data.put("worldId", details.worldId);
        get(profileUrl, "extra", data, listener);
    }

    /**
     * Builds the map that both guild reads send, so they always query with the same three fields.
     */
    private static Map<String, String> guild(GuildDetails details) {
        Map<String, String> data = new HashMap<>();
        data.put("gameCode", details.gameCode);
        data.put("guildId", details.guildId);
        data.put("worldId", details.worldId);
        return data;
    }

    // HttpAsyncTask leaves parameters with a null value out of the query.
    private static void get(String baseUrl, String path, Map<String, String> data, HttpAsyncTask.HttpAsyncTaskListener listener) {
        Log.d(TAG, "Request GET /" + path);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(String.format(Locale.US, "%s/%s", baseUrl, path), "GET");
        httpAsyncTask.addHeader("Accept", "application/json");
        httpAsyncTask.execute(data, listener);
    }
}
