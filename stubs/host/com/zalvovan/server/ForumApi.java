// Stand-in for the forum servers (the forum API and the forum pages) and the game info service.
//   constants: forumServerUrl = <base>/forumapi, forumWebViewUrl = <base>/forum, gameInfoUrl = <base>/gameinfo
//   GET /forumapi/official?gameCode=             -> {forumId} of the game's official forum; 404 when it has none
//   GET /forumapi/guild?gameCode=&guildId=       -> {exists}: whether forum <gameCode>_<guildId> exists
//        both with headers PlayerId and GameToken; 401 for a token the auth server did not issue to that player
//   GET /forum/<forumId>                         -> the forum's HTML page (links to the in-page commands); 404 for no such forum
//   GET /gameinfo?gameCode=                      -> {packageName, storeUrl}; 404 for an unknown game
package com.zalvovan.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumApi {
    /** Game code to the ID of its official forum. */
    public final Map<String, String> officialForums = new ConcurrentHashMap<>();
    /** The guild forums, as <gameCode>_<guildId>. */
    public final Set<String> guildForums = ConcurrentHashMap.newKeySet();
    /** Game code to {packageName, storeUrl}. */
    public final Map<String, String[]> games = new ConcurrentHashMap<>();

    ForumApi(GameServer server) throws JSONException {
        server.constants.put("forumServerUrl", server.baseUrl() + "/forumapi");
        server.constants.put("forumWebViewUrl", server.baseUrl() + "/forum");
        server.constants.put("gameInfoUrl", server.baseUrl() + "/gameinfo");
        officialForums.put("survival", "1001");
        games.put("survival", new String[] {"com.zalvovan.survival", "market://details?id=com.zalvovan.survival"});

        server.route("GET", "/forumapi/", exchange -> {
            JSONObject caller = new JSONObject().put("playerId", exchange.header("PlayerId")).put("gameToken", exchange.header("GameToken"));
            if (server.auth.authorized(caller) == null) {
                exchange.json(401, new JSONObject().put("message", "invalid game token"));
                return;
            }
            String gameCode = exchange.query.get("gameCode");
            if (exchange.path.equals("/forumapi/official")) {
                String forumId = gameCode == null ? null : officialForums.get(gameCode);
                exchange.json(forumId == null ? 404 : 200, new JSONObject().put("forumId", forumId));
            } else if (exchange.path.equals("/forumapi/guild")) {
                exchange.json(200, new JSONObject().put("exists", guildForums.contains(gameCode + "_" + exchange.query.get("guildId"))));
            } else {
                exchange.text(404, "not found");
            }
        });
        server.route("GET", "/forum/", this::page);
        server.route("GET", "/gameinfo", exchange -> {
            String[] game = games.get(String.valueOf(exchange.query.get("gameCode")));
            if (game == null) {
                exchange.json(404, new JSONObject().put("message", "unknown game"));
                return;
            }
            exchange.json(200, new JSONObject().put("packageName", game[0]).put("storeUrl", game[1]));
        });
    }

    private void page(GameServer.Exchange exchange) throws IOException {
        String forumId = exchange.path.substring("/forum/".length());
        String gameCode = null;
        for (Map.Entry<String, String> official : officialForums.entrySet()) {
            if (official.getValue().equals(forumId)) {
                gameCode = official.getKey();
            }
        }
        if (gameCode == null && guildForums.contains(forumId)) {
            gameCode = forumId.substring(0, forumId.lastIndexOf('_'));
        }
        if (gameCode == null) {
            exchange.text(404, "no such forum");
            return;
        }
        String command = "nm" + gameCode + "://nmwebview/";
        exchange.html("<html><head><title>Forum " + forumId + "</title></head><body><h1>Forum " + forumId + "</h1>"
                + "<a href=\"" + command + "copy?text=" + forumId + "\">Copy</a> "
                + "<a href=\"" + command + "paste?callback=pasted\">Paste</a> "
                + "<a href=\"" + command + "reward?callback=rewarded\">Reward</a> "
                + "<a href=\"" + command + "run?gamecode=" + gameCode + "\">Play</a> "
                + "<a href=\"" + command + "sendlog?logId=600&amp;logDetailId=1&amp;logDes=%7B%7D\">Log</a> "
                + "<a href=\"#\" onclick=\"window.open('" + command + "copy?text=popup')\">Pop-up</a> "
                + "<button onclick=\"alert('Hello')\">Alert</button> <input type=\"file\">"
                + "<script>function pasted(t){document.title=t}function rewarded(){alert('Rewarded')}</script>"
                + "</body></html>");
    }
}
