/*
 * Implements a profile plug-in that the session layer notifies through IRequest callbacks and that
 * callers drive through execute or the public tag methods. Each request first checks its inputs on
 * the calling thread. It then returns a negative ErrorCode, or 1 once the work is started. Results
 * arrive later: tag methods report to a caller-supplied listener, while execute results go through
 * responseExecute, which posts to the main thread and calls the registered ProfileListener with
 * the action number and a map. Profile, guild, guild-member and extra-value responses are parsed
 * from JSON into maps and also written through profileDataHelper, which the cache flag reads back
 * instead of the network.
 */
package com.zalvovan.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, built by the holder class on first use, so the character ID, the
 * ProfileListener, the handler and profileDataHelper are shared by every caller. Nothing here
 * synchronizes access to these fields.
 */
public class ProfileImpl implements IRequest {

    private static final String TAG = ProfileImpl.class.getName();

    /**
     * Session URL key for the tag endpoints only. When the session has no value under this key,
     * tag requests fail at once with result code 65538 and send nothing. Actions 5 to 8 instead
     * read another key through getProfileUrl, which falls back to a fixed default.
     */
    private final String PROFILE_URL_KEY = "profilesUrl";
    /**
     * Value of the errorCode field in a server JSON body that means success. Any other value turns
     * an HTTP success into a server error, and that includes the -1 used when the field is absent.
     */
    private final int ERROR_CODE_SUCCESS = 0;
    /**
     * The two keys under which the current character ID is written, one per extension cache.
     * setCharacterID and removeCharacterID must use the same pair, so that a removal undoes
     * exactly what a put added.
     */
    private final String NETWORK_CHARACTER_ID_KEY = "NMCharacterID";
    private final String LOG_CHARACTER_ID_KEY = "I_NMCharacterID";
    /**
     * Bound to the main looper in the constructor. Every ProfileListener callback posted by
     * responseExecute therefore runs on the UI thread, whatever thread the network or data-helper
     * callback came from.
     */
    private Handler handler;

    /**
     * Returns the one shared instance. The holder idiom defers construction until the first call
     * and relies on the JVM's class initialization to create it once, even if several threads call
     * at the same time.
     */
    public static ProfileImpl getInstance()
    {
        return ProfileImplHolder.instance;
    }

    /**
     * Private, so instances come only from the holder. It creates the main-thread handler that
     * responseExecute depends on and logs the plug-in version once.
     */
    private ProfileImpl()
    {
        handler = new Handler(Looper.getMainLooper());

        android.util.Log.i(TAG, "[Plug-in Version] Profile : 2.0.0.4200.27");
    }

    /**
     * The nested class is loaded only when getInstance first reads instance, and that is when the
     * constructor runs.
     */
    private static class ProfileImplHolder
    {
        static final ProfileImpl instance = new ProfileImpl();
    }

    /// @cond INTERNAL
    interface ErrorCode {
        /**
         * Negative codes returned by execute and the request methods. Each parameter has up to
         * three codes: one for an absent key (NULL), one for a value of the wrong type (NOT_STRING
         * or NOT_BOOLEAN), and one for a value that is present but null or fails its pattern
         * (INVALID). Execute returns 1 when it accepts an action and -999 when the action number
         * is unknown.
         */
        int GAME_TOKEN_IS_NULL_OR_EMPTY = -1;
        int MAP_IS_NULL = -2;

        int PLAYER_ID_IS_NULL = -3;
        int PLAYER_ID_IS_NOT_STRING = -4;
        int PLAYER_ID_IS_INVALID = -5;

        int GUILD_ID_IS_NULL = -6;
        int GUILD_ID_IS_NOT_STRING = -7;
        int GUILD_ID_IS_INVALID = -8;

        int EXTRA_KEY_IS_NULL = -9;
        int EXTRA_KEY_IS_NOT_STRING = -10;
        int EXTRA_KEY_IS_INVALID = -11;

        int GAME_CODE_IS_NULL = -12;
        int GAME_CODE_IS_NOT_STRING = -13;
        int GAME_CODE_IS_INVALID = -14;

        int CHARACTER_ID_IS_NULL = -15;
        int CHARACTER_ID_IS_NOT_STRING = -16;
        int CHARACTER_ID_IS_INVALID = -17;

        int WORLD_ID_IS_NULL = -18;
        int WORLD_ID_IS_NOT_STRING = -19;
        int WORLD_ID_IS_INVALID = -20;

        int CACHE_IS_NULL = -24;
        int CACHE_IS_NOT_BOOLEAN = -25;
        int CACHE_IS_INVALID = -26;

        int TAG_IS_NULL = -27;
        int TAG_IS_NOT_STRING = -28;
        int TAG_IS_INVALID = -29;
    }

    /**
     * Exactly 32 characters, each a digit or an uppercase ASCII letter. A value with one lowercase
     * letter fails, and so does one with 31 characters. Pattern.matches already tests the whole
     * string, so the anchors only restate that.
     */
    public static String PLAYER_ID_PATTERN = "^[0-9A-Z]{32}$";
    /**
     * Guild IDs have 1 to 60 characters drawn from digits, lowercase letters, hyphen and
     * underscore. The hyphen after the a-z range is a literal, not the start of another range. For
     * example, my-guild_2 passes and My-Guild fails.
     */
    public static String GUILD_ID_PATTERN = "^[0-9a-z-_]{1,60}$";
    /**
     * \W matches any character that is not an ASCII letter, digit or underscore. Together with the
     * listed classes, this accepts any non-empty key that has no uppercase ASCII letter. For
     * example, score_1 and a.b passes, while Score fails.
     */
    public static String EXTRA_KEY_PATTERN = "^[0-9a-z_\\W]{1,}$";
    /**
     * Game codes have 3 to 20 ASCII letters or digits, in either case. The check runs only when
     * the caller supplies a game code; otherwise the configured code is sent.
     */
    public static String GAME_CODE_PATTERN = "^[0-9a-zA-Z]{3,20}$";
    /**
     * Character IDs have 1 to 50 characters from digits, lowercase letters, hyphen and underscore.
     * Actions 1, 3, 4 and 5 use this pattern, while the public setTag and requestMyTag overloads
     * only check that the ID is non-empty.
     */
    public static String CHARACTER_ID_PATTERN = "^[0-9a-z-_]{1,50}$";
    /**
     * World IDs have 1 to 10 digits or lowercase letters, with no hyphen or underscore. For
     * example, w01 passes and w-01 fails.
     */
    public static String WORLD_ID_PATTERN = "^[0-9a-z]{1,10}$";
    /**
     * Limit used with the length overload of isValid. A tag is valid with 1 to 60 characters of
     * any content.
     */
    public static int TAG_MAX_LENGTH = 60;
    /// @endcond

    private Profile.ProfileListener profileListener;

    /**
     * The character ID last stored by setCharacterID. onInitializedSession clears it, and the
     * extension-cache entries with it, whenever it is non-empty.
     */
    private String characterID;

    /**
     * Removes the character ID from both extension caches. The field itself is left for the caller
     * to reset.
     */
    private void removeCharacterID()
    {
        NetworkExtensionCache.getInstance().remove(NETWORK_CHARACTER_ID_KEY);
        LogExtensionCache.getInstance().remove(LOG_CHARACTER_ID_KEY);
    }

    /**
     * Returns whether the whole target string matches the regular expression. The pattern is
     * compiled again on every call.
     */
    private boolean isValid(String target, String pattern)
    {
        Log.v(TAG, "pattern : " + pattern);

        if (TextUtils.isEmpty(pattern)) {
            Log.v(TAG, "pattern is null or empty");
            return true;
        }

        boolean isValid = false;

        try {
            isValid = Pattern.matches(pattern, target);
        } catch (PatternSyntaxException e) {
            Log.v(TAG, "pattern syntax error");
            isValid = true;
        }

        return isValid;
    }

    /**
     * Length check used for tags. A null or empty target fails; otherwise the target passes when
     * its length is at most max. With max 60, a 60-character tag passes and a 61-character tag
     * fails. String.length counts UTF-16 units, so a character outside the Basic Multilingual
     * Plane counts as two.
     */
    private boolean isValid(String target, int max)
    {
        Log.v(TAG, "length : " + max);

        if (TextUtils.isEmpty(target)) {
            return false;
        }

        if (target.length() <= max) {
            return true;
        }

        return false;
    }

    /**
     * Compares the version stored through ProfileDataManager with the hard-coded version string.
     * On a mismatch it stores the new version before returning true, so a second call with the
     * same stored value returns false. This side effect is why onCreatedSession sends the version
     * event only once per change.
     */
    boolean isNewVersion(Context context) {
        String version = "2.0.0.4200.27";
        String beforeVersion = ProfileDataManager.getVersion(context);
        if (!beforeVersion.equals(version)) {
            ProfileDataManager.setVersion(context, version);
            return true;
        }

        return false;
    }

    /**
     * Runs when the session is created. It reports a version change through ProfileLog when
     * isNewVersion says so, then builds the ProfileDataHelper. Until this runs, the save methods
     * only log a warning, and the cache reads for actions 5 to 8 deliver an empty map. A
     * cache=true request made before session creation therefore gets no data.
     */
    @Override
    public void onCreatedSession() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            ProfileLog.sendNewVersion("Profile", "2.0.0.4200.27", ConfigurationImpl.getInstance().getGameCode());
        }

        profileDataHelper = new ProfileDataHelper(context);
    }

    @Override
    public void onSignedSession() {}

    /**
     * Clears the character ID, locally and in both extension caches, whenever one is set. A
     * character from before session initialization therefore does not carry over. The empty check
     * skips the cache removal when nothing is stored.
     */
    @Override
    public void onInitializedSession() {
        if (!TextUtils.isEmpty(characterID)) {
            characterID = null;
            removeCharacterID();
        }
    }

    /**
     * This and the remaining activity and lifecycle callbacks are declared by IRequest and do
     * nothing in this plug-in.
     */
    @Override
    public void onUpdatedSession(int zalvovanSessionState) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onDestroy() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {}

    /**
     * Sets the field first, even to null or empty, and then mirrors the value into the network and
     * log extension caches. A null or empty ID removes both cache entries instead, which is how
     * execute action 2 logs out a character. This method does not check the ID against
     * CHARACTER_ID_PATTERN; execute action 1 does that before calling it.
     */
    public void setCharacterID(String characterID)
    {
        Log.v(TAG, "(before) CharacterID : " + this.characterID);
        this.characterID = characterID;
        Log.v(TAG, "(after) CharacterID : " + this.characterID);

        if (TextUtils.isEmpty(characterID)) {
            removeCharacterID();
        } else {
            NetworkExtensionCache.getInstance().put(NETWORK_CHARACTER_ID_KEY, characterID);
            LogExtensionCache.getInstance().put(LOG_CHARACTER_ID_KEY, characterID);
        }
    }

    /**
     * Shared by both setTag overloads and by execute action 3, each of which checks its own
     * arguments first. It reads the tag URL from the session and fills TagDetails with the app
     * code, game token, joined country code and player ID from the session, plus the given tag and
     * the optional character ID. It reports a Result to listener, either at once when the URL is
     * missing or later from the HTTP callback.
     */
    private void requestSetTag(String tag, String characterID, final Profile.SetTagListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        String profileUrl = session.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(profileUrl)) {
            String errorMessage = PROFILE_URL_KEY + " is null or empty. please contact Brightwave team";
            Log.e(TAG, errorMessage);
            // The missing-URL case is reported through the listener rather than a return value. No
            // request is sent.
            Result result = new Result(65538, errorMessage);
            listener.onReceived(result);
            return;
        }

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.gameToken = session.getGameToken();
        tagDetails.joinedCountryCode = session.getJoinedCountryCode();
        tagDetails.playerId = session.getPlayerID();
        tagDetails.tagCode = tag;
        tagDetails.characterId = characterID;

        ProfileNetwork.setTag(profileUrl, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.v(TAG, "setTag response : " + response);

                // Only a transport-level success is inspected further; a failed result reaches the
                // listener unchanged. A body of {"errorCode":0} keeps the original result. A body
                // of {"errorCode":3,"errorMessage":"x"}, or one with no errorCode (read as -1),
                // becomes a SERVER_ERROR result. A body that is not valid JSON becomes a 196613
                // result carrying the exception message.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String errorMessage = "Brightwave.Tag Server error(" + errorCode + ") " + ": " + jsonObj.optString("errorMessage");
                            Log.w(TAG, errorMessage);
                            result = new Result(HttpAsyncTask.SERVER_ERROR, errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result);
            }
        });
    }

    /**
     * Public setter for a tag with no character. It rejects an empty tag with 196610 before it
     * checks for an empty game token with 196609. Both errors go to the listener, not to a return
     * value. It passes a null character ID, so none is sent. Unlike execute action 3, it does not
     * apply the 60-character limit.
     */
    public void setTag(String tag, final Profile.SetTagListener listener)
    {
        if (TextUtils.isEmpty(tag)) {
            String errorMessage = "'tag' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196610, errorMessage);
            listener.onReceived(result);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMessage = "'gameToken' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196609, errorMessage);
            listener.onReceived(result);
            return;
        }

        requestSetTag(tag, null, listener);
    }

    /**
     * Same as the two-argument form, but it also requires a non-empty character ID. An empty ID is
     * reported with 196610, the same code as an empty tag, so only the message tells the two
     * apart. The ID is not checked against CHARACTER_ID_PATTERN here.
     */
    public void setTag(String tag, String characterID, final Profile.SetTagListener listener)
    {
        if (TextUtils.isEmpty(tag)) {
            String errorMessage = "'tag' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196610, errorMessage);
            listener.onReceived(result);
            return;
        }

        if (TextUtils.isEmpty(characterID)) {
            String errorMessage = "'characterID' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196610, errorMessage);
            listener.onReceived(result);
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMessage = "'gameToken' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196609, errorMessage);
            listener.onReceived(result);
            return;
        }

        requestSetTag(tag, characterID, listener);
    }

    /**
     * Fetches the tags of the session player, optionally limited to one character, and always
     * gives the listener a non-null list. Only the app code, player ID and character ID are sent;
     * unlike the set request, this TagDetails carries no game token.
     */
    private void requestGetTag(String characterID, final Profile.RequestMyTagListener listener) {
        SessionImpl session = SessionImpl.getInstance();
        String profileUrl = session.getUrl(PROFILE_URL_KEY);

        if (TextUtils.isEmpty(profileUrl)) {
            String errorMessage = PROFILE_URL_KEY + " is null or empty. please contact Brightwave team";
            Log.e(TAG, errorMessage);
            Result result = new Result(65538, errorMessage);
            listener.onReceived(result, new ArrayList<String>());
            return;
        }

        ProfileNetwork.TagDetails tagDetails = new ProfileNetwork.TagDetails();
        tagDetails.appCode = Configuration.getGameCode();
        tagDetails.playerId = session.getPlayerID();
        tagDetails.characterId = characterID;

        ProfileNetwork.getTag(profileUrl, tagDetails, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // The list is created before parsing, so every outcome, errors included, delivers
                // a list. If parsing fails partway through resultData, the tags read before the
                // failure stay in the list alongside the 196613 result.
                List<String> tagList = new ArrayList<>();

                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            String errorMessage = "Brightwave.Tag Server error(" + errorCode + ") " + ": " + jsonObj.optString("errorMessage");
                            Log.w(TAG, errorMessage);
                            result = new Result(HttpAsyncTask.SERVER_ERROR, errorMessage);
                        } else {
                            // getJSONArray throws when resultData is missing or is not an array,
                            // and that lands in the catch below. optString returns an empty string
                            // for a missing tagCode, so such entries are skipped. For example,
                            // [{"tagCode":"a"},{}] yields [a].
                            JSONArray jsonArray = jsonObj.getJSONArray("resultData");

                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject tagCodeObject = jsonArray.getJSONObject(i);
                                String tag = tagCodeObject.optString("tagCode");

                                if (!TextUtils.isEmpty(tag)) {
                                    tagList.add(tag);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = new Result(196613, e.getMessage());
                    }
                }

                listener.onReceived(result, tagList);
            }
        });
    }

    /**
     * Requests the tags of the player without a character. Only the game token is checked; when it
     * is empty, the listener receives 196609 and an empty list.
     */
    public void requestMyTag(final Profile.RequestMyTagListener listener)
    {
        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMessage = "'gameToken' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196609, errorMessage);
            listener.onReceived(result, new ArrayList<String>());
            return;
        }

        requestGetTag(null, listener);
    }

    /**
     * Character-scoped tag request. An empty ID fails with 196610 before the token check, which
     * fails with 196609. Both failures deliver an empty list.
     */
    public void requestMyTag(String characterID, final Profile.RequestMyTagListener listener)
    {
        if (TextUtils.isEmpty(characterID)) {
            String errorMessage = "'characterID' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196610, errorMessage);
            listener.onReceived(result, new ArrayList<String>());
            return;
        }

        if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            String errorMessage = "'gameToken' is null or empty";
            Log.e(TAG, errorMessage);
            Result result = new Result(196609, errorMessage);
            listener.onReceived(result, new ArrayList<String>());
            return;
        }

        requestGetTag(characterID, listener);
    }

    /**
     * Replaces any listener already set. A null argument returns false and leaves the current
     * listener in place, so removeProfileListener is the only way to clear it.
     */
    public boolean setProfileListener(Profile.ProfileListener listener)
    {
        if (listener == null) {
            return false;
        }

        this.profileListener = listener;

        Log.v(TAG, "ProfileListener was set : " + this.profileListener);

        return true;
    }

    /**
     * Returns false when no listener was set. Callbacks already posted by responseExecute read the
     * field again when they run, so they are dropped after a removal.
     */
    public boolean removeProfileListener()
    {
        if (this.profileListener == null) {
            return false;
        }

        this.profileListener = null;

        Log.v(TAG, "ProfileListener removed");

        return true;
    }

    /**
     * Null until onCreatedSession. Every save method and every cache read checks it before use.
     */
    private ProfileDataHelper profileDataHelper;

    /**
     * Returns the value as a String. It returns an empty string when the key is absent, maps to
     * null, or holds another type; for example, an Integer under worldId yields an empty string.
     * As a result, the save methods pass empty strings, never null, to profileDataHelper lookups.
     */
    private String getStringFromMap(@NonNull Map<String, Object> map, @NonNull String key)
    {
        Object obj = map.get(key);

        if (obj == null) {
            return "";
        }

        try {
            return (String)obj;
        } catch (ClassCastException e) {
            return "";
        }
    }

    /**
     * Upserts one extra key/value entry. It looks the entry up by extraKey and worldId, then
     * updates when the lookup map contains a resultData key and inserts otherwise. The write
     * callbacks only log, so a failed save is never reported to a listener.
     */
    private void saveExtraKV(@NonNull final Map<String, Object> map)
    {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String extraKey = getStringFromMap(map, "extraKey");
        final String worldId = getStringFromMap(map, "worldId");

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> lookup) {
                Log.v(TAG, "getExtraKV : " + lookup);

                if (lookup.containsKey("resultData")) {
                    profileDataHelper.updateExtraKV(map, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "updateExtraKV : " + map);
                        }
                    });
                } else {
                    profileDataHelper.insertExtraKV(map, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertExtraKV : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the guild row first. Then, when a members list is present, it replaces the stored
     * members of that guild and world. The members value is cast unchecked to a list of maps,
     * which is the shape parseGuildMembers produces.
     */
    private void saveGuildMembers(@NonNull Map<String, Object> detailsMap)
    {
        saveGuildDetails(detailsMap);

        if (detailsMap.containsKey("members")) {
            String guildId = getStringFromMap(detailsMap, "guildId");
            String worldId = getStringFromMap(detailsMap, "worldId");
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> members = (List<Map<String, Object>>)detailsMap.get("members");
            saveGuildMembersInternal(guildId, worldId, members);
        }
    }

    /**
     * Replaces the stored members rather than merging them. The inserts start inside the delete
     * callback, so they are issued only after the delete reports back, and a member who has left
     * the guild is not kept. Each member gets its own insert with a callback that only logs.
     */
    private void saveGuildMembersInternal(@NonNull final String guildId, @Nullable final String worldId, final List<Map<String, Object>> members)
    {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        profileDataHelper.deleteGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "deleteGuildMembers : " + map);

                // An empty members list leaves the guild with no stored members once the delete
                // completes.
                for (Map<String, Object> member : members) {
                    profileDataHelper.insertGuildMembers(guildId, worldId, member, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertGuildMembers : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upserts one guild row keyed by guildId and worldId. As in saveExtraKV, a lookup map
     * containing resultData means update, and anything else means insert. When the response had no
     * worldId, an empty string is passed for it.
     */
    private void saveGuildDetails(@NonNull final Map<String, Object> map)
    {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        String guildId = getStringFromMap(map, "guildId");
        final String worldId = getStringFromMap(map, "worldId");

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> lookup) {
                Log.v(TAG, "getGuild : " + lookup);

                if (lookup.containsKey("resultData")) {
                    profileDataHelper.updateGuild(map, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "updateGuild : " + map);
                        }
                    });
                } else {
                    profileDataHelper.insertGuild(map, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> map) {
                            Log.v(TAG, "insertGuild : " + map);
                        }
                    });
                }
            }
        });
    }

    /**
     * Upserts each character from a profile response. It modifies the maps it is given, which is
     * why requestProfileDetails passes shallow copies: the copy's guildSummary becomes a JSON
     * string here, while the map delivered to the listener keeps the nested map. An empty list
     * returns before any lookup.
     */
    private void saveCharacterDetails(@NonNull List<Map<String, Object>> list)
    {
        if (profileDataHelper == null) {
            Log.w(TAG, "profileDataHelper is null");
            return;
        }

        if (list.size() == 0) {
            return;
        }

        for (final Map<String, Object> map : list) {

            // The nested guildSummary map is rewritten as the string of a JSON object, so that
            // {guildId=g1} becomes {"guildId":"g1"} in the stored row. If building the JSON fails,
            // the key is dropped and the rest of the character is still saved.
            if (map.containsKey("guildSummary")) {
                Map<String, Object> guild = (Map<String, Object>)map.get("guildSummary");

                JSONObject guildJSONObject = new JSONObject();
                try {
                    for (Map.Entry<String, Object> entry : guild.entrySet()) {
                        guildJSONObject.put(entry.getKey(), entry.getValue());
                    }

                    map.put("guildSummary", guildJSONObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    map.remove("guildSummary");
                }
            }

            String playerId = getStringFromMap(map, "playerId");
            final String characterId = getStringFromMap(map, "characterId");

            // Chooses between insert and update from the lookup. A resultData list with rows means
            // update; an empty list, or no resultData key at all, means insert. A character whose
            // map lacks playerId or characterId is looked up with empty strings.
            profileDataHelper.getCharacter(playerId, characterId, new ProfileDataHelper.ProfileDataHelperListener() {
                @Override
                public void onResult(Map<String, Object> lookup) {
                    Log.v(TAG, "get : " + lookup);

                    if (lookup.containsKey("resultData")) {
                       // Unlike the guild and extra-value paths, the presence of resultData alone
                       // does not count as found here; the row count decides.
                       List rows = (List)lookup.get("resultData");
                       if (rows.size() == 0) {
                           profileDataHelper.insertCharacter(map, new ProfileDataHelper.ProfileDataHelperListener() {
                               @Override
                               public void onResult(Map<String, Object> map) {
                                   Log.v(TAG, "insert : " + map);
                               }
                           });
                       } else {
                           profileDataHelper.updateCharacter(map, new ProfileDataHelper.ProfileDataHelperListener() {
                               @Override
                               public void onResult(Map<String, Object> map) {
                                   Log.v(TAG, "update : " + map);
                               }
                           });
                       }
                    } else {
                        profileDataHelper.insertCharacter(map, new ProfileDataHelper.ProfileDataHelperListener() {
                            @Override
                            public void onResult(Map<String, Object> map1) {
                                Log.v(TAG, "insert : " + map1);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Cache path for action 5. It passes the lookup map from profileDataHelper straight to the
     * listener as event 5. Without a helper, the listener receives an empty map, which has no
     * result entry, unlike every network outcome. characterID is null here when the caller gave
     * none.
     */
    private void getProfileDetailsFromSQLite(String playerID, String characterID) {
        if (profileDataHelper == null) {
            responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getCharacter(playerID, characterID, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);
                responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, map);
            }
        });
    }

    /**
     * Cache path for action 7, made of two lookups. The guild comes first; then its members list
     * is placed into the guild's resultData map under members, which matches the shape
     * parseGuildMembers gives a network response. When the guild lookup has no resultData, the
     * members query is skipped and the guild lookup map is delivered as it is.
     */
    private void getGuildMembersFromSQLite(final String guildId, final String worldId) {
        if (profileDataHelper == null) {
            responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(final Map<String, Object> map) {
                Log.v(TAG, "getGuild : " + map);
                if (map.containsKey("resultData")) {
                    profileDataHelper.getGuildMembers(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
                        @Override
                        public void onResult(Map<String, Object> membersResult) {
                            Log.v(TAG, "getGuildMembers : " + membersResult);

                            // This relies on resultData from getGuild being a mutable Map, because
                            // members is added to it in place.
                            Map<String, Object> guildMap = (Map<String, Object>)map.get("resultData");
                            guildMap.put("members", membersResult.get("members"));
                            responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                        }
                    });
                } else {
                    responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                }
            }
        });
    }

    /**
     * Cache path for action 6. It delivers the guild lookup map unchanged as event 6, or an empty
     * map when there is no helper.
     */
    private void getGuildDetailsFromSQLite(String guildId, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getGuild(guildId, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);
                responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, map);
            }
        });
    }

    /**
     * Cache path for action 8. It delivers the extra-value lookup map unchanged as event 8, or an
     * empty map when there is no helper.
     */
    private void getExtraKVFromSQLite(String extraKey, String worldId) {
        if (profileDataHelper == null) {
            responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, new HashMap<String, Object>());
            return;
        }

        profileDataHelper.getExtraKV(extraKey, worldId, new ProfileDataHelper.ProfileDataHelperListener() {
            @Override
            public void onResult(Map<String, Object> map) {
                Log.v(TAG, "get : " + map);
                responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, map);
            }
        });
    }

    /**
     * Handles action 5. Parameters are checked in a fixed order: playerId (required), then
     * characterId, cache, gameCode and worldId. The first failure returns its code, and nothing is
     * sent or posted. A missing key and a key mapped to null give different codes: no playerId key
     * returns -3, while playerId mapped to null returns -5. A return of 1 only means the request
     * has started; the outcome arrives later as event 5.
     */
    private int requestProfileDetails(Map<String, Object> params) {
        if (params == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        /**
         * [playerId:필수] 플레이어 아이디, 32 자 길이 패턴(^[0-9A-Z]{32}$)
         */
        String playerId;
        if (params.containsKey("playerId")) {
            Object obj = params.get("playerId");

            if (obj != null) {
                try {
                    playerId = (String)obj;

                    if (!isValid(playerId, PLAYER_ID_PATTERN)) {
                        return ErrorCode.PLAYER_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "playerId is not String");
                    return ErrorCode.PLAYER_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.PLAYER_ID_IS_INVALID;
            }
        } else {
            return ErrorCode.PLAYER_ID_IS_NULL;
        }

        /**
         * [characterId:옵션] 캐릭터 아이디, 50 자 길이 패턴(^[0-9a-z-_]{1,50}$)
         */
        String characterId = null;
        if (params.containsKey("characterId")) {
            Object obj = params.get("characterId");

            if (obj != null) {
                try {
                    characterId = (String) obj;

                    if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "characterId is not String");
                    return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.CHARACTER_ID_IS_INVALID;
            }
        }

        /**
         * [cache:옵션]
         */
        boolean cache = false;
        if (params.containsKey("cache")) {
            Object obj = params.get("cache");

            if (obj != null) {
                try {
                    // Casting an Object to boolean unboxes a Boolean. A String such as "true"
                    // throws ClassCastException and returns -25.
                    cache = (boolean)obj;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            } else {
                return ErrorCode.CACHE_IS_INVALID;
            }
        }

        /**
         * [gameCode:옵션] 게임 코드, 3~20 자 길이 패턴(^[0-9a-zA-Z]{3,20}$)
         */
        String gameCode = null;
        if (params.containsKey("gameCode")) {
            Object obj = params.get("gameCode");

            if (obj != null) {
                try {
                    gameCode = (String) obj;

                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        /**
         * [worldId:옵션] 월드 아이디, 10 자 길이 패턴(^[0-9a-z]{1,10}$)
         */
        String worldId = null;
        if (params.containsKey("worldId")) {
            Object obj = params.get("worldId");

            if (obj != null) {
                try {
                    worldId = (String) obj;

                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        // With cache true, the network is skipped entirely. gameCode and worldId were still
        // checked above, but the local lookup keys only on player and character.
        if (cache) {
            getProfileDetailsFromSQLite(playerId, characterId);
            return 1;
        }

        String profileUrl = getProfileUrl();

        ProfileNetwork.CharacterDetails details = new ProfileNetwork.CharacterDetails();

        // A caller-supplied game code takes precedence; otherwise the configured code is sent.
        // worldId and characterId are set only when given, so absent fields stay at the defaults
        // of the details object.
        if (gameCode != null) {
            details.gameCode = gameCode;
        } else {
            details.gameCode = Configuration.getGameCode();
        }

        details.playerId = playerId;

        if (worldId != null) {
            details.worldId = worldId;
        }

        if (characterId != null) {
            details.characterId = characterId;
        }

        // Each branch posts one event 5. A server error sends a SERVER_ERROR result plus the
        // body's errorCode. A success sends the original result and, when resultData is an array,
        // the parsed characters. A parse failure sends a 196613 result, and a transport failure
        // sends its result unchanged.
        ProfileNetwork.requestCharacterDetails(profileUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        // The server's errorCode is added as an Integer under errorCode, next to
                        // the replacement result. The HTTP-level result itself is discarded here.
                        if (errorCode != ERROR_CODE_SUCCESS) {
                            Result errorResult = new Result(HttpAsyncTask.SERVER_ERROR, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);
                            map.put("errorCode", errorCode);
                            responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, map);
                            return;
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        // optJSONArray returns null when resultData is missing or is not an array.
                        // The event then carries only result, and nothing is saved.
                        JSONArray jsonArray = jsonObj.optJSONArray("resultData");
                        if (jsonArray != null) {

                            List<Map<String, Object>> list = new ArrayList<>();

                            for (int i=0; i<jsonArray.length(); i++) {
                                Map<String, Object> character = new HashMap<>();
                                JSONObject characterJson = jsonArray.getJSONObject(i);
                                parseCharacter(characterJson, character);
                                list.add(character);
                            }

                            map.put("resultData", list);

                            // Each character map is copied before saving, because
                            // saveCharacterDetails rewrites guildSummary into a string. The list
                            // under resultData keeps the nested map. A shallow copy is enough,
                            // since only a top-level key is replaced.
                            List<Map<String, Object>> listToSave = new ArrayList<>();
                            for (Map<String, Object> character: list) {
                                listToSave.add(new HashMap<>(character));
                            }
                            saveCharacterDetails(listToSave);
                        }

                        responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, map);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", errorResult);
                        responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, map);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(EVENT_CODE_REQUEST_PROFILE_DETAILS, map);
                }
            }
        });

        return 1;
    }

    /**
     * Handles action 6 with the same validation scheme, with guildId required and worldId, cache
     * and gameCode optional, checked in that order. For example, {guildId:"Guild"} returns -8
     * because uppercase letters fail GUILD_ID_PATTERN, and {worldId:"w1"} alone returns -6.
     */
    private int requestGuildDetails(Map<String, Object> params) {
        if (params == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        /**
         * [guildId:필수] 길드 아이디, 60 자 길이 패턴(^[0-9a-z-_]{1,60}$)
         */
        String guildId;
        if (params.containsKey("guildId")) {
            Object obj = params.get("guildId");

            if (obj != null) {
                try {
                    guildId = (String)obj;

                    if (!isValid(guildId, GUILD_ID_PATTERN)) {
                        return ErrorCode.GUILD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "guildId is not String");
                    return ErrorCode.GUILD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }
        } else {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        /**
         * [worldId:옵션] 10 자 길이 패턴(^[0-9a-z]{1,10}$)
         */
        String worldId = null;
        if (params.containsKey("worldId")) {
            Object obj = params.get("worldId");

            if (obj != null) {
                try {
                    worldId = (String) obj;

                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        /**
         * [cache:옵션]
         */
        boolean cache = false;
        if (params.containsKey("cache")) {
            Object obj = params.get("cache");

            if (obj != null) {
                try {
                    cache = (boolean)obj;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            } else {
                return ErrorCode.CACHE_IS_INVALID;
            }
        }

        /**
         * [gameCode:옵션] 게임 코드, 3~20 자 길이 패턴(^[0-9a-zA-Z]{3,20}$)
         */
        String gameCode = null;
        if (params.containsKey("gameCode")) {
            Object obj = params.get("gameCode");

            if (obj != null) {
                try {
                    gameCode = (String) obj;

                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        // The cache read keys on guildId and the optional worldId, which is null when absent.
        if (cache) {
            getGuildDetailsFromSQLite(guildId, worldId);
            return 1;
        }

        String profileUrl = getProfileUrl();

        ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

        if (gameCode != null) {
            details.gameCode = gameCode;
        } else {
            details.gameCode = Configuration.getGameCode();
        }

        details.guildId = guildId;

        // worldId has already matched WORLD_ID_PATTERN, which needs at least one character. This
        // emptiness check therefore behaves the same as the null check in requestProfileDetails.
        if (!TextUtils.isEmpty(worldId)) {
            details.worldId = worldId;
        }

        ProfileNetwork.requestGuildDetails(profileUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            Result errorResult = new Result(HttpAsyncTask.SERVER_ERROR, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);
                            map.put("errorCode", errorCode);
                            responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, map);
                            return;
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        // For guilds, resultData is a single object, not an array. When it is
                        // missing or not an object, the event carries only result, and nothing is
                        // saved.
                        JSONObject guildJson = jsonObj.optJSONObject("resultData");

                        if (guildJson != null) {
                            Map<String, Object> details = new HashMap<>();
                            parseGuild(guildJson, details);
                            map.put("resultData", details);

                            // The save gets its own copy, so the map in the event and the map
                            // handed to profileDataHelper are separate objects.
                            saveGuildDetails(new HashMap<>(details));
                        }


                        responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, map);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", errorResult);
                        responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, map);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(EVENT_CODE_REQUEST_GUILD_DETAILS, map);
                }
            }
        });

        return 1;
    }

    /**
     * Handles action 7. It validates exactly like requestGuildDetails but calls the members
     * endpoint. On success it parses the guild fields plus a members list, delivers them as event
     * 7, and then stores them through saveGuildMembers.
     */
    private int requestGuildMembersDetails(Map<String, Object> params) {
        if (params == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        /**
         * [guildId:필수] 길드 아이디, 60 자 길이 패턴(^[0-9a-z-_]{1,60}$)
         */
        String guildId;
        if (params.containsKey("guildId")) {
            Object obj = params.get("guildId");

            if (obj != null) {
                try {
                    guildId = (String)obj;

                    if (!isValid(guildId, GUILD_ID_PATTERN)) {
                        return ErrorCode.GUILD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "guildId is not String");
                    return ErrorCode.GUILD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GUILD_ID_IS_INVALID;
            }
        } else {
            return ErrorCode.GUILD_ID_IS_NULL;
        }

        /**
         * [worldId:옵션] 10 자 길이 패턴(^[0-9a-z]{1,10}$)
         */
        String worldId = null;
        if (params.containsKey("worldId")) {
            Object obj = params.get("worldId");

            if (obj != null) {
                try {
                    worldId = (String) obj;

                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        /**
         * [cache:옵션]
         */
        boolean cache = false;
        if (params.containsKey("cache")) {
            Object obj = params.get("cache");

            if (obj != null) {
                try {
                    cache = (boolean)obj;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            } else {
                return ErrorCode.CACHE_IS_INVALID;
            }
        }

        /**
         * [gameCode:옵션] 게임 코드, 3~20 자 길이 패턴(^[0-9a-zA-Z]{3,20}$)
         */
        String gameCode = null;
        if (params.containsKey("gameCode")) {
            Object obj = params.get("gameCode");

            if (obj != null) {
                try {
                    gameCode = (String) obj;

                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        if (cache) {
            getGuildMembersFromSQLite(guildId, worldId);
            return 1;
        }

        String profileUrl = getProfileUrl();

        ProfileNetwork.GuildDetails details = new ProfileNetwork.GuildDetails();

        if (gameCode != null) {
            details.gameCode = gameCode;
        } else {
            details.gameCode = Configuration.getGameCode();
        }

        details.guildId = guildId;

        if (!TextUtils.isEmpty(worldId)) {
            details.worldId = worldId;
        }

        ProfileNetwork.requestGuildMembersDetails(profileUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            Result errorResult = new Result(HttpAsyncTask.SERVER_ERROR, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);
                            map.put("errorCode", errorCode);
                            responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                            return;
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        JSONObject guildJson = jsonObj.optJSONObject("resultData");

                        if (guildJson != null) {
                            Map<String, Object> details = new HashMap<>();
                            parseGuildMembers(guildJson, details);
                            map.put("resultData", details);

                            // saveGuildMembers writes the guild row and replaces the stored
                            // members. The member maps inside the copy are the same objects as in
                            // the event, and nothing on that path modifies them.
                            saveGuildMembers(new HashMap<>(details));
                        }

                        responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", errorResult);
                        responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS, map);
                }
            }
        });

        return 1;
    }

    /**
     * Handles action 8. extraKey is required and must pass EXTRA_KEY_PATTERN, so it cannot contain
     * an uppercase ASCII letter; worldId, cache and gameCode follow the same optional rules as the
     * other requests. On success, the single resultData object is parsed and upserted locally.
     */
    private int requestExtraValue(Map<String, Object> params) {
        if (params == null) {
            return ErrorCode.MAP_IS_NULL;
        }

        /**
         * [extraKey:필수] 다양한 길이 패턴(^[0-9a-z_\\W]{1,}$)
         */
        String extraKey;
        if (params.containsKey("extraKey")) {
            Object obj = params.get("extraKey");

            if (obj != null) {
                try {
                    extraKey = (String)obj;

                    if (!isValid(extraKey, EXTRA_KEY_PATTERN)) {
                        return ErrorCode.EXTRA_KEY_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "extraKey is not String");
                    return ErrorCode.EXTRA_KEY_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.EXTRA_KEY_IS_INVALID;
            }
        } else {
            return ErrorCode.EXTRA_KEY_IS_NULL;
        }

        /**
         * [worldId:옵션] 10 자 길이 패턴(^[0-9a-z]{1,10}$)
         */
        String worldId = null;
        if (params.containsKey("worldId")) {
            Object obj = params.get("worldId");

            if (obj != null) {
                try {
                    worldId = (String) obj;

                    if (!isValid(worldId, WORLD_ID_PATTERN)) {
                        return ErrorCode.WORLD_ID_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "worldId is not String");
                    return ErrorCode.WORLD_ID_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.WORLD_ID_IS_INVALID;
            }
        }

        /**
         * [cache:옵션]
         */
        boolean cache = false;
        if (params.containsKey("cache")) {
            Object obj = params.get("cache");

            if (obj != null) {
                try {
                    cache = (boolean)obj;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cache is not boolean");
                    return ErrorCode.CACHE_IS_NOT_BOOLEAN;
                }
            } else {
                return ErrorCode.CACHE_IS_INVALID;
            }
        }

        /**
         * [gameCode:옵션] 게임 코드, 3~20 자 길이 패턴(^[0-9a-zA-Z]{3,20}$)
         */
        String gameCode = null;
        if (params.containsKey("gameCode")) {
            Object obj = params.get("gameCode");

            if (obj != null) {
                try {
                    gameCode = (String) obj;

                    if (!isValid(gameCode, GAME_CODE_PATTERN)) {
                        return ErrorCode.GAME_CODE_IS_INVALID;
                    }
                } catch (ClassCastException e) {
                    Log.w(TAG, "gameCode is not String");
                    return ErrorCode.GAME_CODE_IS_NOT_STRING;
                }
            } else {
                return ErrorCode.GAME_CODE_IS_INVALID;
            }
        }

        // The cache read uses extraKey and worldId only; gameCode plays no part in it.
        if (cache) {
            getExtraKVFromSQLite(extraKey, worldId);
            return 1;
        }

        String profileUrl = getProfileUrl();

        ProfileNetwork.ExtraValueDetails details = new ProfileNetwork.ExtraValueDetails();

        if (gameCode != null) {
            details.gameCode = gameCode;
        } else {
            details.gameCode = Configuration.getGameCode();
        }

        details.extraKey = extraKey;

        if (!TextUtils.isEmpty(worldId)) {
            details.worldId = worldId;
        }

        ProfileNetwork.requestExtraValue(profileUrl, details, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        int errorCode = jsonObj.optInt("errorCode", -1);

                        if (errorCode != ERROR_CODE_SUCCESS) {
                            Result errorResult = new Result(HttpAsyncTask.SERVER_ERROR, "profile server error return");
                            Map<String, Object> map = new HashMap<>();
                            map.put("result", errorResult);
                            map.put("errorCode", errorCode);
                            responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, map);
                            return;
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);

                        JSONObject extraJson = jsonObj.optJSONObject("resultData");

                        if (extraJson != null) {
                            Map<String, Object> details = new HashMap<>();
                            parseExtraKV(extraJson, details);
                            map.put("resultData", details);

                            saveExtraKV(new HashMap<>(details));
                        }

                        responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, map);
                    } catch (JSONException e) {
                        e.printStackTrace();

                        Result errorResult = new Result(196613, e.getMessage());
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", errorResult);
                        responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, map);
                    }
                } else {
                    Map<String, Object> map = new HashMap<>();
                    map.put("result", result);
                    responseExecute(EVENT_CODE_REQUEST_EXTRA_VALUE, map);
                }
            }
        });

        return 1;
    }

    private String getProfileUrl() {
        SessionImpl session = SessionImpl.getInstance();
        String profileUrl = session.getUrl("profile_api_url");

        if (!URLUtil.isNetworkUrl(profileUrl)) {
            profileUrl = "https://profile.brightwave.example";
        }

        return profileUrl;
    }

    /**
     * Copies a fixed set of known keys. Unknown keys are ignored, and absent keys are left out of
     * the map rather than set to null. getString, getInt and getLong convert compatible values and
     * throw JSONException otherwise; for example, an lv of "ten" throws, and that exception turns
     * the whole response into a 196613 error.
     */
    private void parseCharacter(@NonNull JSONObject jsonObject, @NonNull Map<String, Object> result) throws JSONException {
        if (jsonObject.has("joinedCountryCode")) {
            result.put("joinedCountryCode", jsonObject.getString("joinedCountryCode"));
        }

        if (jsonObject.has("region")) {
            result.put("region", jsonObject.getString("region"));
        }

        if (jsonObject.has("playerId")) {
            result.put("playerId", jsonObject.getString("playerId"));
        }

        if (jsonObject.has("worldId")) {
            result.put("worldId", jsonObject.getString("worldId"));
        }

        if (jsonObject.has("representative")) {
            result.put("representative", jsonObject.getString("representative"));
        }

        if (jsonObject.has("profileName")) {
            result.put("profileName", jsonObject.getString("profileName"));
        }

        if (jsonObject.has("greeting")) {
            result.put("greeting", jsonObject.getString("greeting"));
        }

        if (jsonObject.has("lv")) {
            result.put("lv", jsonObject.getInt("lv"));
        }

        if (jsonObject.has("characterId")) {
            result.put("characterId", jsonObject.getString("characterId"));
        }

        if (jsonObject.has("profileSeq")) {
            result.put("profileSeq", jsonObject.getString("profileSeq"));
        }

        if (jsonObject.has("profileId")) {
            result.put("profileId", jsonObject.getString("profileId"));
        }

        if (jsonObject.has("extraInfo")) {
            result.put("extraInfo", jsonObject.getString("extraInfo"));
        }

        if (jsonObject.has("profileImgURL")) {
            result.put("profileImgURL", jsonObject.getString("profileImgURL"));
        }

        if (jsonObject.has("accessTime")) {
            result.put("accessTime", jsonObject.getLong("accessTime"));
        }

        if (jsonObject.has("gameAccessUtcTimeStamp")) {
            result.put("gameAccessUtcTimeStamp", jsonObject.getLong("gameAccessUtcTimeStamp"));
        }

        if (jsonObject.has("pCreateUtcTimeStamp")) {
            result.put("pCreateUtcTimeStamp", jsonObject.getLong("pCreateUtcTimeStamp"));
        }

        if (jsonObject.has("pModifyUtcTimeStamp")) {
            result.put("pModifyUtcTimeStamp", jsonObject.getLong("pModifyUtcTimeStamp"));
        }

        if (jsonObject.has("createUtcTimeStamp")) {
            result.put("createUtcTimeStamp", jsonObject.getLong("createUtcTimeStamp"));
        }

        if (jsonObject.has("modifyUtcTimeStamp")) {
            result.put("modifyUtcTimeStamp", jsonObject.getLong("modifyUtcTimeStamp"));
        }

        if (jsonObject.has("syncTime")) {
            result.put("syncTime", jsonObject.getLong("syncTime"));
        }

        // Only guildId, guildName and guildAuth are kept from the nested object. The result is
        // stored as a Map, which saveCharacterDetails later turns into a JSON string for the local
        // copy.
        if (jsonObject.has("guildSummary")) {
            JSONObject jsonObj = jsonObject.getJSONObject("guildSummary");
            Map<String, Object> guildSummary = new HashMap<>();

            if (jsonObj.has("guildId")) {
                guildSummary.put("guildId", jsonObj.getString("guildId"));
            }

            if (jsonObj.has("guildName")) {
                guildSummary.put("guildName", jsonObj.getString("guildName"));
            }

            if (jsonObj.has("guildAuth")) {
                guildSummary.put("guildAuth", jsonObj.getString("guildAuth"));
            }

            result.put("guildSummary", guildSummary);
        }
    }

    /**
     * Copies guild fields for actions 6 and 7. The timestamp keys here end in Timestamp with a
     * lowercase s, while the character fields use TimeStamp. JSON keys are case-sensitive, so each
     * key must match the server field exactly.
     */
    private void parseGuild(@NonNull JSONObject jsonObject, @NonNull Map<String, Object> result) throws JSONException {
        if (jsonObject.has("worldId")) {
            result.put("worldId", jsonObject.getString("worldId"));
        }

        if (jsonObject.has("name")) {
            result.put("name", jsonObject.getString("name"));
        }

        if (jsonObject.has("guildId")) {
            result.put("guildId", jsonObject.getString("guildId"));
        }

        if (jsonObject.has("markUrl")) {
            result.put("markUrl", jsonObject.getString("markUrl"));
        }

        if (jsonObject.has("note")) {
            result.put("note", jsonObject.getString("note"));
        }

        if (jsonObject.has("lv")) {
            result.put("lv", jsonObject.getInt("lv"));
        }

        if (jsonObject.has("limit")) {
            result.put("limit", jsonObject.getInt("limit"));
        }

        if (jsonObject.has("count")) {
            result.put("count", jsonObject.getInt("count"));
        }

        if (jsonObject.has("createUtcTimestamp")) {
            result.put("createUtcTimestamp", jsonObject.getLong("createUtcTimestamp"));
        }

        if (jsonObject.has("modifyUtcTimestamp")) {
            result.put("modifyUtcTimestamp", jsonObject.getLong("modifyUtcTimestamp"));
        }

        if (jsonObject.has("region")) {
            result.put("region", jsonObject.getString("region"));
        }

        if (jsonObject.has("syncTime")) {
            result.put("syncTime", jsonObject.getLong("syncTime"));
        }

        if (jsonObject.has("extraInfo")) {
            result.put("extraInfo", jsonObject.getString("extraInfo"));
        }
    }

    /**
     * Adds a members list of maps to the guild fields. A single member entry that is not an
     * object, or has an unconvertible field, throws and fails the whole response.
     */
    private void parseGuildMembers(@NonNull JSONObject jsonObject, @NonNull Map<String, Object> result) throws JSONException {
        parseGuild(jsonObject, result);

        if (jsonObject.has("members")) {
            JSONArray jsonArray = jsonObject.getJSONArray("members");
            List<Map<String, Object>> members = new ArrayList<>();

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject memberJson = jsonArray.getJSONObject(i);
                Map<String, Object> member = new HashMap<>();
                parseMember(memberJson, member);
                members.add(member);
            }

            result.put("members", members);
        }
    }

    /**
     * Copies the known member fields. status and lv are read as ints and the timestamps as longs;
     * each key is added only when present.
     */
    private void parseMember(@NonNull JSONObject jsonObject, @NonNull Map<String, Object> result) throws JSONException {
        if (jsonObject.has("playerId")) {
            result.put("playerId", jsonObject.getString("playerId"));
        }

        if (jsonObject.has("profileId")) {
            result.put("profileId", jsonObject.getString("profileId"));
        }

        if (jsonObject.has("representative")) {
            result.put("representative", jsonObject.getString("representative"));
        }

        if (jsonObject.has("profileName")) {
            result.put("profileName", jsonObject.getString("profileName"));
        }

        if (jsonObject.has("characterId")) {
            result.put("characterId", jsonObject.getString("characterId"));
        }

        if (jsonObject.has("authority")) {
            result.put("authority", jsonObject.getString("authority"));
        }

        if (jsonObject.has("greeting")) {
            result.put("greeting", jsonObject.getString("greeting"));
        }

        if (jsonObject.has("extraInfo")) {
            result.put("extraInfo", jsonObject.getString("extraInfo"));
        }

        if (jsonObject.has("createUtcTimestamp")) {
            result.put("createUtcTimestamp", jsonObject.getLong("createUtcTimestamp"));
        }

        if (jsonObject.has("modifyUtcTimestamp")) {
            result.put("modifyUtcTimestamp", jsonObject.getLong("modifyUtcTimestamp"));
        }

        if (jsonObject.has("gameAccessUtcTimeStamp")) {
            result.put("gameAccessUtcTimeStamp", jsonObject.getLong("gameAccessUtcTimeStamp"));
        }

        if (jsonObject.has("accessTime")) {
            result.put("accessTime", jsonObject.getLong("accessTime"));
        }

        if (jsonObject.has("syncTime")) {
            result.put("syncTime", jsonObject.getLong("syncTime"));
        }

        if (jsonObject.has("status")) {
            result.put("status", jsonObject.getInt("status"));
        }

        if (jsonObject.has("lv")) {
            result.put("lv", jsonObject.getInt("lv"));
        }
    }

    /**
     * Copies the four known extra-value fields. The map also serves as the record saveExtraKV
     * upserts by extraKey and worldId.
     */
    private void parseExtraKV(@NonNull JSONObject jsonObject, @NonNull Map<String, Object> result) throws JSONException {
        if (jsonObject.has("worldId")) {
            result.put("worldId", jsonObject.getString("worldId"));
        }

        if (jsonObject.has("extraKey")) {
            result.put("extraKey", jsonObject.getString("extraKey"));
        }

        if (jsonObject.has("extraInfo")) {
            result.put("extraInfo", jsonObject.getString("extraInfo"));
        }

        if (jsonObject.has("syncTime")) {
            result.put("syncTime", jsonObject.getLong("syncTime"));
        }
    }

    /**
     * Action numbers for execute that are also the what value passed to ProfileListener.onReceived
     * for the matching results. Actions 3 and 4 use the literals 3 and 4 for both.
     */
    private static final int EVENT_CODE_REQUEST_PROFILE_DETAILS = 5;
    private static final int EVENT_CODE_REQUEST_GUILD_DETAILS = 6;
    private static final int EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS = 7;
    private static final int EVENT_CODE_REQUEST_EXTRA_VALUE = 8;

    /**
     * Delivers a result map to the ProfileListener on the main thread. When no listener is set at
     * call time, the result is dropped, not queued. The second check inside run covers a listener
     * removed between posting and running. The map is passed on as it is, so the listener receives
     * the same object.
     */
    private void responseExecute(final int what, final Map<String, Object> map) {

        if (profileListener == null) {
            Log.v(TAG, "'profileListener' is null");
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {

                String msg = "action : " + what + ", " + "map " + String.valueOf(map);
                Log.d(TAG, "onReceived_callback " + msg);

                Log.APICallback("void Profile.ProfileListener.onReceived()", msg);
                if (profileListener != null) {
                    profileListener.onReceived(what, map);
                }
            }
        });

    }

    /**
     * Dispatches by action number. Actions 1 and 2 set or clear the character ID at once; actions
     * 3 and 4 start tag requests whose results come back as events 3 and 4; actions 5 to 8
     * delegate to the request methods. Any other number returns -999. A negative return is an
     * ErrorCode, and no callback follows it.
     */
    public int execute(int action, Map<String, Object> params) {
        switch (action) {
            case 1: { // log in character
                /**
                 * [필수] 인게임 캐릭터 아이디, 50 자 길이 패턴(^[0-9a-z-_]{1,50}$)
                 */
                String characterId;
                if (params == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                // For action 1, a missing characterId key gives -15, while a null or
                // pattern-failing value gives -17.
                if (params.containsKey("characterId")) {
                    Object obj = params.get("characterId");

                    if (obj != null) {
                        try {
                            characterId = (String)obj;
                            if (!isValid(characterId, CHARACTER_ID_PATTERN)) {
                                return ErrorCode.CHARACTER_ID_IS_INVALID;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "characterId is not String");
                            return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                        }
                    } else {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                } else {
                    return ErrorCode.CHARACTER_ID_IS_NULL;
                }

                // Only an ID that matches CHARACTER_ID_PATTERN reaches setCharacterID here; the
                // public setCharacterID accepts any string.
                setCharacterID(characterId);
                break;
            }
            case 2: { // log out character
                // Clears the field and both cache entries. params is not read and may be null.
                setCharacterID(null);
                break;
            }
            case 3: { // set tag
                // The token is checked before params, so with no token even a null map returns -1
                // rather than -2.
                if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
                    Log.e(TAG, "'gameToken' is null or empty");
                    return ErrorCode.GAME_TOKEN_IS_NULL_OR_EMPTY;
                }

                if (params == null) {
                    return ErrorCode.MAP_IS_NULL;
                }

                String tag;
                if (params.containsKey("tag")) {
                    Object obj = params.get("tag");
                    if (obj != null) {
                        try {
                            tag = (String) obj;
                            // Tags are checked only for length, 1 to 60 characters of any content.
                            // For example, a 61-character tag or an empty one returns -29.
                            if (!isValid(tag, TAG_MAX_LENGTH)) {
                                return ErrorCode.TAG_IS_INVALID;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "tag is not String");
                            return ErrorCode.TAG_IS_NOT_STRING;
                        }
                    } else {
                        return ErrorCode.TAG_IS_INVALID;
                    }
                } else {
                    return ErrorCode.TAG_IS_NULL;
                }

                // characterId is optional. When it is absent, null is passed and the tag is set
                // without a character.
                String characterID = null;
                if (params.containsKey("characterId")) {
                    Object obj = params.get("characterId");
                    if (obj != null) {
                        try {
                            characterID = (String) obj;
                            if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                                return ErrorCode.CHARACTER_ID_IS_INVALID;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "characterId is not String");
                            return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                        }
                    } else {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                }

                // The tag result is wrapped in a map under result and delivered as event 3. The
                // HTTP outcome never changes the 1 that execute returns.
                requestSetTag(tag, characterID, new Profile.SetTagListener() {
                    @Override
                    public void onReceived(Result result) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        responseExecute(3, map);
                    }
                });

                break;
            }
            case 4: { // request my tag
                String characterID = null;
                // Action 4 accepts a null params map, which means no character. characterId is
                // checked only when its key is present.
                if (params != null && params.containsKey("characterId")) {
                    Object o = params.get("characterId");
                    if (o != null) {
                        try {
                            characterID = (String)o;
                            if (!isValid(characterID, CHARACTER_ID_PATTERN)) {
                                return ErrorCode.CHARACTER_ID_IS_INVALID;
                            }
                        } catch (ClassCastException e) {
                            Log.w(TAG, "characterId is not String");
                            return ErrorCode.CHARACTER_ID_IS_NOT_STRING;
                        }
                    } else {
                        return ErrorCode.CHARACTER_ID_IS_INVALID;
                    }
                }

                // Delivered as event 4 with result and tagList. tagList is never null, because
                // requestGetTag supplies a list on every path.
                requestGetTag(characterID, new Profile.RequestMyTagListener() {
                    @Override
                    public void onReceived(Result result, List<String> list) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("result", result);
                        map.put("tagList", list);
                        responseExecute(4, map);
                    }
                });
                break;
            }
            // Actions 5 to 8 return their method's value directly: an error code, or 1 once the
            // cache or network path has started.
            case EVENT_CODE_REQUEST_PROFILE_DETAILS: {
                return requestProfileDetails(params);
            }
            case EVENT_CODE_REQUEST_GUILD_DETAILS: {
                return requestGuildDetails(params);
            }
            case EVENT_CODE_REQUEST_GUILD_MEMBERS_DETAILS: {
                return requestGuildMembersDetails(params);
            }
            case EVENT_CODE_REQUEST_EXTRA_VALUE: {
                return requestExtraValue(params);
            }
            default:
                return -999;
        }

        // Reached only by actions 1 to 4, after their work has been done or started.
        return 1;
    }
}
