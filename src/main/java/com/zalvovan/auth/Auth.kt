/*
 * Checks, links and loads a channel credential against the auth server for the player stored in
 * AuthDataManager. The three public calls share request: it reads the stored game token and player
 * ID, posts them with the credential's fields, and turns the answer into a Result plus the JSON
 * body. Each caller then reads its own part of the body. A load also rewrites the stored auth data
 * and tells SessionImpl that the session changed. getCurrentPlayer reads the same stored data
 * without a request.
 */
package com.zalvovan.auth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.core.ActivityManager
import com.zalvovan.core.SessionImpl
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Links channel credentials to players at the auth server ({authUrl}/credential/state, /link,
 * /load, POST with the credential, the game code, player ID and game token). Answers reach the
 * listeners on the main thread.
 */
class Auth {
    interface FetchLinkedStateListener {
        fun onFetch(result: Result, linkedState: LinkedState, player: Player?)
    }

    interface LinkListener {
        fun onLink(result: Result)
    }

    interface LoadListener {
        fun onLoad(result: Result)
    }

    /**
     * Every answer goes through this Handler, including the early not-authenticated one, so the
     * listeners run on the main thread and never inside the calling method.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Asks whether the credential is linked, and to which player. */
    fun fetchLinkedStateWithCredential(activity: Activity?, credential: Credential, listener: FetchLinkedStateListener) {
        request(activity, "state", credential) { result, answer ->
            val owner = answer?.optJSONObject("player")
            // No player object means not linked; otherwise the owner's playerId is compared with
            // the session's: owner "p1" with session "p1" gives LINKED_TO_CURRENT_PLAYER, "p2"
            // gives LINKED_TO_OTHER_PLAYER. On failure the answer is null, so the state reads
            // NOT_LINKED and the Result must be checked.
            val state = when {
                owner == null -> LinkedState.NOT_LINKED
                owner.optString("playerId") == SessionImpl.getInstance().playerID -> LinkedState.LINKED_TO_CURRENT_PLAYER
                else -> LinkedState.LINKED_TO_OTHER_PLAYER
            }
            listener.onFetch(result, state, owner?.let { Player.fromServer(it) })
        }
    }

    /** Links the credential to the current player. */
    fun linkWithCredential(activity: Activity?, credential: Credential, listener: LinkListener) {
        request(activity, "link", credential) { result, _ -> listener.onLink(result) }
    }

    /** Moves the session to the player the credential is linked to. */
    fun loadWithCredential(activity: Activity?, credential: Credential, listener: LoadListener) {
        request(activity, "load", credential) { result, answer ->
            if (result.isSuccess && answer != null) {
                // The new player's identity and token are stored in one batch; worldID is null,
                // which AuthDataManager.set treats as removing the stored world ID.
                val player = answer.getJSONObject("player")
                val resultData = answer.getJSONObject("resultData")
                AuthDataManager.set(context(activity), hashMapOf<String, Any?>(
                    "playerID" to player.getString("playerId"),
                    "gameToken" to resultData.getString("gameToken"),
                    "cipherKeyList" to resultData.optJSONArray("cipherKeyList"),
                    "region" to player.optString("gameRegion"),
                    "joinedCountryCode" to player.optString("joinedCountryCode"),
                    "worldID" to null))
                // These run only after the new data is committed, so anything they read from
                // AuthDataManager sees the loaded player; the listener hears last.
                SessionImpl.getInstance().onSigned()
                SessionImpl.getInstance().onUpdated(4)
            }
            listener.onLoad(result)
        }
    }

    fun getCurrentPlayer(activity: Activity?): Player {
        val context = context(activity)
        return Player(AuthDataManager.getPlayerID(context), AuthDataManager.getRegion(context), AuthDataManager.getJoinedCountryCode(context))
    }

    private fun context(activity: Activity?): Context {
        // Falls back to the application context that ActivityManager holds, so a null activity is
        // accepted.
        return activity?.applicationContext ?: ActivityManager.getInstance().applicationContext
    }

    private fun request(activity: Activity?, action: String, credential: Credential, answer: (Result, JSONObject?) -> Unit) {
        val context = context(activity)
        val gameToken = AuthDataManager.getGameToken(context)
        // Without a stored game token no request is sent, but the failure is still posted so that
        // the listener hears back in the same way as after a request.
        if (gameToken.isNullOrEmpty()) {
            handler.post { answer(Result(196609, -1, "Not authenticated"), null) }
            return
        }
        // The credential's authSettings map is sent as a nested JSON object next to the identity
        // fields.
        val body = JSONObject()
            .put("gameCode", Configuration.getGameCode())
            .put("playerId", AuthDataManager.getPlayerID(context))
            .put("gameToken", gameToken)
            .put("channelCode", credential.channelCode)
            .put("channelKey", credential.channelKey)
            .put("userID", credential.userID)
            .put("authSettings", JSONObject(credential.authSettings))
        val url = SessionImpl.getInstance().getUrl("authUrl") + "/credential/" + action
        HttpAsyncTask(url, "POST").execute(body) { result, response ->
            handler.post {
                // Transport failures pass through unchanged. After a successful exchange the
                // server's resultCode decides: 200 gives success with the JSON, and any other code
                // (a missing one reads as -1) gives SERVER_ERROR with that code as the detail.
                if (!result.isSuccess) {
                    answer(result, null)
                    return@post
                }
                try {
                    val json = JSONObject(response)
                    val resultCode = json.optInt("resultCode", -1)
                    if (resultCode != 200) {
                        answer(Result(HttpAsyncTask.SERVER_ERROR, resultCode, "Auth server refused: " + json.optString("resultMessage")), null)
                    } else {
                        answer(Result(Result.SUCCESS, "Success"), json)
                    }
                } catch (e: JSONException) {
                    // Result code used for a body that is not valid JSON.
                    answer(Result(196613, e.message), null)
                }
                Log.d("Auth", "$action: $result")
            }
        }
    }
}
