// Stand-in for the auth gateway's channel links, on the auth server's players (a channel ID
// belongs to at most one player). The game token goes in the GameToken header.
//   GET  /channels?gameCode=&playerId=&channelCode=&channelId=
//        -> {errorCode 0, errorMessage, resultData{playerId, gameRegion, joinedCountryCode}} for the owner
//        -> HTTP 404 {errorCode 404, errorMessage} when no player links the ID
//   POST /channels/link {gameCode, playerId, toPlayerId, channelCode, channelId}
//        -> {errorCode 0, errorMessage}; 409 when the ID belongs to another player than toPlayerId,
//           404 for an unknown toPlayerId
//   Errors answer HTTP 200 with the code in errorCode: 401 for a game token the server did not
//   issue to playerId, 400 for an unknown channel code.
package com.zalvovan.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ChannelApi {
    /** Channel code to the key of the channel ID in the player data. */
    public final Map<String, String> idKeys = new HashMap<>();
    private final AuthApi auth;

    ChannelApi(GameServer server) {
        auth = server.auth;
        idKeys.put("1", "googleId");
        server.route("GET", "/channels", exchange -> {
            JSONObject request = new JSONObject(exchange.query);
            String idKey = check(exchange, request);
            if (idKey == null) {
                return;
            }
            AuthApi.Player owner = owner(idKey, request.optString("channelId"));
            if (owner == null) {
                exchange.json(404, answer(404, "channel ID not linked"));
                return;
            }
            exchange.json(200, answer(0, "Success").put("resultData", new JSONObject().put("playerId", owner.playerId)
                    .put("gameRegion", owner.region).put("joinedCountryCode", owner.joinedCountryCode)));
        });
        server.route("POST", "/channels/link", exchange -> {
            JSONObject request = exchange.bodyJson();
            String idKey = check(exchange, request);
            if (idKey == null) {
                return;
            }
            String channelId = request.getString("channelId");
            AuthApi.Player to = auth.players.get(request.optString("toPlayerId"));
            AuthApi.Player owner = owner(idKey, channelId);
            if (to == null) {
                exchange.json(200, answer(404, "unknown player"));
            } else if (owner != null && owner != to) {
                exchange.json(200, answer(409, "channel ID linked to another player"));
            } else {
                to.channels.put(idKey, channelId);
                exchange.json(200, answer(0, "Success"));
            }
        });
    }

    /** The channel ID key of a request with a valid game token; null after answering an error. */
    private String check(GameServer.Exchange exchange, JSONObject request) throws IOException, JSONException {
        request.put("gameToken", exchange.header("GameToken"));
        String idKey = idKeys.get(request.optString("channelCode"));
        if (auth.authorized(request) == null) {
            exchange.json(200, answer(401, "invalid game token"));
        } else if (idKey == null) {
            exchange.json(200, answer(400, "unknown channel code"));
        } else {
            return idKey;
        }
        return null;
    }

    private AuthApi.Player owner(String idKey, String channelId) {
        for (AuthApi.Player player : auth.players.values()) {
            if (channelId.equals(player.channels.get(idKey))) {
                return player;
            }
        }
        return null;
    }

    private static JSONObject answer(int errorCode, String errorMessage) throws JSONException {
        return new JSONObject().put("errorCode", errorCode).put("errorMessage", errorMessage);
    }
}
