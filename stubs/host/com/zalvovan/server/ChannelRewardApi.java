// Stand-in for the channel reward server of the channel-connect popup: the rewards for linking a
// channel, per player, on the channels the player links at the auth stand-in (AuthApi).
//   constants: channel_connect_url = <base>; channelViewConf = {"defaultPopupEnable":true,
//              "guestPopupEnable":true,"maxDefaultPopupCount":3} (JSON text)
//   GET /channelreward/status?gameCode=&playerId=&os=&localeCode=[&characterId=][&channels=]
//        -> {errorCode 0, errorMessage, resultData{channelRewards[{channel, status}]}}: one entry per
//           channel ID key the player links; status "R" once the reward for it was given, else "N"
//        -> {errorCode 404, errorMessage} for a player the auth stand-in does not know
//   GET /channelreward?gameCode=&playerId=&localeCode=&os=[&characterId=][&channels=]
//        -> the popup page (HTML): the player's channels with their rewards, and a link closing the
//           popup through the game's deep link nm<gameCode>://channelconnect/close
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChannelRewardApi {
    /** Player ID to the channel ID keys whose reward the player was given. */
    public final Map<String, Set<String>> rewards = new ConcurrentHashMap<>();
    private final AuthApi auth;

    ChannelRewardApi(GameServer server) throws JSONException {
        auth = server.auth;
        server.constants.put("channel_connect_url", server.baseUrl());
        server.constants.put("channelViewConf", new JSONObject().put("defaultPopupEnable", true)
                .put("guestPopupEnable", true).put("maxDefaultPopupCount", 3).toString());
        server.route("GET", "/channelreward/status", exchange -> {
            JSONArray rewards = channelRewards(exchange.query.get("playerId"));
            exchange.json(200, rewards == null
                    ? new JSONObject().put("errorCode", 404).put("errorMessage", "unknown player")
                    : new JSONObject().put("errorCode", 0).put("errorMessage", "Success")
                            .put("resultData", new JSONObject().put("channelRewards", rewards)));
        });
        server.route("GET", "/channelreward", this::page);
    }

    /** The reward of each channel the player links; null for an unknown player. */
    private JSONArray channelRewards(String playerId) throws JSONException {
        AuthApi.Player player = playerId == null ? null : auth.players.get(playerId);
        if (player == null) {
            return null;
        }
        JSONArray channelRewards = new JSONArray();
        Set<String> given = rewards.getOrDefault(playerId, Set.of());
        for (String channel : player.channels.keySet()) {
            channelRewards.put(new JSONObject().put("channel", channel).put("status", given.contains(channel) ? "R" : "N"));
        }
        return channelRewards;
    }

    private void page(GameServer.Exchange exchange) throws IOException, JSONException {
        if (!exchange.path.equals("/channelreward")) {
            exchange.text(404, "not found");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Channel rewards</title></head><body>")
                .append("<h1>Link a channel, get a reward</h1><ul>");
        JSONArray channelRewards = channelRewards(exchange.query.get("playerId"));
        for (int i = 0; channelRewards != null && i < channelRewards.length(); i++) {
            JSONObject reward = channelRewards.getJSONObject(i);
            html.append("<li>").append(reward.getString("channel")).append(": ")
                    .append(reward.getString("status").equals("R") ? "reward given" : "reward waiting").append("</li>");
        }
        html.append("</ul><a href=\"nm").append(exchange.query.get("gameCode")).append("://channelconnect/close\">Close</a>");
        exchange.html(html.append("</body></html>").toString());
    }
}
