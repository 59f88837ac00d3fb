package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Cookies the SDK's web views send.
 */
public class CookieHelper {
    /** Sets a cookie for the domain ("." first means its subdomains too), over https. */
    public static void setCookie(Context context, String domain, String name, String value) {
        String host = domain.startsWith(".") ? domain.substring(1) : domain;
        CookieManager.getInstance().setCookie("https://" + host,
                name + "=" + value + "; Domain=" + domain + "; Path=/");
    }
}
