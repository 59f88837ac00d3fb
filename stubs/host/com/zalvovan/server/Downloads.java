// Stand-in for the file servers the game's background downloads (com.evnedex.backgrounddownload)
// fetch from. GET /downloads/<name> serves the file put in `files` under that path, else, when the
// query has size=<n>, n bytes generated from the path; any other path answers 404. The whole file
// goes out as 200; "Range: bytes=<from>-" gets 206 with the bytes from that offset (416 past the
// end). cut=<n> in the query cuts off a download that starts before byte n: the connection ends
// once byte n is sent, so a resume from n goes through. norange in the query stands for a server
// without ranges: a Range is ignored and the whole file goes out as 200; chunked sends the body
// with no Content-Length (chunked transfer encoding).
package com.zalvovan.server;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Downloads {
    /** Files to serve by path ("/downloads/a.bin"); a test or the start puts them here. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every download asked for, as "path Range" ("null" without a Range header). */
    public static final List<String> served = Collections.synchronizedList(new ArrayList<>());

    public static void register(GameServer server) {
        server.route("GET", "/downloads/", Downloads::serve);
    }

    /** The file generated for a path: n bytes that differ from path to path. */
    public static byte[] generate(String path, int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7 + path.hashCode());
        }
        return bytes;
    }

    private static void serve(GameServer.Exchange exchange) throws IOException {
        byte[] file = files.get(exchange.path);
        if (file == null && exchange.query.containsKey("size")) {
            file = generate(exchange.path, Integer.parseInt(exchange.query.get("size")));
        }
        String range = exchange.header("Range");
        served.add(exchange.path + " " + range);
        if (range != null) {
            System.out.println("[Server] " + exchange.path + " asked with Range " + range);
        }
        if (file == null) {
            exchange.text(404, "no file at " + exchange.path);
            return;
        }
        if (exchange.query.containsKey("norange")) {
            range = null;
        }
        int from = range == null ? 0 : Integer.parseInt(range.replaceFirst("bytes=(\\d+)-.*", "$1"));
        if (range != null && from >= file.length) {
            exchange.http.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            exchange.text(416, "range past the end");
            return;
        }
        int end = file.length;
        if (exchange.query.containsKey("cut") && from < Integer.parseInt(exchange.query.get("cut"))) {
            end = Integer.parseInt(exchange.query.get("cut"));
        }
        exchange.status = range == null ? 200 : 206;
        if (range != null) {
            exchange.http.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        }
        exchange.http.sendResponseHeaders(exchange.status, exchange.query.containsKey("chunked") ? 0 : file.length - from);
        OutputStream out = exchange.http.getResponseBody();
        out.write(file, from, end - from);
        out.flush();
        if (end < file.length) {
            System.out.println("[Server] " + exchange.path + " cut off at byte " + end + " of " + file.length);
            throw new IOException("cut off"); // the server drops the connection part way
        }
        out.close();
    }
}
