// Stand-in for the auth server: players, their game tokens and the credentials linked to them.
//   constants: authUrl = <base>/auth; for the e-mail auth context (EmailAuthAPI): emailAuthUrl,
//   emailPrivacyPolicyUrl, emailTOSUrl, emailAuthViewUrl, emailAuthTokenUrl = <base>/emailauth[/...],
//   KEY_1 and IV_1 = an AES key (32 bytes) and IV (16 bytes) made for this server, in Base64
//   POST /auth/signin {gameCode, deviceKey, playerId, nmDeviceKey, countryCode, adId}
//        -> {resultCode 200, resultMessage, resultData{gameToken, cipherKeyList[]}, player}
//        -> {resultCode 401, resultMessage, player{statusCode, sanctionReason}} for a sanctioned player
//   POST /auth/credential/state|link|load {gameCode, playerId, gameToken, channelCode, channelKey, userID, authSettings}
//        state -> {resultCode 200, player?} (the player the credential is linked to)
//        link  -> {resultCode 200} or 409 when it is linked to another player
//        load  -> like signin, for the player the credential is linked to; 404 when it is linked to none
//   Any call with a game token the server did not issue to that player answers resultCode 401.
//   player = {playerId, gameRegion, joinedCountryCode, statusCode[, sanctionReason][, worldID], <channel ID key>: <channel ID>...}
package com.zalvovan.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AuthApi {
    public static final class Player {
        public final String playerId;
        public String region = "KR";
        public String joinedCountryCode;
        public int statusCode;
        public String sanctionReason;
        public String worldID;
        /** Channel ID key to channel ID. */
        public final Map<String, String> channels = new ConcurrentHashMap<>();
        /** Channel code to the user's ID there. */
        public final Map<String, String> credentials = new ConcurrentHashMap<>();

        Player(String playerId) {
            this.playerId = playerId;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject().put("playerId", playerId).put("gameRegion", region)
                    .put("joinedCountryCode", joinedCountryCode).put("statusCode", statusCode)
                    .put("sanctionReason", sanctionReason).put("worldID", worldID);
            for (Map.Entry<String, String> channel : channels.entrySet()) {
                json.put(channel.getKey(), channel.getValue());
            }
            return json;
        }
    }

    public final Map<String, Player> players = new ConcurrentHashMap<>();
    /** Game token to player ID. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    AuthApi(GameServer server) throws JSONException {
        server.constants.put("authUrl", server.baseUrl() + "/auth");
        String emailAuth = server.baseUrl() + "/emailauth";
        server.constants.put("emailAuthUrl", emailAuth).put("emailPrivacyPolicyUrl", emailAuth + "/privacy")
                .put("emailTOSUrl", emailAuth + "/terms").put("emailAuthViewUrl", emailAuth + "/view")
                .put("emailAuthTokenUrl", emailAuth + "/token").put("KEY_1", randomBase64(32)).put("IV_1", randomBase64(16));
        server.route("POST", "/auth/signin", exchange -> {
            JSONObject request = exchange.bodyJson();
            Player player = players.computeIfAbsent(request.getString("playerId"), Player::new);
            if (player.joinedCountryCode == null) {
                player.joinedCountryCode = request.optString("countryCode", "KR");
            }
            exchange.json(200, signIn(player));
        });
        server.route("POST", "/auth/credential/", this::credential);
    }

    private static String randomBase64(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.getEncoder().encodeToString(random);
    }

    /** The answer that signs a player in, with a new game token. */
    public JSONObject signIn(Player player) throws JSONException {
        if (player.statusCode != 0) {
            return new JSONObject().put("resultCode", 401).put("resultMessage", "sanctioned").put("player", player.toJson());
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, player.playerId);
        return new JSONObject().put("resultCode", 200).put("resultMessage", "OK")
                .put("resultData", new JSONObject().put("gameToken", token).put("cipherKeyList", new JSONArray().put(token.substring(0, 8))))
                .put("player", player.toJson());
    }

    /** The player a request's game token was issued to, when it is the player the request names. */
    public Player authorized(JSONObject request) {
        String playerId = tokens.get(request.optString("gameToken"));
        return playerId != null && playerId.equals(request.optString("playerId")) ? players.get(playerId) : null;
    }

    private void credential(GameServer.Exchange exchange) throws IOException, JSONException {
        JSONObject request = exchange.bodyJson();
        Player current = authorized(request);
        if (current == null) {
            exchange.json(200, new JSONObject().put("resultCode", 401).put("resultMessage", "invalid game token"));
            return;
        }
        String code = String.valueOf(request.getInt("channelCode"));
        String userID = request.getString("userID");
        Player owner = null;
        for (Player player : players.values()) {
            if (userID.equals(player.credentials.get(code))) {
                owner = player;
            }
        }
        JSONObject answer = new JSONObject().put("resultCode", 200).put("resultMessage", "OK");
        switch (exchange.path.substring("/auth/credential/".length())) {
            case "state":
                exchange.json(200, owner == null ? answer : answer.put("player", owner.toJson()));
                return;
            case "link":
                if (owner != null && owner != current) {
                    exchange.json(200, answer.put("resultCode", 409).put("resultMessage", "linked to another player"));
                    return;
                }
                current.credentials.put(code, userID);
                exchange.json(200, answer);
                return;
            case "load":
                exchange.json(200, owner == null
                        ? answer.put("resultCode", 404).put("resultMessage", "unknown credential")
                        : signIn(owner));
                return;
            default:
                exchange.text(404, "not found");
        }
    }
}
