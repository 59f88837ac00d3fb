/*
 * Robolectric tests of the forum web view dialog, opened through ForumWebView.show and through
 * session deep links against the test server. Heard records what the game's listener hears, and
 * Kit takes deep links at the hosts "kit" and "iap". The static helpers launch, shown and webView
 * are reused by ForumWebViewCommandsTest. launch signs in and registers Kit, shown polls for the
 * showing dialog, and webView pulls the WebView out of its container. The tests then drive page
 * loading through the shadow's clients by hand and click the dialog's controls.
 */
package com.zalvovan.forum.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.common.ForumWebViewDialog;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;
import com.zalvovan.survival.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumWebViewTest {
    /** What the game hears from the forum. */
    public static class Heard extends ArrayList<String> implements UIView.UIViewListener {
        /**
         * Each callback appends its own name, so the list reads as the sequence of events and
         * compares directly with expected lists.
         */
        @Override public void onOpened() { add("opened"); }
        @Override public void onClosed() { add("closed"); }
        @Override public void onFailed() { add("failed"); }
        @Override public void onRewarded() { add("rewarded"); }
    }

    /** Another kit of the game, taking deep links at its host. */
    public static class Kit implements IDeepLink {
        /**
         * Static and shared across tests; launch clears it after registering Kit.
         */
        public static final List<Uri> links = new ArrayList<>();
        private static final Kit instance = new Kit();
        public static Kit getInstance() { return instance; }
        @Override public void onDeepLink(Uri uri) { links.add(uri); }
    }

    private GameServer server;
    private final Heard heard = new Heard();

    @Before
    public void signIn() throws Exception {
        server = GameStart.newServer();
        launch();
    }

    /**
     * Relaunches and waits up to 5000 ms for a game token, then registers Kit for both hosts.
     */
    public static void launch() throws Exception {
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
        // Reached by reflection with setAccessible, since this test sits outside SessionImpl's
        // package.
        Method addPlugin = SessionImpl.class.getDeclaredMethod("addPlugin", String.class, String.class);
        addPlugin.setAccessible(true);
        addPlugin.invoke(SessionImpl.getInstance(), Kit.class.getName(), "kit");
        addPlugin.invoke(SessionImpl.getInstance(), Kit.class.getName(), "iap");
        // Cleared after registration so each test sees only the links sent during it.
        Kit.links.clear();
    }

    private String forumUrl(String id) throws Exception {
        // The server's forumWebViewUrl constant, a slash and the forum ID, e.g. ".../1001".
        return server.constants.getString("forumWebViewUrl") + "/" + id;
    }

    /** The forum dialog showing, once it shows. */
    public static ForumWebViewDialog shown() {
        // The result of await is ignored, so after at most 5000 ms this returns whatever dialog is
        // latest. The cast throws if that dialog is of another type.
        GameStart.await(() -> ShadowDialog.getLatestDialog() instanceof ForumWebViewDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (ForumWebViewDialog) ShadowDialog.getLatestDialog();
    }

    public static WebView webView(ForumWebViewDialog dialog) {
        // The WebView is the first child of the layout with the webview ID, not a view with that
        // ID itself.
        return (WebView) ((FrameLayout) dialog.findViewById(R.id.nm_forum_webview_webview)).getChildAt(0);
    }

    private static void click(ForumWebViewDialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static int visibility(ForumWebViewDialog dialog, int id) {
        return dialog.findViewById(id).getVisibility();
    }

    @Test
    public void showOpensTheForumWithTheSessionCookiesAndItsControls() throws Exception {
        String url = forumUrl("1001");
        // Location 0 is used in every show call here.
        ForumWebView.show(url, 0, heard);
        ForumWebViewDialog dialog = shown();
        assertEquals(Collections.singletonList("opened"), heard);
        WebView web = webView(dialog);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Once the dialog shows, the session's game token is present as a cookie for the game
        // site.
        assertTrue(CookieManager.getInstance().getCookie("https://gamesite.example")
                .contains("gameToken=" + SessionImpl.getInstance().getGameToken()));
        // By default: dimmed, with the floating back button.
        assertEquals(View.GONE, visibility(dialog, R.id.nm_forum_webview_dimmed_stroke_view));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.nm_forum_webview_floating_back));

        // The page loads: progress, stop, then title and refresh.
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.nm_forum_webview_progressbar);
        // The clients are called by hand because Robolectric's shadow WebView loads nothing
        // itself.
        client.onPageStarted(web, url, null);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, visibility(dialog, R.id.nm_forum_webview_stop));
        chrome.onReceivedTitle(web, "Forum 1001");
        // Gives the page history behind it, so the back button is enabled once the load finishes.
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, url);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, visibility(dialog, R.id.nm_forum_webview_stop));
        assertEquals(View.VISIBLE, visibility(dialog, R.id.nm_forum_webview_refresh));
        assertEquals("Forum 1001", ((TextView) dialog.findViewById(R.id.nm_forum_webview_title)).getText().toString());
        // A title that looks like a URL is shown as empty.
        chrome.onReceivedTitle(web, "https://not.a.title");
        assertEquals("", ((TextView) dialog.findViewById(R.id.nm_forum_webview_title)).getText().toString());

        // Controller bar: back, forward (no history ahead: nothing), refresh, browser, share; floating back.
        assertTrue(dialog.findViewById(R.id.nm_forum_webview_backpressed).isEnabled());
        assertFalse(dialog.findViewById(R.id.nm_forum_webview_forward).isEnabled());
        // Both back buttons call goBack, giving 2. Forward is disabled, so its click calls
        // nothing.
        click(dialog, R.id.nm_forum_webview_backpressed);
        click(dialog, R.id.nm_forum_webview_floating_back);
        click(dialog, R.id.nm_forum_webview_forward);
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertEquals(0, shadowOf(web).getGoForwardInvocations());
        click(dialog, R.id.nm_forum_webview_refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Reload brings the stop button back, as a page start does.
        assertEquals(View.VISIBLE, visibility(dialog, R.id.nm_forum_webview_stop));
        Activity activity = GameStart.controller.get();
        // The browser button starts a VIEW intent for the URL, and share starts one carrying the
        // URL as EXTRA_TEXT.
        click(dialog, R.id.nm_forum_webview_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        click(dialog, R.id.nm_forum_webview_share);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A page that fails shows the error view; a tap on it reloads.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        // Finishing after an error keeps the error view up and the web view hidden.
        client.onPageFinished(web, url);
        assertEquals(View.VISIBLE, visibility(dialog, R.id.nm_forum_webview_error_layout));
        assertEquals(View.GONE, visibility(dialog, R.id.nm_forum_webview_webview));
        click(dialog, R.id.nm_forum_webview_error_layout);
        assertEquals(2, shadowOf(web).getReloadInvocations());

        // The close button closes, tells the game and logs the close.
        click(dialog, R.id.nm_forum_webview_close);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("opened", "closed"), heard);
        // The close log reaches the server's list while the test runs on, so the test polls for
        // exactly one log with id 600 and detail 7.
        assertTrue(GameStart.await(() -> closeLogs() == 1, 5000));

        // "Don't show today" closes, and the same URL stays shut that day.
        ForumWebView.show(url, 0, heard);
        // The repeated show of the same URL reports closed without opening, as the fifth entry of
        // heard.
        click(shown(), R.id.nm_forum_webview_not_show_today);
        ForumWebView.show(url, 0, heard);
        // Settles so the refused show has reported before the list is checked.
        GameStart.settle(50);
        assertEquals(Arrays.asList("opened", "closed", "opened", "closed", "closed"), heard);

        // No URL, or no game token: it fails.
        ForumWebView.show("", 0, heard);
        AuthDataManager.INSTANCE.set(activity, Collections.singletonMap("gameToken", null));
        ForumWebView.show(forumUrl("1002"), 0, heard);
        // Indices 5 and 6 are the failures from the empty URL and from the null game token.
        assertEquals(Arrays.asList("failed", "failed"), heard.subList(5, 7));

        // Server settings: no dim, no floating back, a red stroke, rotation.
        server.constants.put("forumUseDim", "false").put("forumFloatingBackButton", "false")
                .put("forumStrokeColor", "#ff0000").put("forumRotation", "true");
        // launch is repeated so the new constants are read.
        launch();
        ForumWebView.show(url + "?page=2", 0, heard);
        dialog = shown();
        // With dim off, the dimmed stroke view is absent from the layout, not just hidden.
        assertNull(dialog.findViewById(R.id.nm_forum_webview_dimmed_stroke_view));
        assertEquals(View.GONE, visibility(dialog, R.id.nm_forum_webview_floating_back));
        assertEquals(Color.RED, ((ColorDrawable) dialog.findViewById(R.id.nm_forum_webview_title_stroke_view).getBackground()).getColor());
        // forumRotation true makes the activity follow the sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, GameStart.controller.get().getRequestedOrientation());
        dialog.close();
    }

    /**
     * Counts under the log list's lock because the server may be adding to it on another thread.
     */
    private int closeLogs() {
        int count = 0;
        synchronized (server.platform.logs) {
            for (JSONObject log : server.platform.logs) {
                count += log.optInt("logId") == 600 && log.optInt("logDetailId") == 7 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Waits 50 ms, then reads the message of the latest alert dialog.
     */
    private static String alert() {
        GameStart.settle(50);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deepLinksOpenTheOfficialOrAGuildForumAndCloseOrCallBack() throws Exception {
        SessionImpl session = SessionImpl.getInstance();
        session.startDeepLink(Uri.parse("nmsurvival://forum/show?type=1&callback=kit&close=kit"));
        ForumWebViewDialog dialog = shown();
        assertEquals(forumUrl("1001"), shadowOf(webView(dialog)).getLastLoadedUrl());
        assertEquals("nmsurvival://kit/close", Kit.links.get(0).toString());
        click(dialog, R.id.nm_forum_webview_close);
        GameStart.settle(50);
        assertEquals("nmsurvival://kit/callback", Kit.links.get(1).toString());

        // Guild forums are named survival_ plus the guild ID, so guildId 42 loads survival_42.
        server.forum.guildForums.add("survival_42");
        session.startDeepLink(Uri.parse("nmsurvival://forum/show?type=2&guildId=42"));
        GameStart.settle(200);
        dialog = shown();
        assertEquals(forumUrl("survival_42"), shadowOf(webView(dialog)).getLastLoadedUrl());
        // forum/close closes the dialog, and no kit link follows because this show set neither
        // callback nor close.
        session.startDeepLink(Uri.parse("nmsurvival://forum/close"));
        GameStart.settle(50);
        assertFalse(dialog.isShowing());
        assertEquals(2, Kit.links.size());

        // The game that opened the forum hears /callback as the end of the flow.
        ForumWebView.show(forumUrl("1001"), 0, heard);
        shown();
        // forum/callback ends a show started by the game, and the listener hears closed.
        session.startDeepLink(Uri.parse("nmsurvival://forum/callback"));
        GameStart.settle(50);
        assertEquals(Arrays.asList("opened", "closed"), heard);
        ShadowDialog.getLatestDialog().dismiss();

        // Bad links show the error with its code.
        String[][] bad = {{"show?type=2&guildId=7", "-6211104"}, {"show?type=3", "-6211101"}, {"show", "-6211101"},
                {"show?type=2", "-6211102"}, {"open", "-6210102"}};
        // Each bad path is paired with the code its alert must show, and the path doubles as the
        // assertion message so a failure names the link.
        for (String[] link : bad) {
            session.startDeepLink(Uri.parse("nmsurvival://forum/" + link[0]));
            GameStart.settle(100);
            assertEquals(link[0], "An unexpected error occurred. [" + link[1] + "]", alert());
        }
        // With no official forums left on the server, type 1 reports its own code.
        server.forum.officialForums.clear();
        session.startDeepLink(Uri.parse("nmsurvival://forum/show?type=1"));
        GameStart.settle(100);
        assertEquals("An unexpected error occurred. [-6211103]", alert());
    }
}
