package com.zalvovan.util;

import android.content.Context;
import android.webkit.CookieManager;

import java.util.Map;

/**
 * Cookies the SDK's web views send.
 */
public class CookieHelper {
    /** The platform's web domains (and their subdomains). */
    private static final String[] PLATFORM_DOMAINS = {".gamesite-net.example", ".gamesite.example", ".gamesite-cn.example"};

    /** Sets a cookie for the domain ("." first means its subdomains too), over https. */
    public static void setCookie(Context context, String domain, String name, String value) {
        String host = domain.startsWith(".") ? domain.substring(1) : domain;
        CookieManager.getInstance().setCookie("https://" + host,
                name + "=" + value + "; Domain=" + domain + "; Path=/");
    }

    /** Sets the session's cookies for the web views, one cookie at a time, on the platform domains. */
    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            for (String domain : PLATFORM_DOMAINS) {
                setCookie(context, domain, cookie.getKey(), cookie.getValue());
            }
        }
    }
}
