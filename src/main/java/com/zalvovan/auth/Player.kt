package com.zalvovan.auth

import org.json.JSONObject

/**
 * A player of the game as the auth server knows it.
 */
class Player(val playerID: String?, val region: String?, val joinedCountryCode: String?) {
    fun toJSONObject(): JSONObject {
        return JSONObject()
            .put("playerID", playerID)
            .put("region", region)
            .put("joinedCountryCode", joinedCountryCode)
    }

    companion object {
        /** The player of an auth server answer: {playerId, gameRegion, joinedCountryCode}. */
        fun fromServer(player: JSONObject): Player {
            return Player(player.optString("playerId"), player.optString("gameRegion"), player.optString("joinedCountryCode"))
        }
    }
}
