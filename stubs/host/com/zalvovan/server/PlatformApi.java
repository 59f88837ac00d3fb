// Stand-in for the platform gateway (GMC2 constants) and the platform log server.
//   GET  /gmc2/v4/constants/<service>/versions/<version>?timezone=&checksum=   (header GameCode)
//        -> {errorCode 0, errorMessage, constants{...}, checksum, geolocation, clientIp, geoIp{isoCity}}
//        -> errorCode 10002 and no constants when the checksum asked with is the current one
//   POST /log  {logId, logDetailId, desc{...}, gameCode, sdkVersion, timestamp, <extension fields>}
package com.zalvovan.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlatformApi {
    public static final String SERVICE_CODE = "netmarbles";

    private final GameServer server;
    /** The country and city the gateway finds for a client. */
    public String countryCode = "KR";
    public String city = "Seoul";
    /** The platform log records received, in order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());

    PlatformApi(GameServer server) throws JSONException {
        this.server = server;
        server.constants.put("logUrl", server.baseUrl() + "/log");
        server.route("GET", "/gmc2/v4/constants/", this::constants);
        server.route("POST", "/log", exchange -> {
            logs.add(exchange.bodyJson());
            exchange.json(200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success"));
        });
    }

    private void constants(GameServer.Exchange exchange) throws IOException, JSONException {
        String[] path = exchange.path.split("/");   // "", gmc2, v4, constants, service, versions, version
        if (path.length != 7 || !path[4].equals(SERVICE_CODE) || exchange.header("GameCode") == null) {
            exchange.json(404, new JSONObject().put("errorCode", 404).put("errorMessage", "no such service"));
            return;
        }
        String checksum = checksum();
        JSONObject answer = new JSONObject()
                .put("checksum", checksum)
                .put("geolocation", countryCode)
                .put("clientIp", exchange.http.getRemoteAddress().getAddress().getHostAddress())
                .put("geoIp", new JSONObject().put("isoCity", city));
        if (checksum.equals(exchange.query.get("checksum"))) {
            answer.put("errorCode", 10002).put("errorMessage", "checksum unchanged");
        } else {
            answer.put("errorCode", 0).put("errorMessage", "Success").put("constants", new JSONObject(server.constants.toString()));
        }
        exchange.json(200, answer);
    }

    private String checksum() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(server.constants.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
