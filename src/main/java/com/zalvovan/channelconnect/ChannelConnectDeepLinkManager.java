package com.zalvovan.channelconnect;

import android.net.Uri;

import com.zalvovan.core.SessionImpl;

/**
 * The popup's deep links to other kits, on the game's deep-link scheme ("nm" + game code):
 * "/close" asks a kit to close its view, "/callback" tells the kit that opened the popup that it
 * closed.
 */
public class ChannelConnectDeepLinkManager {

    public static void startDeepLink(Uri uri) {
        SessionImpl.getInstance().startDeepLink(uri);
    }

    /** scheme://close/close: the kit named by close closes its view. */
    public static Uri getCloseUri(String close) {
        return SessionImpl.getInstance().getKitUri(close, "close");
    }

    /** scheme://callback/callback: the kit named by callback hears that the popup closed. */
    public static Uri getCallbackUri(String callback) {
        return SessionImpl.getInstance().getKitUri(callback, "callback");
    }
}
