// Stand-in for every server the game talks to (the game's servers are not rebuilt): one small
// HTTP server on a loopback port, keeping in memory what clients send and answering from it.
// Each area of the app adds its endpoints in a class of this package that registers them here;
// the paths and fields each area chose are listed at the top of that class.
package com.zalvovan.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class GameServer {
    public interface Handler {
        void handle(Exchange exchange) throws IOException, JSONException;
    }

    private static final class Route {
        final String method;
        final String prefix;
        final Handler handler;

        Route(String method, String prefix, Handler handler) {
            this.method = method;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    /** The platform constants the gateway serves; each area adds the URLs and settings it reads. */
    public final JSONObject constants = new JSONObject();
    public PlatformApi platform;
    public AuthApi auth;
    public GameGuideApi gameGuide;
    public ProfileApi profile;
    public PushApi push;
    public ChannelApi channel;
    public ForumApi forum;
    public ChannelRewardApi channelReward;
    /** Every request as "METHOD path?query", in order. */
    public final List<String> requests = new ArrayList<>();

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
    }

    /** Starts the server on a loopback port (0 picks a free one). */
    public static GameServer start(int port) throws IOException, JSONException {
        GameServer gameServer = new GameServer(port);
        // The endpoints of each area.
        gameServer.platform = new PlatformApi(gameServer);
        gameServer.auth = new AuthApi(gameServer);
        Downloads.register(gameServer);
        gameServer.gameGuide = new GameGuideApi(gameServer);
        gameServer.profile = new ProfileApi(gameServer);
        gameServer.push = new PushApi(gameServer);
        gameServer.channel = new ChannelApi(gameServer);
        gameServer.forum = new ForumApi(gameServer);
        gameServer.channelReward = new ChannelRewardApi(gameServer);
        gameServer.server.start();
        System.out.println("[Server] listening at " + gameServer.baseUrl());
        return gameServer;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Routes requests of a method ("*" for any) whose path starts with the prefix; the longest
     * prefix wins, and of equal prefixes the route added last.
     */
    public void route(String method, String prefix, Handler handler) {
        synchronized (routes) {
            routes.add(new Route(method, prefix, handler));
        }
    }

    private void dispatch(HttpExchange http) throws IOException {
        Exchange exchange = new Exchange(http);
        String line = http.getRequestMethod() + " " + http.getRequestURI();
        synchronized (requests) {
            requests.add(line);
        }
        Route match = null;
        synchronized (routes) {
            for (Route route : routes) {
                if ((route.method.equals("*") || route.method.equals(http.getRequestMethod()))
                        && exchange.path.startsWith(route.prefix)
                        && (match == null || route.prefix.length() >= match.prefix.length())) {
                    match = route;
                }
            }
        }
        try {
            if (match == null) {
                exchange.text(404, "not found");
            } else {
                match.handler.handle(exchange);
            }
        } catch (Exception e) {
            exchange.text(500, String.valueOf(e));
        } finally {
            System.out.println("[Server] " + line + " -> " + exchange.status);
            http.close();
        }
    }

    public static final class Exchange {
        public final HttpExchange http;
        public final String method;
        public final String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final byte[] body;
        int status;

        Exchange(HttpExchange http) throws IOException {
            this.http = http;
            method = http.getRequestMethod();
            path = http.getRequestURI().getPath();
            String raw = http.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
                }
            }
            try (InputStream in = http.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                body = out.toByteArray();
            }
        }

        public String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; a form or empty body gives its fields. */
        public JSONObject bodyJson() throws JSONException {
            String text = bodyText().trim();
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
            JSONObject json = new JSONObject();
            if (!text.isEmpty()) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    try {
                        json.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new JSONException(e.toString());
                    }
                }
            }
            return json;
        }

        public void respond(int status, String contentType, byte[] bytes) throws IOException {
            this.status = status;
            if (contentType != null) {
                http.getResponseHeaders().set("Content-Type", contentType);
            }
            http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }

        public void json(int status, JSONObject json) throws IOException {
            respond(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void text(int status, String text) throws IOException {
            respond(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void html(String html) throws IOException {
            respond(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }
}
