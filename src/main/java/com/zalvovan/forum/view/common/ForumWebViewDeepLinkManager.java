package com.zalvovan.forum.view.common;

import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;

/**
 * The deep links of the forum, on the game's scheme: the forum's own host is "forum". A kit
 * named by a close or callback value is told at its host ("&lt;scheme&gt;://&lt;kit&gt;/close",
 * "/callback"); a reward goes to the kit that opened the forum ("/rewarded"); a purchase goes to
 * the "iap" host.
 */
public class ForumWebViewDeepLinkManager {
    private static final String HOST = "forum";
    private static final String PURCHASE_HOST = "iap";

    public static String getScheme() {
        return SessionImpl.getInstance().getDeepLinkScheme();
    }

    public static Uri getCloseUri(String close) {
        return SessionImpl.getInstance().getKitUri(close, "close");
    }

    public static Uri getCallbackUri(String callback) {
        return SessionImpl.getInstance().getKitUri(callback, "callback");
    }

    /** The kit that opened the forum hears the reward; null when none did. */
    public static Uri getRewardedUri() {
        String callback = ForumWebView.getInstance().getCallback();
        return TextUtils.isEmpty(callback) ? null : SessionImpl.getInstance().getKitUri(callback, "rewarded");
    }

    public static Uri getPurchaseUri(String trackingId, String productCode) {
        return SessionImpl.getInstance().getKitUri(PURCHASE_HOST, "purchase").buildUpon()
                .appendQueryParameter("productCode", productCode)
                .appendQueryParameter("trackingId", trackingId).build();
    }

    /** The URL with close=forum: the kit it opens closes the forum first. */
    public static Uri appendClose(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter("close", HOST).build();
    }

    /** The URL with the kit to call back when the one it opens is done. */
    public static Uri appendCallback(String url, String callback) {
        return Uri.parse(url).buildUpon().appendQueryParameter("callback", callback).build();
    }

    public static void startDeepLink(Uri uri) {
        SessionImpl.getInstance().startDeepLink(uri);
    }
}
