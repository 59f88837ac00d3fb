/*
 * Tests HttpAsyncTask against an in-process GameServer. Each request's callback pushes its
 * (Result, response) pair into a one-slot queue, and answer() waits for that pair, so every
 * request is awaited before the next one is sent. The first test checks that a GET query value and
 * the NMCharacterID header from NetworkExtensionCache reach the server, and that a POST body
 * arrives as JSON text. The second test checks the error results for a 404, a timeout and a
 * stopped server.
 */
package com.zalvovan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvovan.Configuration;
import com.zalvovan.Result;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpAsyncTaskTest {
    /**
     * With capacity 1, add throws IllegalStateException if a second answer arrives before the
     * first is taken, so requests must be answered one at a time.
     */
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(1);

    private Object[] answer() throws InterruptedException {
        // poll returns null after 10 s, and the assertion turns that into a "no answer" failure
        // instead of a hang.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    @Test
    public void getAndPostReachTheServerWithHeadersQueryAndBody() throws Exception {
        GameServer server = GameStart.newServer();
        // The "*" method lets one route serve both the GET and the POST below. It echoes query
        // parameter a, the raw body and the header.
        server.route("*", "/echo", exchange -> exchange.json(200, new JSONObject()
                .put("query", exchange.query.get("a")).put("body", exchange.bodyText())
                .put("header", exchange.header("NMCharacterID"))));
        // The id is put in the cache before execute because the test expects the task to copy it
        // into the request header. It is removed after the answer so later requests don't carry
        // it.
        NetworkExtensionCache.getInstance().put("NMCharacterID", "hero-1");
        // The space in "x y" checks the round trip: the server must read back exactly "x y".
        new HttpAsyncTask(server.baseUrl() + "/echo", "GET")
                .execute(Collections.singletonMap("a", "x y"), (result, response) -> answers.add(new Object[]{result, response}));
        Object[] answer = answer();
        NetworkExtensionCache.getInstance().remove("NMCharacterID");
        assertTrue(((Result) answer[0]).isSuccess());
        JSONObject echo = new JSONObject((String) answer[1]);
        assertEquals("x y", echo.getString("query"));
        assertEquals("hero-1", echo.getString("header"));

        new HttpAsyncTask(server.baseUrl() + "/echo", "POST")
                .execute(new JSONObject().put("k", 1), (result, response) -> answers.add(new Object[]{result, response}));
        // The JSONObject parameter is expected to be sent as its string form {"k":1}, which the
        // server returns through bodyText.
        assertEquals("{\"k\":1}", new JSONObject((String) answer()[1]).getString("body"));
    }

    @Test
    public void failuresGiveErrorResults() throws Exception {
        GameServer server = GameStart.newServer();
        server.route("GET", "/missing", exchange -> exchange.text(404, "gone"));
        server.route("GET", "/slow", exchange -> {
            try {
                // The 3 s sleep is longer than the 1 s timeout set below, so the task gives up
                // first.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            exchange.text(200, "late");
        });

        new HttpAsyncTask(server.baseUrl() + "/missing", "GET").execute(Collections.emptyMap(), (result, response) -> answers.add(new Object[]{result, response}));
        Object[] answer = answer();
        Result result = (Result) answer[0];
        assertFalse(result.isSuccess());
        // A 404 is expected as SERVER_ERROR, carrying the HTTP status, with the body "gone" passed
        // as the response.
        assertEquals(HttpAsyncTask.SERVER_ERROR, result.getCode());
        assertEquals(404, result.getHttpStatusCode());
        assertEquals("gone", answer[1]);

        GameStart.launch();
        // The timeout is set after launch. This way the 1 s limit is in force for the slow
        // request.
        Configuration.setHttpTimeOutSec(1);
        new HttpAsyncTask(server.baseUrl() + "/slow", "GET").execute(Collections.emptyMap(), (r, response) -> answers.add(new Object[]{r, response}));
        result = (Result) answer()[0];
        assertEquals(HttpAsyncTask.NETWORK_ERROR, result.getCode());
        // A timeout is expected to give detail code -2, and a stopped server gives -1 below; both
        // have the code NETWORK_ERROR.
        assertEquals(-2, result.getDetailCode());

        server.stop();
        GameStart.server = null;
        new HttpAsyncTask(server.baseUrl() + "/missing", "GET").execute(Collections.emptyMap(), (r, response) -> answers.add(new Object[]{r, response}));
        result = (Result) answer()[0];
        assertEquals(HttpAsyncTask.NETWORK_ERROR, result.getCode());
        assertEquals(-1, result.getDetailCode());
    }
}
