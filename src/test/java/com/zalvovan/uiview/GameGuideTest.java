/*
 * Robolectric tests for the game guide plug-in: how it is shown through UIView, GameGuide.show and
 * deep links, how it is closed, and what its listener and other kits hear. Before each test,
 * signIn starts a fake server, launches the game and waits for a game token, so every guide call
 * has a session and cookies to use. The shared heard object records listener events as strings in
 * order, and each check compares it with the expected sequence. Other checks cover the "do not
 * show today" date kept in shared preferences, the alert codes for bad deep links, and the
 * plug-in's one-time version log.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebViewTest;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;
import com.zalvovan.survival.R;
import com.zalvovan.uiview.gameguide.GameGuideDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameGuideTest {
    /**
     * Fake server made before launch; its base URL builds the expected guide URL and its
     * platform.logs collects the log records it receives.
     */
    private GameServer server;
    private String guideUrl;
    /**
     * Records each listener callback as a string, in order; listener is the same object, typed for
     * the UIView calls.
     */
    private final ForumWebViewTest.Heard heard = new ForumWebViewTest.Heard();
    private final UIView.UIViewListener listener = heard;

    @Before
    public void signIn() {
        server = GameStart.newServer();
        GameStart.launch();
        // Polls for up to 5000 ms until the session holds a game token; the test fails if none
        // arrives.
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
        guideUrl = server.baseUrl() + "/guide/survival";
    }

    private static GameGuideDialog shownGuide() {
        // Gives posted UI work 50 ms to run, then requires the newest dialog to be a
        // GameGuideDialog that is showing.
        GameStart.settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameGuideDialog && dialog.isShowing());
        return (GameGuideDialog) dialog;
    }

    private static String loadedUrl(Dialog guide) {
        // The last URL handed to the WebView, taken from its shadow, not a page that was fetched.
        return shadowOf((WebView) guide.findViewById(R.id.nm_game_guide_webview)).getLastLoadedUrl();
    }

    private static String alertMessage() {
        GameStart.settle(50);
        // Deep-link errors appear as an alert whose message ends in a bracketed code.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void deepLink(String uri) {
        // startDeepLink must accept even the bad links below; their errors show as alerts, not as
        // a false return.
        assertTrue(SessionImpl.getInstance().startDeepLink(Uri.parse(uri)));
        GameStart.settle(50);
    }

    @Test
    public void showOpensTheGuidePageWithTheSessionCookiesAndClosesItOnce() throws Exception {
        UIView.show(GameGuide.GAME_GUIDE, listener);
        GameGuideDialog guide = shownGuide();
        assertEquals(guideUrl, loadedUrl(guide));
        // The session's game token must be set as a cookie for the guide URL before the page
        // loads.
        assertTrue(CookieManager.getInstance().getCookie(guideUrl)
                .contains("gameToken=" + SessionImpl.getInstance().getGameToken()));
        // The server page really carries the "cont/notice" anchor that the menu fragments point
        // at.
        try (InputStream page = new URL(guideUrl).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"cont/notice\""));
        }
        guide.findViewById(R.id.nm_game_guide_close).performClick();
        assertFalse(guide.isShowing());
        assertEquals(List.of("opened", "closed"), heard);

        // A menu goes in the fragment; the game closes the guide through the plug-in.
        GameGuide.show("event", listener);
        guide = shownGuide();
        // The menu id becomes the fragment "#cont/" plus the menu, here "event".
        assertEquals(guideUrl + "#cont/event", loadedUrl(guide));
        GameGuide.getInstance().close();
        assertFalse(guide.isShowing());
        assertEquals(List.of("opened", "closed", "opened", "closed"), heard);

        // "Do not show today" ticked: closed at once, nothing opens, until the next day.
        GameGuide.show(null, listener);
        guide = shownGuide();
        guide.findViewById(R.id.nm_game_guide_not_show_today).performClick();
        guide.findViewById(R.id.nm_game_guide_close).performClick();
        // heard is cleared so that only what follows the "do not show today" tick is checked.
        heard.clear();
        GameGuide.show(null, listener);
        GameStart.settle(50);
        // No new dialog: the newest one is still the guide just closed, and the listener hears
        // only "closed".
        assertSame(guide, ShadowDialog.getLatestDialog());
        assertEquals(List.of("closed"), heard);
        // The date 86400000 ms (24 hours) earlier, in the yyyyMMdd form, stored under the guide
        // URL so that the tick counts as yesterday's.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - 86400000L));
        RuntimeEnvironment.getApplication().getSharedPreferences("ZalvovanS.GameGuide", 0).edit()
                .putString(guideUrl, yesterday).commit();
        GameGuide.show(null, listener);
        shownGuide().close();
        assertEquals(List.of("closed", "opened", "closed"), heard);

        // Without a game token the guide fails.
        heard.clear();
        // With the token cleared, show only reports "failed".
        AuthDataManager.INSTANCE.set(RuntimeEnvironment.getApplication(), Collections.singletonMap("gameToken", null));
        GameGuide.show("event", listener);
        assertEquals(List.of("failed"), heard);
    }

    @Test
    public void deepLinksShowCloseAndCallBackTheGuideAndReportBadOnes() {
        // A guide the game opened: /callback tells the game it closed, /close dismisses it.
        GameGuide.show(null, listener);
        GameGuideDialog guide = shownGuide();
        // /callback tells the listener "closed" while the guide stays open.
        deepLink("nmsurvival://gameguide/callback");
        assertEquals(List.of("opened", "closed"), heard);
        deepLink("nmsurvival://gameguide/close");
        assertFalse(guide.isShowing());
        // /close dismisses the guide without a second "closed".
        assertEquals(List.of("opened", "closed"), heard);

        // Another kit opens it: that kit is closed at once and called back when the guide closes.
        ShadowLog.clear();
        deepLink("nmsurvival://gameguide/show?location=" + GameGuide.GAME_GUIDE + "&menuid=notice&callback=lobby&close=lobby");
        guide = shownGuide();
        assertEquals(guideUrl + "#cont/notice", loadedUrl(guide));
        // The callback kit named in the link is kept on the plug-in.
        assertEquals("lobby", GameGuide.getInstance().getCallback());
        // The page's close link is the guide's own deep link.
        assertTrue(shadowOf((WebView) guide.findViewById(R.id.nm_game_guide_webview)).getWebViewClient()
                .shouldOverrideUrlLoading(null, "nmsurvival://gameguide/close"));
        GameStart.settle(50);
        assertFalse(guide.isShowing());
        deepLink("nmsurvival://gameguide/show?location=" + GameGuide.GAME_GUIDE + "&callback=lobby");
        shownGuide().close();
        // Both links go to the lobby kit, which this game does not hold, so the session logs them:
        // first the close from close=lobby, then one callback.
        assertEquals(List.of("nmsurvival://lobby/close", "nmsurvival://lobby/callback"), startedElsewhere());

        deepLink("nmsurvival://gameguide/show?location=" + (GameGuide.GAME_GUIDE + 1));
        // A location that is not the guide's and a missing location both give code -5411101.
        assertTrue(alertMessage().endsWith(" [-5411101]"));
        deepLink("nmsurvival://gameguide/show");
        assertTrue(alertMessage().endsWith(" [-5411101]"));
        deepLink("nmsurvival://gameguide/open");
        // An unknown action gives the full generic message with -5410102.
        assertEquals("An unexpected error occurred. [-5410102]", alertMessage());
        deepLink("nmsurvival://gameguide");
        // A link with no action gives -5410101.
        assertTrue(alertMessage().endsWith(" [-5410101]"));
        AuthDataManager.INSTANCE.set(RuntimeEnvironment.getApplication(), Collections.singletonMap("gameToken", null));
        deepLink("nmsurvival://gameguide/show?location=" + GameGuide.GAME_GUIDE);
        // A guide link with no game token gives -5410001.
        assertTrue(alertMessage().endsWith(" [-5410001]"));
    }

    @Test
    public void aRewardInAViewTheGuideOpenedReachesTheGuidesCaller() throws Exception {
        UIView.show(GameGuide.GAME_GUIDE, listener);
        shownGuide();
        // The forum opens with the guide as its callback kit, so its reward goes back to the
        // guide's listener.
        deepLink("nmsurvival://forum/show?type=1&callback=gameguide");
        WebView forum = ForumWebViewTest.webView(ForumWebViewTest.shown());
        shadowOf(forum).getWebViewClient().shouldOverrideUrlLoading(forum, "nmsurvival://nmwebview/reward");
        GameStart.settle(50);
        // The guide's listener hears "rewarded" after "opened", with no close between them.
        assertEquals(List.of("opened", "rewarded"), heard);
    }

    /** The deep links handed to kits that this game does not hold. */
    private static List<String> startedElsewhere() {
        // Takes the SessionImpl log lines for kits without a plug-in and keeps only the deep link
        // after the fixed prefix.
        List<String> uris = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NMG.SessionImpl")) {
            if (item.msg.startsWith("no plug-in for the deep link ")) {
                uris.add(item.msg.substring("no plug-in for the deep link ".length()));
            }
        }
        return uris;
    }

    @Test
    public void aNewPluginVersionSendsItsVersionLogOnce() throws Exception {
        // The version log is sent in the background, so the test waits up to 5000 ms for exactly
        // one GameGuide record.
        assertTrue(GameStart.await(() -> versionLogs() == 1, 5000));
        JSONObject record = server.platform.logs.stream()
                .filter(log -> log.optJSONObject("desc").optString("kitName").equals("GameGuide")).findFirst().get();
        assertEquals(6, record.getInt("logId"));
        assertEquals(1, record.getInt("logDetailId"));
        assertEquals(GameGuide.VERSION, record.getJSONObject("desc").getString("version"));
        assertEquals("survival", record.getJSONObject("desc").getString("gameCode"));

        // A second launch with the same plug-in version must not send the log again; 300 ms gives
        // any second send time to arrive.
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
        GameStart.settle(300);
        assertEquals(1, versionLogs());
    }

    private long versionLogs() {
        // Counts while holding the list's lock, so records the server adds meanwhile do not
        // disturb the stream.
        synchronized (server.platform.logs) {
            return server.platform.logs.stream()
                    .filter(log -> log.optJSONObject("desc").optString("kitName").equals("GameGuide")).count();
        }
    }
}
