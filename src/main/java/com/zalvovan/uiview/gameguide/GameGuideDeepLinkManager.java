package com.zalvovan.uiview.gameguide;

import android.net.Uri;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.GameGuide;

/**
 * The game guide's deep links to other kits, on the game's deep-link scheme
 * ("nm" + game code): "/close" asks a kit to close its view, "/callback" tells the kit that opened
 * the guide that it closed, "/rewarded" tells that kit the guide rewarded the player.
 */
public class GameGuideDeepLinkManager {

    public static void startDeepLink(Uri uri) {
        SessionImpl.getInstance().startDeepLink(uri);
    }

    /** scheme://close/close: the kit named by close closes its view. */
    public static Uri getCloseUri(String close) {
        return SessionImpl.getInstance().getKitUri(close, "close");
    }

    /** scheme://callback/callback: the kit named by callback hears that the guide closed. */
    public static Uri getCallbackUri(String callback) {
        return SessionImpl.getInstance().getKitUri(callback, "callback");
    }

    /** scheme://kit/rewarded for the kit that opened the guide (GameGuide.getCallback()); null when none did. */
    public static Uri getRewardedUri() {
        String callback = GameGuide.getInstance().getCallback();
        return callback == null || callback.isEmpty() ? null : SessionImpl.getInstance().getKitUri(callback, "rewarded");
    }
}
