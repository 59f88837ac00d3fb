// Stand-in for the game guide web server: one guide page per game code.
//   constants: gameGuideUrl = <base>/guide
//   GET /guide/<gameCode>  -> the game's guide (HTML): a section per menu, with the id "cont/<menuID>"
//                             that the URL fragment #cont/<menuID> scrolls to, and a link closing the
//                             guide through the game's deep link nm<gameCode>://gameguide/close
//                          -> 404 for a game with no guide
package com.zalvovan.server;

import org.json.JSONException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GameGuideApi {
    /** The guides: game code to its menus (menu ID to text), in order. */
    public final Map<String, Map<String, String>> guides = new ConcurrentHashMap<>();

    GameGuideApi(GameServer server) throws JSONException {
        Map<String, String> survival = new LinkedHashMap<>();
        survival.put("notice", "Server maintenance ends at 06:00.");
        survival.put("event", "Survive seven nights for a reward.");
        guides.put("survival", survival);
        server.constants.put("gameGuideUrl", server.baseUrl() + "/guide");
        server.route("GET", "/guide/", this::guide);
    }

    private void guide(GameServer.Exchange exchange) throws IOException {
        String gameCode = exchange.path.substring("/guide/".length());
        Map<String, String> menus = guides.get(gameCode);
        if (menus == null) {
            exchange.text(404, "no guide for " + gameCode);
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><title>Guide of ")
                .append(gameCode).append("</title></head><body>");
        html.append("<a href=\"nm").append(gameCode).append("://gameguide/close\">Close</a>");
        for (Map.Entry<String, String> menu : menus.entrySet()) {
            html.append("<section id=\"cont/").append(menu.getKey()).append("\"><h2>").append(menu.getKey())
                    .append("</h2><p>").append(menu.getValue()).append("</p></section>");
        }
        exchange.html(html.append("</body></html>").toString());
    }
}
