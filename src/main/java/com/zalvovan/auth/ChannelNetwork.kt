package com.zalvovan.auth

import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

/**
 * The channel links at the auth gateway; the game token goes in the GameToken header.
 *   GET  {gateway}/channels?gameCode=&playerId=&channelCode=&channelId=
 *        -> {errorCode 0, resultData{playerId, gameRegion, joinedCountryCode}} for the owner,
 *           HTTP 404 {errorCode 404} when no player links the ID
 *   POST {gateway}/channels/link {gameCode, playerId, toPlayerId, channelCode, channelId}
 *        -> {errorCode 0}; other error codes with errorMessage
 * Answers reach the callers on a background thread.
 */
object ChannelNetwork {
    /** Who owns a channel ID; the body is handed on for HTTP 404 too (an empty object when it is not JSON). */
    fun getChannel(gatewayUrl: String, gameCode: String?, playerId: String?, gameToken: String?, channelCode: Int,
                   channelID: String, callback: (Result, JSONObject) -> Unit) {
        val task = HttpAsyncTask("$gatewayUrl/channels", "GET")
        task.addHeader("GameToken", gameToken ?: "")
        val params = hashMapOf("gameCode" to gameCode, "playerId" to playerId,
            "channelCode" to channelCode.toString(), "channelId" to channelID)
        task.execute(params) { result, response -> callback(result, parse(response)) }
    }

    /** Links the channel ID to toPlayerId, asked by playerId with its game token. */
    fun setChannel(gatewayUrl: String, gameCode: String?, playerId: String?, toPlayerId: String?, gameToken: String?,
                   channelCode: Int, channelID: String?, callback: (Result) -> Unit) {
        val task = HttpAsyncTask("$gatewayUrl/channels/link", "POST")
        task.addHeader("GameToken", gameToken ?: "")
        val body = JSONObject().put("gameCode", gameCode).put("playerId", playerId).put("toPlayerId", toPlayerId)
            .put("channelCode", channelCode).put("channelId", channelID)
        task.execute(body) { result, response ->
            if (!result.isSuccess) {
                callback(result)
                return@execute
            }
            val answer = parse(response)
            val errorCode = answer.optInt("errorCode", -1)
            callback(if (errorCode == 0) Result(Result.SUCCESS, "Success")
                     else Result(HttpAsyncTask.SERVER_ERROR, errorCode, "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + answer.optString("errorMessage")))
        }
    }

    private fun parse(response: String?): JSONObject {
        return try {
            JSONObject(response ?: "")
        } catch (e: JSONException) {
            JSONObject()
        }
    }
}
