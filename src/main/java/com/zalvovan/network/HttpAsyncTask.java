/*
 * Sends one HTTP request on a shared thread pool and hands the listener a Result with the response
 * text. The map form of execute encodes the parameters into the URL, and the JSON form sends the
 * object as the body. Both lead to run, which opens the connection, applies the time-out and
 * headers, writes any body, then reads the answer. A 2xx status is a success, any other status is
 * SERVER_ERROR, and an I/O failure is NETWORK_ERROR. The listener is called exactly once, on the
 * worker thread.
 */
package com.zalvovan.network;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP request run on a background thread; the listener hears the outcome on that thread.
 * GET sends its parameters as the query, POST sends a JSON body. The headers of
 * {@link NetworkExtensionCache} go with every request; the time-out is the HTTP time-out setting.
 */
public class HttpAsyncTask {
    private static final String TAG = "HttpAsyncTask";

    /** The request did not reach the server or got no answer in time. */
    public static final int NETWORK_ERROR = 65537;
    /** The server answered with an error status. */
    public static final int SERVER_ERROR = 65538;

    /**
     * One cached pool for all tasks: each concurrent request gets a thread, and idle threads are
     * reused.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface HttpAsyncTaskListener {
        void onReceive(Result result, String response);
    }

    private final String url;
    private final String method;
    /**
     * Keeps insertion order, and a second header with the same name replaces the first.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpAsyncTask(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void execute(Map<String, String> params, final HttpAsyncTaskListener listener) {
        // Entries with null values are skipped, and keys and values are form-encoded; for example
        // {a:"x y", b:null, c:"1"} gives "a=x+y&c=1".
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                query.append(query.length() == 0 ? "" : "&")
                        .append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        // With no parameters the URL is used as is; otherwise the query joins with "&" if the URL
        // already has "?", so "…/p?v=2" plus "a=1" gives "…/p?v=2&a=1".
        final String target = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpAsyncTask.this.run(target, null, listener);
            }
        });
    }

    public void execute(final JSONObject body, final HttpAsyncTaskListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The body is turned into text on the worker thread, when the request runs.
                HttpAsyncTask.this.run(url, body.toString(), listener);
            }
        });
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the catch only turns the checked exception into an
            // unchecked one.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void run(String target, String body, HttpAsyncTaskListener listener) {
        Result result;
        String response = null;
        HttpURLConnection connection = null;
        try {
            // The setting is in seconds; the same millisecond value limits both connecting and
            // each read.
            int timeout = Configuration.getHttpTimeOutSec() * 1000;
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Shared headers go first and this task's own headers second, so a task header with
            // the same name overrides the shared one.
            for (Map.Entry<String, String> header : NetworkExtensionCache.getInstance().getAll().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only the JSON form of execute has a body; the query form passes null and sends none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Below 400 the normal stream is read, otherwise the error stream; a missing error
            // stream leaves the response null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response = in == null ? null : read(in);
            // Any status outside 2xx, for example 304 or 500, becomes SERVER_ERROR with the status
            // as its detail code, while the response text is still passed on.
            if (status / 100 == 2) {
                result = new Result(Result.SUCCESS, 0, "Success", true, status);
            } else {
                result = new Result(SERVER_ERROR, status, "HTTP error " + status, false, status);
            }
        } catch (SocketTimeoutException e) {
            result = new Result(NETWORK_ERROR, -2, "Time out: " + e.getMessage(), false, 0);
        } catch (IOException e) {
            result = new Result(NETWORK_ERROR, -1, "Network error: " + e, false, 0);
        } finally {
            if (connection != null) {
                // Released on every path, including failures, before the listener runs.
                connection.disconnect();
            }
        }
        Log.d(TAG, method + " " + target + " : " + result);
        // Called on the pool thread, so a listener that touches UI must switch threads itself.
        listener.onReceive(result, response);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The text is always decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }
}
