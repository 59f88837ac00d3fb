/*
 * Asks the forum server for the game's official forum ID and for whether a guild has a forum. Each
 * public method puts the game code (and the guild ID) into query parameters and passes an adapter
 * to request. request sends the GET, parses a successful body into JSON or replaces the Result
 * with a failure when the body is not JSON, and posts the outcome to the main thread. The adapter
 * then takes its one field out of the JSON for the caller's listener.
 */
package com.zalvovan;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's forums on the forum server (forum ConfigurationImpl.getForumServerURL), asked with
 * the player's game token (headers PlayerId, GameToken); the listeners hear on the main thread.
 * <pre>
 *   GET &lt;forumServerUrl&gt;/official?gameCode=           -> {forumId}
 *   GET &lt;forumServerUrl&gt;/guild?gameCode=&amp;guildId=   -> {exists}
 * </pre>
 */
public class ForumGuild {
    private static final String TAG = "ForumGuild";
    /**
     * Result code used when the exchange succeeded but the body is not valid JSON; the parser's
     * message becomes the Result message.
     */
    private static final int INVALID_ANSWER = 196613;

    public interface OfficialCafeIdListener {
        void onReceived(Result result, String id);
    }

    public interface CheckGuildExistenceListener {
        void onReceived(Result result, boolean isExisted);
    }

    private interface AnswerListener {
        void onAnswer(Result result, JSONObject answer);
    }

    /** The ID of the game's official forum. */
    public static void officialCafeId(final OfficialCafeIdListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        request("/official", params, new AnswerListener() {
            @Override
            public void onAnswer(Result result, JSONObject answer) {
                // On failure the answer is null and the listener gets a null ID; optString gives
                // an empty string when forumId is missing, so a successful Result can carry an
                // empty ID.
                listener.onReceived(result, answer == null ? null : answer.optString("forumId"));
            }
        });
    }

    /** Whether the guild has a forum in the game. */
    public static void checkGuildExistence(String guildId, final CheckGuildExistenceListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", Configuration.getGameCode());
        params.put("guildId", guildId);
        request("/guild", params, new AnswerListener() {
            @Override
            public void onAnswer(Result result, JSONObject answer) {
                // A failed request and a missing exists field both read as false, so callers must
                // check the Result to tell "no forum" from an error.
                listener.onReceived(result, answer != null && answer.optBoolean("exists"));
            }
        });
    }

    private static void request(final String path, Map<String, String> params, final AnswerListener listener) {
        HttpAsyncTask task = new HttpAsyncTask(ConfigurationImpl.getInstance().getForumServerURL() + path, "GET");
        task.addHeader("PlayerId", SessionImpl.getInstance().getPlayerID());
        task.addHeader("GameToken", SessionImpl.getInstance().getGameToken());
        task.execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                JSONObject answer = null;
                // The body is parsed only when the exchange succeeded; otherwise the transport
                // Result passes through unchanged with a null answer.
                if (result.isSuccess()) {
                    try {
                        answer = new JSONObject(response);
                    } catch (JSONException e) {
                        result = new Result(INVALID_ANSWER, e.getMessage());
                    }
                }
                Log.d(TAG, path + " : " + result);
                // result may be reassigned above, so final copies are needed for the anonymous
                // Runnable to capture.
                final Result finalResult = result;
                final JSONObject finalAnswer = answer;
                // Posting to a Handler on the main looper is what runs the listeners on the main
                // thread, whatever thread HttpAsyncTask calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAnswer(finalResult, finalAnswer);
                    }
                });
            }
        });
    }
}
