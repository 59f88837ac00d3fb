// Stand-in for the push server: the devices registered for remote notifications and the allow
// flags of each registration.
//   constants: pushUrl = <base>/push
//   POST /push/v3.1/devices  headers gameToken, gameVersion, NMWorld
//        {pushInformation{serviceCode, channelCode, deviceKey, pushServiceType, pushAllowFlag,
//                         pushRegistrationID, userKey, operateType}}
//        operateType U: stores the registration (with its world and game version; the allow flags
//        are the digits of pushAllowFlag, 1 notice, game, night); D: takes the world off it when
//        it is registered for the world NMWorld names
//        -> {errorCode 0, errorMessage}; errorCode 401 when the game token is not the player's,
//           404 when D finds no such registration, 400 for another operateType
//   POST /push/v1/push/allow  header gameToken
//        {serviceCode, registrationId, userKey[, allowNoticePush][, allowGamePush][, allowNightNoticePush]}
//        -> {success true} (the flags sent are stored) | {success false, errorCode 401, errorMessage}
//   GET  /push/v1/push/allow?serviceCode=&registrationId=&userKey=
//        -> {success true, resultData{allowNoticePush, allowGamePush, allowNightNoticePush}}
//        -> {success false, errorCode 404, errorMessage} when the registration has no flags
package com.zalvovan.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushApi {
    private static final String[] FLAGS = {"allowNoticePush", "allowGamePush", "allowNightNoticePush"};

    private final GameServer server;
    /** Registration ID to the registration: its pushInformation, "world" and "gameVersion". */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Registration ID to its allow flags. */
    public final Map<String, JSONObject> allows = new ConcurrentHashMap<>();

    PushApi(GameServer server) throws JSONException {
        this.server = server;
        server.constants.put("pushUrl", server.baseUrl() + "/push");
        server.route("POST", "/push/v3.1/devices", this::device);
        server.route("POST", "/push/v1/push/allow", this::setAllow);
        server.route("GET", "/push/v1/push/allow", this::getAllow);
    }

    private boolean authorized(GameServer.Exchange exchange, String userKey) {
        String playerId = server.auth.tokens.get(String.valueOf(exchange.header("gameToken")));
        return playerId != null && playerId.equals(userKey);
    }

    private void device(GameServer.Exchange exchange) throws IOException, JSONException {
        JSONObject info = exchange.bodyJson().getJSONObject("pushInformation");
        String id = info.getString("pushRegistrationID");
        String world = exchange.header("NMWorld");
        JSONObject answer = new JSONObject().put("errorCode", 0).put("errorMessage", "Success");
        if (!authorized(exchange, info.getString("userKey"))) {
            answer.put("errorCode", 401).put("errorMessage", "invalid game token");
        } else if (info.getString("operateType").equals("U")) {
            devices.put(id, info.put("world", world).put("gameVersion", exchange.header("gameVersion")));
            String flag = String.valueOf(info.getInt("pushAllowFlag"));
            JSONObject flags = new JSONObject();
            for (int i = 0; i < FLAGS.length; i++) {
                flags.put(FLAGS[i], flag.charAt(flag.length() - 3 + i) == '1');
            }
            allows.put(id, flags);
        } else if (!info.getString("operateType").equals("D")) {
            answer.put("errorCode", 400).put("errorMessage", "unknown operateType");
        } else if (devices.containsKey(id) && String.valueOf(world).equals(devices.get(id).optString("world"))) {
            devices.get(id).put("world", "");
        } else {
            answer.put("errorCode", 404).put("errorMessage", "no registration for world " + world);
        }
        exchange.json(200, answer);
    }

    private void setAllow(GameServer.Exchange exchange) throws IOException, JSONException {
        JSONObject request = exchange.bodyJson();
        if (!authorized(exchange, request.getString("userKey"))) {
            exchange.json(200, new JSONObject().put("success", false).put("errorCode", 401).put("errorMessage", "invalid game token"));
            return;
        }
        JSONObject flags = allows.computeIfAbsent(request.getString("registrationId"), id -> new JSONObject());
        for (String flag : FLAGS) {
            if (request.has(flag)) {
                flags.put(flag, request.getBoolean(flag));
            }
        }
        exchange.json(200, new JSONObject().put("success", true));
    }

    private void getAllow(GameServer.Exchange exchange) throws IOException, JSONException {
        JSONObject flags = allows.get(String.valueOf(exchange.query.get("registrationId")));
        exchange.json(200, flags == null
                ? new JSONObject().put("success", false).put("errorCode", 404).put("errorMessage", "unknown registration")
                : new JSONObject().put("success", true).put("resultData", flags));
    }
}
