/*
 * Checks that a launch fetches the platform constants from the test server, serves them through
 * SessionImpl.getUrl and PlatformDetails, and stores them together with a checksum in the
 * "ZalvovanS.Auth" shared preferences. Later launches send the stored checksum back. They keep the
 * stored constants when the server reports no change, replace them and the checksum when the
 * server's constants changed, and keep them when the server cannot be reached.
 */
package com.zalvovan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformDetailsTest {
    private GameServer server;
    private SessionImpl session;

    @Before
    public void newServer() {
        server = GameStart.newServer();
    }

    private void launchAndWaitForConstants() {
        // Counting first means the wait below ends only on a request made by this launch.
        int before = server.requests.size();
        GameStart.launch();
        session = SessionImpl.getInstance();
        // The boolean from await is ignored here; settle then gives the response time to be
        // applied and stored.
        GameStart.await(() -> server.requests.size() > before, 5000);
        GameStart.settle(200);
    }

    private SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE);
    }

    @Test
    public void launchFetchesAndStoresTheConstants() {
        launchAndWaitForConstants();
        assertEquals(server.baseUrl() + "/log", session.getUrl("logUrl"));
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("KR", PlatformDetails.INSTANCE.getCountryCode(context));
        assertEquals("Seoul", PlatformDetails.INSTANCE.getCity(context));
        assertEquals("127.0.0.1", PlatformDetails.INSTANCE.getClientIP(context));
        assertTrue(stored().getString("ZalvovanS.Constantsnetmarblesreal4.5.0", "").contains("/log"));
        // The checksum is stored as a 40-character string.
        assertEquals(40, stored().getString("ZalvovanS.Checksumnetmarblesreal4.5.0", "").length());
        // The country code from the constants is also set as a cookie.
        assertTrue(CookieManager.getInstance().getCookie("https://gamesite.example").contains("countryCode=KR"));
    }

    @Test
    public void laterLaunchesAnswerFromStoredConstantsAndRefreshThem() throws Exception {
        launchAndWaitForConstants();
        String checksum = stored().getString("ZalvovanS.Checksumnetmarblesreal4.5.0", null);

        // Unchanged on the server: the answer is 10002 and the stored constants stay.
        launchAndWaitForConstants();
        // The second launch sent the checksum stored by the first as a query parameter.
        assertTrue(server.requests.stream().anyMatch(request -> request.contains("checksum=" + checksum)));
        assertEquals(server.baseUrl() + "/log", session.getUrl("logUrl"));

        // Changed on the server: the refresh replaces them.
        server.constants.put("logUrl", server.baseUrl() + "/log2");
        GameStart.launch();
        // The refresh lands some time after launch, so the test waits on the session's URL instead
        // of on a request count.
        assertTrue(GameStart.await(() -> (server.baseUrl() + "/log2").equals(SessionImpl.getInstance().getUrl("logUrl")), 5000));
        assertNotEquals(checksum, stored().getString("ZalvovanS.Checksumnetmarblesreal4.5.0", null));
    }

    @Test
    public void storedConstantsAnswerAtOnceAndAFailedFetchChangesNothing() {
        launchAndWaitForConstants();
        String constants = stored().getString("ZalvovanS.Constantsnetmarblesreal4.5.0", null);
        // With the server stopped, the launch can only answer from the stored constants.
        server.stop();
        GameStart.launch();
        GameStart.settle(500);
        assertEquals(server.baseUrl() + "/log", SessionImpl.getInstance().getUrl("logUrl"));
        assertEquals(constants, stored().getString("ZalvovanS.Constantsnetmarblesreal4.5.0", null));
        // Clears the static reference so GameStart no longer points at the stopped server.
        GameStart.server = null;
    }
}
