package com.zalvovan.forum.view.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.forum.view.ForumWebViewTest;
import com.zalvovan.forum.view.ForumWebViewTest.Heard;
import com.zalvovan.forum.view.ForumWebViewTest.Kit;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumWebViewCommandsTest {
    /**
     * Prefix of the in-page command URLs; the path after it names the command.
     */
    private static final String COMMAND = "nmsurvival://nmwebview/";

    private GameServer server;
    private final Heard heard = new Heard();
    private Activity activity;
    private ForumWebViewDialog dialog;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;
    private String page;

    @Before
    public void openForum() throws Exception {
        server = GameStart.newServer();
        ForumWebViewTest.launch();
        activity = GameStart.controller.get();
        page = server.constants.getString("forumWebViewUrl") + "/1001";
        ForumWebView.show(page, 0, heard);
        dialog = ForumWebViewTest.shown();
        web = ForumWebViewTest.webView(dialog);
        client = shadowOf(web).getWebViewClient();
        chrome = shadowOf(web).getWebChromeClient();
    }

    @After
    public void closeForum() {
        // Closes through the singleton, so the next test's openForum starts without this dialog.
        ForumWebView.getInstance().close();
    }

    private String clipboard() {
        // Text of the first item in the primary clip; this throws if nothing was copied.
        return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The run/install dialog's question, after its confirm button is pressed. */
    private String confirmRunOrInstall() {
        // Waits up to 5000 ms for a showing alert, presses its positive button, lets the main
        // looper run, then returns the alert's message.
        assertTrue(GameStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameStart.settle(0);
        return shadowOf(alert).getMessage().toString();
    }

    /** A pop-up window the page opens; its navigations go through the commands. */
    private WebView popUp() {
        // Calls onCreateWindow with a transport message, and the new WebView is read back from the
        // transport.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        return transport.getWebView();
    }

    /** The platform logs with that id and detail id, once sent. */
    private List<JSONObject> logs(int logId, int logDetailId, int expected) {
        // Cleared on every poll so retries do not add duplicates. If the count is not reached
        // within 5000 ms, whatever was found is returned for the caller to assert.
        List<JSONObject> found = new ArrayList<>();
        GameStart.await(() -> {
            found.clear();
            synchronized (server.platform.logs) {
                for (JSONObject log : server.platform.logs) {
                    if (log.optInt("logId") == logId && log.optInt("logDetailId") == logDetailId) {
                        found.add(log);
                    }
                }
            }
            return found.size() >= expected;
        }, 5000);
        return found;
    }

    @Test
    public void inPageCommandsAreCarriedOut() throws Exception {
        // A command returns true, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, COMMAND + "copy?text=hello"));
        assertEquals("hello", clipboard());
        client.shouldOverrideUrlLoading(web, COMMAND + "paste?callback=pasted");
        // The pasted text is handed to the named callback as a quoted argument in a javascript:
        // URL.
        assertEquals("javascript:pasted(\"hello\")", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, COMMAND + "reward?callback=rewarded");
        assertEquals("javascript:rewarded()", shadowOf(web).getLastLoadedUrl());
        // A receiverewardok link also counts as a reward and then loads its action URL, which
        // gives heard its second rewarded.
        client.shouldOverrideUrlLoading(web, "http://receiverewardok?action=https://127.0.0.1/next");
        assertEquals("https://127.0.0.1/next", shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("opened", "rewarded", "rewarded"), heard);

        // Logs of the page: 600/6 once per view, with the view's tracking ID.
        client.shouldOverrideUrlLoading(web, COMMAND + "sendlog?logId=600&logDetailId=6&logDes=" + Uri.encode("{\"page\":\"top\"}"));
        // This second 600/6 is dropped, while 600/2 still arrives.
        client.shouldOverrideUrlLoading(web, COMMAND + "sendlog?logId=600&logDetailId=6&logDes={}");
        client.shouldOverrideUrlLoading(web, COMMAND + "sendlog?logId=600&logDetailId=2&logDes={}");
        assertEquals(1, logs(600, 2, 1).size());
        // The sent desc keeps its page field and gains a 36-character trackingId.
        List<JSONObject> opens = logs(600, 6, 1);
        assertEquals(1, opens.size());
        assertEquals("top", opens.get(0).getJSONObject("desc").getString("page"));
        assertEquals(36, opens.get(0).getJSONObject("desc").getString("trackingId").length());

        // Deep links to other kits: forwarded, a purchase, a custom action (which closes the forum and calls it back).
        client.shouldOverrideUrlLoading(web, COMMAND + "show?url=" + Uri.encode("nmsurvival://kit/show?id=1"));
        client.shouldOverrideUrlLoading(web, COMMAND + "purchase?productCode=P1");
        client.shouldOverrideUrlLoading(web, "nmsurvival://kit/open?id=2");
        client.shouldOverrideUrlLoading(web, "forum://click/deeplink?url=" + Uri.encode("nmsurvival://kit/show?id=3"));
        client.shouldOverrideUrlLoading(web, "commonwebshop://click?productCode=P2");
        // Settles 50 ms so the forwarded links are delivered before they are read.
        GameStart.settle(50);
        String links = Kit.links.toString();
        assertTrue(links, links.startsWith("[nmsurvival://kit/show?id=1, nmsurvival://iap/purchase?productCode=P1&trackingId="));
        assertTrue(links, links.contains(", nmsurvival://kit/open?id=2&close=forum&callback=forum, nmsurvival://kit/show?id=3, "
                + "nmsurvival://iap/purchase?productCode=P2&trackingId="));

        // Run a game: the installed one starts, another is offered in the store.
        server.forum.games.put("other", new String[] {"com.zalvovan.other", "market://details?id=com.zalvovan.other"});
        // The server maps game code "other" to a package and a store URL. Both run forms ask
        // first: for this game's own package the confirm starts it, and for the uninstalled one it
        // opens the store URL.
        client.shouldOverrideUrlLoading(web, COMMAND + "run?gamecode=survival");
        assertEquals("Start the game?", confirmRunOrInstall());
        assertEquals("com.zalvovan.survival", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        client.shouldOverrideUrlLoading(web, "run://other");
        assertEquals("The game is not installed. Get it from the store?", confirmRunOrInstall());
        assertEquals("market://details?id=com.zalvovan.other", shadowOf(activity).getNextStartedActivity().getDataString());

        // Other apps: market: and intent: links.
        client.shouldOverrideUrlLoading(web, "market://details?id=com.example.app");
        assertEquals("market://details?id=com.example.app", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.scanner", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A pop-up: commands are carried out, a page opens in the forum's own view.
        WebView popUp = popUp();
        // Pop-up navigations are seen in onPageStarted. A command is carried out, while an http
        // page is loaded in the main WebView instead.
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, COMMAND + "copy?text=popup", null);
        assertEquals("popup", clipboard());
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, "http://127.0.0.1/page", null);
        assertEquals("http://127.0.0.1/page", shadowOf(web).getLastLoadedUrl());
        // An http page in the main view is not overridden; the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/page"));

        // The event manager's links go on and close the forum.
        client.shouldOverrideUrlLoading(web, "nmsurvival://app.event.manager/event?id=4");
        assertFalse(dialog.isShowing());
        assertEquals("closed", heard.get(heard.size() - 1));
    }

    @Test
    public void onlyTheForumsOwnPagesGetTheClipboardAndRewardsAndOnlyFunctionsAreCalledBack() throws Exception {
        // Copying first gives paste something to return. Both reward commands still reach the
        // game, but a callback that is not a plain function name is never loaded, so the last URL
        // stays the page.
        client.shouldOverrideUrlLoading(web, COMMAND + "copy?text=hello");
        WebView popUp = popUp();
        client.shouldOverrideUrlLoading(web, COMMAND + "reward?callback=" + Uri.encode("rewarded()"));
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, COMMAND + "reward?callback=" + Uri.encode("rewarded()"), null);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("opened", "rewarded", "rewarded"), heard);

        // On another host, paste and reward are ignored from the main view and the pop-up alike:
        // nothing is loaded and heard is unchanged.
        String other = page.replace("127.0.0.1", "localhost");
        web.loadUrl(other);
        client.shouldOverrideUrlLoading(web, COMMAND + "paste?callback=pasted");
        client.shouldOverrideUrlLoading(web, COMMAND + "reward?callback=rewarded");
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, COMMAND + "paste?callback=pasted", null);
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, COMMAND + "reward?callback=rewarded", null);
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        assertEquals(Arrays.asList("opened", "rewarded", "rewarded"), heard);

        // An app that is not installed, on a device without a store: only a web fallback is opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The file: fallback is not loaded, while the second link's fallback, the forum page, is.
        client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url="
                + Uri.encode("file:///sdcard/scanner.html") + ";end");
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=" + Uri.encode(page) + ";end");
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void badCommandsReportTheirCode() throws Exception {
        // Each bad command is still consumed. Together with the pop-up's empty run, six 600/8 logs
        // carry codes, which are sorted because their arrival order is not fixed.
        String[] bad = {"paste?callback=pasted", "paste", "copy", "run", "show", "sendlog?logId=600&logDetailId=3&logDes=nojson",
                "sendlog?logId=601&logDetailId=3&logDes={}", "purchase"};
        for (String command : bad) {
            assertTrue(client.shouldOverrideUrlLoading(web, COMMAND + command));
        }
        WebView popUp = popUp();
        shadowOf(popUp).getWebViewClient().onPageStarted(popUp, COMMAND + "run?gamecode=", null);
        List<Integer> codes = new ArrayList<>();
        for (JSONObject log : logs(600, 8, 6)) {
            codes.add(log.getJSONObject("desc").getInt("code"));
        }
        Collections.sort(codes);
        assertEquals(Arrays.asList(-6211205, -6211204, -6211203, -6211201, -6211200, -6211200), codes);
        // No bad sendlog reaches the server, and nothing reaches Kit.
        assertEquals(0, logs(600, 3, 0).size() + logs(601, 3, 0).size() + Kit.links.size());
    }

    @Test
    public void pageDialogsAndTheFileChooserAnswerThePage() {
        List<Boolean> answers = new ArrayList<>();
        // Page dialogs become native ones. OK on the alert confirms its JsResult with true, and
        // the negative button on the confirm cancels it.
        chrome.onJsAlert(web, "", "Hello", new JsResult(result -> answers.add(result.getResult())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(null);
        chrome.onJsConfirm(web, "", "Leave?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameStart.settle(0);
        assertEquals(Arrays.asList(true), answers);
        assertTrue(shadowOf(confirm).wasCancelled());

        List<Uri[]> picked = new ArrayList<>();
        // The chooser starts the params' intent for a result, and the returned URI is passed to
        // the page's callback as a one-element array.
        chrome.onShowFileChooser(web, picked::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        assertEquals(1, picked.size());
        assertEquals(Uri.parse("content://media/images/7"), picked.get(0)[0]);
    }
}
