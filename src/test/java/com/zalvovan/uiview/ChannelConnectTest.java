/*
 * Tests the channel-connect popups end to end against the in-process game server: the link,
 * default and guest locations, the gates that refuse to open them, their deep links, and the Unity
 * bridge that sets their view configuration. signIn gives each test a new server, resets the view
 * configuration and waits for a game token. Refusals are read from the last log line under the
 * ChannelConnect tag once the listener hears failed. Showing history is read from the
 * ChannelConnect shared preferences, keyed by player id.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zalvovan.UIView;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.channelconnect.ChannelConnectDialog;
import com.zalvovan.channelconnect.R;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.AuthApi;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;
import com.zalvovan.unity.NMGChannelConnectUnity;
import com.zalvovan.unity.NMGCouponUnity;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChannelConnectTest {
    private GameServer server;
    /**
     * Listener events in arrival order; a CopyOnWriteArrayList because callbacks may come from
     * other threads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final UIView.UIViewListener listener = new UIView.UIViewListener() {
        @Override public void onOpened() { heard.add("opened"); }
        @Override public void onClosed() { heard.add("closed"); }
        @Override public void onFailed() { heard.add("failed"); }
        @Override public void onRewarded() { heard.add("rewarded"); }
    };

    @Before
    public void signIn() {
        server = GameStart.newServer();
        ChannelConnect.setViewConfiguration(null);
        launch();
    }

    private static void launch() {
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
    }

    private static ChannelConnectDialog shownPopup() {
        // The wait's result is ignored; the assertion below fails if no showing popup appeared.
        GameStart.await(() -> ShadowDialog.getLatestDialog() instanceof ChannelConnectDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ChannelConnectDialog && dialog.isShowing());
        return (ChannelConnectDialog) dialog;
    }

    private static WebView webView(Dialog popup) {
        return popup.findViewById(R.id.nm_channel_connect_webview);
    }

    private static boolean shown(Dialog popup, int id) {
        return popup.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The reason the popup at the location logs when it refuses to open (onFailed). */
    private String refusal(int location) {
        ShadowLog.clear();
        heard.clear();
        UIView.show(location, listener);
        assertTrue(GameStart.await(() -> heard.contains("failed"), 5000));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NMG." + ChannelConnect.class.getCanonicalName());
        return logs.get(logs.size() - 1).msg;
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ZalvovanS.ChannelConnect", 0);
    }

    /** The default popup's last showing moves to an earlier day. */
    private static void nextDay() {
        // Removing the stored exposed date lets the day gate pass again.
        store().edit().remove("ZalvovanS.ChannelConnect.ExposedDate." + SessionImpl.getInstance().getPlayerID()).commit();
    }

    private static void connectGoogle() {
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // Links Google and requires result code 0.
        ChannelManager.getInstance().connectToChannel("google", (result, options) -> codes.add(result.getCode()));
        assertTrue(GameStart.await(() -> !codes.isEmpty(), 5000));
        assertEquals(0, (int) codes.get(0));
    }

    private long statusRequests() {
        // Copies the request list before streaming, since the server may add requests meanwhile.
        return new ArrayList<>(server.requests).stream().filter(r -> r.startsWith("GET /channelreward/status")).count();
    }

    private static void deepLink(String uri) {
        // startDeepLink must accept the uri; the 50 ms settle lets the handler show or close
        // popups.
        assertTrue(SessionImpl.getInstance().startDeepLink(Uri.parse(uri)));
        GameStart.settle(50);
    }

    private static String alertMessage() {
        GameStart.settle(50);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void signOut() {
        // Clearing the game token is how these tests sign out.
        AuthDataManager.INSTANCE.set(RuntimeEnvironment.getApplication(), Collections.singletonMap("gameToken", null));
    }

    @Test
    public void linkPopupOpensTheRewardPageAndItsShowingIsLogged() throws Exception {
        UIView.show(ChannelConnect.LINK_POPUP, listener);
        ChannelConnectDialog popup = shownPopup();
        // The link popup loads the reward page with game code, player id, default locale and os,
        // and that page must contain the close deep link.
        String url = server.baseUrl() + "/channelreward?gameCode=survival&playerId=" + SessionImpl.getInstance().getPlayerID()
                + "&localeCode=" + Locale.getDefault() + "&os=AOS";
        assertEquals(url, shadowOf(webView(popup)).getLastLoadedUrl());
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("nmsurvival://channelconnect/close"));
        }
        assertEquals(List.of("opened"), heard);

        // Closing through the instance dismisses the dialog and tells the listener, and a log with
        // id 301 for this location then reaches the server.
        ChannelConnect.getInstance().close();
        assertFalse(popup.isShowing());
        assertEquals(List.of("opened", "closed"), heard);
        assertTrue(GameStart.await(() -> new ArrayList<>(server.platform.logs).stream().anyMatch(log ->
                log.optInt("logId") == 301 && log.optJSONObject("desc").optInt("location") == ChannelConnect.LINK_POPUP
                        && log.optJSONObject("desc").optString("gameCode").equals("survival")), 5000));
    }

    @Test
    public void defaultPopupRunsItsGatesAndTheGuestPopupIsForGuestsOnly() {
        String playerID = SessionImpl.getInstance().getPlayerID();
        // A freshly launched player opens the guest popup.
        UIView.show(ChannelConnect.GUEST_POPUP, listener);
        shownPopup().close();
        // A guest links no channel: the default popup opens without asking the reward server.
        UIView.show(ChannelConnect.DEFAULT_POPUP, listener);
        shownPopup().close();
        GameStart.settle(50);
        assertEquals(List.of("opened", "closed", "opened", "closed"), heard);
        // No status request was sent and the default popup's showing counted once, so a second try
        // the same day is refused as already exposed.
        assertEquals(0, statusRequests());
        assertEquals(1, store().getInt("ZalvovanS.ChannelConnect.ExposedCount." + playerID, 0));
        assertTrue(refusal(ChannelConnect.DEFAULT_POPUP).startsWith("DefaultPopup | status=alreadyExposed"));

        connectGoogle();
        // After linking Google the guest popup refuses for this player.
        assertEquals("GuestPopup | status=notGuest", refusal(ChannelConnect.GUEST_POPUP));
        // The next day the reward server is asked: the reward for Google is waiting, so it opens.
        nextDay();
        heard.clear();
        UIView.show(ChannelConnect.DEFAULT_POPUP, listener);
        ChannelConnectDialog popup = shownPopup();
        // The next day the default popup asks the reward server once and adds channels=googleId to
        // the page url.
        assertEquals(1, statusRequests());
        assertTrue(shadowOf(webView(popup)).getLastLoadedUrl().endsWith("&os=AOS&channels=googleId"));
        popup.close();
        GameStart.settle(50);
        assertEquals(List.of("opened", "closed"), heard);
        assertEquals(2, store().getInt("ZalvovanS.ChannelConnect.ExposedCount." + playerID, 0));

        // Once every linked channel's reward is given, the default popup is over for this player.
        server.channelReward.rewards.put(playerID, Set.of("googleId"));
        nextDay();
        // With all rewards given the refusal reason changes, yet the count still rises to 3, so
        // the next try meets the limit of 3.
        assertEquals("DefaultPopup | status:getAllReward", refusal(ChannelConnect.DEFAULT_POPUP));
        assertEquals(3, store().getInt("ZalvovanS.ChannelConnect.ExposedCount." + playerID, 0));
        assertEquals("DefaultPopup | status=exceedExposureLimit (3/3)", refusal(ChannelConnect.DEFAULT_POPUP));
    }

    @Test
    public void gatesRefuseForTheRewardServerTheDayTheTokenAndTheServerSetting() throws Exception {
        connectGoogle();
        String playerID = SessionImpl.getInstance().getPlayerID();
        // Removing the player makes the status request answer 404, which appears in the refusal
        // reason; the player is put back for the rest of the test.
        AuthApi.Player player = server.auth.players.remove(playerID);
        assertEquals("DefaultPopup | status=server fail, error code : 404", refusal(ChannelConnect.DEFAULT_POPUP));
        server.auth.players.put(playerID, player);

        // "Do not show today", ticked in a popup, keeps every popup away for the day.
        ChannelConnect.setViewConfiguration(new ChannelConnectConfiguration.Builder().setUseNotShowToday(true).build());
        UIView.show(ChannelConnect.LINK_POPUP, listener);
        ChannelConnectDialog popup = shownPopup();
        assertTrue(shown(popup, R.id.nm_channel_connect_not_show_today));
        ((CheckBox) popup.findViewById(R.id.nm_channel_connect_checkbox)).setChecked(true);
        popup.close();
        assertEquals("LinkPopup | status=doNotShowToday", refusal(ChannelConnect.LINK_POPUP));
        assertEquals("DefaultPopup | status=doNotShowToday", refusal(ChannelConnect.DEFAULT_POPUP));
        // A location one past the link popup is not supported.
        assertEquals("Not Supported location : " + (ChannelConnect.LINK_POPUP + 1), refusal(ChannelConnect.LINK_POPUP + 1));

        signOut();
        assertEquals("DefaultPopup | status=notAuthenticated", refusal(ChannelConnect.DEFAULT_POPUP));
        assertEquals("LinkPopup | status=notAuthenticated", refusal(ChannelConnect.LINK_POPUP));

        // The server setting turns the default and guest popups off (read at the next start).
        server.constants.put("channelViewConf", "{\"defaultPopupEnable\":false,\"guestPopupEnable\":false}");
        // A fresh install and new launch are needed for the changed server setting to be read.
        GameStart.freshInstall();
        launch();
        assertEquals("DefaultPopup | status=disabled", refusal(ChannelConnect.DEFAULT_POPUP));
        assertEquals("GuestPopup | status=disabled", refusal(ChannelConnect.GUEST_POPUP));
    }

    @Test
    public void deepLinksShowCloseAndCallBackThePopup() {
        // Another kit opens the link popup: that kit is closed at once and called back when the popup closes.
        ShadowLog.clear();
        deepLink("nmsurvival://channelconnect/show?location=" + ChannelConnect.LINK_POPUP + "&callback=lobby&close=lobby");
        ChannelConnectDialog popup = shownPopup();
        assertTrue(shadowOf(webView(popup)).getLastLoadedUrl().startsWith(server.baseUrl() + "/channelreward?"));
        // The callback name from the show link is kept until the popup closes through its own
        // close link, which clears it.
        assertEquals("lobby", ChannelConnect.getInstance().getCallback());
        // The page's close link is the popup's own /close deep link: it dismisses the popup, no callback.
        assertTrue(shadowOf(webView(popup)).getWebViewClient().shouldOverrideUrlLoading(null, "nmsurvival://channelconnect/close"));
        GameStart.settle(50);
        assertFalse(popup.isShowing());
        assertNull(ChannelConnect.getInstance().getCallback());
        deepLink("nmsurvival://channelconnect/show?location=" + ChannelConnect.LINK_POPUP + "&callback=lobby");
        shownPopup().close();
        // Deep links for another kit are logged by the session as having no plug-in. The first
        // show produced lobby/close at once, and the second produced lobby/callback when it
        // closed.
        List<String> elsewhere = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NMG.SessionImpl")) {
            if (item.msg.startsWith("no plug-in for the deep link ")) {
                elsewhere.add(item.msg.substring("no plug-in for the deep link ".length()));
            }
        }
        assertEquals(List.of("nmsurvival://lobby/close", "nmsurvival://lobby/callback"), elsewhere);

        // A popup the game opened: /callback tells the game it closed, /close dismisses it.
        UIView.show(ChannelConnect.LINK_POPUP, listener);
        popup = shownPopup();
        // For a popup the game opened, /callback reports closed, and the later /close dismisses it
        // without a second closed event.
        deepLink("nmsurvival://channelconnect/callback");
        assertEquals(List.of("opened", "closed"), heard);
        deepLink("nmsurvival://channelconnect/close");
        assertFalse(popup.isShowing());
        assertEquals(List.of("opened", "closed"), heard);
    }

    @Test
    public void badDeepLinksShowTheErrorWithTheirCode() {
        // A show link for the default location is refused with the code in brackets, under an
        // alert whose negative button reads OK.
        deepLink("nmsurvival://channelconnect/show?location=" + ChannelConnect.DEFAULT_POPUP);
        assertEquals("An unexpected error occurred. [-2205004]", alertMessage());
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        // Each bad link gets its own code: a non-numeric or missing location share one, and an
        // unknown action, no action and a signed-out player each get another.
        deepLink("nmsurvival://channelconnect/show?location=link");
        assertTrue(alertMessage().endsWith(" [-2205003]"));
        deepLink("nmsurvival://channelconnect/show");
        assertTrue(alertMessage().endsWith(" [-2205003]"));
        deepLink("nmsurvival://channelconnect/open");
        assertTrue(alertMessage().endsWith(" [-2205006]"));
        deepLink("nmsurvival://channelconnect");
        assertTrue(alertMessage().endsWith(" [-2205002]"));
        signOut();
        deepLink("nmsurvival://channelconnect/show?location=" + ChannelConnect.LINK_POPUP);
        assertTrue(alertMessage().endsWith(" [-2205005]"));
    }

    @Test
    public void unityReadsTheLocationsAndSetsTheViewConfigurations() throws Exception {
        // The locations are consecutive: link is default plus 2 and guest plus 1.
        int link = NMGChannelConnectUnity.nmg_channel_connect_get_link_popup();
        assertEquals(NMGChannelConnectUnity.nmg_channel_connect_get_default_popup() + 2, link);
        assertEquals(NMGChannelConnectUnity.nmg_channel_connect_get_guest_popup() + 1, link);
        assertSame(ChannelConnect.getInstance(), SessionImpl.getInstance().getUIView(link));
        // The default configuration as JSON: no title bar, dim on, stroke color #5d5dc8.
        JSONObject defaults = new JSONObject(NMGChannelConnectUnity.nmg_channel_connect_getDefaultValue());
        assertFalse(defaults.getBoolean("useTitleBar"));
        assertTrue(defaults.getBoolean("useDim"));
        assertEquals("#5d5dc8", defaults.getString("strokeColor"));

        // A Unity JSON string turns on the title bar and the not-show-today box and sets the
        // stroke to #ff0000, read back as 0xffff0000 on the dimmed stroke view.
        NMGChannelConnectUnity.nmg_channel_connect_setViewConfiguration("{\"useTitleBar\":true,\"useNotShowToday\":true,\"strokeColor\":\"#ff0000\"}");
        UIView.show(link, listener);
        ChannelConnectDialog popup = shownPopup();
        assertTrue(shown(popup, R.id.nm_channel_connect_titlebar) && shown(popup, R.id.nm_channel_connect_not_show_today));
        assertEquals(0xffff0000, ((ColorDrawable) popup.findViewById(R.id.nm_channel_connect_dimmed_stroke_view).getBackground()).getColor());
        popup.findViewById(R.id.nm_channel_connect_close).performClick();
        assertEquals(List.of("opened", "closed"), heard);
        // Not JSON: the defaults.
        NMGChannelConnectUnity.nmg_channel_connect_setViewConfiguration("{useTitleBar");
        UIView.show(link, listener);
        popup = shownPopup();
        assertFalse(shown(popup, R.id.nm_channel_connect_titlebar) || shown(popup, R.id.nm_channel_connect_not_show_today));
        // After invalid JSON the stroke is back to the default 0xff5d5dc8.
        assertEquals(0xff5d5dc8, ((ColorDrawable) popup.findViewById(R.id.nm_channel_connect_dimmed_stroke_view).getBackground()).getColor());
        popup.close();

        // The coupon bridge acts the same way: a valid setting is kept, and invalid JSON puts
        // useImmersiveSticky back to 0.
        assertEquals(Coupon.COUPON, NMGCouponUnity.nmg_coupon_get_location());
        assertEquals(0, new JSONObject(NMGCouponUnity.nmg_coupon_getDefaultValue()).getInt("useImmersiveSticky"));
        NMGCouponUnity.nmg_coupon_setViewConfiguration("{\"useImmersiveSticky\":2}");
        assertEquals(2, Coupon.configuration.toJSONObject().getInt("useImmersiveSticky"));
        NMGCouponUnity.nmg_coupon_setViewConfiguration("[");
        assertEquals(0, Coupon.configuration.toJSONObject().getInt("useImmersiveSticky"));

        // The server fixes rotation: the game's setting is ignored and the popup follows the sensor.
        assertFalse(NMGChannelConnectUnity.nmg_channel_connect_getGmc2Rotation());
        server.constants.put("channel_connect_rotation", "true");
        // Relaunching reads the rotation constant; then useRotation false from Unity is ignored
        // and the activity requests sensor orientation.
        launch();
        assertTrue(NMGChannelConnectUnity.nmg_channel_connect_getGmc2Rotation());
        NMGChannelConnectUnity.nmg_channel_connect_setViewConfiguration("{\"useRotation\":false}");
        UIView.show(link, listener);
        shownPopup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityManager.getInstance().getActivity().getRequestedOrientation());
    }
}
